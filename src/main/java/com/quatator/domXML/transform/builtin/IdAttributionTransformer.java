/*
 * Refreshes the id attributes of the data collection's elements in a single call, ignoring the
 * target format and custom parameters.
 */
package com.quatator.domXML.transform.builtin;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.transform.APDataCollectionTransformationException;
import com.quatator.domXML.transform.IAPDataCollectionTransformer;
import com.quatator.domXML.transform.TargetFormat;

import org.jdom2.Element;

/**
 * Updates the id attributes of the elements contained in the data collection.
 */
public class IdAttributionTransformer implements IAPDataCollectionTransformer {

	private static final long serialVersionUID = 3521136993777140173L;
	
	@Override
	public void transform(APDataCollection dataCollection, TargetFormat targetFormat, Element customParameters) throws APDataCollectionTransformationException {
		// Both arguments are always passed as null, whatever inputs the transform receives.
		dataCollection.updateIdAttributes(null, null);
	}
}
