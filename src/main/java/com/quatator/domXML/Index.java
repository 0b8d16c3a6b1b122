package com.quatator.domXML;

import com.quatator.utils.ArrayHelper;

import java.util.Arrays;

/**
 * Transports both an ElementPathExpression and an array indicating the
 * indexing used when iterating over a data collection (or its derivatives).
 * Index.NULL stands for an index with neither an element path nor an id array;
 * Index.NULL.isEmpty() answers true.
 *
 */
public class Index {

    /**
     * Index.NULL is being used as a delegate for all Index objects that are to
     * signify null elementPath and idArray.
     */
    public static final Index NULL = new Index();

    /**
     * Cloned in the constructors, but getIdArray() hands out this same array.
     */
    private final int[] idArray;

    private final ElementPathExpression elementPath;

    /**
     * Creates an index with neither an element path nor an id array.
     */
    public Index() {
        // The cast selects the ElementPathExpression overload, since both two-argument
        // constructors would accept null.
        this((ElementPathExpression) null, null);
    }

    /**
     * Creates an index with an element path and no id array.
     * 
     * @param elementPath the {@link String} containing the element path
     */
    public Index(String elementPath) {
        this(elementPath, null);
    }

    /**
     * Creates an index from an element path string and an id array. A null element path leaves the element path
     * unset; the id array is cloned.
     * 
     * @param elementPath the {@link String} containing the element path
     * @param idArray the int[] containing the id array
     */
    public Index(String elementPath, int[] idArray) {
        if (elementPath != null) {
            this.elementPath = new ElementPathExpression(elementPath);
        } else {
            this.elementPath = null;
        }
        this.idArray = ArrayHelper.clone(idArray);
    }

    /**
     * Creates an index from an element path expression and an id array. The id array is cloned.
     * 
     * @param elementPath the {@link ElementPathExpression} containing the element path
     * @param idArray the int[] containing the id array
     */
    public Index(ElementPathExpression elementPath, int[] idArray) {
        this.elementPath = elementPath;
        this.idArray = ArrayHelper.clone(idArray);
    }

    /**
     * Handling a null elementPath is left to the caller.
     * 
     * 
     * @return the elementPath, or null if none is set
     */
    public String getElementPath() {
        // The path string is rendered with all predicates included.
        return elementPath != null ? elementPath.getExpressionWithAllPredicates() : null;
    }

    /**
     * Handling a null elementPath is left to the caller.
     *
     *
     * @return the elementPathExpression
     */
    public ElementPathExpression getElementPathExpression() {
        return elementPath;
    }

    /**
     * As with the elementPath string, the responsibility of checking the idArray for null is being pushed to the
     * caller.
     *
     * @return the idArray
     */
    public int[] getIdArray() {
        // This returns the stored array itself. Changing its contents changes this index's
        // equality and hash code.
        return idArray;
    }

    /**
     * This will check to ensure that both the elementPath and the idArray are defined.
     *
     * @return true if both the elementPath and the idArray are both defined.
     */
    public boolean hasIndexState() {
        return this.hasElementPath() && this.idArray != null;
    }

    /**
     * This will check the passed {@link Index} to ensure that both the elementPath and the idArray are defined. A null
     * index has no state.
     *
     * @param index the {@link Index} to evaluate for state.
     * @return true if both the elementPath and idArray are both defined.
     */
    public static boolean hasIndexState(Index index) {
        return index != null ? index.hasIndexState() : false;
    }

    /**
     * Checks whether an element path is set.
     *
     * @return true if the ElementPathExpression is not null.
     */
    public boolean hasElementPath() {
        return this.elementPath != null;
    }

    /**
     * Utility method indicating that the Index has none of its elements.
     * 
     * @return true if the Index has no elementPath and no idArray.
     */
    public boolean isEmpty() {
        return (!this.hasElementPath() && this.idArray == null);
    }

    /**
     * An index without full state prints its path, which may be null, after a fixed prefix.
     */
    @Override
    public String toString() {
        StringBuilder stateAsString = new StringBuilder();
        if (this.hasIndexState()) {
            stateAsString.append(this.getElementPath()).append(':').append(ArrayHelper.prettyPrint(this.getIdArray()));
        } else {
            stateAsString.append("No index state known for element path: ");
            stateAsString.append(this.getElementPath());
        }

        return stateAsString.toString();
    }

    /**
     * Two indexes that both lack full state compare equal. For example, a path-only index equals
     * Index.NULL.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other instanceof Index) {
            Index otherIndex = (Index) other;
            if (this.hasIndexState() && otherIndex.hasIndexState()) {
                // The ids are compared over the full length of both arrays.
                return this.elementPath.equals(otherIndex.elementPath)
                        && Arrays.equals(this.idArray, otherIndex.idArray);
            } else {
                return !this.hasIndexState() && !otherIndex.hasIndexState();
            }
        } else {
            return false;
        }
    }

    /**
     * The hash is the sum of the path hash and the array hash. An index without full state
     * hashes to 0, matching equals.
     */
    @Override
    public int hashCode() {
        if (!this.hasIndexState()) {
            return 0;
        }
        return this.elementPath.hashCode() + Arrays.hashCode(this.idArray);
    }
}
