package com.quatator.paging;

/**
 * Represents one cell of one row in the results.
 * <P>
 * In general, be aware that the paging feature interfaces are evolving. It might require additional data
 * to make the paging solution generic enough but as presently designed, is just enough data and is tested. 
 * </p>
 */
public interface ICell
{
    /**
     * The text value of this cell; no other cell data is defined.
     */
    String getValue();

    void setValue(String value);
}
