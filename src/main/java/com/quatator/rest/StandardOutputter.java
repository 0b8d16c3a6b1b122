package com.quatator.rest;

import com.quatator.logging.ExceptionLogger;
import com.quatator.rest.forwardwriter.ForwardWriterFactory;
import com.quatator.rest.forwardwriter.IForwardWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

/**
 * Generates standard results based off of the standard response entity decorated
 * with results and posts it to the supplied output stream
 * 
 *
 */
public class StandardOutputter {

    /**
     * type tag
     */
    public static final String TYPE = "type";
    
    /**
     * title tag
     */
    public static final String TITLE = "title";
    
    /**
     * name tag
     */
    public static final String NAME = "name";
    
    /**
     * version tag
     */
    public static final String VERSION = "version";
    
    /**
     * id tag
     */
    public static final String ID = "id";
    
    /**
     * description tag
     */
    public static final String DESCRIPTION = "description";
    
    /**
     * represents the results data
     */
    private final StandardResponseEntity entity;
    
    /**
     * generator based on content control information, i.e. json/xml
     */
    private final IForwardWriter forwardWriter;
    
    /**
     * identifies the generated content media type
     */
    private final MediaType mediaType;

    /**
     * Create a outputter with a string writer and a default entity
     * @param mediaType the media type of the generated content
     */
    public StandardOutputter( final MediaType mediaType ) {
        // With the StringWriter constructors, the generated text can only be reached through
        // getWriter().
        this( mediaType, new StringWriter() );
    }
    
    /**
     * Create a outputter with a writer and a default entity
     * @param mediaType the media type of the generated content
     * @param writer the target writer for generation of the results
     */
    public StandardOutputter( final MediaType mediaType, final Writer writer ) {
        this( mediaType, writer, StandardResponseEntity.create() );
    }
    
    /**
     * Create a outputter with a string writer and decoration data
     * @param mediaType the media type of the generated content
     * @param entity the data model representing decoration data provided in the
     * generated response including the results payload
     */
    public StandardOutputter( final MediaType mediaType, final StandardResponseEntity entity ) {
        this( mediaType, new StringWriter(), entity );
    }

    /**
     * Create a outputter with a writer and decoration data
     * @param mediaType the media type of the generated content
     * @param writer the target writer for generation of the results
     * @param entity the data model representing decoration data provided in the
     * generated response including the results payload
     */
    public StandardOutputter( final MediaType mediaType, 
        final Writer writer,
        final StandardResponseEntity entity ) {
        this.mediaType = mediaType;
        this.entity = entity;

        try {
            // Any failure creating the forward writer is logged and rethrown as
            // WebApplicationException, so an outputter never exists without a forward writer.
            forwardWriter  = ForwardWriterFactory.get().create( mediaType, writer );
        } catch ( Exception ioException ) {
            ExceptionLogger.log( ioException, getClass(), "StandardOutputter<init>" );
            throw new WebApplicationException( ioException );
        }
    }
    
    /**
     * Writes the decoration elements and injects on demand the results tag information
     */
    public final void render() {

        try {
            // This order fixes the output layout: response wrapper, then status, message and
            // results, then the end of the wrapper.
            forwardWriter.writeStartEntity( StandardResponseEntity.RESPONSE_TAG );
            forwardWriter.writeNumberField( StandardResponseEntity.STATUS_TAG, entity.getStatus() );
            // The message is null whenever the entity was built with exception details hidden.
            forwardWriter.writeStringField( StandardResponseEntity.MESSAGE_TAG, entity.getMessage() );

            // Subclasses replace renderResults to write their own results between the message and
            // the end of the wrapper.
            renderResults( forwardWriter, entity );
            
            forwardWriter.writeEndObject();
            // Render closes the forward writer, so it is meant to run once per outputter. If any
            // earlier step throws, the forward writer is still closed and the exception is logged
            // and rethrown as WebApplicationException.
            forwardWriter.close();
        } catch ( Exception ioException ) {
            ExceptionLogger.log( ioException, getClass(), "render" );
            try {
                forwardWriter.close();
            } catch ( Exception closeException ) {
                ioException.addSuppressed( closeException );
            }
            throw new WebApplicationException( ioException );
        }
    }
    
    /**
     * Renders the results and inserts into the standard response entity.  This is meant
     * to be replaced by any combining results render class
     * @param fw the generator that the response entity should be placed in, it is not
     * closed.  Closing the generator is done by the wrapper render method.
     * @param entity the entity value wanting rendering
     * @throws IOException
     */
    protected void renderResults( final IForwardWriter fw, final StandardResponseEntity entity ) 
        throws IOException {
        
        // This writes through the forwardWriter field, not the fw argument. The two are the same
        // object when called from render.
        forwardWriter.writeObjectField( StandardResponseEntity.RESULTS_TAG, 
            entity.getResults() );        

    }

    /**
     * @return the target for the rendering of the results
     */
    public final Writer getWriter() {
        return forwardWriter.getWriter();
    }

    /**
     * @return the generator for rendering this entity
     */
    protected final IForwardWriter getGenerator() {
        return forwardWriter;
    }
    
    /**
     * @return the media type of the content rendered by this entity
     */
    public final MediaType getMediaType() {
        return mediaType;
    }
    
    /**
     * @return the results
     */
    public final Object getResults() {
        // Returns the whole response entity, not only its results payload.
        return entity;
    }
    
    /**
     * @return true if the underlying forward writer writes to XML
     */
    protected final boolean isXMLMediaType() {
        // Compares the forward writer's own type, so the result follows what the factory chose for
        // the media type.
        return IForwardWriter.Type.XML.equals( forwardWriter.getType() );
    }

}
