package com.quatator.product.install;

import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.XMLValidator;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.ResourceBundleStringUtils;
import com.quatator.logging.ExceptionLogger;
import com.quatator.product.Artifact;
import com.quatator.product.Dependency;
import com.quatator.product.Product;
import com.quatator.product.ProductConstants;
import com.quatator.product.ProductDefinitionsManager;
import com.quatator.product.VersionKey;
import com.quatator.product.install.exception.PartialDatabaseInstallException;
import com.quatator.resource.IResourceProvider;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceRepository;
import com.quatator.resource.ResourceType;
import com.quatator.resource.XMLFileResource;
import com.quatator.shared.APException;
import com.quatator.utils.FileDirectory;
import com.quatator.utils.FileStreamHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jdom2.Document;
import org.jdom2.JDOMException;

/**
 * An instance of this class knows how to process a given export and import its contents into a target ProductDefinitionManager.
 * Products are extracted from the export, their dependencies verified, their resources installed and, if requested, the package SQL is executed.
 */
public class ImportManager extends InstallManager
{
    /** The target product database that receives the imported products. */
	private final ProductDefinitionsManager target;
	/** Bit flags qualifying the import behaviour. */
	private final int instructions;
	/** Install ProductDefinitionManager representing the entities in this instance */
	private ProductDefinitionsManager installProductDefinitionsManager;

	/**
	 * Creates a new ImportManager
     * @param installationBaseDir the root directory within which product artifacts will be installed, must not be null.
     * @param target target product definition database, must not be null. The process will update its contents once the import is complete.
     * @param instructions a combination one or more INSTR_* constants which qualify the import behaviour.
	 */
	public ImportManager( File installationBaseDir, ProductDefinitionsManager target, int instructions )
    {
    	this( installationBaseDir, target, instructions, null );
    }

	/**
	 * Creates a new ImportManager
     * @param installationBaseDir the root directory within which product artifacts will be installed, must not be null.
     * @param target target product definition database, must not be null. The process will update its contents once the import is complete.
     * @param instructions a combination one or more INSTR_* constants which qualify the import behaviour.
     * @param excludeList the entries to skip while importing the zip entries.
	 */
	public ImportManager( File installationBaseDir, ProductDefinitionsManager target, int instructions, Exclusion[] excludeList )
    {
        // The constructor audit reads this.excludeList, so it shows the list as stored by the
        // superclass.
        super( installationBaseDir, excludeList );

        installAuditor = new InstallAuditor( "Audit for import to " + installationBaseDir.getAbsolutePath() +
                ", product database resources root: " + target.getResourcesRoot() +
                ", exclude list: " + Exclusion.asString ( this.excludeList ) );
        this.target = target;
    	this.instructions = instructions;
    }

	/**
	 * Installs the contents of the zip file: the product database is located, all entries are installed,
	 * product dependencies verified, product resources imported into the target and, unless instruction bit 0x10
	 * is set, the SQL package of the first imported product is executed.
     * 
     * This method finishes by calling the {@link ZipFile#close()} method.
     * 
	 * @param zipFile The zip file returned from a previous export.
     * @throws APException on error
     * @throws ResourceException on error
     * @throws IOException on IO error
     * @return the AUDIT report from this install
	 */
    public InstallAuditor install( ZipFile zipFile ) throws ResourceException, ZipException, IOException, APException
	{
        try
        {
            // Get any installation artifacts from it.
            installProductDefinitionsManager = findAndLoadProductDatabase( zipFile );

    		Enumeration<? extends ZipEntry> entries = zipFile.entries();
    		while (entries.hasMoreElements())
    		{
    			ZipEntry entry = entries.nextElement();
    			if ( entry.isDirectory() )
    				continue;
    			installEntry( entry, zipFile.getInputStream( entry ) );
    		}

            // Ensure product dependencies are available.
            verifyProductDependencies();

    		// Import the product specific resources into the target product database.
    		installProductRelatedResources();

			// Run the SQL package of the imported product unless instruction bit 0x10 is set.
			if ( ( instructions & ProductConstants.DEFER_EXECUTION_OF_SQL_SCRIPTS_ON_IMPORT ) == 0  )
			{
				String baseDir = webINFBaseDir.getPath() + File.separator +"sql";
				// Only the first product's package runs, so the imported database must hold at
				// least one product. E.g. path "auto" runs "WEB-INF/sql/auto" when that directory
				// exists; otherwise nothing runs.
				String packageName = installProductDefinitionsManager.getProducts()[0].getPath();
				if ((new File(baseDir + File.separator + packageName)).exists())
				{
					SqlScriptManager scriptManager = new SqlScriptManager(baseDir);
					scriptManager.loadSQLPackage(packageName);
				}
			}

	        addAudit( "Import operation succeeded", "Finished with no exceptions raised" );
			return installAuditor;
		}
		catch ( PartialDatabaseInstallException | SQLException ex )
		{
            addAudit( "Import operation failed", "SQL load issue encountered - partial execution", ex );
			ExceptionLogger.log( ex, getClass(), "import" );
			throw new APException( ex );
		}
		catch ( IOException ex )
		{
            addAudit( "Import operation failed", "System issue encountered", ex );
			ExceptionLogger.log( ex, getClass(), "import" );
			throw ex;
		}
		catch ( APException ex )
		{
            addAudit( "Import operation failed", "Application issue encountered", ex );
			ExceptionLogger.log( ex, getClass(), "import" );
			throw ex;
		}
		finally
		{
			// The zip is closed on every path. install(ZipInputStream) relies on this before
			// deleting its temporary copy.
			zipFile.close();
	        installAuditor.close();
		}
	}

	/**
	 * Validates the dependencies of all products installed.
	 * Each dependency of each installed product must be present in the target product database.
	 * @throws APException if an unexpected product matching error occurs.
	 * @throws ResourceException if any one of the products refers to a dependency missing in the target.
	 */
	private void verifyProductDependencies() throws APException, ResourceException
	{
		List<String> unresolvedDependencies = new ArrayList<String>();

		for ( Product product: installProductDefinitionsManager.getProducts())
		{
			for (Dependency dependency: product.getDependencies())
			{
				VersionKey refKey = new VersionKey( dependency.getProductRefType(), dependency.getProductRefVersion() );
				// The check stops at the first product that has any missing dependency.
				if (target.getProduct(refKey, false) == null)
					unresolvedDependencies.add( refKey.toString() );
			}


			if ( ! unresolvedDependencies.isEmpty() )
				throw new ResourceException( String.format(
						"Import failed for product '%s (%s)', product depedencies were not found in the target ProductDatabase. Missing dependencies were: %s",
						product.getTitle(),
						product.getType(),
						unresolvedDependencies.toString()
						));
		}
	}

	/**
	 * Locates and initializes an installation ProductDefinitionManager from the zip file contents, must be called prior to install.
	 * @param zipFile The ZipFile that contains the export LOB to import to this instance.
	 * @return The ProductDefinitionManager initialized from the ZipFile contents.
	 * @throws ResourceException if no product database is found or an entry could not be read as XML.
	 * @throws ZipException on zip format errors.
	 * @throws IOException on errors reading the zip file.
	 */
	private ProductDefinitionsManager findAndLoadProductDatabase( ZipFile zipFile ) throws ResourceException, ZipException, IOException
	{
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while ( entries.hasMoreElements() )
		{
			ZipEntry entry = entries.nextElement();
			if ( entry.isDirectory() )
			    continue;

			String name = entry.getName();
			String testName = name.toLowerCase();
			// The extension test is case-insensitive. The first XML entry recognised as a product
			// database wins.
			if ( testName.endsWith( ".xml" ) )
			{
				Document xmlDocument = XMLFileResource.readXMLBasedResource( zipFile.getInputStream( entry ) );
				if ( ProductDefinitionsManager.isProductDatabaseInstance( xmlDocument ) )
				{
					// The entry name becomes the database's resource id, which installEntry
					// compares to skip this entry.
					ProductDefinitionsManager pdm = new ProductDefinitionsManager( xmlDocument, null, name );
					addAudit( "Product database found and initialized from import entry: " + name,
					          "Content conformant with product database format" ); 
					return pdm;
				}
			}
		}
		
    	ResourceException noProductDatabaseFoundException = new ResourceException( "No product database could be found in import file." ); 
        addAudit( "Processing of import file aborted", "Invalid contents", noProductDatabaseFoundException );
    	throw noProductDatabaseFoundException;
	}

	/**
	 * Copies the import LOB into a temporary zip file and installs it as {@link #install(ZipFile)} does.
	 * The temporary zip file is deleted afterwards.
	 * @param lobInputStream The import LOB to use for installation.
     * @return the AUDIT report from this install
     * @throws ZipException on zip format errors - a subclass of IOException.
     * @throws IOException on IO errors.
     * @throws ResourceException Exception installing these resources.
     * @throws APException on application errors during the install.
	 */
    public InstallAuditor install( ZipInputStream lobInputStream ) throws ResourceException, ZipException, IOException, APException
	{
		ZipOutputStream outstream = null;
		try
		{
			// Need to write to a ZipFile
			outstream = createZipOutputStream( null );

			ZipEntry entry = null;
			while ( (entry = lobInputStream.getNextEntry()) != null )
				createZipEntry( lobInputStream, outstream, entry.getName() );

            // Both streams are closed first, since the zip copy cannot be read as a ZipFile until
            // its output stream is closed.
            lobInputStream.close(); 
			outstream.close();

			return install( new ZipFile( zipFile ) );
		}
		finally
		{
			FileStreamHelper.safeClose( outstream );
			FileStreamHelper.safeClose( lobInputStream );
			// The nested install has already closed the reopened zip, so the temporary copy can be
			// removed.
			FileStreamHelper.deleteFile( zipFile );
	        installAuditor.close();
		}
	}

    /**
	 * Imports the installed products into the target ProductDefinitionManager and then loads the property file resources.
	 * @throws ResourceException if the import or the resource load fails.
	 */
	private void installProductRelatedResources() throws ResourceException
	{
		// The target is updated only after all entries are installed and the dependencies
		// verified. Property file resources are fetched afterwards.
		target.importFrom( installProductDefinitionsManager, instructions, true );

        IResourceProvider propertiesResourceProvider = ResourceProvider.getResourceProvider( ResourceType.PROPERTY_FILE );
        ResourceRepository resourceRepository = ResourceRepository.getRepository();
        resourceRepository.get( propertiesResourceProvider );
	}

    /**
     * Validate this artifact from the import before allowing it to be loaded by the product.
     * @param artifact The context artifact
     * @throws ResourceException Failed a validation check.
     */
    protected void validate( Artifact artifact ) throws ResourceException
    {
        ResourceType resourceType = artifact.getResourceType();
        // Artifacts without a resource type are accepted without validation.
        if ( resourceType == null )
            return;

        if ( resourceType.isXMLBased() )
            validateXMLBasedArtifact( artifact );
    }

    /**
     * Validate this xml based resource artifact using the schema of its resource type.
     * @param artifact a non-null artifact representing the xml based resource to validate
     * @throws ResourceException when the artifact fails its schema validation via its associated schema file.
     */
    protected void validateXMLBasedArtifact( Artifact artifact ) throws ResourceException
    {
        ResourceType resourceType = artifact.getResourceType();

        String schemaName = resourceType.getSchemaName();
        // Types without a schema name are not validated.
        if ( schemaName != null )
        {
            APDOMFactory.DocumentRepositoryItem schemaInfo = null;
            try
            {
                // this may throw IllegalArgumentException when the xsd file is missing.
                schemaInfo = APDOMFactory.getDocumentRepositoryItem( schemaName );
                
                Document metaData = ( Document )artifact.getMetaData();
                XMLValidator validator = new XMLValidator( schemaInfo );
                validator.validate( metaData );

                {
                    String validXMLMsg = ResourceBundleStringUtils.makeSubstitutions( 
                            ILocaleConstants.INSTALLER_BUNDLE, "import.message.XMLValidation.action",
                            false, artifact.getResource().getResourceId(),
                            schemaInfo.getAssociatedFileName() );
                    String reasonMsg = ResourceBundleStringUtils.makeSubstitutions( 
                            ILocaleConstants.INSTALLER_BUNDLE, "import.message.XMLValidation.reason",
                            false );
                    addAudit( validXMLMsg, reasonMsg );
                }
            }
            catch ( JDOMException | IOException | APException exception )
            {
                String associatedFileName = "unknown XSD file name";

                if ( schemaInfo != null )
                    associatedFileName = schemaInfo.getAssociatedFileName();

                throw new ResourceException (
                        ResourceBundleStringUtils.makeSubstitutions( 
                                ILocaleConstants.INSTALLER_BUNDLE, "import.error.XMLValidation",
                                false, artifact.getResource().getResourceId(),
                                associatedFileName,
                                exception.getMessage() ),
                        exception );
            }
            catch ( IllegalArgumentException illegalArgException )
            {
                // we don't really need to have everything validated using xsd file.
            }
        }
    }

	/**
	 * Installs a single zip entry: registered product artifacts are read into their artifact, all other entries
	 * are written below the installation base directory.
	 * @param lobEntry The entry containing the metaData LOB
	 * @param lobInputStream the source stream to read from which captures this zip entries contents.
	 * @throws IOException Exception writing to the individual resources.
	 * @throws ZipException Installing or managing the resources contained in this import.
	 * @throws ResourceException could not import the resources available in this LOB.
	 */
	private void installEntry( ZipEntry lobEntry, InputStream lobInputStream ) throws ResourceException, ZipException, IOException
	{
		String name = lobEntry.getName();
		if ( lobEntry.isDirectory() )
			return;

		Resource installPDMResource = installProductDefinitionsManager.getResource();
		// The product database entry itself is never written to disk.
		if ( installPDMResource.getResourceId().equals( name ) )
			return;

		// Time to verify this entry name is allowed to be installed onto the target system.
		String testName = name.toLowerCase();
		// The name is lowercased first, so only exclusion tokens without uppercase letters can
		// match.
		if ( Exclusion.matchesOneOf( testName, excludeList ) )
		{
            installAuditor.add( "Skipping resource : " + name, "ignoring on purpose" );
			return;
		}


		// If the entry is a registered artifact of the imported products, read its contents into the artifact.
		Artifact artifact = installProductDefinitionsManager.findArtifactByResourceId( name );
		// Registered artifacts are kept in memory as metadata and are not written under the
		// installation directory.
		if ( artifact != null )
		{
			Resource resource = artifact.getResource();
			Object resourceBytes = resource.read( lobInputStream );

			artifact.setMetaData( resourceBytes );

            // Bit 8 of instructions enables validation. It runs after the metadata is set, since
            // validation reads it.
            if ( ( instructions & ProductConstants.VALIDATE_ARTIFACTS_ON_IMPORT ) > 0 )
                validate( artifact );
			
            installAuditor.add( "Product resource: " + name + " identified and imported.",
                    "Recognized as product resource" );
			return;
		}


		File outputFile = new File( installationBaseDir, lobEntry.getName() );

		// Never write entries that resolve outside the installation directory.
		String basePath = installationBaseDir.getCanonicalPath() + File.separator;
		// Canonical paths resolve "..", so an entry like "../x" is skipped. The trailing separator
		// stops a sibling such as "/opt/app2" from passing for base "/opt/app".
		if ( ! outputFile.getCanonicalPath().startsWith( basePath ) )
		{
            addAudit( "Skipping resource : " + name, "Resolves outside the installation directory" );
			return;
		}

		// Keep existing files unless the replace files instruction is set.
		if ( outputFile.exists() )
		{
			// Bit 4 of instructions allows replacing existing files. Without it the file on disk
			// is kept and audited.
			if ( ( instructions & ProductConstants.OVERWRITE_OTHER_RESOURCES ) <= 0 )
			{
	            addAudit( "Will not import over existing resource : " + name,
	                      "Instructions in context  " + ProductConstants.getInstructionDescription( instructions ) );
				return;
			}

			// if the replace existing file instruction set let's remove it before we rebuild it from the stream.
			FileStreamHelper.deleteFile( outputFile );
		}

		// Make sure the directory for this entry exists
		FileDirectory.buildDirectory( outputFile, FileDirectory.IS_FILENAME );
		
		// Write the entry contents to the file
		FileOutputStream fos = null;
		try
        {
			fos = new FileOutputStream( outputFile );
			int bytesRead;
			// The entry stream is read to its end. It is closed with the zip, not here.
			while ( ( bytesRead = lobInputStream.read( tempBuffer ) ) != -1 )
				fos.write( tempBuffer, 0, bytesRead );
		}
		catch ( IOException ioException )
		{
            addAudit( "Failed to import: " + lobEntry.getName(), "Exception raised", ioException );
			throw ioException;
		}
		finally
		{
            try
            {
                if ( fos != null )
                    fos.close();
            }
            catch ( IOException ioException )
            {
                addAudit( "Failed to import: " + lobEntry.getName(), "Exception raised", ioException );
                throw ioException;
            }
		}

        addAudit( "Imported : " + lobEntry.getName(), null );
	}

	/**
	 * @return The products contained in the imported product database.
	 * @throws ResourceException if the products could not be read.
	 */
	public Product[] getImportedProducts() throws ResourceException
	{
		// Returns products only after install has loaded the database; before that the manager
		// field is null.
		return installProductDefinitionsManager.getProducts();
	}
}
