/*
 * Signals that an email could not be sent. Each constructor passes its message and cause unchanged
 * to EmailException, so callers can keep the underlying failure attached.
 */
package com.quatator.email.exception;

/**
 * Thrown when an email could not be sent.
 */
public class EmailFailedSendException extends EmailException {
  
  private static final long serialVersionUID = -3295925236029277254L;
  
  public EmailFailedSendException() {
    super();
  }
  public EmailFailedSendException(String message) {
    super(message);
  }
  public EmailFailedSendException(Throwable cause) {
    super(cause);
  }
  public EmailFailedSendException(String message, Throwable cause) {
    super(message, cause);
  }

}
