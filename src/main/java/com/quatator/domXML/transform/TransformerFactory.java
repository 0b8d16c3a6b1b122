package com.quatator.domXML.transform;

import com.quatator.resource.Resource;
import com.quatator.resource.ResourceException;

import org.jdom2.Element;

/**
 * The Transformer Factory is responsible for the instantiation of the various
 * transformer components.
 *
 */
public final class TransformerFactory {

	/**
	 * Private constructor to prevent instantiation.
	 */
	private TransformerFactory() {
	}

	/**
	 * Create a transformer based on the configuration element.
	 *
	 * @param transformerElement
	 *            the XML element containing the transformer configuration
	 *            information.
	 * @param transformerPath
	 *            the base path for the transformer path (for creation of the
	 *            transformer path).
	 * @param defaultType
	 *            the default type to use if no type is found in the supplied
	 *            transformer element.
	 *
	 * @return the transformer as configured.
	 *
	 * @throws ResourceException
	 *             if there is a problem instantiating the transformer.
	 */
	public static BaseTransformer create(final Element transformerElement,
			final Resource transformerPath, final TransformerType defaultType) throws ResourceException {

		// The element's type attribute overrides defaultType. For example, a step without one
		// becomes XSLT inside an aggregator, while a top-level transformer element becomes an
		// aggregator.
		final TransformerType type = TransformerType
				.valueOf(transformerElement.getAttributeValue("type", defaultType.name()));

		if (type.equals(TransformerType.XSLT)) {
			return new XSLTBasedTransformer(transformerElement, transformerPath);
		}
		else if (type.equals(TransformerType.link)) {
			return new LinkTransformer(transformerElement, transformerPath);
		}
		else if (type.equals(TransformerType.java)) {
			return new JavaBasedTransformer(transformerElement, transformerPath);
		}
		else if (type.equals(TransformerType.aggregator)) {
			return new TransformationAggregator(transformerElement, transformerPath);
		}

		// Reached only if a TransformerType constant is added without a matching branch above.
		throw new ResourceException("Internal error: Transformer factory create method is out of synch with the transformer type enumeration.");
	}

}
