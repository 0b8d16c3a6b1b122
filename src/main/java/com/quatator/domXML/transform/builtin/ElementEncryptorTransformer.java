/*
 * Encrypts the elements of a data collection in place through ElementCryptor and logs the returned
 * result summary. Unlike the decrypting transformer, it never throws on failures and ignores the
 * target format and custom parameters.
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
 * Encrypts the data collection's elements and logs the results.
 * @see ElementCryptor
 */
public class ElementEncryptorTransformer implements IAPDataCollectionTransformer {

	private static final long serialVersionUID = 3644047263763871139L;
	
	/**
	 * The logger name comes from the decryptor class's package, which is this class's package too,
	 * so both transformers log under one name.
	 */
	private static final Logger LOGGER = LoggingManager.getLogger(ElementDecryptorTransformer.class.getPackage().getName());

	@Override
	public void transform(APDataCollection dataCollection, TargetFormat targetFormat, Element customParameters) throws APDataCollectionTransformationException {
		ElementCryptor.Results results = ElementCryptor.encrypt(dataCollection);
		
		LOGGER.info(results.toString());
	}
}
