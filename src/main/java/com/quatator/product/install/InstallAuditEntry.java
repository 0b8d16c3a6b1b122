/*
 * Holds one install audit record: an action, an optional reason, an optional exception and a
 * timestamp set when the entry is created, all printed as one space-separated line by toString.
 */
package com.quatator.product.install;

import com.quatator.utils.APDate;

public class InstallAuditEntry 
{
	protected String action;
	protected String reason;
	protected Exception exception;
	/**
	 * This is initialised once for each instance, and toString prints this stored value rather
	 * than reading the time again.
	 */
	protected APDate creationTime = new APDate();

	public InstallAuditEntry(String action, String reason)
	{
		this.action = action;
		this.reason = reason;
	}

	public InstallAuditEntry(String action, String reason, Exception exception)
	{
		this.action = action;
		this.reason = reason;
		this.exception = exception;
	}

	@Override
	public String toString()
	{
		StringBuilder stateAsString = new StringBuilder();
		
		stateAsString.append( creationTime.getStringDateTime() );
		stateAsString.append( ' ' );
		stateAsString.append( action );

		// A null reason or exception is skipped, so an entry made with the two-argument
		// constructor prints as only "<time> <action>".
		if(reason != null)
		{
			stateAsString.append( ' ' );
			stateAsString.append( reason );			
		}
		
		if(exception != null)
		{
			stateAsString.append( ' ' );
			// Only the exception message is printed, not its type or stack trace; if the message
			// is null, the text null is appended.
			stateAsString.append( exception.getMessage() );			
		}

		return stateAsString.toString();
	}

	String getAction()
	{
		return action;
	}

	String getReason()
	{
		return reason;
	}
	
	Exception getException()
	{
		return exception;
	}

	APDate getCreationTime()
	{
		return creationTime;
	}

}
