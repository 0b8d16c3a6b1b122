package com.quatator.rest;

import com.quatator.logging.ExceptionLogger;
import com.quatator.utils.AppProperties;
import com.quatator.utils.FileDirectory;
import com.quatator.utils.text.StringUtilities;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Used as the entity payload for all application resources to provide the response information.
 * 
 */
@XmlRootElement( name=StandardResponseEntity.RESPONSE_TAG)
@XmlSeeAlso( AtomLink.class )
@JsonTypeInfo( use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.WRAPPER_OBJECT )
@JsonTypeName( StandardResponseEntity.RESPONSE_TAG )
public final class StandardResponseEntity {
    
    /**
     * The value of the status field.
     */
    public static final String STATUS_TAG = "status";
    
    /**
     * The value of the message field.
     */
    public static final String MESSAGE_TAG = "message";
    
    /**
     * The value of the results field.
     */
    public static final String RESULTS_TAG = "results";
    
    /**
     * The value of the response field.
     */
    public static final String RESPONSE_TAG = "response";
    
    /**
     * Corresponds to the status code of the response.
     */
    
    @XmlElement( name=STATUS_TAG )
    private final int status;
    
    /**
     * Optional message to provide additional detail.
     */
    @XmlElement( name=MESSAGE_TAG )
    private final String message;
    
    /**
     * Optional results data to associate with the response entity
     */
    @XmlElement( name=RESULTS_TAG )
    private final Object results;
    
    /**
     * Creates a response entity with status, optional message, and optional entity results
     * @param status the application specific return code
     * @param results the Object representation of the REST result payload
     * @param message any additional information required to describe the status of the request
     * @return populated standard response entity
     */
    public static StandardResponseEntity create( final Status status, Object results, 
        final String message ) {
        return new StandardResponseEntity( status, results, message );
    }
    
    /**
     * Creates a response entity with status, optional entity results
     * @param status the application specific return code
     * @param results the Object representation of the REST result payload
     * @return populated standard response entity
     */
    public static StandardResponseEntity create( final Status status, Object results ) {
        return create( status, results, null );
    }
    
    
    /**
     * Creates a response entity with status, optional message result
     * @param status the application specific return code
     * @param message additional information describing the status
     * @return populated standard response entity
     */
    public static StandardResponseEntity createMessageResponse( final Status status, 
            final String message ) {
        return create( status, null, message );
    }
    
    /**
     * Creates a minimal response entity with status
     * @param status the application specific return code
     * @return populated standard response entity
     */
    public static StandardResponseEntity create( final Status status ) {
        return create( status, null );
    }
    
    /**
     * Creates a minimal response entity with status and exception information
     * @param status the application specific return code
     * @param exception the exception data to inject (if any)
     * @return populated standard response entity
     */
    public static StandardResponseEntity create( final Status status,
        final Exception exception ) {
        // A null exception gives a null message, which the constructor replaces with the status
        // name when details are shown.
        return createMessageResponse( status, ( exception == null ) ? null : exception.getMessage() );
    }
    
    /**
     * Creates a default response entity with no message and no data.
     * @return a default response entity.
     */
    public static StandardResponseEntity create() {
        return new StandardResponseEntity();
    }

    /**
     * Default SUCCESS response entity
     */
    private StandardResponseEntity() {
        // Default is SUCCESS with no results. The message becomes "SUCCESS" when details are
        // shown, otherwise null.
        this( Status.SUCCESS, null, null );
    }
    
    /**
     * Creates a response entity.  Information is stored but not checked for completeness.  All
     * errors and results must be computed and validated before this is called.
     * @param status status code
     * @param results resulting data object
     * @param message human-readable message
     */
    private StandardResponseEntity( final Status status,
            final Object results, 
            final String message ) {
        // Only the integer value of the status is kept, and a null status fails here with
        // NullPointerException.
        this.status = status.getStatusValue();
        // Message visibility is decided when the entity is built, not when it is rendered. When
        // details are hidden the message is always null, even if one was supplied. When details
        // are shown, a blank or whitespace-only message becomes the status constant's name.
        if ( shouldProvideMessageDetails() ) {
            if ( !StringUtilities.isEmptyOnTrim( message ) ) {
                this.message = message;
            } else {
                this.message = status.name();
            } 
        } else {
            this.message = null;
        }
        this.results = results;
    }
    
    /**
     * @return true if the security profile allows for exception details
     * to be provided.
     */
    private static boolean shouldProvideMessageDetails() {
        return com.quatator.security.exception.SecurityException.shouldShowExceptionDetails();
    }
    
    /**
     * @return the status
     */
    public int getStatus() {
        return this.status;
    }
    
    /**
     * @return the message
     */
    public String getMessage() {
        return this.message;
    }
    
    /**
     * @return the results
     */
    public Object getResults() {
        return this.results;
    }
    
    /**
     * Converts entity to serialized result based off of supplied mediatype identifier
     * @param mediaType
     * @return entity serialized to media type
     */
    public String generate( final MediaType mediaType ) {
        
        final StringWriter writer = new StringWriter();
        // The writer is created here so that the two-argument generate can read the same
        // StringWriter back after rendering.
        final StandardOutputter outputter = new StandardOutputter( mediaType, writer, this );
        
        return generate( mediaType, outputter );

    } 
    
    /**
     * Converts entity to serialized result based off of supplied mediatype 
     * identifier and outputter. Outputter allows for results customization.
     * @param mediaType
     * @param outputter the outputter rendering this entity
     * @return entity serialized to media type 
     */
    public String generate( final MediaType mediaType, final StandardOutputter outputter ) {
        // The writer is taken before render, which closes the forward writer. Its toString is the
        // rendered text only when it is a StringWriter, as the one-argument generate arranges.
        final Writer writer = outputter.getWriter();
        
        outputter.render();

        String output = writer.toString();

        //If the debug output file exists in the config properties, 
        //then write out the response to that file, overwriting any previous file.
        //This facilitates debugging on a per request basis.
        String extension = ".json";
        // Any subtype "xml" gives ".xml". Every other subtype, including non-JSON ones, gives
        // ".json".
        if ( mediaType.getSubtype().equals( MediaType.APPLICATION_XML_TYPE.getSubtype() ) ) { 
            extension = ".xml";
        }

        // The debug copy is written only when application.response_debug_file holds non-blank
        // text. The extension is appended to that value, so "/tmp/resp" becomes "/tmp/resp.json".
        final String debugOutputFileName = AppProperties.getAppProperties().
                getStringProperty( "application.response_debug_file", null );
        if ( !StringUtilities.isEmptyOnTrim( debugOutputFileName )  ) {
            
            final File debugOutputFile = new File( debugOutputFileName + extension );
            FileDirectory.buildDirectory( debugOutputFile, 1 );
            FileOutputStream fos = null;
            try {
                // An existing file is truncated, so each response replaces the previous one, and
                // all requests share the same file name.
                fos = new FileOutputStream( debugOutputFile );
                // The bytes are always UTF-8, whatever charset the media type carries.
                fos.write( output.getBytes( "UTF-8" ) );
            } catch ( FileNotFoundException e ) {
                // A failure writing the debug copy fails the whole call with
                // WebApplicationException, even though the output was already produced.
                throw new WebApplicationException( e );
            } catch ( UnsupportedEncodingException e ) {
                throw new WebApplicationException( e );
            } catch ( IOException e ) {
                throw new WebApplicationException( e );
            } finally {
                try {
                    if ( fos != null ) {
                        fos.close();
                    }
                } catch ( IOException ex ) {
                    // A failure while closing is only logged, so it never replaces the response or
                    // an earlier exception.
                    ExceptionLogger.log( ex, getClass(), "generate" );
                }
            }
        }

        return output; 
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "StandardResponseEntity [" +
            "status=" + status +
            ", message=" + message +
            ", results=" + results + "]";
    }
    
}
