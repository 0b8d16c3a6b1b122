/*
 * Pairs a resource type with an optional entity type and defines equality on the pair so it can
 * serve as a hash key. A null entity type on either side acts as a wildcard, so only the resource
 * types are compared then.
 */
package com.quatator.product.searching;

import com.quatator.product.EntityType;
import com.quatator.resource.ResourceType;

public class Basis {

    protected final ResourceType resourceType;
    protected final EntityType entityType;

    public Basis(ResourceType resourceType, EntityType entityType) {
        this.resourceType = resourceType;
        this.entityType = entityType;
    }
    
    public ResourceType getResourceType() {
        return resourceType;
    }

    public EntityType getEntityType() {
        return entityType;
    }
    
    /**
     * The resource type must be non-null, as it is called directly. Example: (R, E1) equals (R,
     * null) and (R, E1), but not (R, E2).
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof Basis) {
            if (this == other) {
                return true;
            }
            Basis compareTo = (Basis) other;            
            boolean areEqual = resourceType.equals(compareTo.resourceType);
            if (areEqual && entityType != null && compareTo.entityType != null) {
                areEqual = entityType.equals(compareTo.entityType);
            }
            return areEqual;
        } else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        // The entity type is left out: equals treats a null one as a wildcard.
        return resourceType.hashCode();
    }

    @Override
    public String toString() {
        return "Basis [resourceType=" + resourceType + ", entityType=" + entityType + "]";
    }
    
}
