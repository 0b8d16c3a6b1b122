package com.quatator.domXML.changemanagement.ids.comprehensive;

import com.quatator.domXML.changemanagement.ids.IIdAttributePreserver;
import com.quatator.utils.ArrayHelper;

import java.util.Arrays;

/**
 * The {@link ContextKey} class defines an object that lends itself to
 * searching for tracking items.
 */
final class ContextKey {

	/** The context data structure that defines a constraint during transfers. */
	private final IIdAttributePreserver.Context context;

	/** The index of the associated element. */
	private final int[] index;

	/**
	 * Instantiates a new context key.
	 *
	 * @param context the context
	 * @param index the index
	 */
	public ContextKey(final IIdAttributePreserver.Context context, final int[] index) {
		this.context = context;
		this.index = ArrayHelper.clone(index);
	}

	/**
	 * Hash Code.
	 *
	 * @return the int
	 */
	@Override
	public int hashCode() {
		// Hash and equality use context.getKey() and the index contents, not the context object,
		// so context must be non-null. A null index hashes to 0, and two null indices are equal.
		int hashCode = context.getKey().hashCode();
		hashCode += Arrays.hashCode(index);
		return hashCode;
	}

	/**
	 * Equals.
	 *
	 * @param obj the obj
	 * @return true, if successful
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ContextKey)) {
			return false;
		}
		ContextKey other = (ContextKey) obj;
		boolean equal = context.getKey().equals(other.context.getKey());
		// the indices must match as well
		if (equal) {
			equal = Arrays.equals(index, other.index);
		}
		return equal;
	}

	/**
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		StringBuilder stateAsString = new StringBuilder(context.toString());
		// A null index adds nothing, leaving only the context.
		if (index != null) {
			stateAsString.append(ArrayHelper.prettyPrint(index));
		}
		return stateAsString.toString();
	}
}
