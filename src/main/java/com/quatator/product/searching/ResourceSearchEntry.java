/*
 * Binds a context pattern and a search-item pattern to a search provider class name; a selection
 * criterion is tested against both patterns and, on a match, the provider is created by name.
 */
package com.quatator.product.searching;

import com.quatator.factory.GenericFactory;
import com.quatator.product.EntityType;
import com.quatator.resource.ResourceType;
import com.quatator.shared.APException;

public class ResourceSearchEntry {

    private final Basis context;
    private final Basis searchItem;
    private final String searchProviderClassName;
    
    public ResourceSearchEntry(Basis context, Basis searchItem, String searchProviderClassName) {
        this.context = context;
        this.searchItem = searchItem;
        this.searchProviderClassName = searchProviderClassName;
    }

    /**
     * Both null matches and exactly one null fails; inside two bases a null resource or entity
     * type matches anything, and entity types are checked only once the resource types agree.
     * Example: (null, E1) against (R, E1) matches; (R, E1) against (R, E2) does not.
     */
    private static boolean areBasisEqual(Basis ours, Basis theirs) {
        boolean matches = true;
        if (ours != null && theirs != null) {
            ResourceType ourBasisResourceType = ours.getResourceType();
            ResourceType theirsBasisResourceType = theirs.getResourceType();
            if (ourBasisResourceType != null && theirsBasisResourceType != null) {
                matches = ourBasisResourceType.equals(theirsBasisResourceType);
            }
            if (matches) {
                EntityType ourBasisEntityType = ours.getEntityType();
                EntityType theirsBasisEntityType = theirs.getEntityType();
                if (ourBasisEntityType != null && theirsBasisEntityType != null) {
                    matches = ourBasisEntityType.equals(theirsBasisEntityType);
                }
            }
        } else {
            matches = ours == null && theirs == null;
        }
        return matches;
    }
    
    /**
     * The criterion itself must be non-null; its context may be null, which matches only an entry
     * whose context is also null.
     */
    public boolean matches(SelectionCriterion selectionCriterion) {
        boolean matches = areBasisEqual(context, selectionCriterion.getContext());
        if (matches) {
            matches = areBasisEqual(searchItem, selectionCriterion.getSearchItem());
        }
        return matches;
    }
    
    /**
     * Resolves the class through GenericFactory on each call; a factory failure surfaces as
     * IllegalStateException, and a class not implementing the interface as ClassCastException.
     */
    public IResourceSearchProvider getResourceSearchProvider() {
         try {
             return (IResourceSearchProvider) GenericFactory.create(searchProviderClassName);
         } catch (APException apException) {
             throw new IllegalStateException(apException);
         }
    }

    @Override
    public String toString() {
        return "ResourceSearchEntry [context=" + context + ", searchItem=" + searchItem + ", searchProviderClassName="
                + searchProviderClassName + "]";
    }
}
