package com.quatator.id;

import java.io.Serializable;

/**
 * An identifier held as an int, a long or a String. Ids compare by their text, so an int, a long
 * and the String of the same digits are one id: <code>toString()</code> gives the bare value,
 * which <code>new Id(String)</code> reads back as an equal id.
 */
public final class Id implements Serializable {

    private static final long serialVersionUID = -2387402931745420577L;

    /** The value: an Integer, a Long or a String. */
    private final Object value;

    public Id(final int value) {
        this.value = Integer.valueOf(value);
    }

    public Id(final long value) {
        this.value = Long.valueOf(value);
    }

    public Id(final String value) {
        this.value = value;
    }

    /**
     * Classifies a value read from a database: Integer, Long and String are kept as they are,
     * other numbers become a long, anything else its string form.
     *
     * @param value the value
     */
    public Id(final Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof String) {
            this.value = value;
        } else if (value instanceof Number) {
            this.value = Long.valueOf(((Number) value).longValue());
        } else {
            this.value = value == null ? null : String.valueOf(value);
        }
    }

    public boolean isIntegerBased() {
        return this.value instanceof Integer;
    }

    public boolean isLongIntegerBased() {
        return this.value instanceof Long;
    }

    public boolean isStringBased() {
        return this.value instanceof String;
    }

    /**
     * @return the value as an int; a String value is parsed
     */
    public int intValue() {
        return this.value instanceof Number ? ((Number) this.value).intValue() : Integer.parseInt((String) this.value);
    }

    /**
     * @return the value as a long; a String value is parsed
     */
    public long longValue() {
        return this.value instanceof Number ? ((Number) this.value).longValue() : Long.parseLong((String) this.value);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Id && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
}
