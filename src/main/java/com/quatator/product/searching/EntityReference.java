/*
 * Extends the resource and entity type pair with an optional entity key and product that point at
 * one specific entity; the shorter constructors chain down, filling the missing parts with null.
 */
package com.quatator.product.searching;

import com.quatator.key.MultiPartKey;
import com.quatator.product.EntityType;
import com.quatator.product.Product;
import com.quatator.resource.ResourceType;

/**
 * Equality and hashing are inherited from Basis, so two references that differ only in key or
 * product compare equal.
 */
public class EntityReference extends Basis {

    private final MultiPartKey entityKey;
    private final Product product;
    
    public EntityReference(ResourceType resourceType, EntityType entityType) {
        this(resourceType, entityType, null);
    }
    
    public EntityReference(ResourceType resourceType, EntityType entityType, MultiPartKey entityKey) {
        this(resourceType, entityType, entityKey, null);
    }
    
    public EntityReference(ResourceType resourceType, EntityType entityType, MultiPartKey entityKey, Product product) {
        super(resourceType, entityType);
        this.entityKey = entityKey;
        this.product = product;
    }

    public MultiPartKey getEntityKey() {
        return entityKey;
    }

    public Product getProduct() {
        return product;
    }

    @Override
    public String toString() {
        return "EntityReference [entityKey=" + entityKey + ", product=" + product + "]";
    }
    
}
