/*
 * Strips attributes from a data collection by passing this transformer to the collection's accept
 * method. The transformer inherits its visiting behavior from StandardAttributeRemover, and the
 * target format and parameters are unused.
 */
package com.quatator.domXML.transform.builtin;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.transform.APDataCollectionTransformationException;
import com.quatator.domXML.transform.IAPDataCollectionTransformer;
import com.quatator.domXML.transform.TargetFormat;
import com.quatator.domXML.visitor.StandardAttributeRemover;

import org.jdom2.Element;

/**
 * Removes attributes from the data collection by visiting it with the
 * StandardAttributeRemover behavior this class inherits.
 */
public class StandardAttributeRemovalTransformer extends StandardAttributeRemover implements IAPDataCollectionTransformer {
	
	private static final long serialVersionUID = 2218072427001543694L;

	@Override
	public void transform(APDataCollection dataCollection, TargetFormat targetFormat, Element customParameters) throws APDataCollectionTransformationException {
		
		// The visitor is this instance itself, so one transformer object acts as the visitor for
		// every collection it transforms.
		dataCollection.accept(this);
	}
}
