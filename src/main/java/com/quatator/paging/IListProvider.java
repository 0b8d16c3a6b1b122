package com.quatator.paging;

import com.quatator.shared.APException;

/**
 * {@link IListProvider} - Responsible for combining the token
 * information with the data source for returning results as paged
 * results to agency
 */
public interface IListProvider
{
    /**
     * @param params needed to access the list provider
     * @return IResults Obtains the partial results based on the parameters given
     * @throws APException as standard from list provider as wrapper
     */
    IResults getResults(IParameters params) throws APException;

    /**
     * Set and cache the factory object as a precursor to getResults.
     * 
     * @param factoryIn the paging factory
     */
    void setFactory(IPagingFactory factoryIn);

}
