package com.quatator.product;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.id.Id;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceType;
import com.quatator.utils.ArrayHelper;
import com.quatator.version.VersionNumber;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Defines a simple product. A product contains 0 or more artifacts, and 0 or more dependencies.
 * 
 * @see Artifact
 * @see Dependency
 */
public class Product extends BaseProductItem {
	/**
	 * Product specific version key
	 */
	private final VersionKey key = new VersionKey();
	/**
	 * Path relative to the product root where the product deploys to.
	 */
	private String path;
	/**
	 * Map index of artifacts keyed by artifact id
	 */
	private final Map<String, Artifact> artifacts = new HashMap<>();
	/**
	 * Map index of dependencies keyed by dependency id
	 */
	private Map<String, Dependency> dependencies = new HashMap<>();
	/**
	 * Java Application Object which represents the product database (XML collection)
	 */
	private APDataCollection productDatabase;
	/**
	 * XPath base which points to this product uniquely
	 */
	private final ElementPathExpression xPathBase;
	/**
	 * XPath expression which is used to traverse to an artifact within the product database.
	 */
	private final ElementPathExpression xPathArtifact;
	/**
	 * XPath expression which is used to traverse to a dependency within the product database.
	 */
	private final ElementPathExpression xPathDependency;
	/**
	 * Reference to the product meta repository session manager
	 */
	private final ProductDefinitionsManager productDefinitionsManager;
	/**
	 * Flag indicating that the product should be shared among the AP client distributions which support sharing.
	 */
	private boolean shared;

	/**
	 * Create a new product object instance
	 * @param id Unique (to the document file) string identifier for this id
	 * @param productDefinitionsManager Product meta repository session manager instance
	 */
	Product(String id, ProductDefinitionsManager productDefinitionsManager) {
		this.id = id;
		this.productDefinitionsManager = productDefinitionsManager;
		// The database is captured once. Artifacts and dependencies created later use this same
		// collection.
		this.productDatabase = productDefinitionsManager.getProductDatabase();
		// All three paths are fixed at construction from the id, so the id must not change
		// afterwards.
		xPathBase = new ElementPathExpression("product[@id='" + id + "']");
		xPathArtifact = new ElementPathExpression(ElementPathExpression.buildNextElementPath(
				xPathBase.getExpressionWithAllPredicates(),
				"artifact"));
		xPathDependency = new ElementPathExpression(ElementPathExpression.buildNextElementPath(
				xPathBase.getExpressionWithAllPredicates(),
				"dependency"));

	}

	/**
	 * Retrieves the list of artifacts which may include resources contained by this product.
	 * @return List of artifacts which are explicitly targeted to resource types. Connectors are also defined as artifacts.
	 * @throws ResourceException 
	 */
	public Artifact[] getArtifacts() throws ResourceException {
		// Lazy load: the database is queried only while the map is empty. Once any artifact is in
		// the map, database entries are not read again, so callers that add entries must load
		// first (see addArtifact).
		if (artifacts.isEmpty()) {
			int artifactCount = productDatabase.getCount(xPathArtifact.getExpressionWithAllPredicates());
			for (int artifactIndex = 0; artifactIndex < artifactCount; artifactIndex++) {
				String artifactId = productDatabase.getAttributeText(xPathArtifact.getExpressionWithAllPredicates(), artifactIndex, "id");
				Artifact artifact = new Artifact(artifactId, this);
				// Artifacts whose read returns false are skipped and never cached.
				if (artifact.read()) {
					artifacts.put(artifactId, artifact);
				}
			}
		}

		// Returns a new array each call, in HashMap order rather than database order.
		return ArrayHelper.copyToArray(artifacts.values(), Artifact.class);
	}

	/**
	 * Get list of artifacts for this product of the given resource type
	 * 
	 * @param resourceType
	 * @return
	 * @throws ResourceException
	 */
	public Artifact[] getArtifacts(ResourceType resourceType) throws ResourceException {
		Product[] products = { this };
		return internalGetArtifacts(products, resourceType);
	}

	/**
	 * Get list of artifacts for this product of the given resource type. Optionally this list will 'include' all the artifacts provided by the dependencies of the current 
	 * product (searching recursively down the dependency tree).
	 * @param resourceType
	 * @param includeDependencies If TRUE, then we will search not only this product for the given resource type, but all the products specified in the dependency tree.
	 * @return array of filtered artifacts.
	 * @throws ResourceException
	 */
	public Artifact[] getArtifacts(ResourceType resourceType, boolean includeDependencies) throws ResourceException {
		if (includeDependencies) {
			// The result includes this product's own artifacts as well as those of every product
			// reached through dependencies.
			return internalGetArtifacts(getSelfAndAllDependencies(), resourceType);
		}
		return getArtifacts(resourceType);
	}

	/**
	 * Iterate the list of products and collect up the list of artifacts which are of the given resource type.
	 * @param products List of products to query
	 * @param resourceType
	 * @return array of filtered artifacts
	 * @throws ResourceException
	 */
	private static Artifact[] internalGetArtifacts(Product[] products, ResourceType resourceType) throws ResourceException {
		List<Artifact> artifactsOfThisType = new ArrayList<>();

		for (Product product : products) {
			Artifact allArtifacts[] = product.getArtifacts();

			for (int ix = 0; ix < allArtifacts.length; ix++) {
				if (allArtifacts[ix].getResourceType().equals(resourceType)) {
					artifactsOfThisType.add(allArtifacts[ix]);
				}
			}
		}

		return ArrayHelper.copyToArray(artifactsOfThisType, Artifact.class);
	}

	/**
	 * Retrieves an artifact by its unique identity  
	 * @param artifactId
	 * @return The requested artifact if found, NULL otherwise.
	 * @throws ResourceException 
	 */
	public Artifact getArtifact(String artifactId) throws ResourceException {
		// Populates the cache so the map lookup also sees database entries.
		getArtifacts();
		return this.artifacts.get(artifactId);
	}

	/**
	 * Retrieves an artifact by its unique identity value
	 * @param artifactId
	 * @return An artifact object instance
	 * @throws ResourceException If the artifact is not found.
	 */
	public Artifact getArtifact(Id artifactId) throws ResourceException {
		// Unlike the String overload, a miss here throws instead of returning null.
		Artifact artifact = getArtifact(artifactId.toString());

		if (artifact != null) {
			return artifact;
		} else {
			throw new ResourceException("Artifact for id value: " + artifactId + " not found in product database.");
		}
	}

	/**
	 * Attempts to find the artifact associated to the a given file. 
	 * The method will only match file name. Folders and their corresponding paths are explicitly ignored and have no bearing on the search.
	 * @param resourceFile
	 * @return Artifact instances or null if none found.
	 * @throws ResourceException 
	 */
	public Artifact getArtifact(File resourceFile) throws ResourceException {
		Artifact[] artifacts = getArtifacts();
		// Only the bare file name is compared, using exact case-sensitive equals. The first match
		// in map order wins.
		String searchResourceId = resourceFile.getName();

		for (Artifact artifact : artifacts) {
			if (artifact.getResourceId().equals(searchResourceId)) {
				return artifact;
			}
		}

		return null;
	}

	/**
	 * Retrieves dependencies referenced within the product database XML collection instance.
	 * @return List of dependencies that have been defined on the product entity element.
	 * @throws ResourceException 
	 */
	public Dependency[] getDependencies() throws ResourceException {
		// Same lazy rule as getArtifacts: the database is read only while the map is empty.
		if (dependencies.isEmpty()) {
			int dependencyCount = productDatabase.getCount(xPathDependency.getExpressionWithAllPredicates());
			for (int dependencyIndex = 0; dependencyIndex < dependencyCount; dependencyIndex++) {
				String dependencyId = productDatabase.getAttributeText(xPathDependency.getExpressionWithAllPredicates(), dependencyIndex, "id");
				Dependency dependency = new Dependency(dependencyId, this);
				dependency.read();
				// If two elements share an id, the later one replaces the earlier in the map.
				dependencies.put(dependencyId, dependency);
			}
		}

		return ArrayHelper.copyToArray(dependencies.values(), Dependency.class);
	}

	/**
	 * Looks up a dependency by its id value.
	 * @param dependencyId Unique dependency id
	 * @return A Dependency instance if found, NULL otherwise
	 * @throws ResourceException 
	 */
	public Dependency getDependency(String dependencyId) throws ResourceException {
		getDependencies();
		return this.dependencies.get(dependencyId);
	}

	/**
	 * Helper method that wraps getDependency(String dependencyId) and handles project specific id type and resource exception.
	 * @param dependencyId
	 * @return
	 * @throws ResourceException 
	 */
	public Dependency getDependency(Id dependencyId) throws ResourceException {
		// Throws on a miss, whereas getDependency(String) returns null.
		getDependencies();

		Dependency dependency = this.dependencies.get(dependencyId.toString());

		if (dependency != null) {
			return dependency;
		}
		throw new ResourceException("Dependency for id value: " + dependencyId + " not found in product database.");
	}

	/**
	 * Retrieves all the products that are either owned, or dependencies of this product instance.
	 * @return array of products (self and nested dependencies)
	 * @throws ResourceException 
	 */
	public Product[] getSelfAndAllDependencies() throws ResourceException {
		// The HashSet removes products reached more than once. The array order is unspecified and
		// always includes this product.
		Set<Product> allDependencies = new HashSet<>();
		traverseDependencies(this, allDependencies);
		return ArrayHelper.copyToArray(allDependencies, Product.class);
	}

	/**
	 * Allows the client to determine whether or not the given artifact 'exists' within
	 * the scope of the current product. If matched, the product owner is returned instead 
	 * of the actual artifact.
	 * @param artifact
	 * @param includeAllDependencies Set to TRUE in order to search all product dependencies.
	 * @return Product object instance that contains reference to the artifact, or NULL if the artifact wasn't found.
	 * @throws ResourceException 
	 */
	public Product owns(Artifact artifact, boolean includeAllDependencies) throws ResourceException {
		Product[] productsToEvaulate = { this };
		if (includeAllDependencies) {
			// The default search covers only this product. The flag widens it to the whole
			// dependency set.
			productsToEvaulate = getSelfAndAllDependencies();
		}
		for (Product product : productsToEvaulate) {
			// Matches on artifact id, not resource id.
			if (product.getArtifact(artifact.getId()) != null) {
				return product;
			}
		}
		return null;
	}

	/**
	 * Recurses products and dependencies, loading a unique product list.
	 * @param product
	 * @param allDependencies
	 * @throws ResourceException 
	 */
	private void traverseDependencies(Product product, Set<Product> allDependencies) throws ResourceException {
		if (!allDependencies.add(product)) {
			return;
		}
		for (Dependency dependency : product.getDependencies()) {
			traverseDependencies(dependency.getDependentProduct(), allDependencies);
		}
	}

	/**
	 * Returns the version number of the product. If no version number has been assigned, then the currently running version is 
	 * returned.
	 * @return a VersionNumber instance.
	 */
	public VersionNumber getVersionNumber() {
		VersionNumber versionNumber = key.getVersionNumber();
		// Falls back to the running version when none is set. getVersion returns the raw value,
		// possibly null.
		if (versionNumber != null) {
			return versionNumber;
		}
		return ProductDefinitionsManager.getCurrentlyRunningVersion();
	}

	/**
	 * Sets the version number of the product. 
	 * @param versionNumber a valid version number instance.
	 */
	public void setVersionNumber(VersionNumber versionNumber) {
		this.key.setVersionNumber(versionNumber);
		// Setters mark the product dirty so that commit writes it.
		this.setDirty(true);
	}

	/**
	 * Returns the type of the product
	 * @return
	 */
	public String getType() {
		return key.getKey();
	}

	/**
	 * Returns the path relative to the root of the product distro where the product deploys/installs to.
	 * @return Path relative to the root of the product distribution.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @return String typed serialized representation of the product
	 */
	@Override
	public String toString() {
		StringBuilder stateAsString = new StringBuilder();
		stateAsString.append(" product = { ");
		stateAsString.append(this.id);
		stateAsString.append(", type=");
		stateAsString.append(this.key);
		stateAsString.append(", shared=");
		stateAsString.append(this.shared);

		if (this.description != null) {
			stateAsString.append(", ");
			stateAsString.append(description);
		}

		if (this.path != null) {
			stateAsString.append(", ");
			stateAsString.append(this.path);
		}

		stateAsString.append(" artifacts = { ");
		for (Map.Entry<String, Artifact> entry : this.artifacts.entrySet()) {
			Artifact artifact = entry.getValue();
			stateAsString.append(artifact);
		}
		stateAsString.append("} ");
		stateAsString.append(" Dependencies = { ");
		for (Map.Entry<String, Dependency> entry : this.dependencies.entrySet()) {
			Dependency dependency = entry.getValue();
			stateAsString.append(dependency);
		}
		stateAsString.append("} ");
		stateAsString.append("}");
		return stateAsString.toString();
	}

	/**
	 * Retrieves the product definitions manager object instance which owns this product object instance.
	 * @return ProductDefinitionsManager instance representing the product meta repository which this
	 * product belongs to.
	 */
	public ProductDefinitionsManager getProductDefinitionsManager() {
		return productDefinitionsManager;
	}

	/**
	 * Returns the core XPath expression object instance which is used to retrieve artifacts from the product database instance.
	 * @return
	 */
	public ElementPathExpression getXPathArtifact() {
		return xPathArtifact;
	}

	/**
	 * Returns the core XPath expression object instance which is used to retrieve dependencies from the product database instance.
	 * @return
	 */
	public ElementPathExpression getXPathDependency() {
		return xPathDependency;
	}

	/**
	 * Instantiates an artifact object that can be configured and used within a meta data session.
	 * @return Artifact object instance with a newly generated id, marked dirty. 
	 * @see #addArtifact(Artifact)
	 */
	public Artifact createArtifact() {
		// The new artifact has a fresh database id but is not indexed until addArtifact is called.
		String newArtifactId = this.productDatabase.generateUID();
		Artifact artifact = new Artifact(newArtifactId, this);
		artifact.setDirty(true);
		return artifact;
	}

	/**
	 * Instantiates an dependency object that can be configured and used within a meta data session.
	 * @return Dependency object instance with a newly generated id, marked dirty.
	 */
	public Dependency createDependency() {
		String newDependencyId = this.productDatabase.generateUID();
		Dependency dependency = new Dependency(newDependencyId, this);
		dependency.setDirty(true);
		return dependency;
	}

	/**
	 * Adds the provided artifact to the current product definitions meta repository session
	 * without checking for duplicate resource type and resource id combinations.
	 * @param artifact An artifact instance that has yet to be added to the products index.
	 * @throws ResourceException Thrown if the artifact belongs to another product.
	 * @see #createArtifact()
	 * @see #addArtifact(Artifact, boolean)
	 */
	public void addArtifact(Artifact artifact) throws ResourceException {
		addArtifact(artifact, false);
	}

	/**
	 * Adds the provided artifact to the current product definitions meta repository session.
	 * @param artifact An artifact instance that has yet to be added to the products index.
	 * @param checkDuplicateArtifactResourceId When TRUE, the current artifact will be evaluated
	 * in the context of all artifact instances of all products in the meta data session. 
	 * If it is detected than another artifact within the session has the equivalent
	 * resource id, and artifact being evaluated has the same resource type, then a validation 
	 * exception is generated.
	 * @throws ResourceException Thrown if the artifact belongs to another product, or if the duplicate
	 * check finds an existing resource of the same resource type and resource id combination.
	 * @see #createArtifact()
	 * @see #addArtifact(Artifact)
	 */
	public void addArtifact(Artifact artifact, boolean checkDuplicateArtifactResourceId) throws ResourceException {
		Product artifactsProduct = artifact.getProduct();

		// Ownership is fixed when an artifact is created, so an artifact from another product
		// cannot be re-homed here.
		if (!artifactsProduct.equals(this)) {
			throw new ResourceException("Artifact can only be added to product with id of : " + artifactsProduct.getId() + ". Current product id is " + this.getId());
		}

		// The duplicate check scans every product in the manager. A clash needs both the same
		// resource type and the same resource key.
		if (checkDuplicateArtifactResourceId) {
			Resource searchResource = artifact.getResource();
			String searchResourceKey = searchResource.getKey();
			ResourceType searchResourceType = artifact.getResourceType();
			for (Product product : productDefinitionsManager.getProducts()) {
				for (Artifact testArtifact : product.getArtifacts()) {
					if (testArtifact.getResourceType().equals(searchResourceType)) {
						if (testArtifact.getResource().getKey().equals(searchResourceKey)) {
							throw new ResourceException("A resource type of '" + searchResourceType.toString() + "' with the resource id of '" + artifact.getResource().getResourceId()
									+ "' is already defined. Resource ids for the same resource type must be unique.");
						}
					}
				}
			}
		} else {
			// Load artifacts so they will be 'marked clean' when the owning
			// product is committed
			this.getArtifacts();
		}
		// Marked as an add, then indexed. An entry with the same id is replaced.
		artifact.setUpdateMode(ProductConstants.ADD_ITEM);
		artifacts.put(artifact.getId(), artifact);
	}

	/**
	 * Adds the provided dependency to the current product definitions meta repository session.
	 * @param dependency A dependency instance that has yet to be added to the products index.
	 * @throws ResourceException Thrown if the dependency belongs to another product.
	 * @see #createDependency()
	 */
	public void addDependency(Dependency dependency) throws ResourceException {
		Product dependencyProduct = dependency.getProduct();
		if (!dependencyProduct.equals(this)) {
			throw new ResourceException("Dependency can only be added to product with id of : " + dependencyProduct.getId() + ". Current product id is " + this.getId());
		}

		// Load dependencies so they will be 'marked clean' when the owning
		// product is committed
		this.getDependencies();

		dependency.setUpdateMode(ProductConstants.ADD_ITEM);
		dependencies.put(dependency.getId(), dependency);
	}

	/**
	 * Sets the product type.
	 * @param type The new type string.
	 */
	public void setType(String type) {
		this.key.setKey(type);
		this.setDirty(true);
	}

	/**
	 * Sets the relative path of the product installation directory.
	 * @param path Path relative to the product distribution.
	 */
	public void setPath(String path) {
		this.path = path;
		this.setDirty(true);
	}

	/**
	 * Marks the given artifact for delete.
	 * @param artifactId
	 * @throws ResourceException
	 */
	public void deleteArtifact(String artifactId) throws ResourceException {
		Artifact artifact = getArtifact(artifactId);
		if (artifact != null) {
			artifact.setUpdateMode(ProductConstants.DELETE_ITEM);
		} else {
			throw new ResourceException("No artifact with identity of: " + artifactId);
		}
	}

	/**
	 * Marks the given dependency for delete
	 * @param dependencyId
	 * @throws ResourceException
	 */
	public void deleteDependency(String dependencyId) throws ResourceException {
		Dependency dependency = getDependency(dependencyId);
		if (dependency != null) {
			dependency.setUpdateMode(ProductConstants.DELETE_ITEM);
		} else {
			throw new ResourceException("No dependency with identity of: " + dependencyId);
		}

	}

	/**
	 * Pushes the product data, its artifacts and its dependencies to the underlying product database.
	 * Artifacts and dependencies marked for delete are removed from this product's index.
	 * @param commitMetaData passed on to the commit of each artifact and dependency.
	 * @throws ResourceException 
	 */
	@Override
	void commit(boolean commitMetaData) throws ResourceException {
		Artifact[] artifactsToCommit = this.getArtifacts();
		for (Artifact artifact : artifactsToCommit) {
			// The mode is read before commit so the removal decision uses the mode that was set
			// before commit ran.
			int artifactUpdateMode = artifact.getUpdateMode();
			artifact.commit(commitMetaData);

			if (artifactUpdateMode == ProductConstants.DELETE_ITEM) {
				// Removal iterates an array copy, so changing the map here is allowed.
				artifacts.remove(artifact.getId());
			}
		}
		// Artifacts and dependencies are committed before the product element itself is deleted or
		// written.
		Dependency[] dependenciesToCommit = this.getDependencies();
		for (Dependency dependency : dependenciesToCommit) {
			int dependencyUpdateMode = dependency.getUpdateMode();
			dependency.commit(commitMetaData);
			if (dependencyUpdateMode == ProductConstants.DELETE_ITEM) {
				dependencies.remove(dependency.getId());
			}
		}

		if (this.getUpdateMode() == ProductConstants.DELETE_ITEM) {
			productDatabase.deleteElement(xPathBase.getExpressionWithAllPredicates());
		} else {
			if (this.isDirty()) {
				write();
			}
		}

		// Dirty is cleared on both paths, including after a delete.
		this.setDirty(false);
	}

	/**
	 * Reads the product data from the underlying product database
	 * @throws ResourceException 
	 */
	void read() throws ResourceException {
		read(productDatabase, xPathBase);
		String versionInfo = productDatabase.getAttributeText(xPathBase.getExpressionWithAllPredicates(), "version");
		// A missing version attribute defaults to the running version, so a read product always
		// has a version.
		if (versionInfo == null) {
			versionInfo = ProductDefinitionsManager.getCurrentlyRunningVersion().getVersionNumber();
		}
		// The type may be null if the attribute is absent; verify rejects that through
		// validateDataItem.
		this.key.setKey(productDatabase.getAttributeText(xPathBase.getExpressionWithAllPredicates(), "type"));
		this.key.setVersionNumber(new VersionNumber(versionInfo));
		// Extract product path...
		this.path = productDatabase.getAttributeText(xPathBase.getExpressionWithAllPredicates(), "path");

		// Identify if this is a shared resource
		this.shared = Boolean.parseBoolean(productDatabase.getAttributeText(xPathBase.getExpressionWithAllPredicates(), "shared"));
	}

	/**
	 * Writes product data back into the underlying product database.
	 * @throws ResourceException 
	 */
	private void write() throws ResourceException {
		// Base fields are written first, then the product attributes.
		write(productDatabase, xPathBase);

		// Persist shared resource information
		productDatabase.setAttributeText(xPathBase.getExpressionWithAllPredicates(), "shared", Boolean.toString(this.shared));
		// Uses getVersionNumber, so an unset version is persisted as the running version.
		productDatabase.setAttributeText(xPathBase.getExpressionWithAllPredicates(), "version", this.getVersionNumber().getVersionNumber());
		productDatabase.setAttributeText(xPathBase.getExpressionWithAllPredicates(), "type", this.getType());
		productDatabase.setAttributeText(xPathBase.getExpressionWithAllPredicates(), "path", this.path);
	}

	/**
	 * Runs semantics that prepare for product db commit operation. If any data items 
	 * do not have the required field values or are in conflict with the product database, an exception is generated.
	 * @throws ResourceException
	 */
	@Override
	void verify() throws ResourceException {
		// Only the type, the path and the artifacts are checked; dependencies are not verified
		// here.
		validateDataItem(this.getType(), "type");
		validateDataItem(this.path, "path");

		Artifact[] artifactsToVerify = this.getArtifacts();
		for (Artifact artifact : artifactsToVerify) {
			artifact.verify();
		}
	}

	/**
	 * Copies product, artifact, and dependency elements from the source product instance. 
	 * This method does not remove the source data.
	 * @param instructions determines how existing artifacts with matching resource ids are treated.
	 * When ProductConstants.OVERWRITE_ARTIFACTS_ON_MATCHING_RESOURCE_IDS is set, a matching artifact
	 * is deleted and re-added; otherwise it is copied over in place. Existing dependencies are always cleared.
	 * 
	 * @param sourceProduct Supply the product instance that contains data that is to be copied to the current product 
	 * database session.
	 * @throws ResourceException 
	 */
	void copy(Product sourceProduct, int instructions) throws ResourceException {
		// Each setter below marks this product dirty, so the copied values are written on the next
		// commit.
		super.copy(sourceProduct);

		this.setType(sourceProduct.getType());
		this.setVersionNumber(sourceProduct.getVersionNumber());
		this.setPath(sourceProduct.getPath());
		this.setShared(sourceProduct.isShared());

		Artifact[] artifactsToCopy = sourceProduct.getArtifacts();
		for (Artifact sourceArtifact : artifactsToCopy) {
			Artifact targetArtifact = find(sourceArtifact);

			// Flag test, e.g. instructions 0x03 includes 0x02, so a matching artifact is replaced.
			if ((targetArtifact != null) && ((instructions & ProductConstants.OVERWRITE_ARTIFACTS_ON_MATCHING_RESOURCE_IDS) > 0)) {
				// Delete this artifact and fall thru to the add options
				this.deleteArtifact(targetArtifact.getId());
				// Commits immediately so the deleted artifact is dropped from the index before its
				// replacement is created and added.
				this.productDefinitionsManager.commit(false, false);
				targetArtifact = null;
			}

			if (targetArtifact == null) {
				targetArtifact = this.createArtifact();
				this.addArtifact(targetArtifact);
			}

			// Without the overwrite flag, a matching artifact is overwritten in place and keeps
			// its id.
			targetArtifact.copy(sourceArtifact);
		}

		// Existing dependencies are always cleared before copying.
		Dependency[] dependenciesToCopy = this.getDependencies();
		if (dependenciesToCopy.length > 0) {
			for (Dependency dependency : dependenciesToCopy) {
				this.deleteDependency(dependency.getId());
			}

			// Committing here drops the deleted dependencies from the map and the database. The
			// addDependency calls below then reload from the database without bringing the old
			// entries back.
			this.productDefinitionsManager.commit(false, false);
		}

		dependenciesToCopy = sourceProduct.getDependencies();
		if (dependenciesToCopy.length > 0) {

			for (Dependency sourceDependency : dependenciesToCopy) {
				Dependency targetDependency;
				// Each copy gets a newly generated id; source dependency ids are never reused.
				targetDependency = this.createDependency();
				this.addDependency(targetDependency);
				targetDependency.copy(sourceDependency);
			}
		}
	}

	/**
	 * Locates the artifact of this product that matches the resource id of the artifact instance provided.
	 * @param searchArtifact Takes an artifact instance and searches through the current product's artifacts for a matching resource.
	 * @return An artifact instance if found or NULL otherwise.
	 * @throws ResourceException 
	 */
	public Artifact find(Artifact searchArtifact) throws ResourceException {
		Artifact[] artifactsToSearch = getArtifacts();

		for (Artifact artifact : artifactsToSearch) {
			// The first match in map order wins.
			if (artifact.matchesResourceId(searchArtifact)) {
				return artifact;
			}
		}

		return null;
	}

	/**
	 * Locates an artifact of this product that matches the resource id from a given resource id string.
	 * @param resourceId path relative to the product directory where the resource is deployed.
	 * @return An artifact instance if found or NULL otherwise.
	 * @throws ResourceException 
	 */
	public Artifact find(String resourceId) throws ResourceException {
		Artifact[] artifactsToSearch = getArtifacts();

		for (Artifact artifact : artifactsToSearch) {
			if (artifact.matchesResourceId(resourceId)) {
				return artifact;
			}
		}

		return null;
	}

	/**
	 * Returns a flag indicating whether the product's resources should be shared between AP client distributions or not.
	 * @return
	 */
	public boolean isShared() {
		return shared;
	}

	/**
	 * Assigns a flag indicating if the product should be shared between AP client distributions.
	 * @param shared
	 */
	public void setShared(boolean shared) {
		this.shared = shared;
		this.setDirty(true);
	}

	/**
	 * Returns the key that wraps the product type and product version.
	 * @return
	 */
	public VersionKey getKey() {
		return key;
	}

	/**
	 * Returns the version held by the product key, without any fallback.
	 * @return the version of the product, possibly null. 
	 */
	public VersionNumber getVersion() {
		// No fallback is applied, unlike getVersionNumber.
		return this.key.getVersionNumber();
	}
}
