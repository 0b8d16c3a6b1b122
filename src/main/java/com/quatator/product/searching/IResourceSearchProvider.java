package com.quatator.product.searching;

import com.quatator.resource.ResourceException;

import java.util.List;

/**
 * Select returns nothing, so results are delivered by adding them to the list the caller supplies.
 */
public interface IResourceSearchProvider {
    
    /**
     * Search for and return the results of a search.
     * @param selectionCriterion The applied search criterion for the search.
     * @param results The result set.
     */
    void select(SelectionCriterion selectionCriterion, List<Result> results) throws ResourceException;
    
}
