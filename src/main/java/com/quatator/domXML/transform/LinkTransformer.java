package com.quatator.domXML.transform;

import com.quatator.domXML.APDataCollection;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;

import org.jdom2.Element;

/**
 * The link transformer. A transformer implemented by referencing to an existing
 * transformer. The name of the linked transformer is configured in the linkedTo
 * attribute of the transformer configuration.
 * <p>
 * The purpose of this transformer is to provide a symbolic linking for different
 * transformations that behave the same way.
 * </p>
 *
 */
public class LinkTransformer extends BaseTransformer {

	private static final long serialVersionUID = 8074180879107657735L;
	private final String linkedTo;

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
	public LinkTransformer(final Element transformerStep, final Resource transformerPath)
			throws ResourceException {
		super(transformerStep, transformerPath);
		// Name of the target transformer, resolved in the repository on every run rather than at
		// load time.
		this.linkedTo = transformerStep.getAttributeValue("linkedTo");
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
			final Element customParameters)
			throws APDataCollectionTransformationException {

		try {
			final TransformerResourceProvider resourceProvider = (TransformerResourceProvider) ResourceProvider
					.getResourceProvider(ResourceType.TRANSFORMER);

			// Only top-level transformers registered by TransformerResourceProvider.load are
			// found; step names inside an aggregator are not indexed, and a missing name yields
			// null.
			final IAPDataCollectionTransformer transformer = resourceProvider.getByName(this.linkedTo);

			if (transformer == null) {
				throw new APDataCollectionTransformationException(
						"Unable to resolve to linked transformation with the name: " + this.linkedTo);
			}

			// the custom parameters should not be passed on to the linked transformer
			transformer.transform(dataCollection, targetFormat, null);

		} catch (final ResourceException resourceException) {
			// Repository access failures are wrapped; an exception from the linked transformer
			// itself passes through as is.
			throw new APDataCollectionTransformationException(resourceException);
		}

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.quatator.domXML.transform.BaseTransformer#toString()
	 *
	 */
	@Override
	public String toString() {
		final StringBuilder stateAsString = new StringBuilder(super.toString());
		stateAsString.append(", linked to: ");
		stateAsString.append(this.linkedTo);

		return stateAsString.toString();
	}

}
