/*
 * Loads each property file resource into the application-wide AppProperties, then refreshes
 * APDOMFactory and returns the AppProperties instance as the loaded content.
 */
package com.quatator.resource;

import com.quatator.domXML.APDOMFactory;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

public class PropertyFileResourceProvider extends ResourceProvider {

    /**
     * Creates an instance of a PropertyFileResourceProvider.
     */
    public PropertyFileResourceProvider() {
        super(ResourceType.PROPERTY_FILE);
    }

    /*
     * (non-Javadoc)
     * @see com.quatator.resource.ResourceProvider#load(com.quatator.resource.Resource[])
     */
    @Override
    public Object load(Resource [] resources) throws ResourceException {
        // Files load in array order, each through AppProperties.load; the refresh runs only after
        // all are loaded, so it sees the full set.
        for (Resource propertyFileResource : resources) {
            AppProperties.load(propertyFileResource);
        }
        try {
            LOGGER.info("Invoking APDOMFactory.refresh().");
            APDOMFactory.refresh(); // need to refresh this class to pick up current property
                                    // settings
            LOGGER.info("APDOMFactory.refresh() succeeded.");
            
        } catch (APException apException) {
            // A refresh failure is rethrown as ResourceException after the properties have already
            // been loaded.
            throw new ResourceException(apException);
        }
        return AppProperties.getAppProperties();
    }
}
