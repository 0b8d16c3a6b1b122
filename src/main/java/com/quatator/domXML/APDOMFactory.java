package com.quatator.domXML;

import com.quatator.domXML.schema.SchemaInfo;
import com.quatator.domXML.schema.SchemaInfoManager;
import com.quatator.domXML.schema.SchemaSerializer;
import com.quatator.domXML.schema.XSDDOMFactory;
import com.quatator.domXML.schema.XSDQualifiedFile;
import com.quatator.domXML.schema.XSDQualifier;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.resource.FileResource;
import com.quatator.runtime.APRuntime;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.utils.AppProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * APDOMFactory is a class that provides / manages the creation of DOMS based on
 * metadata information from the xsd file Also, it supports getting metadata on
 * a document. The delivered type is an APDataCollection
 * 
 */

public final class APDOMFactory implements IResourceDestroyer {

	private static final Logger	LOGGER		= LoggingManager.getLogger( APDOMFactory.class.getPackage().getName() );
		
	private static final String CLASSNAME	= APDOMFactory.class.getName();

	private AppProperties appProperties = AppProperties.getAppProperties();

	/**
	 * Created during class initialization, so the instance registers itself with the shutdown
	 * officer the first time the class is used.
	 */
	private static final APDOMFactory SINGLETON = new APDOMFactory();

	/**
	 * Immutable pair of templates for one collection: the complete template and a start template
	 * pruned to required non-repeating elements. Callers clone them rather than edit them.
	 */
	public final static class DocumentRepositoryItem implements Serializable {

	    private static final long serialVersionUID = -3025761847345145025L;

		private final Document templateCompleteDocument;

		private final Document templateStartDocument;

		private final String associatedFileName;

		private final boolean isXSDBased;

		private DocumentRepositoryItem( final Document _templateCompleteDocument, final Document _templateStartDocument, final boolean _isXSDBased,
				final String _associatedFileName ) {
			this.templateCompleteDocument = _templateCompleteDocument;
			this.templateStartDocument = _templateStartDocument;
			this.associatedFileName = _associatedFileName;
			this.isXSDBased = _isXSDBased;
		}

		public Document getTemplateCompleteDocument() {
			return this.templateCompleteDocument;
		}

		public Document getTemplateStartDocument() {
			return this.templateStartDocument;
		}

		public String getAssociatedFileName() {
			return this.associatedFileName;
		}

		public boolean isXSDBased() {
			return this.isXSDBased;
		}

		@Override
		public String toString() {
			final StringBuilder stateAsString = new StringBuilder( "is XSD based: " );
			stateAsString.append( this.isXSDBased() );
			stateAsString.append( ", associated schema file name: " );
			stateAsString.append( this.getAssociatedFileName() );

			return stateAsString.toString();
		}
	}

	private Map<String, DocumentRepositoryItem>				templateRepository							= new HashMap<String, DocumentRepositoryItem>();

	private Map<String, SchemaInfoManager>	schemaInfoManagersByCollectionName	= new HashMap<String, SchemaInfoManager>();

	private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

	/**
	 * Returns the live map, not a copy, and takes no lock.
	 */
	static Map<String, DocumentRepositoryItem> getFullTemplateRepository() {
		return SINGLETON.templateRepository;
	}

	private APDOMFactory() {
		// Registers with 'shutdown monitor'
		final ApplicationShutdownOfficer shutdownOfficer = ApplicationShutdownOfficer.getApplicationShutdownOfficer();
		shutdownOfficer.register( this );
	}

	public static APDOMFactory getInstance() {
		return SINGLETON;
	}

	/**
	 * A no-op once any schema info manager is registered, so repeated calls do not reload. Use
	 * refresh() to force a reload.
	 */
	public static void init() throws APException {
		if ( !SINGLETON.schemaInfoManagersByCollectionName.isEmpty() ) {
			return;
		}

		refresh();
	}

	/***
	 * Refreshes the schema information. Typically only called from the init()
	 * method. Can also be called to refresh the schema information without
	 * restarting the application.
	 * 
	 * @throws APException
	 *             If an error occurs while refreshing the schema information.
	 */
	public static void refresh() throws APException {

		final APRuntime apRuntime = new APRuntime();

		LOGGER.info("Runtime stats before data schemas loaded: " + apRuntime.toString());

		// File-system schemas load before resource schemas. Each load first clears the collections
		// it defines, so a collection name defined by both ends up with the resource-based
		// definition.
		SINGLETON.loadFileSystemBasedSchemaInformation();
		SINGLETON.loadResourceBasedSchemaInformation();

		// Collects garbage from parsing before the second snapshot, so the logged figures after
		// loading reflect memory still retained by the schemas.
		System.gc();
		apRuntime.refresh();
		LOGGER.info("Runtime stats after schemas loaded: " + apRuntime.toString());
	}

	private boolean hasDataSchemas( final String dataSchemaPropertyName ) {
		// A property that is absent yields null and therefore false.
		return this.appProperties.getStringProperty( dataSchemaPropertyName, null ) == null ? false : true;
	}

	/**
	 * This method iterates over all defined XSD files and load the meta
	 * information this class represents
	 */
	private void loadFileSystemBasedSchemaInformation() throws APException {

		if ( !this.hasDataSchemas( "DATA_SCHEMAS" ) ) {
			return;
		}

		final List<String> templateDefinitionsFileNameList = this.appProperties.getPropertyAsTokens( "DATA_SCHEMAS" );

		for ( final String definitionsFileName : templateDefinitionsFileNameList ) {
			final XSDQualifiedFile xsdQualifiedFile = new XSDQualifiedFile( definitionsFileName );
			loadSchemaFromFileSystem( xsdQualifiedFile );
		}
	}
	
	private void clear( XSDQualifier xsdQualifier ) {
		clear( xsdQualifier.getCollectionName() );
	}
	
	private void clear( String collectionName ) {
		templateRepository.remove( collectionName );
		schemaInfoManagersByCollectionName.remove( collectionName );
	}

	private static void clear( final XSDQualifiedFile xsdQualifiedFile ) {
		for ( final XSDQualifier xsdQualifier : xsdQualifiedFile.getRootElements() ) {
			SINGLETON.clear( xsdQualifier );
		}
		for ( final XSDQualifier xsdQualifier : xsdQualifiedFile.getRootModelGroups() ) {
			SINGLETON.clear( xsdQualifier );
		}
	}

	private static void loadSchemaFromFileSystem( final XSDQualifiedFile xsdQualifiedFile ) throws APException {
		loadSchemaInformation( xsdQualifiedFile );
	}

	/**
	 * Loads the schema information for the given qualified XSD file, replacing
	 * any information previously registered for its collections.
	 * 
	 * @param xsdQualifiedFile
	 *            Defines a particular xsd file and the name of a specific
	 *            element or group to generate the associated template document
	 * @throws APException
	 *             If an error occurs while loading the schema information.
	 */
	public static void loadSchemaInformation( final XSDQualifiedFile xsdQualifiedFile ) throws APException {

		final FileResource xsdResource = new FileResource( xsdQualifiedFile.getXsdFileName() );

		try {

			// Held across clear, provider registration and parsing, so readers never see a
			// collection that has been cleared but not yet rebuilt.
			SINGLETON.readWriteLock.writeLock().lock();

			// clear the existing values
			clear( xsdQualifiedFile );

			// initialize the new providers
			initializeSchemaInfoProviders( xsdQualifiedFile );

			final InputStream xsdInputStream = xsdResource.open();

			try {
				XSDDOMFactory.getInstance().buildAXESchemaFromXSDStream( xsdInputStream, xsdQualifiedFile, xsdResource );
			} finally {
				xsdInputStream.close();
			}

		} catch ( final IOException ioException ) {
			ExceptionLogger.log( ioException, APDOMFactory.class, "loadSchemaInformation" );
			final String errMsg = "Encountered an IOException against XSD resource named: '" + xsdResource.getResourceId() + "', exception: "
					+ ioException.getMessage();
			throw new APException( errMsg, ioException );
		} finally {
			SINGLETON.readWriteLock.writeLock().unlock();
		}
	}
	
	/**
	 * With overlayExisting, or when the collection is not yet known, the collection is cleared and
	 * a new manager is built from schemaInfo. Otherwise schemaInfo is merged into the existing
	 * manager's schema info. Both maps are refreshed and the manager committed under the write
	 * lock.
	 */
	public static void registerDynamicSchema( final String collectionName, final SchemaInfo schemaInfo, boolean overlayExisting ) throws APException {
		try {
			LOGGER.info( "Registering dynamic data model schema: " + collectionName );

			SINGLETON.readWriteLock.writeLock().lock();
			
			SchemaInfoManager manager = SINGLETON.schemaInfoManagersByCollectionName.get( collectionName );
			
			SchemaInfo sourceSchemaInfo = schemaInfo;
					
			if ( overlayExisting || manager == null ) {
				SINGLETON.clear( collectionName );
				manager = new SchemaInfoManager( collectionName, schemaInfo );
			} else {
				sourceSchemaInfo = manager.getSchemaInfo();
				sourceSchemaInfo.mergeSchema( schemaInfo );
			}
			
			// Both maps are keyed by the manager's collection name.
			SINGLETON.templateRepository.put( manager.getCollectionName(), sourceSchemaInfo.getDocumentRepositoryItem() );
			SINGLETON.schemaInfoManagersByCollectionName.put( manager.getCollectionName(), manager );

			manager.commit();
			
		} catch ( final APException ioException ) {
			ExceptionLogger.log( ioException, APDOMFactory.class, "loadDynamicSchemaInformation" );
			final String errMsg = "Encountered an IOException against dynamic schema creation for collection named: '" + collectionName
					+ "', exception: " + ioException.getMessage();
			throw new APException( errMsg, ioException );
		} finally {
			SINGLETON.readWriteLock.writeLock().unlock();
		}		
	}

	private static void initializeSchemaInfoProviders( final XSDQualifiedFile xsdQualifiedFile ) {
		for ( final XSDQualifier xsdQualifier : xsdQualifiedFile.getRootElements() ) {
			final SchemaInfoManager manager = xsdQualifier.getCacheManager();
			SINGLETON.schemaInfoManagersByCollectionName.put( manager.getCollectionName(), manager);
		}
		for ( final XSDQualifier xsdQualifier : xsdQualifiedFile.getRootModelGroups() ) {
			final SchemaInfoManager manager = xsdQualifier.getCacheManager();
			SINGLETON.schemaInfoManagersByCollectionName.put( manager.getCollectionName(), manager);
		}
	}

	private void loadResourceBasedSchemaInformation() throws APException {

		if ( !this.hasDataSchemas( "DATA_SCHEMA_RESOURCES" ) ) {
			return;
		}

		final List<String> axeResourceList = this.appProperties.getPropertyAsTokens( "DATA_SCHEMA_RESOURCES" );

		// Resource entries get the "(asResource)" prefix when missing, e.g. "policy.xsd" becomes
		// "(asResource)policy.xsd". The check uses the trimmed value. An entry that already has
		// the prefix is left in the list as it was, untrimmed. The list returned by
		// getPropertyAsTokens is modified in place.
		for ( int ix = 0; ix < axeResourceList.size(); ix++ ) {
			final String axeResourceItem = (axeResourceList.get( ix )).trim();
			if ( !axeResourceItem.startsWith( "(asResource)" ) ) {
				final String replacementValue = "(asResource)" + axeResourceItem;
				axeResourceList.set( ix, replacementValue );
			}
		}
		loadSchemaInformation( axeResourceList );
	}

	/**
	 * Each directive is loaded separately and takes the write lock on its own. A failure stops the
	 * loop, so earlier directives stay loaded.
	 */
	public static void loadSchemaInformation( final Collection<String> schemaLoadDirectives ) throws APException {
		for ( final String schemaLoadDirective : schemaLoadDirectives ) {
			final XSDQualifiedFile xsdQualifiedFile = new XSDQualifiedFile( schemaLoadDirective );
			loadSchemaInformation( xsdQualifiedFile );
		}
	}
	
	/**
	 * Read-only lookup. It never registers a missing path.
	 */
	public static APDOMMetaInfo getMetaInfo( final String collectionName, final String elementPath ) {
		return getMetaInfo( collectionName, elementPath, false );
	}

	/**
	 * Returns the APDOMMetaInfo referenced by the element path.
	 * 
	 * When 'dynamicallyUpdateSchemaInfoIfSchemaRulesMissing' parameter value is
	 * 'true' and the collection supports hot updates, a missing element path
	 * is registered with the collection's schema information. Otherwise this
	 * method will return 'null' if the element path cannot be resolved.
	 * 
	 * @param collectionName
	 *            The name of the collection who's underlying data schema should
	 *            be checked.
	 * @param elementPath
	 *            The element path to search for in the collection's data
	 *            schema.
	 * @param dynamicallyUpdateSchemaInfoIfSchemaRulesMissing
	 *            Identifies if, when a corresponding element value is not found
	 *            within the in-memory schema, the element path should be
	 *            registered with the underlying schema information.
	 * @return The APDOMMetaInfo associated with the element path for the
	 *         corresponding collection name. This method may return 'null' if
	 *         the corresponding collection or element path specified could not
	 *         be found.
	 */
	public static APDOMMetaInfo getMetaInfo( final String collectionName, final String elementPath, final boolean dynamicallyUpdateSchemaInfoIfSchemaRulesMissing ) {
		
		// Returns null when the collection is unknown or its manager has no map for the path. A
		// missing entry is registered only when the manager supports hot updates and the caller
		// asks for it.
		boolean supportsHotUpdates = false;
		SchemaInfoManager manager = null;
				
		String normalizedElementPath = elementPath;
		
		try {
			SINGLETON.readWriteLock.readLock().lock();
	
			manager = SINGLETON.getSchemaInfoManagerForCollection( collectionName );
					
			if ( null != manager ) {
				
				supportsHotUpdates = manager.supportsHotUpdates();
									
				// Special search expressions are removed so the lookup key is the plain element
				// hierarchy.
				if ( ElementPathExpression.containsSpecialExpression( normalizedElementPath ) ) {
					final ElementPathExpression helper = new ElementPathExpression( normalizedElementPath );
					normalizedElementPath = helper.getExpressionWithOnlyElementHierarchy();
				}
	
				final Map<String, APDOMMetaInfo> templateMap = manager.get( normalizedElementPath );
				
				// if the enclosing map is null, return null
				if ( templateMap == null ) {
					return null;
				}
				
				// see if a map entry exists for the elementPath
				final APDOMMetaInfo metaInfo = templateMap.get( normalizedElementPath );
				
				// return the map entry if found
				if( metaInfo != null ) {
					return metaInfo;
				}
				
				// otherwise, only return null when the collection doesn't support hot updates
				if ( !supportsHotUpdates ) {
					return null;
				}
				
			}
		} finally {
			// The read lock is released before the write lock is taken, because
			// ReentrantReadWriteLock cannot upgrade a read lock to a write lock. Another thread
			// may register the same path in between.
			SINGLETON.readWriteLock.readLock().unlock();
		}
		

		// Reached with a non-null manager only when the entry was missing and hot updates are
		// supported. An unknown collection leaves supportsHotUpdates false.
		if ( supportsHotUpdates && dynamicallyUpdateSchemaInfoIfSchemaRulesMissing ) {
			// This will manually 'register' the element path name by dynamically 
			// updating the schema information
			try {

				SINGLETON.readWriteLock.writeLock().lock();

				final SchemaInfo schema = manager.getSchemaInfo( normalizedElementPath );
				
				return schema.registerField( normalizedElementPath, true );
				
			} finally {
				SINGLETON.readWriteLock.writeLock().unlock();
			}	
		}

		return null;
	}

	/*
	 * Does not include a check for the document repository item
	 */
	public static Map.Entry<String, APDOMMetaInfo> findFirstMetaInfoLike( final String collectionName, final String searchElementPathFragment ) {
		try {
			SINGLETON.readWriteLock.readLock().lock();

			final SchemaInfoManager manager = SINGLETON.getSchemaInfoManagerForCollection( collectionName );
			
			if ( manager != null ) {
				for ( final SchemaSerializer schemaCacheInfo : manager.getSchemaCacheInfo() ) {
					final SchemaInfo schemaInfo = manager.getSchemaInfo( schemaCacheInfo );
					if ( null != schemaInfo ) {
						// iterate over the map of schema rules
						for ( final Iterator iterator = schemaInfo.getSchemaRules().entrySet().iterator(); iterator.hasNext(); ) {
							final Map.Entry<String, APDOMMetaInfo> entry = (Map.Entry<String, APDOMMetaInfo>) iterator.next();
							final String candidatePath = entry.getKey();
							if ( candidatePath.endsWith( searchElementPathFragment ) ) {
								return entry;
							}
						}
					}
				}
			}
			return null;
		} finally {
			SINGLETON.readWriteLock.readLock().unlock();
		}
	}

	/**
	 * Read locks are reentrant, and a thread holding the write lock may also take the read lock,
	 * so this is callable from code already holding either lock.
	 */
	private SchemaInfoManager getSchemaInfoManagerForCollection(final String collectionName) {
		try {
			SINGLETON.readWriteLock.readLock().lock();
			return this.schemaInfoManagersByCollectionName.get( collectionName ); 
		} finally {
			SINGLETON.readWriteLock.readLock().unlock();
		}
	}
	
	/**
	 * Removes every child element that is repeating, optional or part of a
	 * choice group, so that only the required non-repeating elements (and
	 * elements without meta info) remain in the tree. This is so when the
	 * tree is persisted, just the defaulted minimum set of elements are
	 * persisted.
	 */
	private static void buildRequiredNonRepeatingElement( final String collectionName, final Element requiredParentElement, String parentName ) {

		final List<Element> listChildren = requiredParentElement.getChildren();

		for ( final Iterator<Element> it = listChildren.iterator(); it.hasNext(); ) {

			final Element el = it.next();

			final String elementName = el.getName();

			final String elementPath = constructElementPath( parentName, XPathParser.normalizeElementName( elementName ) );
			// metaInfo must be non-null for the element,
			// else we will not delete this el from the tree
			final APDOMMetaInfo metaInfo = getMetaInfo( collectionName, elementPath );

			// default value is delete the element
			boolean bDelete = true;

			// An element with no meta info is kept and its children are still examined. A
			// collection with no manager therefore keeps every element.
			if ( null != metaInfo ) {
				if ( !metaInfo.isRepeating() )
				{
					// keep required elements that are not part of a choice group
					if ( metaInfo.isRequired() && !metaInfo.isChoiceInGroup() ) {
						bDelete = false;
					}
				}
			} else {
				bDelete = false;
			}

			if ( bDelete ) {
				// remove this node
				it.remove();
				requiredParentElement.removeContent( el );
			} else {
				// Only kept elements are recursed into. Removed subtrees are not visited.
				buildRequiredNonRepeatingElement( collectionName, el, elementPath );
			}
		}
	}

	/**
	 * This method manages the addition to the MetaData map, of a new meta data
	 * upon new element creation, it is done after the creation of a "new"
	 * element placed in an APDataCollection
	 * 
	 * @param collectionName
	 *            Collection name should be known
	 * @param elementName
	 *            element for which the metadata is desired
	 * @param elementPath
	 *            Path of the element for which the metadata is desired
	 * @param isRequired
	 *            should element be enumerated in the map
	 * @param isRepeating
	 *            can the element be duplicated in a peer relationship
	 * @param isChoice
	 *            is the element one in a collection of chocies
	 * @param index
	 *            position of the element within a document
	 * @param hasIdAttribute
	 *            whether the element can carry an id attribute
	 * @return APDOMMetaInfo object containing the required and repeating info
	 *         for the element this method will return either the metaInfo that
	 *         already exists with the element or the newly created meta info
	 *         object, not both.
	 */

	public static APDOMMetaInfo updateTemplateMetaData( final String collectionName, final String elementName, final String elementPath, final boolean isRequired,
			final boolean isRepeating, final boolean isChoice, final int index, final boolean hasIdAttribute ) {

		// Existing meta info is returned unchanged. The flags and index passed here are used only
		// when the path has no meta info yet.
		APDOMMetaInfo metaInfo = APDOMFactory.getMetaInfo( collectionName, elementPath );

		if ( null == metaInfo ) {
			metaInfo = new APDOMMetaInfo( elementName, isRequired, isRepeating, isChoice, index, hasIdAttribute );
			SINGLETON.updateTemplateMapForCollection( collectionName, elementPath, metaInfo );
		}

		return metaInfo;
	}
	
	/**
	 * If the manager has no map for the path, the failure is only logged and metaInfo is returned
	 * without being stored.
	 */
	APDOMMetaInfo updateTemplateMapForCollection( final String collectionName, final String elementPath, final APDOMMetaInfo metaInfo ) {
		try {
			this.readWriteLock.writeLock().lock();
			final SchemaInfoManager manager = getSchemaInfoManagerForCollection( collectionName );
			final Map<String, APDOMMetaInfo> templateMap = manager == null ? null : manager.get( elementPath );
		
			if ( templateMap == null ) {
				LOGGER.severe( "Schema map for element path: " + ( elementPath != null ? elementPath : "null" ) + " not available from provider. Update operation failed." );
			} else {
				templateMap.put( elementPath, metaInfo );
			}
		} finally {
			this.readWriteLock.writeLock().unlock();
		}
		
		return metaInfo;
	}

	public static APDataCollection createDataCollection( final String collectionName ) {
		return createDataCollection( collectionName, false );
	}

	/**
	 * Throws IllegalArgumentException for an unknown collection. The start template is cloned, so
	 * the shared repository template is never modified.
	 */
	public static APDataCollection createDataCollection( final String collectionName, final boolean autoMaintainIdAttributes ) {

		try {

			SINGLETON.readWriteLock.readLock().lock();

			final DocumentRepositoryItem item = getDocumentRepositoryItem( collectionName );
	
			final Document newDoc = item.templateStartDocument.clone();
	
			// The clone is pruned again with current meta info, which may have gained entries
			// since the template was stored.
			APDOMFactory.buildRequiredNonRepeatingElement( collectionName, newDoc.getRootElement(), "" );
	
			final APDataCollection newInstance = new APDataCollection( collectionName, newDoc );
	
			// Only a true value is passed on, so false leaves the collection's own setting
			// untouched.
			if ( autoMaintainIdAttributes ) {
				newInstance.setAutoMaintainIDAttributes( autoMaintainIdAttributes );
			}
			
			if ( newInstance.shouldAutoMaintainIDAttributes() ) {
				newInstance.updateIdAttributes( null, null );
			}
	
			return newInstance;
			
		} finally {
			SINGLETON.readWriteLock.readLock().unlock();
		}
	}
	
	/**
	 * Returns a document repository item based off of the provided collection
	 * name. This method will throw an exception if the corresponding document
	 * repository item could not be retrieved from the in-memory document
	 * repository.
	 * 
	 * @param collectionName
	 *            The name of the collection that the client is looking to
	 *            obtain the DocumentRepositoryItem for.
	 * @return A non-null value representing the DocumentRepositoryItem that is
	 *         associated with the provided collection name.
	 * @exception IllegalArgumentException
	 *                This method throws an exception when the collection name
	 *                provided could not be found within the associated document
	 *                repository map.
	 */
	public static DocumentRepositoryItem getDocumentRepositoryItem( final String collectionName ) {

		try {

			SINGLETON.readWriteLock.readLock().lock();

			final DocumentRepositoryItem item = SINGLETON.templateRepository.get( collectionName );
	
			if ( null == item ) {
				throw new IllegalArgumentException( CLASSNAME + ": e102 - The collection name: '" + collectionName + "' is not recognized." );
			}
	
			return item;
			
		} finally {
			SINGLETON.readWriteLock.readLock().unlock();
		}
	}

	/**
	 * This method obtains the complete Document object for the corresponding
	 * collection name.
	 * 
	 * @param collectionName
	 *            The name of the collection that the caller is looking to
	 *            obtain the 'complete' document for.
	 * @return The 'complete' template document of the collection's repository
	 *         item.
	 * @exception IllegalArgumentException
	 *                If the collection name is not recognized.
	 */
	static Document getCompleteDocumentForCollection( final String collectionName ) {

		return getDocumentRepositoryItem( collectionName ).templateCompleteDocument;

	}

	/**
	 * This method creates a new element that is a factory like operation
	 * 
	 * @param collectionName
	 *            CollectionName to be made use of
	 * @param elementPath
	 *            element path used to search thru the hierarchy
	 * @param nav
	 *            navigator used to locate the element in the template document
	 * @return The newly created element
	 */
	public static Element createNewElement( final String collectionName, final String elementPath, final DocNavigator nav ) {

		Element newElement = null;
		Element srcElement = null;

		final Document docTemplate = getCompleteDocumentForCollection( collectionName );
		srcElement = nav.findElement( docTemplate.getRootElement(), elementPath, null );

		if ( srcElement == null ) {

			APDOMFactory.validateElementPath( collectionName, elementPath );

			final ElementPathExpression elPath = new ElementPathExpression( elementPath );
			newElement = new Element( elPath.getLastElementName() );

		} else {
			newElement = srcElement.clone();
			
			final SchemaInfoManager manager = SINGLETON.getSchemaInfoManagerForCollection( collectionName );
			
			SchemaSerializer serializer = null;
			
			if ( manager != null ) {
				serializer = manager.getSchemaSerializer( elementPath );				
			}
			
			// For a sentinel serializer the clone keeps its own attributes but loses all content.
			// Otherwise it is pruned to required non-repeating children.
			if ( serializer != null && serializer.isSentinel() ) {
				newElement.removeContent();
			} else {						
				APDOMFactory.buildRequiredNonRepeatingElement( collectionName, newElement, elementPath );
			}
		}
		return newElement;
	}

	/**
	 * This method interprets the alias name for a collection to be used to
	 * retrive data from the data model, like in my collection constructs
	 * 
	 * @param aliasName
	 *            Name of the alias reference
	 * @return Resolved full path for the data element
	 */
	public static String getElementPathFromAliasName( final String aliasName ) {

		String realizedAliasName = aliasName;
		final char separatorChar = ".".charAt( 0 );

		if ( separatorChar == '.' ) {
			return realizedAliasName;
		}

		// remove any "special search expressions"
		ElementPathExpression helper = null;
		if ( ElementPathExpression.containsSpecialExpression( realizedAliasName ) ) {
			helper = new ElementPathExpression( realizedAliasName );
			realizedAliasName = helper.getExpressionWithOnlyElementHierarchy();
		}

		String elementPathName = null;

		// if no '.' prefix the alias name with one
		if ( -1 == realizedAliasName.indexOf( "." ) ) {
			elementPathName = "." + realizedAliasName.replace( '.', separatorChar );
		}

		if ( elementPathName == null ) {
			if ( -1 == realizedAliasName.indexOf( "." ) ) {
				throw new IllegalArgumentException( CLASSNAME + ": e102 - Element path: '" + realizedAliasName + "' is syntactically incorrect" );
			}
			elementPathName = realizedAliasName;
		}
		
		if ( helper == null ) {
			return elementPathName;
		}
		
		return helper.reassembleExpression( elementPathName );
	}

	/**
	 * The complete template is stored as given, while the start template is a pruned clone. Meta
	 * info for the collection should be registered first. Without it nothing is pruned. Replaces
	 * any existing item and takes no lock.
	 */
	public static DocumentRepositoryItem addRepositoryItem( final String collectionName, final Document templateDocument, final boolean isXSDBased,
			final String associatedFileName ) {
		final Document templateStartDocument = templateDocument.clone();
		buildRequiredNonRepeatingElement( collectionName, templateStartDocument.getRootElement(), "" );
		final DocumentRepositoryItem repositoryItem = new DocumentRepositoryItem( templateDocument, templateStartDocument, isXSDBased, associatedFileName );
		SINGLETON.templateRepository.put( collectionName, repositoryItem );
		return repositoryItem;
	}

	/**
	 * Validates that the element path provided references valid element
	 * information within the specified collection. This method will throw an
	 * exception if the element path could not be found within the specified
	 * collection.
	 * 
	 * @param collectionName
	 *            The name of the collection who's associated meta data
	 *            collection should be checked for the provided element path.
	 *            The collection meta data could be referenced from an
	 *            associated XSD file or may be derived from the actual
	 *            document.
	 * @param elementPath
	 *            The element path name that should be searched for within the
	 *            specified collection.
	 * @exception IllegalArgumentException
	 *                If the validation fails.
	 */
	public static void validateElementPath( final String collectionName, final String elementPath ) {
		// Throws IllegalArgumentException for both an unknown collection and an unknown path in an
		// XSD-based collection.
		final String validationMsg = validateElementPathNoThrow( collectionName, elementPath );

		if ( validationMsg != null ) {
			throw new IllegalArgumentException( validationMsg );
		}

	}

	/**
	 * This method performs a non-exceptional validation of the provided
	 * collection name and element path information. The basic behavior of this
	 * method is to return 'true' if the element path can be acceptably verified
	 * as a valid element path. This method will return 'false' if an error
	 * condition is detected.
	 * 
	 * @param collectionName
	 *            The name of the collection who's associated meta data
	 *            collection should be checked for the provided element path.
	 *            The collection meta data could be referenced from an
	 *            associated XSD file or may be derived from the actual
	 *            document.
	 * @param elementPath
	 *            The element path name that should be searched for within the
	 *            specified collection.
	 * @return 'true' if validation succeeds, 'false' of validation fails.
	 */
	public static boolean isValidElementPath( final String collectionName, final String elementPath ) {

		final String validationMessage = validateElementPathNoThrow( collectionName, elementPath );

		if ( validationMessage == null ) {
			return true;
		}

		return false;
	}

	/**
	 * An inner helper method for both the 'validateElementPath' and
	 * 'isValidElementPath' methods.
	 * 
	 * @param collectionName
	 *            The name of the collection who's associated SchemaProvider
	 *            should be checked for the provided element path.
	 * @param elementPath
	 *            The element path name that should be searched for within the
	 *            specified collection.
	 * @return 'null' if validation succeeds, otherwise a String containing a
	 *         validation message is returned.
	 */
	private static String validateElementPathNoThrow( final String collectionName, final String elementPath ) {

		// Collections not built from an XSD accept any element path once the collection itself is
		// known.
		final DocumentRepositoryItem item = SINGLETON.templateRepository.get( collectionName );

		if ( item == null ) {
			return CLASSNAME + ": e102 - The collection name: '" + collectionName + "' is not recognized.";
		}

		// collections not built from an XSD are not validated
		if ( !item.isXSDBased ) {
			return null;
		}

		final APDOMMetaInfo metaInfo = getMetaInfo( collectionName, elementPath );

		if ( metaInfo == null ) {
			return CLASSNAME + ": e100 - Element name: '" + elementPath + "' not defined in schema file: '" + item.associatedFileName + "'" + " for "
					+ "collection named: " + collectionName;
		}

		return null;
	}

	/**
	 * A null parent is treated as empty, so "A" and "B" give "A.B", while null or "" and "B" give
	 * "B".
	 */
	public static String constructElementPath( final String parentElementName, final String childElementName ) {

		final StringBuffer parent = new StringBuffer();

		if ( parentElementName != null ) {
			parent.append( parentElementName );
		}

		return APDOMFactory.constructElementPath( parent, childElementName ).toString();
	}

	/**
	 * Appends to and returns the same buffer, so the caller's parent buffer is changed.
	 */
	public static StringBuffer constructElementPath( final StringBuffer parent, final String childElementName ) {

		if ( parent.length() > 0 ) {
			parent.append( "." );
		}

		parent.append( childElementName );

		return parent;
	}

	public static void validateCollectionName( final String collectionName ) {
		final DocumentRepositoryItem item = SINGLETON.templateRepository.get( collectionName );
		if ( null == item ) {
			throw new IllegalArgumentException( CLASSNAME + ": e102 - The collection name: '" + collectionName + "' is not recognized." );
		}
	}

	@Override
	public void release() throws APException {
		if ( this.templateRepository != null ) {
			this.templateRepository.clear();
		}
		if ( this.schemaInfoManagersByCollectionName != null ) {
			for ( final SchemaInfoManager schemaInfoManager : this.schemaInfoManagersByCollectionName.values() ) {
				schemaInfoManager.release();
			}
			this.schemaInfoManagersByCollectionName.clear();
		}
		this.templateRepository = null;
		this.schemaInfoManagersByCollectionName = null;
		this.appProperties = null;
	}

}
