/*
 * Holds string constants for email handling. Two are dotted names under "email.", one is a message
 * prefix, and the rest have values equal to their own constant names.
 */
package com.quatator.email;

/**
 * IEmailConstants is a centralized repository for all Parameter constants
 *
 */
public interface IEmailConstants {
	String FROM_ADDRESS						= "email.from_address";
	/**
	 * Ends with a colon and space so that the email address can be appended directly.
	 */
	String NO_SUCH_EMAIL					= "There is no user with the email address: ";
	String FORGOT_PASSWORD_SUBJECT 			= "FORGOT_PASSWORD_SUBJECT";
	String FORGOT_PASSWORD_MESSAGE 			= "FORGOT_PASSWORD_MESSAGE";
	String NEW_USER_CREATED_SUBJECT 		= "NEW_USER_CREATED_SUBJECT";
	String NEW_USER_CREATED_MESSAGE 		= "NEW_USER_CREATED_MESSAGE";
	String SITE_URL                   		= "SITE_URL";
	String SMTPHOST = "email.smtpHost";
}
