package com.quatator.utils;

/**
 * This class is used to associate an integer constant with a string literal. The arrays of associations act as a rudimentary way to do
 * string<->int conversion and vice versa.
 */
public class TypeStringAssociation
{
    public final int type;
    public final String typeDescription;
    public static final int NOT_FOUND = -1;

    /**
     * Creates an instance of this object with the values.
     * 
     * @param typeIn
     *            (int) The integer constant which is associated with the text.
     * @param typeDescriptionIn
     *            (String) The text which is associated with the integer constant.
     */
    public TypeStringAssociation(int typeIn, String typeDescriptionIn)
    {
        type = typeIn;
        typeDescription = typeDescriptionIn;
    }

    /**
     * Gets the integer constant associated with the input text. The table is searched sequentially and will return the first match it
     * finds in case of duplicate description text.
     * 
     * @param searchTbl
     *            (TypeStringAssociation{}) The set to search.
     * @param searchValue
     *            (String) The text to search by.
     * @return int The matching integer value or {@link TypeStringAssociation#NOT_FOUND} if no entry matched.
     */
    public static int getType(TypeStringAssociation[] searchTbl, String searchValue)
    {
        for (int ix = 0; ix < searchTbl.length; ix++)
        {
            // A null searchValue never matches, and a null description in the table throws
            // NullPointerException.
            if (searchTbl[ix].typeDescription.equals(searchValue))
            {
                return searchTbl[ix].type;
            }
        }
        // An entry whose type is -1 cannot be told apart from this result.
        return TypeStringAssociation.NOT_FOUND;
    }

    /**
     * Gets the text constant associated with the input integer constant. The table is searched sequentially and will return the first
     * match it finds in case of duplicate entries.
     * 
     * @param searchTbl
     *            (TypeStringAssociation{}) The set to search.
     * @param searchValue
     *            (int) The integer constant to search by.
     * @return String The matching text value or <code>null</code> if not found.
     */
    public static String getDescription(TypeStringAssociation[] searchTbl, int searchValue)
    {
        for (int ix = 0; ix < searchTbl.length; ix++)
        {
            // The first match wins, so order the table with the preferred description first for a
            // duplicated type.
            if (searchTbl[ix].type == searchValue)
            {
                return searchTbl[ix].typeDescription;
            }
        }

        return null;
    }
}
