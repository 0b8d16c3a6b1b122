package com.quatator.paging;

/**
 * Parameters object that allows intricate selection of data from a list
 * provider.
 * 
 */
public interface IParameters
{
    /**
     * @param pageSize Specify the page size
     */
    void setPageSize(int pageSize);

    /**
     * @param offset Specify the offset size
     */
    void setOffset(int offset);

    /**
     * @return returns set page size
     */
    int getPageSize();

    /**
     * @return offset
     */
    int getOffSet();

    /**
     * @param filterIn Filter object
     */
    void setFilter(Object filterIn);

    /**
     * @param sortBy where the higher level overall data should be sorted
     */
    void setSortCondition(Object sortBy);

    /**
     * @return filter
     */
    Object getFilter();

    /**
     * @return sort data
     */
    Object getSortCondition();
}
