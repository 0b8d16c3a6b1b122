package com.quatator.domXML.schema;

import com.quatator.logging.LoggingManager;
import com.quatator.resource.FileResource;
import com.quatator.resource.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is associated with a Sax parser as an entity resolver so that it can load
 * <code>Resource</code>'d ( and sometimes <code>FileResource</code>'d )
 * schemas for parsing with our <code>SaxBuilder</code>
 */

public class SchemaEntityResolver implements EntityResolver {


    /**
     * The logger for this class.
     */
    private static final Logger LOGGER = LoggingManager.getLogger(SchemaEntityResolver.class.getPackage().getName());

    /**
     * The list of entities that have been resolved and opened.
     */
    private List<InputStream> resolvedEntities = new ArrayList<InputStream>();


    /**
     * The last entity that was loaded by this instance.
     */
    private Resource lastEntity;

    /**
     * Creates a new instance of this class.
     */
    public SchemaEntityResolver() {
        super();
    }

    /**
     * Creates a new instance of this class.
     *
     * @param xsdResource The resource that this instance is initially associated with.
     */
    public SchemaEntityResolver(final Resource xsdResource) {
        super();

        setLastSchemaResource(xsdResource);
    }

    /**
     * @param xsdResource - The Resource as to be used to load the schema.
     * @exception IOException - Encountered an IO problem when trying to load schema
     */
    private InputSource create(FileResource xsdResource, final String originalSystemId) throws IOException {

        // Every stream opened here is recorded so that close() can release it. Callers must call
        // close() once parsing is done.
        InputStream entityStream = xsdResource.open();
        // Recording this resource decides, on the next resolution, whether relative ids are tried
        // as resources first.
        setLastSchemaResource(xsdResource);
        resolvedEntities.add(entityStream);

        InputSource inputSource;


        inputSource = new InputSource(entityStream);
        String resolution = SchemaEntityResolver.createSystemId(xsdResource);
        //Enforce the system id to be something we can resolve the next time around.
        inputSource.setSystemId(resolution);


        LOGGER.info("Resolved schema with system id of: '" + originalSystemId + "' to '" + resolution + "'");

        return inputSource;
    }

    public static String createSystemId(Resource xsdResource) {
        StringBuilder resolution = new StringBuilder(64);
        // The "(asResource)" prefix is added only to non-URL ids that were loaded as resources.
        // URLs and file-loaded ids are used unchanged.
        if(!FileResource.isURL(xsdResource.getResourceId()))
            if(xsdResource.getLoadMethod().equals(Resource.LoadMethod.AS_RESOURCE))
                resolution.append("(asResource)");

        resolution.append(xsdResource.getResourceId());
        return resolution.toString();
    }

    /**
     * @param systemId
     * @return - The trailer of <code>systemId</code> following its first '/'; null if there is none. I.E. <code>systemId</code> =
     *         "schemas/included/file.xsd" gives the trailer "included/file.xsd".
     */
    private String parseTrailer(final String systemId) {
        int pos = systemId.indexOf('/');

        if (pos != -1)
            return systemId.substring(pos + 1);
        else
            return null;
    }

    /**
     * @param publicId - The publicID for the given schema.
     * @param systemId - the system ID
     * @exception SAXException
     * @exception IOException
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        LOGGER.info("Public id: " + publicId + ", system id: " + systemId);




        // lastIndexOf is used, so in an id that names "schemas" twice, the later occurrence is the
        // one that counts.
        int schemaPosition = systemId.lastIndexOf("schemas");

        // An id that starts with "schemas" is retried with the "(asResource)" prefix. The
        // recursion stops because the prefixed id no longer has "schemas" at position 0.
        if(schemaPosition == 0) {
            StringBuilder asResourceSystemId = new StringBuilder("(asResource)");
            asResourceSystemId.append(systemId);
            return this.resolveEntity(publicId, asResourceSystemId.toString());
        }
        StringBuilder schemaSystemIdValue = new StringBuilder(64);
        FileResource xsdResource = null;


        // Anything before the prefix is dropped. If that resource is unavailable, the other
        // strategies below still run.
        int asResourcePos = systemId.indexOf("(asResource)");
        if(asResourcePos > -1) {
            String asResourceSystemId = systemId.substring(asResourcePos);
            xsdResource = new FileResource(asResourceSystemId);
            if (xsdResource.isAvailable())
                return create(xsdResource, systemId);


        }

        boolean lastEntityResolvedAsResource = wasLastEntityLoadedAsResource();


        if(!lastEntityResolvedAsResource) {
            /*
             * The last entity was not loaded as a resource. If systemId contains "schemas" and is not a URL, first try
             * loading the part starting at "schemas" as a resource, then fall back to systemId as given.
             */
            if(schemaPosition > - 1  && !FileResource.isURL(systemId)) {
                schemaSystemIdValue.append("(asResource)");
                schemaSystemIdValue.append(systemId.substring(schemaPosition)); // anything following schemas
                xsdResource = new FileResource(schemaSystemIdValue.toString());
                if (xsdResource.isAvailable())
                    return create(xsdResource, systemId);
            }


            xsdResource = new FileResource(systemId);
            if (xsdResource.isAvailable())
                return create(xsdResource, systemId);
        }


        // The buffer is cleared because the branch above may already have filled it.
        schemaSystemIdValue.delete(0, schemaSystemIdValue.length());


        // After a resource load, the part from "schemas" on is tried as a resource. Otherwise it
        // is tried as a plain path, since the full id has already failed.
        if(schemaPosition > -1 ) {
            if(lastEntityResolvedAsResource)
                schemaSystemIdValue.append("(asResource)");
            schemaSystemIdValue.append(systemId.substring(schemaPosition)); // anything following schemas
            xsdResource = new FileResource(schemaSystemIdValue.toString());
            if (xsdResource.isAvailable())
                return create(xsdResource, systemId);
        }


        String trailer;

        // Leading segments are stripped one at a time. For example, "a/b/c.xsd" tries "b/c.xsd"
        // and then "c.xsd". Returning null leaves resolution to the parser, as SAX defines.
        trailer = systemId;

        // Strip leading path segments one at a time until an available resource is found.
        do {
            trailer = parseTrailer(trailer);

            if (trailer == null) // we have exhausted all trailer possibilities...
                return null;

            xsdResource = new FileResource(trailer);

        } while (!xsdResource.isAvailable());


        // The log line then shows the matched trailer, not the original system id.
        return create(xsdResource, trailer);

    }

    /**
     * Closes out all InputStreams that this resolver has opened within its lifetime...
     */
    public void close() {
        // Streams are closed in the order they were opened. The list is cleared only when every
        // close succeeds.
        try {
            for (final InputStream resource : resolvedEntities)
                resource.close();
            resolvedEntities.clear();
        } catch (IOException ioException) {
            // Ignored; closing is best effort.
        }
    }

    private boolean wasLastEntityLoadedAsResource() {
        // Before anything has been resolved, the resolver behaves as if the last entity was not
        // loaded as a resource.
        if(lastEntity != null)
            return lastEntity.getLoadMethod().equals(Resource.LoadMethod.AS_RESOURCE);
        return false;
    }

    private void setLastSchemaResource(final Resource lastSchemaResource) {
        this.lastEntity = lastSchemaResource;

    }
}
