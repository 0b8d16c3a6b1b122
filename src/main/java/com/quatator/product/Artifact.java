package com.quatator.product;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.logging.LoggingManager;
import com.quatator.resource.FileResource;
import com.quatator.resource.IResourceProvider;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceRepository;
import com.quatator.resource.ResourceType;
import com.quatator.shared.APException;
import com.quatator.xml.JDOMFactory;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * An Artifact is a product item backed by a resource (identified by resourceId).
 */
public class Artifact extends BaseProductItem
{
	private static final Logger LOGGER = LoggingManager.getLogger(Artifact.class.getPackage().getName());
	private Resource resource;
	/**
	 * A null value means the resource has not been read yet. getMetaData loads it on demand.
	 */
	private Object metaData;
	private final Product product;
	private ResourceType resourceType;
	private final ElementPathExpression xPathArtifact;

	/**
	 * A set of keys, so adding a duplicate key returns false from addKey.
	 */
	private final Set<ResourceEntityKey> keys = new HashSet<>();

	private String resourceId;

	/**
	 * Setup an artifact identified by the id that is linked to the given product.
	 *
	 * @param id         unique key value to identify artifact,  used by the product to articulate dependencies
	 * @param product the product object that this artifact was associated with
	 */
	Artifact(String id, Product product)
	{
		this.id = id;
		this.product = product;
		xPathArtifact = new ElementPathExpression(
		  product.getXPathArtifact().getExpressionWithAllPredicates() + "[@id='" + this.id + "']");
	}

	/**
	 * Read in the resource type, resource id and standard attributes of this artifact from the product database
	 * and build the corresponding resource. The meta data itself is loaded on demand.
	 *
	 * @return True if the resource type of the artifact is supported.
	 *
	 * @throws ResourceException standard
	 */
	boolean read() throws ResourceException
	{
		APDataCollection productDatabase = this.product.getProductDefinitionsManager().getProductDatabase();
		String resourceTypeValue = productDatabase.getAttributeText(
		  xPathArtifact.getExpressionWithAllPredicates(), "type");

		// The type attribute is mandatory and its absence raises ResourceException. A missing
		// resourceId instead raises IllegalStateException.
		if (resourceTypeValue == null)
		{
			throw new ResourceException("Expecting resource type value on : "
			  + xPathArtifact.getExpressionWithAllPredicates()
			  + " for product id: " + this.product.getId());
		}

		this.resourceType = ResourceType.getInstance(resourceTypeValue);

		this.resourceId = productDatabase.getAttributeText(xPathArtifact.getExpressionWithAllPredicates(),
		  "resourceId");

		if (this.resourceId == null)
		{
			throw new IllegalStateException("Cannot extract resource id from product database for search of "
			  + xPathArtifact.getExpressionWithAllPredicates());
		}

		// The resource and the standard attributes are loaded before the supports check, so they
		// are set even when this method returns false.
		this.resource = buildResource(this.resourceType, this.resourceId);

		read(productDatabase, xPathArtifact);

		if (!this.product.getProductDefinitionsManager().supports(this.resourceType))
		{
			return false;
		}

		IResourceProvider resourceProvider = this.product.getProductDefinitionsManager()
		  .getResourceProvider(this.resourceType);
		// A supported type with no provider is an error rather than a false return.
		if (resourceProvider == null)
		{
			throw new ResourceException("Could not resolve to a resource provider for resource type value of: "
			  + this.resourceType);
		}

		return true;
	}

	/**
	 * Creates a resource of the correct type for the resource type, assigns the resource id as the key and prepends the
	 * root path.
	 *
	 * @param resourceType a resource type object
	 * @param resourceId a resource key string
	 *
	 * @return a resource
	 */
	public Resource buildResource(ResourceType resourceType, String resourceId)
	{
		Resource res = resourceType.createResource();

		if (res instanceof FileResource)
		{
			//build full path for the resource management system
			StringBuilder fullArtifactPathName = new StringBuilder();
			String resourcesRoot = this.product.getProductDefinitionsManager().getResourcesRoot();
			fullArtifactPathName.append(resourcesRoot);
			// The separator is skipped for an empty root or a root starting with "(asResource)".
			// Root "/data", product path "p1", type path "xml" and id "a.xml" give
			// "/data/p1/xml/a.xml". An empty root gives "p1/xml/a.xml".
			if (resourcesRoot.length() > 0 && !resourcesRoot.startsWith("(asResource)"))
			{
				fullArtifactPathName.append(FILE_SEPARATOR);
			}
			fullArtifactPathName.append(this.product.getPath());
			fullArtifactPathName.append(FILE_SEPARATOR);
			fullArtifactPathName.append(resourceType.getPath());
			fullArtifactPathName.append(FILE_SEPARATOR);
			// With a null id the path ends in the separator, naming the type directory.
			if (resourceId != null)
			{
				fullArtifactPathName.append(resourceId);
			}
			res.initialize(fullArtifactPathName.toString());
		}
		else
		{
			// as a resource
			res.initialize(resourceId);
		}

		// The version is applied before resolve() is called.
		res.setVersionNumber(this.product.getVersionNumber());

		res.resolve();

		return res;
	}

	/**
	 * Get the resource for this artifact.
	 *
	 * @return the resource
	 */
	public Resource getResource()
	{
		return this.resource;
	}

	/**
	 * Set the resource for this artifact.
	 *
	 * @param resourceType The type of resource
	 * @param resourceId The uri of the resource
	 */
	public void setResource(ResourceType resourceType, String resourceId)
	{
		this.resourceType = resourceType;
		this.resourceId = resourceId;
		this.resource = buildResource(resourceType, resourceId);
		this.resource.setVersionNumber(this.product.getVersionNumber());
		setDirty(true);
	}

	/**
	 * Get the meta data as an object.
	 * Loads the artifact on-demand.
	 *
	 * @return a meta data object such as an XMLDocument or byte array
	 *
	 * @throws ResourceException Standard
	 */
	public Object getMetaData() throws ResourceException
	{
		// metaData == null is the equivalent to an unread resource
        if (this.metaData == null || this.resource.isStale())
        {
            // The data is re-read whenever the resource reports itself stale, replacing any
            // in-memory value, including one set by setMetaData.
            this.metaData = this.resource.read();
            LOGGER.config("Loading resource meta data found at: " + this.resource.getResourceId());
        }

        return this.metaData;
	}

	/**
	 * Get the meta data object.
	 *
	 * @param normalizeToString if TRUE, byte array meta data is converted to a String; documents are returned as is
	 *
	 * @return a meta data object such as an XMLDocument
	 *
	 * @throws ResourceException standard
	 */
	public Object getMetaData(boolean normalizeToString) throws ResourceException
	{
		Object rawObject = getMetaData();
		if (!normalizeToString)
		{
			return rawObject;
		}

		if (rawObject instanceof Document)
		{
			return rawObject;
		}
		if (rawObject instanceof byte[])
		{
            try
            {
                // this.metaData is the same object as rawObject after getMetaData. Its bytes are
                // decoded as UTF-8.
                return new String((byte[]) this.metaData, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                throw new ResourceException(e);
            }
		}
		// Any other type, including null meta data, cannot be normalized.
		throw new ResourceException("Unable to normalize artifact's meta data for artifact id" + this.id);
	}

	/**
	 * Set the meta data as an object.
	 *
	 * @param metaData an object representing the meta data, such as an XML document
	 */
	public void setMetaData(Object metaData)
	{
		this.metaData = metaData;
		setDirty(true);
	}

	/**
	 * Set the meta data from a reader. Property file content is stored as a byte array,
	 * any other content is parsed into an XML document.
	 *
	 * @param content a reader interface.
	 *
	 * @throws ResourceException standard
	 */
	public void setMetaData(Reader content) throws ResourceException
	{
		SAXBuilder xmlBuilder = null;
		try
		{
			if (getResourceType().equals(ResourceType.PROPERTY_FILE))
			{
				StringBuilder propertyFileContent = new StringBuilder();
				// The buffer size counts chars. read returns -1 at end of stream, which ends the
				// loop.
				char[] buffer = new char[8196];
				int bytesRead = 0;
				while ((bytesRead = content.read(buffer)) > -1)
				{
					propertyFileContent.append(buffer, 0, bytesRead);
				}
				// NOTE: the content is encoded as UTF-8.
				this.metaData = propertyFileContent.toString().getBytes("UTF-8");
			}
			else
			{
				// The builder is borrowed here and handed back in the finally block, even when
				// parsing fails. On the property file path the value handed back is null.
				xmlBuilder = JDOMFactory.get().reserveSAXBuilder();
				Document document = xmlBuilder.build(content);
				this.metaData = document;
			}
			// Goes through setMetaData(Object) so that the artifact is marked dirty.
			setMetaData(this.metaData);
		}
		catch (APException | JDOMException | IOException apException)
		{
			throw new ResourceException(apException);
		}
		finally
		{
			JDOMFactory.get().unreserveSAXBuilder(xmlBuilder);
		}
	}

	/**
	 * Get the resource type for this artifact.
	 *
	 * @return resource type object
	 */
	public ResourceType getResourceType()
	{
		return this.resourceType;
	}

	/**
	 * Retrieve the product object that this artifact is associated with.
	 *
	 * @return the product
	 */
	public Product getProduct()
	{
		return this.product;
	}

	/**
	 * A string view of this object.
	 *
	 * @return The state of the object in a string format
	 */
	//CSOFF: MagicNumber
	@Override
	public String toString()
	{
		StringBuilder stateAsString = new StringBuilder();
		stateAsString.append(" ");
		stateAsString.append(this.id);
		stateAsString.append(", ");
		stateAsString.append("resource type=");
		stateAsString.append(this.resourceType);
		if (this.description != null)
		{
			stateAsString.append(" ");
			stateAsString.append(this.description);
		}
		stateAsString.append(" resource=");
		stateAsString.append(this.resource);
		return stateAsString.toString();
	}

    //CSON: MagicNumber

    /**
     * Copy the last updates to the underlying product database.
     */
    private void write() throws ResourceException
    {
        APDataCollection productDatabase = this.product.getProductDefinitionsManager().getProductDatabase();
        // The standard attributes are written first. resourceId is written as it was given, so a
        // path below the type directory is kept.
        write(productDatabase, xPathArtifact);
        productDatabase.setAttributeText(xPathArtifact.getExpressionWithAllPredicates(),
          "type", this.resourceType.getType());
        productDatabase.setAttributeText(xPathArtifact.getExpressionWithAllPredicates(),
          "resourceId", this.resourceId);
    }

	/**
	 * Instructs the resource repository to reload the content of the resource.
	 *
	 * @throws ResourceException standard
	 */
	private void forceResourceRepositoryReload() throws ResourceException
	{
		IResourceProvider resourceProvider = this.product.getProductDefinitionsManager().getResourceProvider(
		  this.resourceType);
		if (resourceProvider != null)
		{
			ResourceRepository resourceRepository = ResourceRepository.getRepository();
			resourceRepository.forceReload(resourceProvider);
		}
	}

	/* (non-Javadoc)
	 * @see com.quatator.product.BaseProductItem#commit(boolean)
	 */
	@Override
	void commit(boolean commitMetaData) throws ResourceException
	{
		// A non-zero update mode on the parent product overrides this artifact's own mode.
		int realizedUpdateMode = getNormalizedUpdateMode(this.product);

		// update mode 2 deletes the artifact
		if (realizedUpdateMode == ProductConstants.DELETE_ITEM)
		{
			if (commitMetaData)
			{
				// The stored resource is deleted only when meta data is committed. The database
				// element is always removed.
				this.resource.delete();
			}

			APDataCollection productDatabase = this.product.getProductDefinitionsManager().getProductDatabase();
			productDatabase.deleteElement(xPathArtifact.getExpressionWithAllPredicates());
			if (commitMetaData)
			{
				forceResourceRepositoryReload();
			}
		}
		else
		{
			if (isDirty())
			{
				if (commitMetaData)
				{
                    this.resource.write(this.metaData);
				}
				write();
			}
		}

		// setDirty(false) also resets the update mode to 0, so a later commit does not repeat a
		// delete.
		if (isDirty())
		{
			if (commitMetaData)
			{
				forceResourceRepositoryReload();
			}
			setDirty(false);
		}
	}

	/* (non-Javadoc)
	 * @see com.quatator.product.BaseProductItem#verify()
	 */
	@Override
	void verify() throws ResourceException
	{
		// Make sure that the values are minimally not null
		validateDataItem(this.resourceType, "resourceType");
		validateDataItem(this.resource, "resource");
		if (isDirty())
		{
			// Meta data is loaded lazily, so it is only required once the artifact has changes to
			// write.
			validateDataItem(this.metaData, "metaData");
		}
	}

	/**
	 * Copy and overwrite the currently configured data store with another artifact.
	 *
	 * @param sourceArtifact the user (client) artifact to copy
	 *
	 * @throws ResourceException Standard
	 */
	void copy(Artifact sourceArtifact) throws ResourceException
	{
		super.copy(sourceArtifact);
		// The resource is rebuilt from the source's resourceId, so a sub-folder is kept. getMetaData
		// reads the source's content if it has not been read yet.
		setResource(sourceArtifact.getResourceType(), sourceArtifact.resourceId);
		setMetaData(sourceArtifact.getMetaData());
	}

	/**
	 * Start formatting the string such that:
	 * <ul>
	 * <li>if it is a path, the path is normalized to the product path.</li>
	 * <li>if it is something else, to be determined</li>
	 * </ul>
	 *
	 * @return the normalized resource id
	 */
	public String normalizeResourceId()
	{
		return normalizeResourceId(this.resource.getResourceId());
	}

	/**
	 * Start formatting the string such that:
	 * <ul>
	 * <li>if it is a path, the path is normalized to the product path.</li>
	 * <li>if it is something else, to be determined</li>
	 * </ul>
	 * If there are no previous search clues; then return the original resourceId
	 *
	 * @param resourceId resource key
	 *
	 * @return the normalized resource id
	 */
	private String normalizeResourceId(String resourceId)
	{
		if (this.resource instanceof FileResource)
		{
			String productPath = this.product.getPath();
			String fullResourceId = resourceId;
			// Cuts at the first occurrence of the product path. For "/data/p1/xml/a.xml" and
			// product path "p1" this gives "p1/xml/a.xml". If the path is not found, or the
			// resource is not a file resource, the id is returned unchanged.
			int productPathPos = fullResourceId.indexOf(productPath);
			if (productPathPos > -1)
			{
				return fullResourceId.substring(productPathPos);
			}
		}
		return resourceId;
	}

	/**
	 * Identifies if the resources are the same.
	 *
	 * @param artifact an artifact to match
	 *
	 * @return TRUE if the key matches this resource.
	 */
	public boolean matchesResourceId(Artifact artifact)
	{
		return matchesResourceId(artifact.normalizeResourceId());
	}

	/**
	 * Identifies if the resources are the same.
	 *
	 * @param thatResourceId resource key
	 *
	 * @return TRUE if the key matches this resource.
	 */
	public boolean matchesResourceId(String thatResourceId)
	{
		// Both ids are normalized the same way, then compared through File paths with case
		// ignored.
		File thatResourceId2 = new File(normalizeResourceId(thatResourceId));
		File thisResourceId2 = new File(normalizeResourceId());
		return thisResourceId2.getPath().equalsIgnoreCase(thatResourceId2.getPath());
	}

	/**
	 * Get the runtime keys associated with this artifact/resource product item.
	 * @return the keys
	 */
	public Set<ResourceEntityKey> getKeys()
	{
		// The live set is returned; changes made by callers affect this artifact.
		return this.keys;
	}

	/**
	 * Add runtime keys associated with this artifact/resource product item.
	 * @param key a key
	 * @return true if successful
	 */
	public boolean addKey(ResourceEntityKey key)
	{
		return this.keys.add(key);
	}

	/**
	 * @return the resourceId
	 */
	public String getResourceId()
	{
		return this.resourceId;
	}
}
