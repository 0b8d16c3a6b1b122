package com.quatator.paging;

import java.util.List;

/**
 * Represents paged results: the header, the rows of the current page and the total number of rows.
 *
 * <P>
 * In general, be aware that the paging feature interfaces are evolving. It might require additional data
 * to make the paging solution generic enough but as presently designed, is just enough data and is tested.
 * </p>
 */
public interface IResults
{
    /**
     * @return header
     */
    List<IHeader> getHeader();

    /**
     * @return list of rows
     */
    List<IRow> getRows();

    /**
     * @return total rows
     */
    int getTotalRows();
}
