package com.quatator.key;

import com.quatator.version.VersionNumber;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Provides the ability to create parsable keys that may contain multiple parts delimited by a known key separator.
 * Also includes a few convenience methods for working with version numbers associated with this key.
 */
public class MultiPartKey implements Serializable, Comparable<MultiPartKey>, Cloneable {

    private static final long serialVersionUID = 1726107632638650441L;

    public static final String DEFAULT_DELIMITER = "~";

    private static final int DEFAULT_ARRAY_SIZE = 4;

    /**
     * Parts in key order. getParts hands out this same list, so it is live state, not a copy.
     */
    private List<Comparable<?>> parts = new ArrayList<Comparable<?>>(DEFAULT_ARRAY_SIZE);
    private final String delimiter;

    /**
     * Values treated as wildcards by partIsIndeterminate. They are matched against a part's string
     * form.
     */
    private static final String INDETERMINATE_VALUES[] = new String[] { "*", "" };

    /**
     * Creates a multi-part key with the {@link #DEFAULT_DELIMITER} using the specified parts in order.
     * 
     * @param parts
     *            one or more parts; note that nulls are ignored.
     * @return the newly created multi-part key.
     */
    public static MultiPartKey create(Comparable<?>... parts) {
        // Uses "~", so parts "a" and "b" print as "a~b". Null arguments are skipped, so
        // create("a", null, "b") has two parts.
        MultiPartKey key = new MultiPartKey(DEFAULT_DELIMITER);
        key.setParts(parts);
        return key;
    }

    /**
     * Sets or updates this multi-part key using the provided parts in the order specified.
     * 
     * @param parts
     *            one or more parts; note that nulls are ignored.
     */
    protected final void setParts(Comparable<?>... parts) {
        checkIsMutable();
        // Clearing first makes this a replace rather than an append.
        this.parts.clear();
        for (Comparable<?> part : parts) {
            if (part != null ) {
                addPart(part);
            }
        }
    }

    /**
     * Creates a key with a space as the delimiter.
     */
    public MultiPartKey() {
        // Space delimiter. With update, runs of spaces separate parts and never produce empty
        // parts.
        this(" ");
    }

    /**
     * Creates a multiple-part key with the specified delimiter.
     * 
     * @param delimiter
     *            the value to use as the delimiter.
     */
    public MultiPartKey(String delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * Creates a multiple-part key, and initializes with the passed value.
     * 
     * @param multiPartKey
     *            the key to parse.
     * @param delimiter
     *            the key delimiter for the parts
     */
    public MultiPartKey(String multiPartKey, String delimiter) {
        this.delimiter = delimiter;
        // Parsing goes through addPart, so shouldInternPart applies to each parsed part.
        update(multiPartKey);
    }

    /**
     * Creates a multiple-part key, creating a clone of the values in the passed parameter.
     * 
     * @param src
     *            the key to duplicate.
     */
    public MultiPartKey(MultiPartKey src) {
        this.delimiter = src.delimiter;
        // References are copied into a new list. Adding or removing parts on either key does not
        // affect the other, but the part objects are shared.
        this.parts.addAll(src.parts);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public final int compareTo(MultiPartKey compareTo) {
        // Keys with fewer parts sort first whatever their content, e.g. "z" sorts before "a~b".
        // Subtracting two non-negative sizes cannot overflow.
        int diff = this.parts.size() - compareTo.parts.size();
        if (diff != 0) {
            // can't go any further if the sizes of the multi keys are different.
            return diff;
        }

        // Stops at the first position that differs.
        for (int ix = 0; diff == 0 && ix < this.parts.size(); ix++) {

            Comparable myPart = this.parts.get(ix);
            Comparable compareToPart = compareTo.parts.get(ix);
            // Parts are compared by value only when the other part is an instance of this part's
            // class. Otherwise the two classes' hash codes decide, which orders by type and not by
            // value.
            if (myPart.getClass().isInstance(compareToPart)) {
                diff = myPart.compareTo(compareToPart);
            } else {
                // use the instance's class
                diff = myPart.getClass().hashCode() - compareToPart.getClass().hashCode();
            }
        }
        return diff;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public final boolean equals(Object obj) {
        // Equal means the same part count and pairwise equal parts. The delimiter is ignored, so
        // keys with the same parts but different delimiters are equal.
        if (obj instanceof MultiPartKey) {
            MultiPartKey compareTo = (MultiPartKey) obj;

            int diff = this.parts.size() - compareTo.parts.size();
            if (diff != 0) {
                // can't go any further if the sizes of the multi keys are different.
                return false;
            }

            for (int ix = 0; ix < this.parts.size(); ix++) {

                Comparable<?> myPart = this.parts.get(ix);
                Comparable<?> compareToPart = compareTo.parts.get(ix);

                if (!myPart.equals(compareToPart)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public final int hashCode() {
        // Order-independent sum of part hashes, consistent with equals because equal keys have
        // equal parts. The delimiter is left out, as in equals. Overflow wraps silently.
        int hashCode = 0;
        for (Comparable<?> part : this.parts) {
            hashCode += part.hashCode();
        }
        return hashCode;
    }

    /**
     * Ensures that the multi-part key is capable of being acted upon.
     */
    protected final void checkIsMutable() {
        // Every mutator calls this first, so an immutable subclass rejects changes with
        // IllegalStateException.
        if (!isMutable()) {
            throw new IllegalStateException(
                    "This multiple part key instance is immutable - Make a copy of this before attempting to update");
        }
    }

    /**
     * Adds the specified object to this key.
     * 
     * @param part
     *            the part to add
     */
    public final void addPart(Comparable<?> part) {
        checkIsMutable();
        // Appends at the end. The part may be replaced by an interned string when shouldInternPart
        // says so.
        this.parts.add(intern(part, this.parts.size() - 1));
    }

    /**
     * Sets the specified object to this key at the given index.
     * 
     * @param part
     *            the new part.
     * @param index
     *            the location to set the new part
     */
    public final void setPart(Comparable<?> part, int index) {
        checkIsMutable();
        // Replaces the part. An index outside 0..count-1 throws from List.set.
        this.parts.set(index, intern(part, index));
    }

    /**
     * Inserts the specified object to this key at the given index.
     * 
     * @param part
     *            an object to insert
     * @param index
     *            the location to which insert the object
     */
    public final void insertPart(Comparable<?> part, int index) {
        checkIsMutable();
        // Shifts the part at index and all later parts one place right. An index equal to the
        // count appends.
        this.parts.add(index, intern(part, index));
    }

    /**
     * initializes the key with the passed value.
     * <p/>
     * @param multiPartKey
     *            the key to parse.
     */
    public final void update(final String multiPartKey) {
        // StringTokenizer treats each character of the delimiter as a separator and drops empty
        // tokens. With "~", the text "a~~b~" yields the two parts "a" and "b", and an empty string
        // yields no parts. All parsed parts are Strings.
        StringTokenizer keyParser = new StringTokenizer(multiPartKey, this.delimiter);
        checkIsMutable();
        this.parts.clear();

        while (keyParser.hasMoreTokens()) {
            String part = keyParser.nextToken();
            addPart(part);
        }

    }

    /**
     * Retrieves the key part at the specified index.
     * 
     * @param index
     *            the offset index for the part.
     * @return the part, or null if a multipart key does not exist at the offset, or if an empty string was passed in as the multipart key.
     */
    public final String getPart(int index) {
        Comparable<?> part = getComparablePart(index);
        // Returns the part's toString, so non-String parts such as a VersionNumber come back as
        // text.
        return (part != null) ? getComparablePart(index).toString() : null;
    }

    /**
     * Retrieves the key part at the specified index as a {@link Comparable} object.
     * 
     * @param index
     *            the offset index for the part.
     * @return the part, or null if a multipart key does not exist at the offset, or if an empty string was passed in as the multipart key.
     */
    public final Comparable<?> getComparablePart(int index) {
        // An index at or past the end returns null instead of throwing.
        if (getPartCount() > index) {
            return this.parts.get(index);
        }
        return null;
    }

    /**
     * @return this instance as a string.
     */
    @Override
    public String toString() {
        return asString();
    }

    /**
     * Returns this object as a string (recommended that the original multi-part key be unmodified to maintain the
     * integrity of this data type).
     * 
     * @return this object as a string (includes version information)
     */
    public String asString() {
        return asString(this.delimiter, true);
    }

    /**
     * Returns this object as a string (recommended that the original multi-part key be unmodified to maintain the
     * integrity of this data type).
     * 
     * @param delimiter
     *            the value to use to delimit the parts
     * @param includeVersionInfo
     *            indicates if version information should be included in the output.
     * @return this object as a string
     */
    public String asString(String delimiter, boolean includeVersionInfo) {
        StringBuilder asString = new StringBuilder();
        boolean appended = false;

        for (int ix = 0; ix < this.parts.size(); ix++) {
            Comparable<?> part = getComparablePart(ix);
            // VersionNumber parts are left out when includeVersionInfo is false. Other parts print
            // via toString, so "a" and "b" with "~" give "a~b".
            if (!(part instanceof VersionNumber) || includeVersionInfo) {
                if (appended) {
                    asString.append(delimiter);
                }

                asString.append(part);
                appended = true;
            }
        }
        return asString.toString();
    }

    /**
     * Allows subclasses to indicate that this instance is immutable.
     * 
     * @return false if instance is immutable. True by default.
     */
    @SuppressWarnings("static-method")
    protected boolean isMutable() {
        // Subclasses return false to make addPart, setPart, insertPart, removePart and the version
        // mutators throw IllegalStateException.
        return true;
    }

    /**
     * @return the parts the number of parts.
     */
    public final int getPartCount() {
        return this.parts.size();
    }

    /**
     * @return the delimiter
     */
    public final String getDelimiter() {
        return this.delimiter;
    }

    /**
     * Returns true if the specified part key is one of the following strings: asterisk or empty string.
     * 
     * @param index
     *            the index in the multi-part key to check
     * @return true if the specified multi-part key is indeterminate.
     */
    public final boolean partIsIndeterminate(int index) {
        // A position past the end counts as indeterminate.
        if (index > getPartCount() - 1) {
            return true;
        }
        String part = getPart(index);
        for (String indeterminateValue : INDETERMINATE_VALUES) {
            // Checks the part's string form, so any part printing as "*" or "" matches, not just
            // Strings.
            if (indeterminateValue.equals(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Provides a fuzzy equality check between two multi-part key instances. Fuzzy equality means if a part index in either key is equal to "*" or "" (an empty string), it is
     * deemed equivalent.
     * 
     * @param compareTo
     *            the key being compared to this instance
     * @return true if these keys are equal, false otherwise
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public final boolean fuzzyEquals(MultiPartKey compareTo) {
        // With "~", "a~*~c" fuzzy-equals "a~b~c". "a~*" does not match "a~b~c", because part
        // counts must agree before wildcards apply.
        int diff = this.parts.size() - compareTo.parts.size();
        if (diff != 0) {
            // can't go any further if the sizes of the multi keys are different.
            return false;
        }

        for (int ix = 0; diff == 0 && ix < this.parts.size(); ix++) {
            if (!partIsIndeterminate(ix) && !compareTo.partIsIndeterminate(ix)) {
                Comparable myPart = this.parts.get(ix);
                Comparable compareToPart = compareTo.parts.get(ix);
                if (!myPart.equals(compareToPart)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Interns the parts after deserialization.
     * 
     * @param is
     *            the input stream to read.
     * @throws IOException
     *             IOException
     * @throws ClassNotFoundException
     *             ClassNotFoundException
     */
    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
        // Restores the list normally, then re-applies interning, since deserialized strings are
        // new instances rather than pooled ones.
        is.defaultReadObject();

        for (int index = 0; index < this.parts.size(); index++) {
            this.parts.set(index, intern(this.parts.get(index), index));
        }
    }

    /**
     * Internalizes the specified string if it conforms to the determined criterion.
     * @param part The object to possibly intern or replace with interned string
     * @param index The index of this part.
     * @return the passed in value if not interned or is not a string; otherwise the interned string if it met the criterion as specified in the shouldInternPart method.
     */
    private Comparable<?> intern(Comparable<?> part, int index) {
        Comparable<?> result = part;
        if (part instanceof String) {
            String strPart = (String)part;
            if (shouldInternPart(strPart, index)) {
                result = strPart.intern();
            }
        }
        return result;
    }

    /**
     * Derived classes may override this method to specify if a particular part of a multi-part key should be interned.
     * 
     * @param part
     *            the part to check.
     * @param index
     *            the index of this part.
     * @return true if the part at the specified index should be internalized, false otherwise.
     */
    @SuppressWarnings("static-method")
    protected boolean shouldInternPart(String part, int index) {
        // The default interns nothing. Subclasses opt in per value and position.
        return false;
    }

    /**
     * Provides derived classes the ability to access the parts in the list. For example, to support cloning in derived children.
     * 
     * @return the list of parts for this multi-part key.
     */
    protected final List<Comparable<?>> getParts() {
        // Returns the live list, so changes made through it bypass checkIsMutable.
        return parts;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {

        MultiPartKey clone = (MultiPartKey) super.clone();
        // super.clone copies fields shallowly and would leave both keys sharing one list. A fresh
        // list keeps the clone's later changes separate, though part objects remain shared.
        clone.parts = new ArrayList<Comparable<?>>(DEFAULT_ARRAY_SIZE);
        clone.parts.addAll(this.parts);

        return clone;

    }

    /**
     * Removes the specified part from the parts list and returns it.
     * 
     * @param index the index of the part to remove.
     * @return the part that was removed.
     */
    public final Comparable<?> removePart(int index){
    	checkIsMutable();
    	return parts.remove(index);
    }
 
    /**
     * @return true if this multi-part key has a version number.
     */
    public final boolean containsVersion() {
        return getVersionIndex() != -1;
    }

    /**
     * @return the index of the version part or -1 if not found.
     */
    private int getVersionIndex() {
        // Only the first VersionNumber part is found. Returns -1 when there is none.
        int index = -1;
        for (Comparable<?> part : getParts()) {
            index++;
            if (part instanceof VersionNumber) {
                return index;
            }
        }
        return -1;
    }

    /**
     * @return The <code>VersionsNumber</code> that exists in this multipart key or null if does not exist.
     */
    public final VersionNumber getVersion() {
        int versionIndex = getVersionIndex();
        if (versionIndex > -1) {
            return (VersionNumber) getComparablePart(versionIndex);
        }
        return null;
    }

    /**
     * Removes the VersionNumber from this multipart key if one exists.
     * 
     * @return VersionNumber if one exists which is being removed, null if one does not exist.
     */
    public final VersionNumber removeVersion() {
        checkIsMutable();
        int versionIndex = getVersionIndex();
        if (versionIndex > -1) {
            return (VersionNumber)removePart(versionIndex);
        }
        return null;
    }

    /**
     * Remove any VersionNumber's found and add the passed VersionNumber to the end of this multipart key.
     * 
     * @param version the version number to use.
     */
    public final void setVersion(VersionNumber version) {
        // Removes the first version part found and appends the new one, so the version ends up as
        // the last part. A null version only removes.
        checkIsMutable();
        if (containsVersion()) {
            removeVersion();
        }
        if (version != null) {
            addPart(version);
        }
    }
}
