package com.quatator.database;

import java.util.Map;

/**
 * The metadata of one table column: its name, type and size.
 */
public final class ColumnInfo {

    private final String name;

    private final String type;

    private final int size;

    /**
     * @param name the column name
     * @param type the database type name
     * @param size the column size, the most characters a string value may have
     */
    public ColumnInfo(final String name, final String type, final int size) {
        this.name = name;
        this.type = type;
        this.size = size;
    }

    /**
     * Looks a column up by name.
     *
     * @param columnName the column name
     * @param columnInfoMap the columns of a table by name, may be null
     * @return the column, or null when it is not known
     */
    public static ColumnInfo getColumnInfo(final String columnName, final Map<String, ColumnInfo> columnInfoMap) {
        return columnInfoMap == null ? null : columnInfoMap.get(columnName);
    }

    public int getSize() {
        return this.size;
    }

    @Override
    public String toString() {
        return this.name + " " + this.type + "(" + this.size + ")";
    }
}
