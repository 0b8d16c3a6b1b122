package com.quatator.domXML;

import com.quatator.shared.APException;

/**
 * <p>Provides an exception for use by the {@link APDataCollection} who's modification can result in an invalid XML document.
 */
public class APDataCollectionValidationException extends APException {
    
  
    /**
     * Fixed so that serialized instances still deserialize after this class is recompiled.
     * Changing the value makes earlier serialized instances unreadable.
     */
    private static final long serialVersionUID = 902546880309492363L;

    /**
     * <p>Creating an empty constructor.</p>
     */
    public APDataCollectionValidationException() {
    }

 
    /**
     * <p>Creating an exception with the supplied message.</p>
     * @param message The message providing the text-based exception message.
     */
    public APDataCollectionValidationException(String message) {
        super(message);
    }

    /**
     * <p>Constructor that takes a throwable as a parameter, subject 
     * to rethrow.</p>
     * @param cause The cause to be rethrown as this exception.
     */
    public APDataCollectionValidationException(Throwable cause) {
        super(cause);
    }

    /**
     * 
     * <p>Creating an exception message using the supplied text and 
     * throwable.</p>
     * @param message The message providing the text-based exception message.
     * @param cause The cause to be rethrown as this exception.
     */
    public APDataCollectionValidationException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
