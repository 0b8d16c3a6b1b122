package com.quatator.paging;

import com.quatator.id.Id;

import java.util.List;

/**
 * Represents the data structure for a single row in the list
 * <P>
 * In general, be aware that the paging feature interfaces are evolving. It might require additional data
 * to make the paging solution generic enough but as presently designed, is just enough data and is tested. 
 * </p>
 */
public interface IRow
{
    /**
     * The cells making up this row; the row itself is identified separately by getRowId.
     */
    List<ICell> getCellValues();

    void setCellValues(List<ICell> cellValues);

    /**
     * @return rowId
     */
    Id getRowId();

    /**
     * @param rowIdIn set rowid
     */
    void setRowId(Id rowIdIn);
}
