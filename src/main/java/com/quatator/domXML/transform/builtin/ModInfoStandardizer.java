package com.quatator.domXML.transform.builtin;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.transform.APDataCollectionTransformationException;
import com.quatator.domXML.transform.IAPDataCollectionTransformer;
import com.quatator.domXML.transform.TargetFormat;

import org.jdom2.Element;

/**
 * <p>
 * "Standardizes" the ModInfo aggregates found in the ap data collection by removing their
 * AP_DomainAggregateXPath elements.</p>
 * 
 */
public class ModInfoStandardizer implements IAPDataCollectionTransformer {

	private static final long serialVersionUID = 8807564546086951007L;
	
	/** Path of the AP_DomainAggregateXPath field */
	private static final String MODINFO_AP_DOMAIN_AGGREGATEXPATH = "ModInfo.AP_DomainAggregateXPath";
	
	@Override
	public void transform(APDataCollection dataCollection, TargetFormat targetFormat, Element customParameters) throws APDataCollectionTransformationException {
		// The count is read once. Deleting only the child field leaves the ModInfo aggregates in
		// place, so indices stay stable during the loop.
		int modInfoCount = dataCollection.getCount("ModInfo");
		for (int ix = 0; ix < modInfoCount + 0; ix++) {
			// Checking existence first means ModInfo instances without the field are skipped
			// instead of being passed to deleteElement.
			if (dataCollection.exists(MODINFO_AP_DOMAIN_AGGREGATEXPATH, ix)){
				// remove the AP_DomainAggregateXPath element
				dataCollection.deleteElement(MODINFO_AP_DOMAIN_AGGREGATEXPATH, ix);
			}
		}
	}
}
