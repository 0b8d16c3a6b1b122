package com.quatator.product;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.resource.ResourceException;
import com.quatator.utils.text.StringUtilities;
import com.quatator.version.VersionNumber;

/**
 * Defines an instance of a dependency. Product dependencies are defined in order to model
 * product to product dependencies.
 * @see ProductDefinitionsManager
 * @see Product
 */
public class Dependency extends BaseProductItem {
    /**
     * Product type and version this dependency refers to
     */
    private final VersionKey productRefType = new VersionKey();
    /**  
     * @see #getProduct
     */   
    private Product product;
    /**
     * XPath dependency expression instance
     */
    private ElementPathExpression xPathDependency;
    
    /**
     * Create a new dependency object instance
     * @param id
     * @param product
     */
    Dependency(String id, Product product) {
        this.id = id;
        this.product = product;
        // The path is fixed here from the owning product's dependency path plus an [@id='<id>']
        // predicate, so the product must be set at construction. Every later read, write and
        // delete goes through this path.
        this.xPathDependency = new ElementPathExpression(product.getXPathDependency().getExpressionWithAllPredicates() + "[@id='" + this.id + "']");
    }
    
    /**
     * Allows the developer to set this dependency to point to another product based on the 
     * product type and version.
     * @param productWeAreDependentOn Required product reference.
     */
    public void setDependentProduct(Product productWeAreDependentOn) {
        // Only the type and version of the target product are kept, not the product object. The
        // product is looked up again by this key on each getDependentProduct call.
        this.productRefType.setKey(productWeAreDependentOn.getType());
        this.productRefType.setVersionNumber(productWeAreDependentOn.getVersion());
        this.setDirty(true);
    }
    
    /**
     * Used to retrieve the reference to the product which this dependency instance refers to.
     * @return A product instance.
     * @throws ResourceException 
     */
    public Product getDependentProduct() throws ResourceException {
        // Resolved through the definitions manager on every call. verify treats a null result as
        // an unresolved dependency.
        return product.getProductDefinitionsManager().getProduct(productRefType, true);
    }

    /**
     * Retrieve the dependency key which uniquely associates the dependency with the dependent 
     * product.
     * @return the product reference type
     */
    public String getProductRefType() {
        return productRefType.getKey();
    }

    /**
     * Pushes a dependency definition into the underlying product database file. If the
     * product is marked for delete, then this dependency will be removed.
     * @param commitMetaData true if meta data associated with this process should be cascaded
     * to the dependent entities during the commit process.
     * @throws ResourceException 
     */
    @Override
    void commit(boolean commitMetaData) throws ResourceException {
        int realizedUpdateMode = this.getNormalizedUpdateMode(product);
                
        // A delete removes the element by path and does not write, even if the dependency is
        // dirty.
        if (realizedUpdateMode == ProductConstants.DELETE_ITEM) {
            APDataCollection productDatabase = this.product.getProductDefinitionsManager().getProductDatabase();
            productDatabase.deleteElement(this.xPathDependency.getExpressionWithAllPredicates());
        } else {
            // A clean dependency that is not being deleted writes nothing, so fields changed
            // without marking dirty are not persisted.
            if (this.isDirty()) {
                write();
            }
        }
        // Dirty is cleared on both paths, including after a delete.
        this.setDirty(false);
    }

    /**
     * Performs a set of semantic rules which ensure that the dependency is valid
     * @throws ResourceException 
     */
    @Override
    void verify() throws ResourceException {
        if (this.getDependentProduct() == null) {
            throw new ResourceException("Dependent product with id: " + productRefType + " could not be resolved");
        }        
    }   

    /**
     * Populates the dependency data in to this dependency object from the underlying data base.
     * @throws ResourceException if the product reference type attribute is missing
     */
    void read() throws ResourceException {
        APDataCollection productDatabase = product.getProductDefinitionsManager().getProductDatabase();
        String prodRefType = productDatabase.getAttributeText(this.xPathDependency.getExpressionWithAllPredicates(), "productRefType");
        
        // Only a missing attribute is rejected; an empty productRefType value is accepted as is.
        if (prodRefType == null) {
            throw new ResourceException("Expecting productRef attribute value on : " + this.xPathDependency.getExpressionWithAllPredicates() + " for product id: " + product.getId());
        }
        
        productRefType.setKey(prodRefType);
        String productRefVersionValue = productDatabase.getAttributeText(this.xPathDependency.getExpressionWithAllPredicates(), "version");
        // A missing or blank version attribute becomes VersionNumber.UNKNOWN rather than an error,
        // so VersionKey.hasVersionInfo reports false for it.
        if (StringUtilities.isEmptyOnTrim(productRefVersionValue)) {
            this.productRefType.setVersionNumber(VersionNumber.UNKNOWN);
        } else {
            this.productRefType.setVersionNumber(new VersionNumber(productRefVersionValue));
        }

        // Base item fields are read from the same element after the reference attributes.
        read(productDatabase, this.xPathDependency);
    }

    /**
     * Provides a serialized view of dependency data.
     * @return String typed data
     */
    @Override
    public String toString() {
        StringBuilder stateAsString = new StringBuilder();
        stateAsString.append(" ");
        stateAsString.append(this.id);
        stateAsString.append(", ");
        stateAsString.append("dependency drawn to product type = ");
        stateAsString.append(this.productRefType);
        return stateAsString.toString();
    }

    /**
     * Writes dependency data back into the underlying product database.
     * @throws ResourceException 
     */
    private void write() throws ResourceException {
        APDataCollection productDatabase = product.getProductDefinitionsManager().getProductDatabase();
        // Base item fields are written first, then the productRefType and version attributes on
        // the same element.
        write(productDatabase, this.xPathDependency);
        productDatabase.setAttributeText(this.xPathDependency.getExpressionWithAllPredicates(), "productRefType", this.productRefType.getKey());
        // A dependency without version information is written without a version attribute.
        if (this.productRefType.hasVersionInfo()) {
            productDatabase.setAttributeText(this.xPathDependency.getExpressionWithAllPredicates(), "version", this.productRefType.getVersionNumber().toString());
        } else {
            productDatabase.deleteAttribute(this.xPathDependency.getExpressionWithAllPredicates(), "version");
        }
    }

    /**
     * Gets the product instance which 'owns' the given dependency. Dependencies are only 
     * relevant within the scope of a given product.
     * @return Product instance.
     */
    public Product getProduct() {
        return product;
    }    
    
    /**
     * Copies dependency data to the dependency within the meta data session.
     * @param sourceDependency 
     * @throws ResourceException 
     */
    void copy(Dependency sourceDependency) throws ResourceException {
        // Copies the base fields, the reference type and the version, but keeps this dependency's
        // own id, owning product and path. The copy is therefore written under the target product.
        super.copy(sourceDependency);
        this.productRefType.setKey(sourceDependency.getProductRefType());
        this.productRefType.setVersionNumber(sourceDependency.getProductRefVersion());
    }

    public VersionNumber getProductRefVersion() {
        return productRefType.getVersionNumber();
    }    
}
