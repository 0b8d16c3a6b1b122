/*
 * Removes empty aggregates from a data collection by handing it to a new EmptyAggregateRemover on
 * each call. The target format and custom parameters are not used.
 */
package com.quatator.domXML.transform.builtin;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.transform.APDataCollectionTransformationException;
import com.quatator.domXML.transform.IAPDataCollectionTransformer;
import com.quatator.domXML.transform.TargetFormat;
import com.quatator.domXML.visitor.EmptyAggregateRemover;

import org.jdom2.Element;

/**
 * Removes empty aggregates from a data collection.
 * See com.quatator.domXML.visitor.EmptyAggregateRemover for details
 */
public class EmptyAggregateRemovalTransformer implements IAPDataCollectionTransformer {
	
	private static final long serialVersionUID = -6462724381034391285L;

	@Override
	public void transform(APDataCollection dataCollection, TargetFormat targetFormat, Element customParameters) throws APDataCollectionTransformationException {
		// A new remover is created per call, so no remover instance is shared between transforms.
		EmptyAggregateRemover emptyAggregateRemoval = new EmptyAggregateRemover();
		emptyAggregateRemoval.removeEmptyAggregates(dataCollection);
	}
}
