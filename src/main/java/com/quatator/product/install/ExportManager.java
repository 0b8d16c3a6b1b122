package com.quatator.product.install;

import com.quatator.domXML.APDataCollection;
import com.quatator.logging.ExceptionLogger;
import com.quatator.product.Artifact;
import com.quatator.product.Product;
import com.quatator.product.ProductDefinitionsManager;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceException;
import com.quatator.shared.APException;
import com.quatator.utils.FileDirectory;
import com.quatator.utils.FileStreamHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * An instance of this class knows how to export a given set of products into a zip file.
 * Only artifacts loaded from the file system are written as registered artifacts; related files found on disk are added as well.
 */
public class ExportManager extends InstallManager {
	private static final String RESOURCE_FOUND_WITHIN = "Resource found within: ";
	private static final String AS_ENTRY_NAMED = " as entry named: ";
	/** The source product database */
    private final ProductDefinitionsManager source;
	/** All entries in the zip file */
    private final Set<String> zipEntries = new HashSet<String>();
	/** The source directory where all java artifacts reside during a development time export. */
    private final File sourceBaseJavaSourceDir;

	/**
	 * Creates a new ExportManager
     * @param sourceBaseDir the root directory within which all product artifacts reside, must not be null.
     * @param sourceBaseJavaSourceDir the directory above the package hierarchy for the source java files, may be null.
     * @param source the source product definition database the products are exported from, must not be null.
	 */
    public ExportManager( File sourceBaseDir, File sourceBaseJavaSourceDir, ProductDefinitionsManager source )
	{
		// Exports pass no exclude list; shouldExport still consults the inherited excludeList.
		super( sourceBaseDir, null );
		this.source = source;
		this.sourceBaseJavaSourceDir = sourceBaseJavaSourceDir;

        // The auditor must exist before export runs, since every step and the finally block in
        // export use it.
        installAuditor = new InstallAuditor( "Audit for export from " + sourceBaseDir.getAbsolutePath() +
                ", source product database resources root: " + source.getResourcesRoot() );
	}

	/**
	 * Creates a new ProductDatabase xml file in the workspace specified, creates a new ProductDefinitionsManager pointing to that file
	 * and runs an exportTo, commits the result and writes it as a product database entry to the export stream.
	 * @param workspace The scratch space to use for this export.
	 * @param outstream the stream to write the zip entries necessary to create a standard export lob
	 * @param productsToExport A non-empty set of products to export.
	 * @throws ResourceException Problems encountered reading the ProductDatabase
	 * @throws IOException Problems encountered writing to the zipFile
	 * @throws APException Unexpected
	 */
	private void exportProductDatabase( File workspace, ZipOutputStream outstream, Set<Product> productsToExport ) throws ResourceException, IOException, APException
	{
		// The scratch database is named after the zip, e.g. "export1.zip" gives "export1.zip.xml"
		// inside the workspace. It is deleted once its contents are in the zip.
		String tempProductDatabaseXMLFileName = zipFile.getName() + ".xml";

		ProductDefinitionsManager outputPDM = new ProductDefinitionsManager( workspace.getAbsolutePath(), tempProductDatabaseXMLFileName );

		source.exportTo( outputPDM, productsToExport, false );
		outputPDM.commit( false, false );

		// The name has no WEB-INF, so it becomes "WEB-INF" + File.separator +
		// "productDatabase.xml".
		String productDatabaseZipEntryName = normalizeWebInfoZipEntryName( "productDatabase.xml" );
		outstream.putNextEntry( createZipEntry( productDatabaseZipEntryName ) );

		APDataCollection outputXML = outputPDM.getDataCollection();
		// The entry is written from the in-memory data collection, not from the scratch file.
		outputXML.dump( outstream );
		outstream.closeEntry();
		zipEntries.add( productDatabaseZipEntryName );

		addAudit( "Created export product database: " + productDatabaseZipEntryName,
		          "Carries definitions for receiving system." );
		
		// Remove the temporary product database file.
		File tempProductDatabaseXMLFile = new File( workspace.getAbsolutePath(), tempProductDatabaseXMLFileName );
		FileStreamHelper.deleteFile( tempProductDatabaseXMLFile );
	}

	/**
	 * Exports all products represented by the set of Product specified.
	 * The association with logical resources for a given product are captured, the actual product specific resources are all scanned
	 * for additional resources such as Java or Web Content that needs to be exported.
	 * @param productsToExport Non-null set of products to export.
     * @throws ResourceException A resource error occurred during this export
     * @throws ZipException A zip exception occurred during this export
     * @throws IOException An IO exception occurred during this export
     * @throws APException The data section for a resource was not loaded correctly.
	 * @return The zip file represented by this Export manager.
	 */
    public File export( Set<Product> productsToExport ) throws ResourceException, ZipException, IOException, APException
	{
		// Make some workspace for producing the product database file we want to add to the zip files contents.
		File workspace = createWorkspace();
		ZipOutputStream outstream = null;
		
		try
		{
			outstream = createZipOutputStream( workspace );	

			// Products are written before the database. This lets registered artifacts claim their
			// entry names before the directory scans run.
			Iterator<Product> productIt = productsToExport.iterator();
			while ( productIt.hasNext() )
			{
				Product product = productIt.next();
				exportProduct( product, outstream );
			}

			// Export the target product database.
			exportProductDatabase( workspace, outstream, productsToExport );

            addAudit( "Export operation succeeded", "Finished with no exceptions raised" );
			return zipFile;

		}
		catch ( IOException ex )
		{
            addAudit( "Export operation failed", "System issue encountered", ex );
			ExceptionLogger.log( ex, getClass(), "export" );
			throw ex;
		}
		catch ( APException ex )
		{
            addAudit( "Export operation failed", "Application issue encountered", ex );
			ExceptionLogger.log( ex, getClass(), "export" );
			throw ex;
		}
		finally
		{
			// The zip is only complete after outstream closes here, which happens after the return
			// value is taken. ResourceException is not caught, so it gets no failure audit, but
			// this cleanup still runs.
			installAuditor.close();

			if ( outstream != null )
				outstream.close();
		}
	}

	/**
	 * Standardize the entry name for a resource so that it starts with the WEB-INF directory of the web application.
	 * If the name contains WEB-INF, everything before it is dropped; otherwise WEB-INF is prefixed.
	 * @param entryName The entryName to standardize which may or may not contain WEB-INF.
	 * @return The name starting with WEB-INF.
	 */
	private String normalizeWebInfoZipEntryName( String entryName )
	{
		String entryNm = entryName;
		// Uses the first "WEB-INF", e.g. "/opt/app/WEB-INF/prod/a.xml" gives "WEB-INF/prod/a.xml".
		int webINFPos = entryNm.indexOf( "WEB-INF" );
		if ( webINFPos > -1 )
			entryNm = entryNm.substring( webINFPos );
		else
			entryNm = "WEB-INF" + File.separator + entryNm;

		return entryNm;
	}

	/**
	 * Determines the name for the zip entry to reflect the relative path for a registered artifact from the perspective
	 * of the WEB-INF directory for the web application.
	 * @param artifact The artifact to standardize the entry name
	 * @return The zip entry name to capture the provided artifact within the export zip file.
	 */
	private String determineZipEntryName( Artifact artifact )
	{
		// The resource id is first tried as a path on its own, then relative to webINFBaseDir. A
		// path without WEB-INF keeps its full absolute form as the entry name.
		File artifactFile = new File( artifact.getResource().getResourceId() );
		if ( ! artifactFile.exists() )
			artifactFile = new File( webINFBaseDir, artifact.getResource().getResourceId() );

		String zipEntryName = artifactFile.getAbsolutePath();
		int webINFPos = zipEntryName.indexOf( "WEB-INF" );
		if ( webINFPos > -1 )
			zipEntryName = zipEntryName.substring( webINFPos );

		return zipEntryName;
	}

	/**
	 * Writes the necessary artifacts and LOB from the product specified to the target export output stream.
	 * @param product The product to export.
	 * @param outstream The output stream to contain this product's export artifacts.
	 * @throws ResourceException Problems encountered reading the ProductDatabase and resource artifacts.
	 * @throws IOException Problems encountered writing to the zipFile
	 */
	private void exportProduct( Product product, ZipOutputStream outstream ) throws ResourceException, IOException
	{
		Artifact[] artifacts = product.getArtifacts();
		for ( Artifact artifact : artifacts )
		{
			Resource resource = artifact.getResource();
			Resource.LoadMethod loadMethod = resource.getLoadMethod();
			// Artifacts loaded any other way get only an audit line and no zip entry.
			if ( loadMethod.equals( Resource.LoadMethod.FROM_FILE_SYSTEM ) )
			{
				String zipEntryName = determineZipEntryName( artifact);
				outstream.putNextEntry( createZipEntry( zipEntryName ) );
				// The entry holds the artifact's in-memory metadata, not the bytes of the file on
				// disk.
				resource.write( artifact.getMetaData() , outstream );
				outstream.closeEntry();
				// Recording the name lets shouldExport skip the same file when the scans below
				// normalize to the same entry name.
				zipEntries.add( zipEntryName );

                addAudit( "Exported registered artifact: " + artifact + AS_ENTRY_NAMED + zipEntryName,
                          "Loaded and available on current file system" );
			}
			else
                addAudit( "Ignoring : " + resource.getResourceId(),
                          "Resource not loaded from file system" );
		}

		// Order matters. Registered artifacts come first, so the scans in
		// exportResourcesNotRegistered and exportWebContent skip their names. exportCode checks
		// only jar names for duplicates.
		exportResourcesNotRegistered( product, outstream );
		exportCode( product, outstream );
		exportWebContent( product, outstream );
	}

	/**
	 * Check to see if the zipEntry name provided should be exported.
	 * @param zipEntryName The entry name
	 * @return true if the entry is not excluded and has not been exported yet.
	 */
	private boolean shouldExport( String zipEntryName )
	{
		// Exclusions are tested against the normalized entry name, with case kept.
		if ( Exclusion.matchesOneOf( zipEntryName, excludeList ) )
			return false;

		// Resource or artifact already included in current zipEntries.
		return ! zipEntries.contains( zipEntryName );
	}

	/**
	 * Exports any files found below the product's directory within WEB-INF that have not been exported
	 * as registered artifacts.
	 * @param product The product to export.
	 * @param outstream The output stream to contain this product's export artifacts.
	 * @throws ResourceException Problems encountered reading the ProductDatabase and resource artifacts.
	 * @throws IOException Problems encountered writing to the zipFile
	 */
	private void exportResourcesNotRegistered( Product product, ZipOutputStream outstream ) throws ResourceException, IOException
	{
		// Find product related resources that may not have been included in the loaded product database.
		File productRootDir = new File( webINFBaseDir, product.getPath() );
		if ( productRootDir.exists() )
		{
			File[] productResources = FileDirectory.read( productRootDir.getAbsolutePath(), false, true, null, null );
			for ( File productResource : productResources )
			{
				String zipEntryName = normalizeWebInfoZipEntryName( productResource.getAbsolutePath() );
				// Only this scan and exportWebContent pass through shouldExport. Class and java
				// files are written without an exclusion or duplicate check; jars get only a duplicate check.
				if ( shouldExport( zipEntryName ) )
				{
					exportFile( productResource, outstream, zipEntryName );
                    addAudit( "Exported non registered product related resource: " + productResource.getAbsolutePath() +
                            AS_ENTRY_NAMED + zipEntryName,
                            "Loaded and available on current file system." );
				}
			}
		}
	}

	/**
	 * Write the necessary java artifacts to the output zip entry for any java related resources for this product.
	 * @param product The product to export.
	 * @param outstream The output stream to contain this product's export artifacts.
	 * @throws ResourceException Problems encountered reading the ProductDatabase and resource artifacts.
	 * @throws IOException Problems encountered writing to the zipFile
	 */
	private void exportCode( Product product, ZipOutputStream outstream ) throws ResourceException, IOException
	{
		// Class files are only exported when no java source directory is specified; otherwise the java sources
		// are taken from the source tree further below.
		if ( sourceBaseJavaSourceDir == null )
		{
			// Class files are looked up under the fixed "classes/com/quatator/" prefix followed
			// by the product path.
			File classesRootDir = new File( webINFBaseDir, "classes/com/quatator/" + product.getPath() );
			if ( classesRootDir.exists() )
			{
				// 4A. Export any class files
				String[] classExtension = { ".class" };
				File[] classResources = FileDirectory.read( classesRootDir.getAbsolutePath(), false, true, classExtension, null );
				if ( classResources.length > 0 )
					for ( File classResource : classResources )
					{
						String zipEntryName = exportFile( classResource, outstream, null );
                        addAudit( "Exported Java class: " + classResource.getAbsolutePath() + AS_ENTRY_NAMED + zipEntryName,
                                RESOURCE_FOUND_WITHIN + classesRootDir.getAbsolutePath() );
					}

                // The summary is audited even when no class file was found.
                addAudit( "Exported " + classResources.length + " Java class resource(s) located within : " +
                        classesRootDir.getAbsolutePath(), null );
			}
		}


		File libRootDir = new File( webINFBaseDir, "lib" );
		if ( libRootDir.exists() )
		{
			// 4B. Export any product specific jars, recognized by a name starting with the product path
			String[] jarExtension = { ".jar" };
			File[] jarResources = FileDirectory.read( libRootDir.getAbsolutePath(), false, true, jarExtension, null );
			int jarFilesExported = 0;
			// This is a plain prefix test on the file name, e.g. path "auto" matches both
			// "auto.jar" and "automobile.jar".
			for ( File jarResource : jarResources )
				if ( jarResource.getName().startsWith( product.getPath() )
				        && ! zipEntries.contains( normalizeWebInfoZipEntryName( jarResource.getAbsolutePath() ) ) )
				{
                    String zipEntryName = exportFile( jarResource, outstream, null );
                    addAudit( "Exported Jar file: " + jarResource.getAbsolutePath() + AS_ENTRY_NAMED + zipEntryName,
                            RESOURCE_FOUND_WITHIN + libRootDir.getAbsolutePath() );
                    jarFilesExported++;
				}

            addAudit( "Exported " + jarFilesExported + " Jar file resource(s) located within : " +
                    libRootDir.getAbsolutePath(), null );
		}

		// If the java source directory is specified and exists then export the product's java sources.
		if ( sourceBaseJavaSourceDir != null && sourceBaseJavaSourceDir.exists() )
		{
			File javaSourceBase = new File( sourceBaseJavaSourceDir,  "com/quatator/" + product.getPath() );
			if ( javaSourceBase.exists() )
			{
				// The entry name starts with the last directory name of the java source directory.
				int beginZipEntryPos = sourceBaseJavaSourceDir.getAbsolutePath().lastIndexOf( File.separator );
				// With no separator in the path, the whole absolute path is used as the entry
				// name.
				if ( beginZipEntryPos == -1 )
					beginZipEntryPos = 0;
				else
					beginZipEntryPos++;

				// 4C. Export any java files
				String[] javaExtension = { ".java" };
				File[] javaResources = FileDirectory.read( javaSourceBase.getAbsolutePath(), false, true, javaExtension, null );
				int javaFilesExported = 0;
				for ( File javaResource : javaResources )
				{
	                String zipEntryName = javaResource.getAbsolutePath().substring( beginZipEntryPos );
	                exportFile( javaResource, outstream, zipEntryName );
                    addAudit( "Exported Java file: " + javaResource.getAbsolutePath() + AS_ENTRY_NAMED + zipEntryName,
                    		RESOURCE_FOUND_WITHIN + javaSourceBase.getAbsolutePath() );
                    javaFilesExported++;
				}

	            addAudit( "Exported " + javaFilesExported + " Java file resource(s) located within : " +
	                    javaSourceBase.getAbsolutePath(), null );
			}
		}
	}

	/**
	 * Exports any web content found below the product's directory within the installation base directory.
	 * Web content of shared products is not exported. Entries already exported or excluded are skipped.
	 * @param product The product to export.
	 * @param outstream The output stream to contain this product's export artifacts.
	 * @throws ResourceException Problems encountered reading the ProductDatabase and resource artifacts.
	 * @throws IOException Problems encountered writing to the zipFile
	 */
	private void exportWebContent( Product product, ZipOutputStream outstream ) throws ResourceException, IOException
	{
		File webContentDir = new File( installationBaseDir, product.getPath() );
		if ( webContentDir.exists() )
		{
			// Content of a product typed "shared" is never exported, and the method returns
			// without scanning.
			if ( product.getType().equals( "shared" ) )
			{
                addAudit( "Ignoring web content resources located at: " + webContentDir.getAbsolutePath(),
                        "Recognized as web content pertaining to the AgencyPortal product." );
				return;
			}

			File[] webContentResources = FileDirectory.read( webContentDir.getAbsolutePath(), false, true, null, null );
			int lengthOfInstallationBaseDir = installationBaseDir.getAbsolutePath().length();
			for (File webContentResource : webContentResources)
			{
				String zipEntryName = webContentResource.getAbsolutePath();
				int pos = zipEntryName.indexOf( installationBaseDir.getAbsolutePath() );
				// The + 1 drops the separator after the base. E.g. base "/opt/app" (length 8) and
				// file "/opt/app/prod/a.js" give "prod/a.js".
				zipEntryName = zipEntryName.substring( pos + lengthOfInstallationBaseDir + 1 );
                if ( shouldExport( zipEntryName ) )
                {
                    exportFile( webContentResource, outstream, zipEntryName );
                    addAudit( "Exported web content resource: " + webContentResource.getAbsolutePath() +
                            AS_ENTRY_NAMED + zipEntryName,
                            RESOURCE_FOUND_WITHIN + webContentDir.getAbsolutePath() );
                }
			}
		}
	}

	/**
	 * Exports the file specified to the ZipOutputStream specified.
	 * @param file The File to export
     * @param outstream the non null zip output stream you are adding the file to.
     * @param zipEntryName optional - you can choose to override the zip entry name specified for the file. If NULL is specified we use information from the File to create the entry name.
     * @throws ResourceException When an error is encountered reading the contents of the file constituting this resource.
     * @throws IOException When an error is encountered writing to the stream or reading contents of the file.
	 * @return The name to use to locate this entry.
	 */
    private String exportFile( File file, ZipOutputStream outstream, String zipEntryName ) throws ResourceException, IOException
	{
		String zipEntryNm = zipEntryName;
		// Without an explicit name, the absolute path is cut or prefixed to a WEB-INF name.
		if ( zipEntryNm == null )
		{
			zipEntryNm = file.getAbsolutePath();
			zipEntryNm = normalizeWebInfoZipEntryName( zipEntryNm );
		}

        InputStream is = new FileInputStream( file );
        try
        {
    		createZipEntry( is, outstream, zipEntryNm );
    		// The name is recorded only once the entry has been written. A failed write leaves it
    		// out of zipEntries.
    		zipEntries.add( zipEntryNm );
        }
        finally
        {
            // The file stream is closed even if writing fails. The zip stream stays open for the
            // caller.
            is.close();
        }

		return zipEntryNm;
	}
}
