package com.quatator.domXML.transform;

import com.quatator.resource.Resource;
import com.quatator.resource.ResourceException;

import org.jdom2.Element;

/**
 * Transformation provider serves as the base class for all transformers. It
 * provides the base interface.
 */
abstract class BaseTransformer implements IAPDataCollectionTransformer {

	private static final long serialVersionUID = 1721458527923036991L;

	private final String id;
	private final String name;
	private final TransformerType type;
	private final Element customParameters;
	/**
	 * Base path shared by every transformer loaded from the same artifact; XSLT steps resolve
	 * their style sheet file relative to it.
	 */
	private final Resource transformerPath;

	/**
	 * Constructor for the base transformer.
	 *
	 * @param transformer
	 *            the XML element containing the transformer configuration
	 *            information.
	 * @param transformerPath
	 *            the base path for the transformer path (for creation of the
	 *            transformer path).
	 *
	 * @throws ResourceException
	 *             problems initializing.
	 */
	public BaseTransformer(final Element transformer, final Resource transformerPath)
			throws ResourceException {
		this.id = transformer.getAttributeValue("id");
		this.name = transformer.getAttributeValue("name");
		// The attribute must match an enum constant exactly, case included, for example "XSLT" or
		// "aggregator"; any other name throws IllegalArgumentException. Without one, TransformerFactory
		// has built an aggregator (top level) or an XSLT step.
		this.type = TransformerType.valueOf(transformer.getAttributeValue("type",
				(this instanceof TransformationAggregator ? TransformerType.aggregator : TransformerType.XSLT).name()));
		// Null when the configuration has no customParameters child; toString prints "NONE" in
		// that case.
		this.customParameters = transformer.getChild("customParameters");
		this.transformerPath = transformerPath;
	}

	/**
	 * Return the transformer's unique identifier.
	 *
	 * @return the identifier.
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * Return the transformer's name. Names are unique and used for referencing
	 * transformers in the resource repository.
	 *
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Return the transformer type.
	 *
	 * @return the type
	 */
	public TransformerType getType() {
		return this.type;
	}

	/**
	 * Return the element containing the subclass specific parameters.
	 * <p>
	 * The returned XML element is only interpreted and used by the derived
	 * subclass. If one is expected and was found in the XML configuration then
	 * there is no constraint on its content.
	 * </p>
	 *
	 * @return the parameter section of the XML based on the subclass.
	 */
	public Element getCustomParameters() {
		return this.customParameters;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 *
	 */
	@Override
	public String toString() {
		final StringBuilder stateAsString = new StringBuilder();
		stateAsString.append("class: ");
		stateAsString.append(getClass().getName());
		stateAsString.append(", id: ");
		stateAsString.append(this.id);
		stateAsString.append(", name: ");
		stateAsString.append(this.name);
		stateAsString.append(", type: ");
		stateAsString.append(this.type);

		stateAsString.append(", custom parameters: ");

		if (this.customParameters == null) {
			stateAsString.append("NONE");
		} else {
			// JDOM's getText returns only this element's own text, not nested child elements, so
			// structured parameters print as blank or whitespace.
			stateAsString.append(this.customParameters.getText());
		}

		return stateAsString.toString();
	}

	/**
	 * Return the base path for the transfomer
	 *
	 * @return the transformer path
	 */
	public Resource getTransformerPath() {
		return this.transformerPath;
	}

}
