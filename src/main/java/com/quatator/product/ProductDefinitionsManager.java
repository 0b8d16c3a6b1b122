package com.quatator.product;

import com.quatator.annotation.AnnotationProvider;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.factory.GenericFactory;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.resource.ICustomResourceTypeProvider;
import com.quatator.resource.IResourceProvider;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceRepository;
import com.quatator.resource.ResourceType;
import com.quatator.resource.XMLFileResource;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.text.StringUtilities;
import com.quatator.version.JarVersionInfo;
import com.quatator.version.JarVersionManager;
import com.quatator.version.Version;
import com.quatator.version.VersionNumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Manages the product definitions database, the products declared in it and the resource providers used to load the
 * artifacts of those products.
 */
public final class ProductDefinitionsManager
        implements IResourceDestroyer {

    // element name of a resource provider entry
    private static final String RESOURCE_PROVIDER = "resourceProvider";
    private static final Logger LOGGER = LoggingManager.getLogger(ProductDefinitionsManager.class.getPackage().getName());

    private static final String DATA_COLLECTION_NAME = "productDatabase";
    /**
     * This member stores the currently recognized list of product definition schemas for validation of
     * productDefinitions.xml.
     */
    private static final String[] PRODUCT_SCHEMAS = { "(asResource)schemas/product/productDefinitions.xsd[Element:productDatabase, Element:resourceProviders]",
            "(asResource)schemas/behavior/transactionDefinitionBehavior.xsd[Element:transactionDefinitionBehavior, Element:intraPageDTRRequest]",
            "(asResource)schemas/codelist/codelist.xsd[Element:codeListRef]",
            "(asResource)schemas/codelist/dynamicListTemplate.xsd[Element:dynamicListTemplates]",
            "(asResource)schemas/definition/transactionDefinitionFile.xsd[Element:transaction, Element:collection]",
            "(asResource)schemas/view/view.xsd[Element:views]",
            "(asResource)schemas/xarcrules/xarcrules.xsd[Element:rule_file]",
            "(asResource)schemas/acordtoworkitemmap/acordtoworkitemmap.xsd[Element:acordtoworkitemmap]",
            "(asResource)schemas/transformer/transformer.xsd[Element:transformers]",
            "(asResource)schemas/workitemassistant/workitemassistant.xsd[Element:workitemassistant]",
            "(asResource)schemas/menu/menuDefinition.xsd[Element:menuDefinition]",
            "(asResource)schemas/workitem/workItemActionDefinition.xsd[Element:workItemActionDefinition]",
            "(asResource)schemas/workItemStatus/workItemStatusDefinition.xsd[Element:workItemStatusDefinition]",
            "(asResource)schemas/worklist/workListViewDefinition.xsd[Element:workListViewDefinition]",
            "(asResource)schemas/searchindex/indexMapping.xsd[Element:indexMapping]",
            "(asResource)schemas/pdf/pdfDefinitions.xsd[Element:forms]",
            "(asResource)schemas/snippets/snippetDefinition.xsd[Element:Snippets]" };

    private Map<ResourceType, IResourceProvider> resourceProviders = new HashMap<ResourceType, IResourceProvider>();
    private List<IResourceProvider> orderedResourceProviderList = new ArrayList<IResourceProvider>();
    private XMLFileResource productDatabaseResource;
    private APDataCollection productDatabase;
    /**
     * cache of products by product id.
     */
    private final Map<String, Product> products = new HashMap<String, Product>();
    private String resourcesRoot = "";
    /**
     * Evaluated once when the class loads, so later property changes do not move the default root.
     */
    private static final String DEFAULT_PRODUCT_DEFINITION_ROOT_HOME_DIRECTORY = getDefaultProductDefinitionRootHomeDirectory();
    private static boolean schemasLoaded;
    private static final VersionNumber CURRENTLY_RUNNING_VERSION = determineCurrentlyRunningVersion();
    private final AnnotationProvider annotationProvider;

    private static VersionNumber determineCurrentlyRunningVersion() {
        try {
            JarVersionManager jarVersionManager = JarVersionManager.getDefaultInstance();
            JarVersionInfo jarVersionInfo = jarVersionManager.getVersionInfo("apbase", Version.class.getName());
            VersionNumber jarVersionNumber = jarVersionInfo.getImplementationVersion();
            // Any failure or missing implementation version falls back to the default version;
            // this runs once, at class initialization.
            if (jarVersionNumber != null && jarVersionNumber.getVersionNumber() != null) {
                return jarVersionNumber;
            }
            return VersionNumber.getDefaultVersion();
        } catch (Exception exception) {
            ExceptionLogger.log(exception, ProductDefinitionsManager.class, "determineCurrentlyRunningVersion");
            return VersionNumber.getDefaultVersion();
        }
    }

    /**
     * Returns the currently running version.
     *
     * @return VersionNumber object.
     */
    public static VersionNumber getCurrentlyRunningVersion() {
        return CURRENTLY_RUNNING_VERSION;
    }

    private static String getDefaultProductDefinitionRootHomeDirectory() {
        String resourcesRoot = null;
        resourcesRoot = AppProperties.getAppProperties().getStringProperty("resources_root", AppProperties.getContextPath() + "/WEB-INF");
        // Exactly one trailing separator is dropped because the constructor appends "/" itself;
        // "/app/WEB-INF/" becomes "/app/WEB-INF", while "/app//" becomes "/app/".
        if (resourcesRoot.endsWith("/") || resourcesRoot.endsWith("\\")) {
            resourcesRoot = resourcesRoot.substring(0, resourcesRoot.length() - 1);
        }
        return resourcesRoot;
    }

    /**
     * Obtains a singleton instance of the product definitions manager for this application.
     *
     * @return ProductDefinitionsManager
     */
    public static synchronized ProductDefinitionsManager get() {
        if (singleton == null) {
            // get() creates the default instance lazily, which fails unless schemas were loaded
            // first.
            setSingleton(new ProductDefinitionsManager());
        }
        return singleton;
    }

    private static ProductDefinitionsManager singleton;

    /**
     * Set's the manager for the product definition manager, unless one has already been set.
     *
     * @param productDefinitionsManager
     *            The <code>productDefinitionsManager</code> value that identifies the
     *            <code>productDefinitionsManager</code> object to set as the singleton instance.
     */
    public static synchronized void setSingleton(ProductDefinitionsManager productDefinitionsManager) {
        // The first manager set wins; later calls are ignored, and only that first one is
        // registered for release at shutdown.
        if (singleton == null) {
            singleton = productDefinitionsManager;
            ApplicationShutdownOfficer shutdownOfficer = ApplicationShutdownOfficer.getApplicationShutdownOfficer();
            shutdownOfficer.register(singleton);
        }
    }

    /**
     * Loads the known set of schema definitions used to verify XML based resources.
     *
     * @throws APException
     *             If an error occurs loading the schema definitions.
     */
    public static void loadSchemaDefinitions() throws APException {
        // The flag is set only after loading succeeds, so a failed load can be retried by calling
        // again.
        if (schemasLoaded) {
            return;
        }
        List<String> productSchemaList = new ArrayList<>();
        ArrayHelper.copyToList(PRODUCT_SCHEMAS, 0, productSchemaList);
        APDOMFactory.loadSchemaInformation(productSchemaList);
        schemasLoaded = true;
    }

    private static final String PRODUCT_TYPES_FILTER = "application.product_types_filter";

    private static final class ProductFilter {

        private final Set<String> productTypesToAccept;

        private ProductFilter() {
            // The filter is read from properties each time the product cache is filled, so a
            // changed property takes effect on the next reload.
            String typesToAccept = AppProperties.getAppProperties().getStringProperty(PRODUCT_TYPES_FILTER, null);
            if (StringUtilities.isEmptyOnTrim(typesToAccept)) {
                productTypesToAccept = null;
                LOGGER.info("No product type filtering is active");
            } else {
                List<String> typesList = AppProperties.getAppProperties().getPropertyAsTokens(PRODUCT_TYPES_FILTER);
                productTypesToAccept = new HashSet<>(typesList);
                LOGGER.info("Product type filtering is active for products : " + productTypesToAccept.toString());
            }
        }

        private boolean accept(Product product) {
            // With no filter configured, or for a shared product, every product is accepted.
            if (productTypesToAccept == null || product.isShared()) {
                return true;
            }
            return productTypesToAccept.contains(product.getType());
        }
    }

    /**
     * Create an instance of this object.
     */
    private ProductDefinitionsManager() {
        this(null, DEFAULT_PRODUCT_DEFINITION_ROOT_HOME_DIRECTORY, "productDatabase.xml");
    }

    /**
     * Create an instance of this object.
     *
     * @param productDatabaseXML
     *            document to use; when null it is read from the product database resource.
     * @param productRootDirectory
     *            specifies the root directory location for loading any product definitions.
     * @param productDatabaseId
     *            specifies the relative location beyond the root directory where to find all product definitions.
     */
    public ProductDefinitionsManager(Document productDatabaseXML, String productRootDirectory, String productDatabaseId) {
        try {
            if (!schemasLoaded) {
                // Schemas must be loaded through loadSchemaDefinitions before any instance,
                // including the one created by get().
                throw new IllegalStateException("You must call the static method applySchemaDefinitions() before creating an instance.");
            }

            if (productRootDirectory != null) {
                resourcesRoot = productRootDirectory;
            }

            // With no root directory the database id is used as the whole location. resourcesRoot
            // stays empty only when productRootDirectory is null, so the null argument is never
            // concatenated.
            if (resourcesRoot.length() > 0) {
                productDatabaseResource = new XMLFileResource(productRootDirectory + "/" + productDatabaseId);
            } else {
                productDatabaseResource = new XMLFileResource(productDatabaseId);
            }
            Document productDatabaseXMLToUse = productDatabaseXML;
            if (productDatabaseXMLToUse == null) {
                productDatabaseXMLToUse = (Document) productDatabaseResource.read();
            }
            productDatabase = new APDataCollection(DATA_COLLECTION_NAME, productDatabaseXMLToUse);
            productDatabase.setAutoMaintainIDAttributes(true);
            productDatabase.updateIdAttributes(null, null);

            // if a singleton instance has been configured then seed the sets of resource providers from it, so this
            // object offers the same resource providers as the singleton instance.
            if (singleton != null) {
                // Copies of the singleton's collections, so adding or clearing providers here
                // leaves the singleton's lists alone; the provider objects themselves are shared.
                // When the singleton itself is built, singleton is still null at this point, so it
                // starts empty.
                orderedResourceProviderList = new ArrayList<IResourceProvider>(singleton.orderedResourceProviderList);
                resourceProviders = new HashMap<ResourceType, IResourceProvider>(singleton.resourceProviders);
            }

            // initialize the annotation provider with the configured class path, defaulting to the resources root.
            String annotatedClassesPath = AppProperties.getAppProperties().getStringProperty("application.annotation_class_path", resourcesRoot);
            annotationProvider = new AnnotationProvider(annotatedClassesPath);
        } catch (ResourceException resourceException) {
            LOGGER.severe(resourceException.getMessage());
            // A missing or unreadable database is turned into an unchecked failure, so
            // construction never leaves a half-built instance.
            throw new IllegalStateException("4.x compliant product definitions database is missing. Product definitions expressed in application properties is no longer supported.",
                    resourceException);
        }
    }

    /**
     * Create an instance of this object backed by an empty product database residing in the specified root directory.
     *
     * @param productRootDirectory
     *            specifies the root directory location for loading any product definitions.
     * @param productDatabaseId
     *            specifies the relative location beyond the root directory where to find all product definitions.
     *
     */
    public ProductDefinitionsManager(String productRootDirectory, String productDatabaseId) {
        // Starts from an empty data collection whose root is productDatabase, so nothing is read
        // from the resource location until a commit writes it.
        this(APDOMFactory.createDataCollection(DATA_COLLECTION_NAME).getDocument(), productRootDirectory, productDatabaseId);
    }

    /**
     * @see com.quatator.shutdown.IResourceDestroyer#release()
     */
    @Override
    public void release() throws APException {
        // Drops cached products and all providers before releasing the annotation provider.
        clearResources(true);
        annotationProvider.release();
    }

    private void clearResources(boolean clearResourceProviders) {
        products.clear();
        if (clearResourceProviders) {
            // Both provider collections are cleared together so the type map and the ordered list
            // stay consistent.
            resourceProviders.clear();
            orderedResourceProviderList.clear();
        }
    }

    /**
     * Obtains the filtered resource type list that the loading algorithm will load.
     *
     * @return Set of resource types
     */
    private Set<ResourceType> getFilteredResourceProviderTypeList() {
        String filteredResourceTypesList = AppProperties.getAppProperties().getStringProperty("resource_types_to_load_via_product_definitions_manager", "all");
        // The property default "all" means every resource type is loaded.
        return ResourceType.getResourceTypes(filteredResourceTypesList);
    }

    /**
     * Pre-load any custom registered resource types prior to dynamic loading of resource providers.
     *
     * @param resourceProvidersResource
     *            The resource providers resource to pre-load if present. Note, this method will tolerate null parameter
     *            values.
     * @return Map of custom resource types keyed by their provider class name
     * @throws ResourceException
     *             If an error occurs reading the resource or creating a custom resource type provider.
     */
    private Map<String, ResourceType> loadCustomRegisteredResourceTypes(XMLFileResource resourceProvidersResource) throws ResourceException {
        try {
            Map<String, ResourceType> customResourceTypes = new HashMap<String, ResourceType>();
            if (resourceProvidersResource == null) {
                return customResourceTypes;
            }
            Document resourceProvidersXML = resourceProvidersResource.readXMLBasedResource();
            APDataCollection resourceProvidersDC = new APDataCollection("resourceProviders", resourceProvidersXML);
            int totalResourceProviderCount = resourceProvidersDC.getCount(RESOURCE_PROVIDER);
            for (int resourceProviderIndex = 0; resourceProviderIndex < totalResourceProviderCount; resourceProviderIndex++) {
                String resourceTypeValue = resourceProvidersDC.getAttributeText(RESOURCE_PROVIDER, resourceProviderIndex, "type");
                if ("custom".equals(resourceTypeValue)) {
                    // One provider object is created per custom entry to obtain its type; a class
                    // name listed twice keeps the last result.
                    String customResourceTypeProviderClass = resourceProvidersDC.getAttributeText(RESOURCE_PROVIDER, resourceProviderIndex, "customResourceTypeProvider");
                    ICustomResourceTypeProvider customResourceTypeProvider = (ICustomResourceTypeProvider) GenericFactory.create(customResourceTypeProviderClass);
                    ResourceType customResourceType = customResourceTypeProvider.get();
                    customResourceTypes.put(customResourceTypeProviderClass, customResourceType);
                }
            }
            return customResourceTypes;
        } catch (APException apException) {
            // APException is wrapped so callers only deal with ResourceException.
            throw new ResourceException(apException);
        }
    }

    private IResourceProvider createResourceProvider(String resourceProviderClassName, boolean ignoreLoadingError) throws APException {
        try {
            LOGGER.info(String.format("Attempting to create resource provider %s.", resourceProviderClassName));
            return (IResourceProvider) GenericFactory.create(resourceProviderClassName, !ignoreLoadingError);
        } catch (APException createResourceProviderException) {
            if (ignoreLoadingError) {
                LOGGER.warning(String.format("Unable to create resource provider with class name: %s. This condition was ignored.", resourceProviderClassName));
                return null;
            }
            // When loading errors are not ignored, the failure is logged and then propagated.
            ExceptionLogger.log(createResourceProviderException, getClass(), "createResourceProvider");
            LOGGER.severe(String.format("Unable to create resource provider with class name: %s.", resourceProviderClassName));
            throw createResourceProviderException;
        }
    }

    /**
     * This method is responsible for loading resource providers.
     *
     * @param resourceProvidersResource
     *            The file to load.
     * @param customResourceTypes
     *            The custom resource types currently registered, keyed by their provider class name.
     * @throws ResourceException
     *             If an error occurs instantiating the resource providers.
     */
    private void instantiateResourceProviders(XMLFileResource resourceProvidersResource, Map<String, ResourceType> customResourceTypes) throws ResourceException {
        try {
            Document resourceProvidersXML = resourceProvidersResource.readXMLBasedResource();
            APDataCollection resourceProvidersDC = new APDataCollection("resourceProviders", resourceProvidersXML);
            int totalResourceProviderCount = resourceProvidersDC.getCount(RESOURCE_PROVIDER);
            Set<ResourceType> resourceTypesFilter = getFilteredResourceProviderTypeList();
            for (int resourceProviderIndex = 0; resourceProviderIndex < totalResourceProviderCount; resourceProviderIndex++) {
                String resourceTypeValue = resourceProvidersDC.getAttributeText(RESOURCE_PROVIDER, resourceProviderIndex, "type");
                if ("custom".equals(resourceTypeValue)) {
                    String customResourceTypeProviderClass = resourceProvidersDC.getAttributeText(RESOURCE_PROVIDER, resourceProviderIndex, "customResourceTypeProvider");
                    // Custom entries get their real type from the map built by
                    // loadCustomRegisteredResourceTypes, keyed by the provider class name.
                    ResourceType customResourceType = customResourceTypes.get(customResourceTypeProviderClass);
                    resourceTypeValue = customResourceType.getType();
                }

                String ignoreLoadingErrorValue = resourceProvidersDC.getAttributeText(RESOURCE_PROVIDER, resourceProviderIndex, "ignoreLoadingError");
                // A missing attribute means false, so a provider that cannot be created fails the
                // whole load unless it opts out.
                boolean ignoreLoadingError = AppProperties.determineTrueFalseValue(ignoreLoadingErrorValue, false);

                ResourceType resourceType = ResourceType.getInstance(resourceTypeValue);

                // Types outside the configured filter are skipped and only logged; the default
                // filter value "all" loads every type.
                if (resourceTypesFilter.contains(resourceType)) {
                    String resourceProviderClassName = resourceProvidersDC.getFieldValue(RESOURCE_PROVIDER, resourceProviderIndex, null);
                    IResourceProvider resourceProvider = createResourceProvider(resourceProviderClassName, ignoreLoadingError);
                    // Null only comes back when ignoreLoadingError was set and creation failed.
                    if (resourceProvider != null) {
                        resourceProvider.setResourceType(resourceType);
                        // The map keeps one provider per type and the last one loaded wins, while
                        // the ordered list keeps every provider. Because the custom file is read
                        // after the standard one, a custom provider of the same type wins lookups,
                        // yet both are still initialized and minimized.
                        resourceProviders.put(resourceType, resourceProvider);
                        orderedResourceProviderList.add(resourceProvider);
                    }
                } else {
                    LOGGER.info(String.format("Deferred load resource provider of type: %s", resourceType));
                }
            }
        } catch (APException exception) {
            throw new ResourceException(exception);
        }
    }

    /**
     * This method is responsible for loading the configured resource providers for this application: the standard
     * resource providers followed by any custom ones configured for the application.
     *
     * @see Resource
     * @throws ResourceException
     *             If an error occurs instantiating the resource providers.
     * @see ResourceType
     */
    private void instantiateResourceProviders() throws ResourceException {
        // Read in any registered custom resource providers so the lookup of these types within the loading of the
        // standard
        // resource providers succeeds.
        String customResourceProviderXMLFile = AppProperties.getAppProperties().getStringProperty("custom_resource_provider_list", null);
        XMLFileResource customResourceProvidersResource = null;
        if (!StringUtilities.isEmpty(customResourceProviderXMLFile)) {
            customResourceProvidersResource = new XMLFileResource(customResourceProviderXMLFile);
            LOGGER.info("Custom resource provider list configured for this application: " + customResourceProvidersResource.toString());
        }
        Map<String, ResourceType> customResourceTypes = loadCustomRegisteredResourceTypes(customResourceProvidersResource);

        // load up the standard set of resource providers.
        XMLFileResource resourceProvidersResource = new XMLFileResource("(asResource)productDefinitions/resourceProviders.xml");
        instantiateResourceProviders(resourceProvidersResource, customResourceTypes);

        // Load custom resource providers registered (if any).
        if (customResourceProvidersResource != null) {
            instantiateResourceProviders(customResourceProvidersResource, customResourceTypes);
        }
    }

    /**
     * This method will get the resource provider for the specified resource type.
     *
     * @param type
     *            The <code>ResourceType</code> object.
     * @return The <code>ResourceProvider</code> object.
     */
    public IResourceProvider getResourceProvider(ResourceType type) {
        return resourceProviders.get(type);
    }

    /**
     * This method will get all registered resource providers in load order.
     *
     * @return The <code>resourceProviders</code> object.
     */
    public IResourceProvider[] getResourceProviders() {
        // A fresh array, so callers cannot change the load-ordered list through it.
        return ArrayHelper.copyToArray(orderedResourceProviderList, IResourceProvider.class);
    }

    /**
     * This method initializes the resource providers.
     *
     * @throws ResourceException
     *             If an error occurs instantiating or initializing the resource providers.
     */
    public void initializeResourceProviders() throws ResourceException {
        // discover annotated classes before loading the resource providers.
        annotationProvider.discover();

        // Instantiation appends to the existing list, so providers seeded from the singleton stay
        // ahead of the ones loaded here and are initialized again. Initialization follows load
        // order: seeded, standard, then custom.
        instantiateResourceProviders();
        Iterator<IResourceProvider> resourceProvidersIt = orderedResourceProviderList.iterator();
        while (resourceProvidersIt.hasNext()) {
            IResourceProvider resourceProvider = resourceProvidersIt.next();
            resourceProvider.initialize();
        }
    }

    /**
     * This method determines whether a resource provider is registered for the specified resource type.
     *
     * @param resourceType
     *            The <code>resourceType</code> value that identifies a valid resource type.
     * @return boolean
     */
    public boolean supports(ResourceType resourceType) {
        return resourceProviders.containsKey(resourceType);
    }

    /**
     * Returns the collection of products supported by this product provider.
     *
     * @return Product
     * @throws ResourceException
     *             If an error occurs reading the resource references associated with this product collection.
     */
    public Product[] getProducts() throws ResourceException {
        // The cache is filled only when empty, so a database with no products, or one whose
        // products are all filtered out, is scanned again on every call.
        if (products.isEmpty()) {
            ProductFilter productFilter = new ProductFilter();
            int productCount = productDatabase.getCount("product");
            for (int productIndex = 0; productIndex < productCount; productIndex++) {
                String productId = productDatabase.getAttributeText("product", productIndex, "id");
                Product product = new Product(productId, this);
                // Each product is read before filtering, because the filter needs its type and
                // shared flag.
                product.read();
                if (productFilter.accept(product)) {
                    // A duplicate id replaces the earlier product. The returned array follows hash
                    // map order, which is not the database order.
                    products.put(productId, product);
                } else {
                    LOGGER.warning("Due to configuration this product will be ignored: " + product.toString());
                }
            }
        }
        return ArrayHelper.copyToArray(products.values(), Product.class);
    }

    /**
     * This method will fetch the product interface by path.
     *
     * @param value
     *            The path to locate that maps to a product in the product database.
     * @return The product registered under the provided path value, or null if none is found.
     * @throws ResourceException
     *             If an error occurs reading the resource.
     */
    public Product getProductByPath(String value) throws ResourceException {
        try {
            // Null comes back both when no product has the path and when the lookup throws
            // IllegalArgumentException.
            String productId = productDatabase.getAttributeText("product[@path='" + value + "']", "id");

            if (productId == null) {
                return null;
            } else {
                return getProductById(productId);
            }
        } catch (IllegalArgumentException exception) {
            String msg = String.format("Unable to find product for given path: '%s'", value);
            LOGGER.logp(Level.WARNING, getClass().getName(), "getProductByPath", msg, exception);
            return null;
        }
    }

    /**
     * Returns the product interface supported by this specified product provider that has the specified key identity.
     *
     * @param productKey
     *            The <code>productType</code> that identifies the product
     * @param throwExceptionIfProductTypeMissing
     *            The <code>throwExceptionIfProductTypeMissing</code> value to indicate if the method should throw a
     *            ResourceException when the specified product cannot be returned.
     * @return Product
     * @throws ResourceException
     *             If an error occurs reading the resource references associated with this product.
     */
    public Product getProduct(VersionKey productKey, boolean throwExceptionIfProductTypeMissing) throws ResourceException {
        String productType = productKey.getKey();
        String targetProductId = null;
        String errMsg = "No product registered for product key of: " + productKey.getKey();
        StringBuilder searchXPath = new StringBuilder();
        searchXPath.append("product");
        searchXPath.append("[@type='");
        searchXPath.append(productType);
        searchXPath.append("' && position()=@id");
        searchXPath.append(']');
        ElementPathExpression searchElementPath = new ElementPathExpression(searchXPath.toString());
        // A product of the requested type matches when it has no version, when no version was requested, or when its
        // version equals the requested one. The first match wins.
        for (int[] productDBBitIndex : productDatabase.createIndexTraversalBasis(searchElementPath)) {
            String versionValue = productDatabase.getAttributeText(searchElementPath, productDBBitIndex, "version");
            // Worked example: a request for type WC, version 2.0 against entries [version 1.0,
            // version 2.0] picks the second. Against [no version, version 2.0] it picks the first,
            // since an unversioned entry matches any request.
            if (StringUtilities.isEmpty(versionValue) || !productKey.hasVersionInfo()) {
                targetProductId = productDatabase.getAttributeText(searchElementPath, productDBBitIndex, "id");
            } else if (productKey.containsVersion()) {
                VersionNumber version = new VersionNumber(versionValue);
                if (version.equals(productKey.getVersion())) {
                    targetProductId = productDatabase.getAttributeText(searchElementPath, productDBBitIndex, "id");
                }
            }

            // Stops at the first entry that produced a non-empty id; later entries are not looked
            // at.
            if (!StringUtilities.isEmpty(targetProductId)) {
                break;
            }
        }
        try {
            Product product = null;
            if (targetProductId != null) {
                // The id came from the database, but the product may have been dropped by the type
                // filter, in which case null comes back here even when the flag asks for an
                // exception.
                product = getProductById(targetProductId);
                return product;
            } else if (throwExceptionIfProductTypeMissing) {
                throw new ResourceException(errMsg);
            } else {
                return null;
            }
        } catch (IllegalArgumentException exception) {
            if (throwExceptionIfProductTypeMissing) {
                throw new ResourceException(errMsg, exception);
            }
            return null;
        }
    }

    /**
     * Returns the product interface supported by this specified product provider that has the specified key identity.
     *
     * @param productType
     *            The <code>productType</code> that identifies the product
     * @return Product
     * @throws ResourceException
     *             If an error occurs reading the resource references associated with this product.
     */
    public Product getProductByType(String productType) throws ResourceException {
        // A null version matches any version, so the first product of the type is returned.
        VersionKey productKey = new VersionKey(productType, null);

        boolean throwExceptionIfProductTypeMissing = true;
        return getProduct(productKey, throwExceptionIfProductTypeMissing);
    }

    /**
     * Returns the product interface supported by this specified product provider based upon a defined product key.
     *
     * @param productType
     *            The <code>productType</code> that identifies the product
     * @param throwExceptionIfProductTypeMissing
     *            The <code>throwExceptionIfProductTypeMissing</code> value to indicate if the method should throw a
     *            ResourceException when the specified product type cannot be returned.
     * @return Product
     * @throws ResourceException
     *             If an error occurs reading the resource references associated with this product.
     */
    public Product getProductByType(String productType, boolean throwExceptionIfProductTypeMissing) throws ResourceException {
        VersionKey productKey = new VersionKey(productType, null);
        return getProduct(productKey, throwExceptionIfProductTypeMissing);
    }

    /**
     * Returns the product interface supported by this specified product provider that has the specified identity.
     *
     * @param id
     *            The globally unique identity associated with the product of interest
     * @return Product
     * @throws ResourceException
     *             If an error occurs reading the resource references associated with this product.
     */
    public Product getProductById(String id) throws ResourceException {
        // Make sure we have a full list of products to look from

        getProducts();
        // Ids rejected by the type filter are not cached, so they return null like unknown ids.
        return products.get(id);
    }

    /**
     * Returns the product interface supported by this specified product provider that has the specified identity.
     *
     * @param id
     *            The globally unique identity associated with the product of interest
     * @return Product
     * @throws ResourceException
     *             If an error occurs reading the resource references associated with this product, or if no product
     *             has the specified identity.
     */
    public Product getProduct(Id id) throws ResourceException {
        // Unlike getProductById, a missing product throws instead of returning null.
        Product product = getProductById(id.toString());
        if (product != null) {
            return product;
        } else {
            throw new ResourceException("Product for id value: " + id + " not found in product database.");
        }
    }

    /**
     * This method returns the artifacts defined for the specified resource type currently defined by the product
     * definition database.
     *
     * @param type
     *            The <code>resourceType</code> value that identifies the resource artifact type to retrieve.
     * @return Artifact
     * @throws ResourceException
     *             If an error occurs loading the resource associated with this artifact object
     */
    public Artifact[] getArtifacts(ResourceType type) throws ResourceException {
        List<Artifact> artifactsByType = new ArrayList<Artifact>();

        Product[] productsToEvaluate = getProducts();
        for (Product product : productsToEvaluate) {
            Artifact[] artifact = product.getArtifacts(type);
            // Artifacts are concatenated per product in the order getProducts returns them.
            ArrayHelper.copyToList(artifact, 0, artifactsByType);
        }
        return ArrayHelper.copyToArray(artifactsByType, Artifact.class);
    }

    /**
     * Returns the directory in which to load resources in this application context.
     *
     * @return String directory of the name of the resource.
     */
    public String getResourcesRoot() {
        return resourcesRoot;
    }

    /**
     * Dumps the values of a map to a string.
     *
     * @param map
     *            Map to dump.
     * @return String
     */
    private static String dumpMap(Map<Object, Object> map) {
        StringBuilder stateAsString = new StringBuilder();
        Iterator<Map.Entry<Object, Object>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Object, Object> entry = it.next();
            // Only values are printed, each followed by a space; keys are omitted.
            stateAsString.append(entry.getValue());
            stateAsString.append(' ');
        }
        return stateAsString.toString();
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder stateAsString = new StringBuilder();
        stateAsString.append("Product database: ");
        stateAsString.append(productDatabaseResource);
        try {
            // Printing this object loads and caches the products; a load failure is only logged,
            // so the text may list none.
            getProducts();
        } catch (ResourceException resourceException) {
            ExceptionLogger.log(resourceException, getClass(), "toString");
        }
        stateAsString.append(" products = { ");
        stateAsString.append(dumpMap((Map) products));

        stateAsString.append("}");
        stateAsString.append(" resource providers = { ");
        stateAsString.append(dumpMap((Map) resourceProviders));
        stateAsString.append("}");
        return stateAsString.toString();
    }

    /**
     * This method asks each resource provider to minimize its resource consumption and clears the cached products.
     * Nothing is done when the resource repository supports hot reloads.
     */
    public void minimizeResourceConsumption() {
        ResourceRepository resourceRepository = ResourceRepository.getRepository();
        // With hot reloads supported nothing is released, neither providers nor cached products.
        if (resourceRepository.supportsHotReloads()) {
            return;
        } else {
            // ask each resource provider to minimize its resource consumption
            Iterator<IResourceProvider> resourceProvidersIt = orderedResourceProviderList.iterator();
            while (resourceProvidersIt.hasNext()) {
                IResourceProvider resourceProvider = resourceProvidersIt.next();
                resourceProvider.minimizeResourceConsumption();
            }
            // Providers are kept and only the product cache is dropped; the next getProducts
            // rebuilds it from the data collection.
            clearResources(false);
        }
    }

    /**
     * @return the productDatabase underlying this instance.
     */
    public APDataCollection getProductDatabase() {
        return productDatabase;
    }

    /**
     * Creates a new product and asigns a proper identifier.
     *
     * @return Product object.
     */
    public Product createProduct() {
        String newProductId = productDatabase.generateUID();
        Product product = new Product(newProductId, this);
        // The new product is not registered here; the caller must pass it to addProduct for it to
        // be cached and committed.
        product.setDirty(true);
        return product;
    }

    /**
     * Adds a new product the this manager.
     *
     * @param product
     *            Product object to add.
     * @throws ResourceException
     *             If an error occurs loading the existing products.
     */
    public void addProduct(Product product) throws ResourceException {
        getProducts();
        // update mode: add
        product.setUpdateMode(ProductConstants.ADD_ITEM);
        // Calling getProducts first matters: once this put makes the cache non-empty, the lazy
        // load would never read the database products. A product with an id already cached
        // replaces it.
        products.put(product.getId(), product);
    }

    /**
     * Marks the product with the specified id for deletion.
     *
     * @param productId
     *            product id to delete.
     * @throws ResourceException
     *             If an error occurs loading the product definition file or no product has the specified id.
     */
    public void deleteProduct(String productId) throws ResourceException {
        Product product = getProductById(productId);
        if (product != null) {
            // update mode: delete
            product.setUpdateMode(ProductConstants.DELETE_ITEM);
        } else {
            throw new ResourceException("No product with identity of: " + productId);
        }
    }

    /**
     * Performs a consistency check of the product definitions database by verifying each product.
     *
     * @throws ResourceException
     *             If an error occurs during the verification process.
     */
    public void verify() throws ResourceException {
        Product[] productList = getProducts();
        Product product;
        for (int i = 0; i < productList.length; i++) {
            product = productList[i];
            product.verify();
        }
    }

    /**
     * Commits any pending changes to the products affected by this product provider, verifying them first and
     * committing their resources as well.
     *
     * @throws ResourceException
     *             If an error occurs during the verification or commit process.
     */
    public void commit() throws ResourceException {
        commit(true, true);
    }

    /**
     * Commits any pending changes to the products affected by this product provider. This method may optional commit
     * any resources associated to certain resources modeled by a series of Product objects.
     *
     * @param verify
     *            value to indicate whether to verify the contents being persisted.
     * @param commitResources
     *            value to indicate whether resources associated with the products should be persisted as well.
     * @throws ResourceException
     *             If an error occurs during the verification or commit process.
     */
    public void commit(boolean verify, boolean commitResources) throws ResourceException {
        if (verify) {
            // Verification runs outside the try, so a verification failure throws without rolling
            // back the data collection.
            verify();
        }
        try {
            Product[] productsToCommit = getProducts();
            Product product;
            int productUpdateMode;
            for (int i = 0; i < productsToCommit.length; i++) {
                product = productsToCommit[i];
                // The mode is read before the product commits, and products marked for deletion
                // leave the cache once committed.
                productUpdateMode = product.getUpdateMode();
                product.commit(commitResources);
                // update mode: delete
                if (productUpdateMode == ProductConstants.DELETE_ITEM) {
                    products.remove(product.getId());
                }
            }
            // The file is written before the in-memory commit; a ResourceException from either
            // step rolls the data collection back.
            productDatabaseResource.write(productDatabase.getDocument());
            productDatabase.commit();
        } catch (ResourceException resourceException) {
            productDatabase.rollback();
            throw resourceException;
        }
    }

    /**
     * Reloads the product definitions associated with this instance.
     *
     * @throws ResourceException
     *             If an error occurs during the reload process.
     */
    public void reload() throws ResourceException {
        // Only the product cache is rebuilt; the data collection and the resource providers stay
        // as they are.
        products.clear();
        getProducts();
    }

    /**
     * This method will copy the specified product into this product provider's context. According to the specified
     * control instructions, certain resource artifacts will also be handled by this process.
     *
     * @param sourceProduct
     *            the product to copy.
     * @param instructions
     *            used to determine if replacement of an existing product should take place
     * @throws ResourceException
     *             If an error occurs during the copy process.
     */
    private void copyProduct(Product sourceProduct, int instructions) throws ResourceException {
        Product targetProduct = getProduct(sourceProduct.getKey(), false);
        if (targetProduct != null) {
            // instruction bit 1: replace an existing product
            if ((instructions & ProductConstants.OVERWRITE_PRODUCTS_ON_MATCHING_TYPES) > 0) {
                deleteProduct(targetProduct.getId());
                commit(false, this.equals(singleton));
                targetProduct = null;
            }
        }
        // Reached either when no product matches the key or after a replacement; without bit 1 an
        // existing product is reused and copied into.
        if (targetProduct == null) {
            targetProduct = createProduct();
            addProduct(targetProduct);
        }

        targetProduct.copy(sourceProduct, instructions);
    }

    /**
     * This method will import the products and related resources identified by this specified object into the object
     * that represents the target product database that is implied by this object reference.
     *
     * @param source
     *            product definitions manager to import from
     * @param instructions
     *            directives for pre-processing of imported items
     * @param commit
     *            flag to commit changes as a result of this merge process or not
     * @throws ResourceException
     *             If an error occurs during the import process.
     */
    public void importFrom(ProductDefinitionsManager source, int instructions, boolean commit) throws ResourceException {
        source.verify();

        Product[] productsToImport = source.getProducts();

        // With none of the low three bits set nothing may be created, so a missing product throws
        // here, before the database is touched.
        if ((instructions & ProductConstants.OVERWRITE_ALL) == 0) {
            // none of the instruction bits set: every imported product must already be registered here
            for (int productIndex = 0; productIndex < productsToImport.length; productIndex++) {
                getProduct(productsToImport[productIndex].getKey(), true);
            }
        }

        // The backup is taken before any copy, because copyProduct may commit on its own when bit
        // 1 is set. On failure the backup is written back to the file, so the file returns to this
        // point even after those inner commits.
        APDataCollection productDatabaseBackup = (APDataCollection) productDatabase.clone();

        try {
            for (int productIndex = 0; productIndex < productsToImport.length; productIndex++) {
                Product sourceProduct = productsToImport[productIndex];
                copyProduct(sourceProduct, instructions);
            }
            if (commit) {
                commit();
            }
        } catch (ResourceException resourceException) {
            productDatabase = productDatabaseBackup;
            productDatabaseResource.write(productDatabase.getDocument());
            productDatabase.commit();
            LOGGER.warning("Restored product database to last commit point due to resource exception encountered: " + resourceException.getMessage());
            throw resourceException;
        }
    }

    /**
     * This method will export the set of specified products to the specified target product definitions manager.
     *
     * @param target
     *            product definitions manager which is the target for the export of the specified products.
     * @param products
     *            list to be exported.
     * @param commit
     *            <code>true</code> to commit any changes to the product database made by this method; else
     *            <code>false</code>.
     * @throws ResourceException
     *             If an error occurs during the export process.
     */
    public void exportTo(ProductDefinitionsManager target, Set<Product> products, boolean commit) throws ResourceException {
        Iterator<Product> productsIt = products.iterator();
        while (productsIt.hasNext()) {
            Product sourceProduct = productsIt.next();
            // Passing 7 sets every instruction bit, so products already in the target are replaced
            // rather than merged. The parameter shadows the products cache field.
            target.copyProduct(sourceProduct, ProductConstants.OVERWRITE_ALL);
        }
        if (commit) {
            target.commit();
        }
    }

    /**
     * This method resolves a resource based upon the resource id value specified.
     *
     * @param resourceId
     *            resource identifier to search for.
     * @return Artifact object matching the specified resource id, or null if none is found.
     * @throws ResourceException
     *             If an error occurs during the find of a resource by id.
     */
    public Artifact findArtifactByResourceId(String resourceId) throws ResourceException {
        Product[] productsToSearch = getProducts();
        for (int productIndex = 0; productIndex < productsToSearch.length; productIndex++) {
            Product product = productsToSearch[productIndex];
            // The first match wins; since product order follows hash map order, which product
            // answers is not fixed when several share a resource id.
            Artifact match = product.find(resourceId);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    /**
     * Determines whether the specified document instance represents an instance of a product definitions database.
     *
     * @param xmlDocument
     *            XML document to test
     * @return true/false
     */
    public static boolean isProductDatabaseInstance(Document xmlDocument) {
        Element rootElement = xmlDocument.getRootElement();
        // Only the root element name is checked; the rest of the document is not examined.
        return rootElement.getName().equals(DATA_COLLECTION_NAME);
    }

    /**
     * @return the product database data collection underlying this instance.
     */
    public APDataCollection getDataCollection() {
        return productDatabase;
    }

    /**
     * Returns the resource associated with this product definitions manager helper.
     *
     * @return Resource object.
     */
    public Resource getResource() {
        return productDatabaseResource;
    }

    /**
     * @return the annotationProvider
     */
    public AnnotationProvider getAnnotationProvider() {
        return annotationProvider;
    }

    /**
     * This method refreshes the properties via the property file resource provider, if one is registered, and
     * refreshes the annotation provider.
     */
    public void refresh() throws ResourceException {
        // reload the current properties through the property file resource provider.
        IResourceProvider propertiesResourceProvider = ResourceProvider.getResourceProvider(ResourceType.PROPERTY_FILE);
        if (propertiesResourceProvider != null) {
            ResourceRepository resourceRepository = ResourceRepository.getRepository();
            resourceRepository.get(propertiesResourceProvider);
        }

        this.getAnnotationProvider().refresh();
    }
}
