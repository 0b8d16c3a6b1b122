/*
 * Provides a base class for installers that pack resource streams into a temporary zip under
 * WEB-INF/temp of the installation directory, recording each step in an InstallAuditor. Subclasses
 * must assign installAuditor before calling addAudit or createZipOutputStream, because both use it
 * directly. The usual order is createZipOutputStream, then createZipEntry for each stream, then
 * the caller closes the returned stream, after which zipFile names the finished archive.
 */
package com.quatator.product.install;

import com.quatator.resource.ResourceException;
import com.quatator.utils.FileDirectory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class InstallManager
{
	/**
	 * Reused scratch buffer for streaming content from resource streams to
	 * export file output stream
	 */
	protected final byte[] tempBuffer = new byte[ 16 * 1024 ];
	protected final File installationBaseDir;

 	// Default exclusions if none specified in up call
	private static final Exclusion[] DEFAULT_EXCLUDE_LIST =
	{
		new Exclusion( Exclusion.CONTAINS, ".svn" ),
		new Exclusion( Exclusion.ENDS_WITH, ".mf" ),
		new Exclusion( Exclusion.ENDS_WITH, "framework.properties" ),
		new Exclusion( Exclusion.ENDS_WITH, "logging.properties" )
	};
	
	protected static final String WEB_INF = "WEB-INF";

	/**
	 * The constructor derives this as <installationBaseDir>/WEB-INF, and createWorkspace builds
	 * its temp subdirectory here.
	 */
	protected final File webINFBaseDir;
	
	/**
	 * Assists with the various tracing steps for installations.
	 */
	protected InstallAuditor installAuditor;
	
	/**
	 * Set by createZipOutputStream; each call replaces it with a new temp file.
	 */
	protected File zipFile;
	
	/**
	 * When the constructor gets a non-null array, it replaces this default with a clone, so later
	 * changes to the caller's array do not reach this instance.
	 */
	protected Exclusion[] excludeList = DEFAULT_EXCLUDE_LIST;

	protected InstallManager(File installationBaseDir, Exclusion[] excludeList )
	{
		this.installationBaseDir = installationBaseDir;
		
		if(excludeList != null)
		{
			this.excludeList = excludeList.clone();
		}
		
		this.webINFBaseDir = new File( this.installationBaseDir, WEB_INF );
	}
	
	public InstallAuditor getAuditor()
	{
		return installAuditor;
	}
	
	private static final String PERIOD = ".";
	private String endWithPeriod(String sentence)
	{
		// Null is passed through unchanged. For example, "Done" becomes "Done.", while "Done." is
		// left as it is.
		if((sentence!=null) && (!sentence.endsWith( PERIOD )))
		{
			sentence += PERIOD;
		}  
		
		return sentence;
	}

	protected void addAudit(String action, String reason)
	{
		installAuditor.add(  endWithPeriod(action), endWithPeriod(reason) );
	}
	
	protected void addAudit(String action, String reason, Exception exception)
	{
		installAuditor.add(  endWithPeriod(action), endWithPeriod(reason), exception );
	}

	protected String createZipEntry( InputStream inputStream, ZipOutputStream outstream, String zipEntryName )
		throws ResourceException, IOException
	{
		// Copies the data in 16 KiB chunks through the reused tempBuffer; the input stream is read
		// to its end but not closed here.
		outstream.putNextEntry( createZipEntry( zipEntryName ) );

		// write content to export zip file
		int bytesRead = 0;
		while( ( bytesRead = inputStream.read( tempBuffer ) ) != -1 )
		{
			outstream.write( tempBuffer, 0, bytesRead );
		}

		outstream.closeEntry();
 
		return zipEntryName;
	}

	private static final char ZIP_COMPLIANT_SEPARATOR = '/';

	protected ZipEntry createZipEntry( String zipEntryName  )
	{
		// ZIP entry names need forward slashes, so on Windows a name like a\b.sql becomes a/b.sql.
		String zipEntryNm = zipEntryName.replace( File.separatorChar, ZIP_COMPLIANT_SEPARATOR );

		return new ZipEntry( zipEntryNm );
	}

	protected ZipOutputStream createZipOutputStream( File workspace ) throws IOException, ResourceException
	{
		if(workspace == null)
		{
			workspace = createWorkspace();
		}

		// createTempFile creates the empty file right away, with a name starting with exp and
		// ending with .zip.
		zipFile = File.createTempFile( "exp", ".zip", workspace );
		
		addAudit( "Created temporary zip file: " + zipFile.getAbsolutePath(), "Container for zip entries." );

		return new ZipOutputStream( new FileOutputStream( zipFile ) );
	}

	protected File createWorkspace()
		throws ResourceException
	{
		File workspace = new File( webINFBaseDir, "temp" );
		
		// A false result from building the directory becomes a ResourceException that names the
		// path.
		if( !FileDirectory.buildDirectory( workspace, FileDirectory.IS_DIRECTORY ) )
		{
			throw new ResourceException( "Unable to create temporary export manager workspace at location: " + workspace.getAbsolutePath() );
		}

		return workspace;
	}
}
