package com.quatator.resource;

import com.quatator.utils.text.StringUtilities;

import java.util.HashMap;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * The class represent a basic resource provider that allows you to load XML
 * based resource.
 * 
 *
 */
public abstract class SimpleXMLResourceProvider extends ResourceProvider {

	/**
	 * Constructor
	 * 
	 * @param resourceType
	 *            resource type
	 */
	public SimpleXMLResourceProvider(final ResourceType resourceType) {
		super(resourceType);
	}

	@Override
	public Object load(final Resource[] resources) throws ResourceException {
		// Keys combine the document id with the version number, so one id in two versions gives
		// two entries. The same id and version seen twice keeps only the later resource, with no
		// error.
		final Map<ResourceEntityKey, XMLCompiledResourceEntity> resourceMap = new HashMap<>();
		for (Resource resource : resources) {

			Document resourceContent = (Document) resource.read();
			// This runs before getKey, so the key is read from the document after
			// applyIdAttributes has changed it.
			applyIdAttributes(resourceContent, resource);
			LOGGER.config("Loaded " + resource.getResourceId());

			ResourceEntityKey resourceEntityKey = getKey(resource, resourceContent);

			// The related artifact is registered under the key's first part, together with this
			// resource's artifact id and version.
			registerRelatedInternalArtifactId(resourceEntityKey.getPart(0), resource.getArtifactId(), resource.getVersionNumber());
			resourceMap.put(resourceEntityKey, createCompileResourceEntity(resource, resourceContent));
		}

		return resourceMap;
	}

	/**
	 * Creates an entity object that wrappers the compiled resource and the
	 * resource from which it was derived.
	 * 
	 * @param resource
	 *            The resource.
	 * @param resourceContent
	 *            The compiled resource.
	 * @return The entity object.
	 */
	protected XMLCompiledResourceEntity createCompileResourceEntity(final Resource resource, final Document resourceContent) throws ResourceException {
		return new XMLCompiledResourceEntity(resource, resourceContent);
	}

	/**
	 * Gets the XML resource stored under the given key.
	 * 
	 * @param key
	 *            The entity key to search for.
	 * @return An instance of the desired resource; null if not found.
	 */
	public Document getXMLResource(final ResourceEntityKey key) throws ResourceException {

		CompiledResourceEntity resourceEntity = getCompiledEntity(key);

		if (resourceEntity != null) {
			// The cast holds for entities made by createCompileResourceEntity. An override must
			// still wrap a Document.
			return (Document) resourceEntity.getCompiledObject();
		}
		return null;
	}

	/**
	 * Builds a resource entity key from the document's id attribute and the
	 * resource's version number.
	 * 
	 * @param resource
	 *            The resource to pull the key from.
	 * @param document
	 *            An XML document instance.
	 * @return The entity key.
	 * @throws ResourceException
	 */
	protected ResourceEntityKey getKey(final Resource resource, final Document document) throws ResourceException {
		String id = readKey(document);

		// A missing, empty or blank id attribute aborts the whole load, and no partial map is
		// returned.
		if (StringUtilities.isEmptyOnTrim(id)) {
			throw new ResourceException(" The "+ getResourceType() +" " + resource.getResourceId() + " does not have a valid value " + "for the attribute id.");
		}

		String delimiter = null;
		// Any colon wins over dots. "lob:auto.v1" splits on ':', while "lob.auto" splits on '.'.
		if (id.contains(":")) {
			delimiter = ":";
		} else {
			delimiter = ".";
		}

		ResourceEntityKey reKey = new ResourceEntityKey(id, delimiter);
		// The version is appended as the last key part, after the parts taken from the id.
		reKey.addPart(resource.getVersionNumber());
		return reKey;
	}

	/**
	 * Builds a key string for the XML document based on its root node's ID
	 * attribute.
	 * 
	 * @param document
	 *            The XML document.
	 * @return The desired key string.
	 */
	protected String readKey(final Document document) {
		final Element rootElement = document.getRootElement();
		return rootElement.getAttributeValue("id");
	}
}
