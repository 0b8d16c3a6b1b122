package com.quatator.domXML.transform;

import com.quatator.domXML.APDataCollection;

import java.io.Serializable;

import org.jdom2.Element;

/**
 * A transformer is responsible for changing the contents of a data collection
 * document in a specific way.
 *
 */
public interface IAPDataCollectionTransformer extends Serializable {

    /**
     * Transforms the specified data collection.  Each transformer implementer will provide some
     * specific mapping scheme.
     *
     * @param dataCollection
     *            The data collection to transform.
     * @param targetFormat
     *            the target format for the transformation.
     * @param customParameters
     *            custom parameters associated with the transformation.
     *
     * @throws APDataCollectionTransformationException
     *             problems executing transformation.
     */
    public void transform(APDataCollection dataCollection, TargetFormat targetFormat, Element customParameters)
        throws APDataCollectionTransformationException;

}
