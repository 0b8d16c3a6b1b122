/*
 * Merges the XML documents of several resources into one document whose root is named after the
 * first document's root and holds each resource's top-level children in order, requiring their id
 * attributes to be unique across the set; getAggregatedXMLResource returns the object the shared
 * ResourceRepository holds for this provider.
 */
package com.quatator.resource;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;

public abstract class AggregatedXMLResourceProvider extends ResourceProvider {

    /**
     * Constructor for AggregatedXMLResourceProvider
     *
     * @param resourceType
     */
    public AggregatedXMLResourceProvider(ResourceType resourceType) {
        super(resourceType);
    }

    /*
     * (non-Javadoc)
     ** @see com.quatator.resource.ResourceProvider#load(com.quatator.resource.Resource [])
     */
    @Override
    public Object load(Resource [] resources) throws ResourceException {
        Element rootElement = null;
        
        // Create some memory to track element IDs across inner XML document artifacts.
        Set<String> ids = new HashSet<>();

        for (Resource resource : resources) {
            // Each resource must read as a JDOM Document, or the cast throws ClassCastException.
            Document resourceContent = (Document) resource.read();
            applyIdAttributes(resourceContent, resource);
            String currentId;

            // Only the first resource names the root; later roots with other names are merged
            // under it anyway.
            if (rootElement == null) {
                // Create the root of the aggregated document.
                rootElement = new Element(resourceContent.getRootElement().getName());
            }

            List<Element> objects = resourceContent.getRootElement().getChildren();
            for (Element element : objects) {
                Attribute idAttr = element.getAttribute("id");
                if (idAttr != null) {
                    currentId = idAttr.getValue();
                    // Children without an id are merged unchecked; a repeated id, even within one
                    // resource, aborts the whole load.
                    if (ids.contains(currentId)) {
                        throw new IllegalStateException(
                                "Multiple id's of '" + currentId + "' were found. Ids provided must be unique across all " + 
                                        " document xml artifacts (files) registered to the productDatabase with Type: " + rootElement.getName());
                    }
                    ids.add(currentId);
                }
                // A copy is added because getChildren returns a live list, so moving the original
                // would change the list being iterated.
                rootElement.addContent(element.clone().detach());
            }
            
            LOGGER.config("Loaded " + resource.getResourceId());
        }
        return new Document(rootElement);
    }

    public Document getAggregatedXMLResource() throws ResourceException {
        ResourceRepository commonRepository = ResourceRepository.getRepository();
        Object resourceDocument = commonRepository.get(this);
        // Null when the repository holds anything other than a Document for this provider.
        if (resourceDocument instanceof Document) {
            return (Document) resourceDocument;
        }
        return null;
    }

}
