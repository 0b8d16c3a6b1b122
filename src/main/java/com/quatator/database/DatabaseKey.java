package com.quatator.database;

import com.quatator.id.Id;

import java.io.Serializable;

/**
 * A simple class that is used to model a key value and the name of the
 * column it belongs to.
 */
public class DatabaseKey implements Serializable {
	
	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 6520963948L;

	/** The key value. */
    private Id keyValue;
    
    /** The column name. */
    private String columnName;
    
    /**
     * This is convenience constructor. It is equivalent to calling
     * this(null, null). 
     */
    public DatabaseKey() {
        // Both fields start null, but hashCode and equals dereference them. Set both before
        // hashing or comparing this key.
        this(null, null);
    }
    
    /**
     * This is convenience constructor. It is equivalent to calling
     * this(new Id(keyValue), "work_item_id"). 
     * 
     * @param keyValue
     *            The work item id value.
     */
    public DatabaseKey(int keyValue) {
        // The int form always targets the work_item_id column.
        this(new Id(keyValue), "work_item_id");
    }

    /**
     * The constructor takes two parameters, with which it initialized the member
     * variables.
     * 
     * @param keyValue
     *            The column value.
     * @param columnName
     *            The column name.
     */
    public DatabaseKey(Id keyValue, String columnName) {
        this.keyValue = keyValue;
        this.columnName = columnName;
    }

    /**
     * Returns the key value.
     * @return The key value.
     */
    public Id getKeyValue() {
        return keyValue;
    }

    /**
     * Returns the column name.
     * @return The column name.
     */
    public String getColumnName() {
        return columnName;
    }
    
    /**
     * Sets the key value.
     * @param keyValue
     *            The key value.
     */
    public void setKeyValue(Id keyValue) {
        this.keyValue = keyValue;
    }

    /**
     * Sets the column name.
     * @param columnName
     *             The column name.
     */
    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }
    
    /**
     * Creates a readable string for the current DatabaseKey instance.
     * @return The string representation.
     */
    @Override
	public String toString() {
        // Column name appears as "key type".
        return "key: " + keyValue + ",  key type: " + columnName;
    }
    
    /**
     * Returns the hash code for this instance.
     * 
     * @return An integer hash code.
     * @see java.lang.Object#hashCode()
     */
    @Override
	public int hashCode() {
       // Uses the same two fields as equals, so equal keys hash alike.
       return keyValue.hashCode() + columnName.hashCode();
    }

    /**
     * Overrides <code>Object.equals</code> and implements the contract for
     * equality.
     * 
     * @param obj
     *            the object to compare with for equality.
     * @return true if the supplied Object is equal to this instance.
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
	public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof DatabaseKey) {
            DatabaseKey compare = (DatabaseKey) obj;
            // Both the key value and the column name must match. Subclass instances pass the
            // instanceof check too.
            return compare.getKeyValue().equals(getKeyValue())
                && compare.getColumnName().equals(getColumnName());
        }
        return false;
    }
}
