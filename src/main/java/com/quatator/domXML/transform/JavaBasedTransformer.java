package com.quatator.domXML.transform;

import com.quatator.domXML.APDataCollection;
import com.quatator.factory.GenericFactory;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceException;
import com.quatator.shared.APException;

import org.jdom2.Element;

/**
 * The Java based transformer.  A transformer implemented by a class instance and one it can consume custom
 * parameters configured in the customParameters element of the transformer configuration.
 * <p>
 * The custom transformer class is instantiated through the GenericFactory at each run.
 * </p>
 *
 */
public class JavaBasedTransformer extends BaseTransformer  {

	private static final long serialVersionUID = -4826561883140207137L;
	private final String javaClassType;

	/**
	 * Constructor.
	 *
	 * @param transformerStep
	 *            the configuration element.
	 * @param transformerPath
	 *            the base path for the transformer path (for creation of the
	 *            transformer path).
	 *
	 * @throws ResourceException
	 *             if problems configuration information.
	 */
	public JavaBasedTransformer(final Element transformerStep, final Resource transformerPath)
			throws ResourceException {
		super(transformerStep, transformerPath);
		// Fully qualified name of the class instantiated on each run; it must implement
		// IAPDataCollectionTransformer or the cast in transform throws ClassCastException.
		this.javaClassType = transformerStep.getAttributeValue("className");
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.quatator.domXML.transform.IAPDataCollectionTransformer#transform(com.quatator.domXML.APDataCollection,
	 * @see com.quatator.domXML.transform.TargetFormat,
	 *      org.jdom2.Element)
	 *
	 */
	@Override
	public void transform(final APDataCollection dataCollection, final TargetFormat targetFormat,
			final Element customParameters) throws APDataCollectionTransformationException {

		IAPDataCollectionTransformer customTransformer = null;

		try {
			// A new instance of the custom transformer is created for each run.
			customTransformer = (IAPDataCollectionTransformer) GenericFactory.create(this.javaClassType, true);
		} catch (final APException exception) {
			// Factory failures are wrapped; exceptions thrown by the custom transformer itself
			// propagate unchanged.
			throw new APDataCollectionTransformationException(exception);
		}

		// The configured customParameters element is passed, and the argument received from the
		// caller is ignored.
		customTransformer.transform(dataCollection, targetFormat, this.getCustomParameters());
	}

}
