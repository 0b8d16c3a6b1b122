package com.quatator.domXML.changemanagement.ids.comprehensive;

import com.quatator.domXML.APDataCollection;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.text.StringUtilities;

import java.util.Arrays;

/**
 * Represents the unique identifier for a widget in terms of tracking
 * in the ID inventory. Service class.
 *
 */

final public class IdTrackingItemKey {
    /**
     * Equality and hash cover all three fields. The index array is compared by content, so
     * changing the array returned by getIndex changes this key's hash and equality while it sits
     * in a hash-based collection.
     */
    private final APDataCollection.FieldId fieldId;
    private final int[] index;
    private final String dataValue;

    /**
     * Standard constructor.
     *
     * @param fieldId  the field id
     * @param index the warm index, may not be null
     * @param dataValue the data value (in external format)
     */
    public IdTrackingItemKey(final APDataCollection.FieldId fieldId, final int[] index, final String dataValue) {
        this.fieldId = fieldId;
        this.index = ArrayHelper.clone(index);
        this.dataValue = dataValue;
    }


    /**
     * Returns the field ID.
     *
     * @return the field ID - this may not be null
     */
    public APDataCollection.FieldId getFieldId() {
        return fieldId;
    }

    /**
     * Returns the warm index. Direct reference to array - not to be modified.
     *
     * @return the warm, aka absolute, index
     */
    public int[] getIndex() {
        return index;
    }

    /**
     * Returns the data value.
     *
     * @return the data value, in external format
     */
    public String getDataValue() {
        return dataValue;
    }

    @Override
    public int hashCode() {
        // The hash is the sum of the component hashes. A null data value adds nothing to the sum.
        int hashCode = fieldId.hashCode();
        // Content-based, so two distinct arrays holding the same numbers hash alike.
        hashCode += Arrays.hashCode(index);
        if (dataValue != null) {
            hashCode += dataValue.hashCode();
        }
        return hashCode;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof IdTrackingItemKey)) {
            return false;
        }

        IdTrackingItemKey other = (IdTrackingItemKey) obj;
        // Fields are compared in the order field id, index contents, data value. Each later
        // comparison runs only if the earlier ones matched.
        boolean equal = fieldId.equals(other.fieldId);
        if (equal) {
            equal = Arrays.equals(index, other.index);
            if (equal) {
                equal = StringUtilities.areEqual(getDataValue(), other.getDataValue());
            }
        }
        return equal;
    }


    @Override
    public String toString() {
        StringBuilder stateAsString = new StringBuilder(fieldId.toString());
        stateAsString.append(", index: ");
        stateAsString.append(ArrayHelper.prettyPrint(index));
        stateAsString.append(", data value: ");
        stateAsString.append(dataValue);
        return stateAsString.toString();
    }


}
