package com.quatator.paging;

/**
 * Factory interface responsible for providing the implementation for unified
 * paging.
 */
public interface IPagingFactory
{
    /**
     * @return ICell cell object as interface
     */
    ICell createCell();

    /**
     * @return row
     */
    IRow createRow();

    /**
     * @return header cell
     */
    IHeader createHeader();

    /**
     * @return list provider
     */
    IListProvider createListProvider();

    /**
     * @return parameter holder
     */
    IParameters createParameters();
}
