package com.quatator.paging;

/**
 * Represents a component of one column header. 
 * <P>
 * In general, be aware that the paging feature interfaces are evolving. It might require additional data
 * to make the paging solution generic enough but as presently designed, is just enough data and is tested. 
 * </p>
 */
public interface IHeader
{
    /**
     * The name of one column header component; the only header data defined.
     */
    String getName();

    void setName(String name);
}
