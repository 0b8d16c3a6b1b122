package com.quatator.rest;

import com.quatator.shared.APException;

import javax.ws.rs.core.Response;

/**
 * A generic APException which indicates a validation error occurred outside
 * of schema validation.
 * 
 */
public class RestValidationException extends APException {

    private static final long serialVersionUID = 4839793365125091300L;

    /**
     * Every constructor that takes no explicit status sets this to BAD_REQUEST.
     */
    private final Response.Status responseHttpStatusCode;
    
    /**
     * {@inheritDoc}
     */
    public RestValidationException() {
        // This constructor sets neither a message nor a cause; only the status is set.
        responseHttpStatusCode = Response.Status.BAD_REQUEST;
    }
    
    /**
     * {@inheritDoc}
     */
    public RestValidationException(String message) {
        this( message, Response.Status.BAD_REQUEST );
    }
    
    /**
     * {@inheritDoc}
     */
    public RestValidationException(Throwable cause) {
        super(cause);
        responseHttpStatusCode = Response.Status.BAD_REQUEST;
    }
    
    /**
     * {@inheritDoc}
     */
    public RestValidationException(String message, Throwable cause) {
        this( message, cause, Response.Status.BAD_REQUEST );
    }
    
    
    /**
     * {@inheritDoc}
     */
    public RestValidationException(String message, Response.Status responseHttpStatusCode) {
        // The status is stored as given, so passing null makes getResponseHttpStatusCode return
        // null.
        super( message );
        this.responseHttpStatusCode = responseHttpStatusCode;
    }
    
    /**
     * {@inheritDoc}
     */
    public RestValidationException(String message, Throwable cause, Response.Status responseHttpStatusCode) {
        super(message, cause);
        this.responseHttpStatusCode = responseHttpStatusCode;
    }

    /**
     * @return the http status code to send as the inner status of the REST response
     */
    public Response.Status getResponseHttpStatusCode() {
        return responseHttpStatusCode;
    }

}
