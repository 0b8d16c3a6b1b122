/*
 * Collects the audit entries of one install run in the order they are added, along with a title,
 * an id generated once per instance, and start and stop times. Callers add entries, call close to
 * record the stop time, and then call toString or write to render a header line followed by one
 * line per entry. getAuditEntries returns the live list, so code in the same package shares the
 * same entries.
 */
package com.quatator.product.install;

import com.quatator.domXML.RandomGUID;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InstallAuditor 
{
	protected List<InstallAuditEntry> installAuditEntries = new ArrayList<>();
	protected APDate startTime = new APDate();
	/**
	 * This stays null until close is called; until then, toString prints NOT YET as the end time.
	 */
	protected APDate stopTime;
	protected String id = RandomGUID.generateGUID(1);
	protected String title;

	public InstallAuditor( String title )
	{
		this.title = title;
	}

	public void close()
	{
		// Calling close again overwrites the stop time, and entries can still be added after
		// close.
		stopTime = new APDate();
	}

	/**
	 * Returns the backing list itself, not a copy.
	 */
	List<InstallAuditEntry> getAuditEntries()
	{
		return installAuditEntries;
	}
	
	APDate getStartTime()
	{
		return startTime;
	}
	
	APDate getStopTime()
	{
		return stopTime;
	}

	String getId()
	{
		return id;
	}
	
	String getTitle()
	{
		return title;
	}

	public void add( InstallAuditEntry entry )
	{
		installAuditEntries.add( entry );
	}

	public void add( String action, String reason )
	{
		add( new InstallAuditEntry( action, reason ) );
	}

	public void add( String action, String reason, Exception exception )
	{
		add( new InstallAuditEntry( action, reason, exception) );
	}

	@Override
	public String toString()
	{
		// The 8192 is only an initial capacity; the builder grows if the entries need more space.
		StringBuilder stateAsString = new StringBuilder( 8192 );

		stateAsString.append( title );
		stateAsString.append( " id: ");
		stateAsString.append( id );
		stateAsString.append( " started on:  ");
		stateAsString.append( startTime.getStringDateTime() );
		stateAsString.append( " ended on:  ");
		
		String endTime = "NOT YET";
		if( stopTime != null )
		{
			endTime = stopTime.getStringDateTime();
		}
		
		stateAsString.append( endTime );

		// Each entry goes on its own line after the header, so an auditor with two entries renders
		// three lines.
		for( Iterator<InstallAuditEntry> entryIterator = installAuditEntries.iterator(); entryIterator.hasNext(); ) 
		{
			stateAsString.append( AppProperties.LINE_BREAK );
			stateAsString.append( entryIterator.next() );
		}

		return stateAsString.toString();
	}

	public void write( OutputStream outputStream ) throws IOException
	{
		// getBytes uses the platform default charset, and this method neither flushes nor closes
		// the stream.
		outputStream.write( toString().getBytes() );
	}
}
