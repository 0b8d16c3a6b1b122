/*
 * Describes a search as a target entity reference plus an optional context reference; the
 * single-argument constructor leaves the context null, which ResourceSearchEntry matches only
 * against entries without a context.
 */
package com.quatator.product.searching;

public class SelectionCriterion {

    private final EntityReference context;
    private final EntityReference searchItem;
    
    public SelectionCriterion(EntityReference context, EntityReference searchItem) {
        this.context = context;
        this.searchItem = searchItem;
    }
    
    public SelectionCriterion(EntityReference searchItem) {
        this(null, searchItem);
    }

    public EntityReference getContext() {
        return context;
    }

    public EntityReference getSearchItem() {
        return searchItem;
    }

    @Override
    public String toString() {
        return "SelectionCriterion [context=" + context + ", searchItem=" + searchItem + "]";
    }
}
