/*
 * Decrypts the elements of a data collection in place through ElementCryptor and logs the returned
 * result summary at info level. When the custom parameters ask for it, decryption failures are
 * turned into a transformation exception.
 */
package com.quatator.domXML.transform.builtin;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.transform.APDataCollectionTransformationException;
import com.quatator.domXML.transform.IAPDataCollectionTransformer;
import com.quatator.domXML.transform.TargetFormat;
import com.quatator.domXML.visitor.ElementCryptor;
import com.quatator.logging.LoggingManager;

import java.util.logging.Logger;

import org.jdom2.Element;

/**
 * @see ElementCryptor
 */
public class ElementDecryptorTransformer implements IAPDataCollectionTransformer {

	private static final long serialVersionUID = -7810118134421940415L;
	
	private static final Logger LOGGER = LoggingManager.getLogger(ElementDecryptorTransformer.class.getPackage().getName());

	@Override
	public void transform(APDataCollection dataCollection, TargetFormat targetFormat, Element customParameters) throws APDataCollectionTransformationException {

		ElementCryptor.Results results = ElementCryptor.decrypt(dataCollection);

		LOGGER.info(results.toString());
				
		if (customParameters != null) {
			Element throwExceptionOnFailureElement = customParameters.getChild("throwExceptionOnFailure", customParameters.getNamespace());
			if (throwExceptionOnFailureElement != null) {
				
				// The exception is raised only when a throwExceptionOnFailure child, in the
				// parameters element's own namespace, has trimmed text exactly "true"
				// (case-sensitive) and at least one failure was recorded. Null parameters, a
				// missing child or any other text leave failures logged only.
				if (Boolean.TRUE.toString().equals(throwExceptionOnFailureElement.getTextTrim()) && results.getFailures().size() > 0) {
					throw new APDataCollectionTransformationException(String.format("Encountered %d decryption failures", results.getFailures().size()));
				}
			}
		}
	}
}
