package com.quatator.product.install.exception;

/**
 * Exception used when an error occurs related to an installation of a the product
 * database.
 *
 */
public class DatabaseInstallerException extends RuntimeException{

   /**
    * Constructor.
    */
   public DatabaseInstallerException() {
       // Unchecked, so installer code can throw it without declaring it; message and cause are
       // both null here.
       super();
   }

   /**
    * Constructor.
    *
    * @param message The error message.
    */
   public DatabaseInstallerException(final String message) {
      super(message);
   }

   /**
    * Constructor.
    *
    * @param cause the cause of this exception.
    */
   public DatabaseInstallerException(final Throwable cause) {
       super(cause);
   }

   /**
    * Constructor.
    *
    * @param message The error message.
    * @param cause the cause of this exception.
    */
   public DatabaseInstallerException(final String message,
           final Throwable cause) {
       super(message, cause);
   }

   /**
    * Constructor.
    * @param message The error message.
    * @param cause the cause of this exception.
    * @param enableSuppression Indicate if exceptions should be suppressed.
    * @param writableStackTrace Indicate if stack trace should be writable.
    */
  public DatabaseInstallerException(final String message,
           final Throwable cause, final boolean enableSuppression,
           final boolean writableStackTrace) {
       // A false enableSuppression drops suppressed exceptions added later, and a false
       // writableStackTrace leaves the stack trace empty.
       super(message, cause, enableSuppression, writableStackTrace);
   }
}
