package com.quatator.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * <p>A collection of array utility functions</p>
 */
public final class ArrayHelper {
	/**
	 * Default constructor
	 */
	private ArrayHelper() {		
	}	
	
	/**
	 * Copies a collection to an existing array
	 * @param <T> A template parameter specifying the target array type
	 * @param srcCollection The collection to copy from
	 * @param trgArray An existing trgArray object. Note, if more objects are in the container than capacity of the trgArray, the behavior is undefined
	 * @param startIndexPosition The starting index of the array to copy to
	 * @return srcCollection copied into the trgArray
	 */
	public static <T> T[] copyToArray(Collection<T> srcCollection,  T[] trgArray, int startIndexPosition) {
		Iterator<T> it = srcCollection.iterator();
		int index = startIndexPosition;
		while (it.hasNext() && index < trgArray.length) {
			T obj = it.next();
			trgArray[ index ] = obj;
			++index;
		}
		return trgArray;
	}
	
	/**
	 * Copies a collection to an array with no offset position
	 * @param <T> The array type
	 * @param srcCollection The collection to copy from
	 * @param trgArray The array to copy to
	 * @return The array with all elements from the collection copied into it
	 */
	public static <T> T[] copyToArray(Collection<T> srcCollection,  T[] trgArray) {
		return copyToArray(srcCollection, trgArray, 0);
	}		
		
	/**
	 * Copies a collection to a new array
	 * @param <T> The array type
	 * @param srcCollection The collection to copy from 
	 * @param classType The array type
	 * @return A new array of type T
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] copyToArray(Collection<T> srcCollection,  Class<?> classType) {
		// Array.newInstance creates an array whose runtime component type is classType, so the
		// cast to T[] holds only when classType matches T. Its length equals the collection size,
		// so every element fits when copying starts at index 0.
		T[] retArray = (T[]) Array.newInstance(classType, srcCollection.size());
		return copyToArray(srcCollection, retArray);	
	}
	
	/**
	 * Copies an array to a list. All items from startIndexPosition are copied into trgList
	 * @param srcArray The source array
	 * @param startIndexPosition The starting position s.t. for ix=startIndexPosition to srcArray.length, trgList.add(srcArray[ix]) is called
	 * @param trgList The target list
	 * @param <T> The array type
	 * @return trgList containing copied elements
	 */
	public static <T> List<T> copyToList(T[] srcArray, int startIndexPosition, List<T> trgList) {
		// The cast holds because copyToCollection returns the same collection object it was given,
		// which here is a List.
		return (List<T>) copyToCollection(srcArray, startIndexPosition, trgList);
	}
	
	/**
	 * Copies an array to the collection argument. All items from startIndexPosition are copied into trgList
	 * @param srcArray The source array
	 * @param startIndexPosition The starting position s.t. for ix=startIndexPosition to srcArray.length, trgCollection.add(srcArray[ix]) is called
	 * @param trgCollection The target collection
	 * @param <T> The array type
	 * @return trgList containing copied elements
	 */
	public static <T> Collection<T> copyToCollection(T[] srcArray, int startIndexPosition, Collection<T> trgCollection) {
		// A start index equal to or past srcArray.length adds nothing, and a negative one throws
		// ArrayIndexOutOfBoundsException. Null elements are added as they are.
		for (int ix = startIndexPosition; ix < srcArray.length; ++ix) {
			trgCollection.add(srcArray[ix]);
		}					
		return trgCollection;
	}
	
	/**
	 * Compares two string arrays
	 * @param array1 An array of strings
	 * @param array2 An array of strings
	 * @param ignoreCase If true, string comparisons are case insensitive, otherwise they must be case sensitive
	 * @return true if array1 and array2 contain items that are equivalent, otherwise false.
	 */
	public static boolean areEqual(String[] array1, String[] array2, boolean ignoreCase) {
		// Arrays of different lengths are unequal without looking at any element. A null element
		// in array1 throws NullPointerException, while a null in array2 only compares unequal.
		if (array1.length != array2.length) {
			return false;
		}
		for (int ix = 0; ix < array1.length; ++ix) {
			if (ignoreCase) {
				if (!array1[ix].equalsIgnoreCase(array2[ix])) {
					return false;
				}
			}
			else {
				if (!array1[ix].equals(array2[ix])) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Compares the first numberOfItemsToCompare elements of two arrays
	 * @param array1 An array of ints
	 * @param array2 An array of ints
	 * @param numberOfItemsToCompare The number of array elements to compare
	 * @return true If the first numberOfItemsToCompare elements in each array are equal
	 */
	public static boolean areEqual(int[] array1, int[] array2, int numberOfItemsToCompare) {
		// If either array is shorter than numberOfItemsToCompare the result is false rather than
		// an index exception. A count of zero or less compares nothing and returns true.
		if (array1.length < numberOfItemsToCompare) {
			return false;
		}
		if (array2.length < numberOfItemsToCompare) {
			return false;
		}
		for (int ix = 0; ix < numberOfItemsToCompare; ++ix) {
			if (array1[ix] != array2[ix]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Converts a string array to a string with spaces separating the elements
	 * @param array The array of strings
	 * @return a string representation of the array
	 */
	public static String stringArrayAsString(String[] array) {
		return stringArrayAsString(array, " ");
	}
	
	/**
	 * Converts a string array to a string where the argument delimiter separates the array elements
	 * @param array An array of strings
	 * @param delimiter The item separator
	 * @return A string representation of the array
	 */
	public static String stringArrayAsString(String[] array, String delimiter) {
		// The delimiter goes only between elements, so {"a","b","c"} with "," gives "a,b,c". An
		// empty array gives "", and a null element is appended as "null".
		StringBuilder buf = new StringBuilder();
		for (int ix = 0; ix < array.length; ++ix) {
			if (ix > 0) {
				buf.append(delimiter);
			}
			buf.append(array[ix]);
		}
		return buf.toString();
	}
	
	/**
	 * <p>The append method returns an int[] whose value is from 
	 * the first argument with the item value argument appended to the end of the list.</p>
	 * @param idArray An array of integers containing the current list elements
	 * @param newValueToAppend An integer value to append to idArray
	 * @return An array containing idArray elements followed by the idValue element
	 */
	public static int[] append(int[] idArray, int newValueToAppend) {
		// A null idArray is treated as empty, so append(null, 5) returns {5} and append({1,2}, 3)
		// returns {1,2,3}. The argument array is never modified.
		final int length = (idArray != null) ? idArray.length : 0;
		int[] newArray = new int[length + 1];
		if (length > 0) {
			System.arraycopy(idArray, 0, newArray, 0, length);	
		}
		newArray[newArray.length - 1] = newValueToAppend;
		return newArray;
	}
	
	/**
	 * This function truncates idArray to at most maxSize elements
	 * @param idArray An array of integers
	 * @param maxSize The array size to limit idArray elements
	 * @return idArray if it is not longer than maxSize, otherwise a new array with idArray elements 0 to maxSize - 1
	 */
	public static int[] truncate(int[] idArray, int maxSize) {
		// When no truncation is needed, the same array instance is returned, not a copy.
		// truncate({1,2,3,4}, 2) gives {1,2}, and a negative maxSize throws
		// NegativeArraySizeException.
		if (idArray.length <= maxSize) {
			return idArray;
		}
		final int[] returnArray = new int[maxSize];
		System.arraycopy(idArray, 0, returnArray, 0, maxSize);
		return returnArray;
	}
	
	/**
	 * Builds a string containing the array of ints where each element is enclosed in brackets
	 * @param idArray An array of integers
	 * @return a string representation suitable for logging, or null if idArray is null
	 */
	public static String prettyPrint(int[] idArray) {
		if (idArray == null) {
			return null;
		}
		StringBuilder prettyPrint = new StringBuilder();
		// {3, 14} renders as "[3][14]", and an empty array gives "".
		for (int ix = 0; ix < idArray.length; ++ix) {
			prettyPrint.append('[');
			prettyPrint.append(idArray[ix]);
			prettyPrint.append(']');
		}
		return prettyPrint.toString();
	}
	
	/**
	 * Returns a cloned array of the argument values
	 * @param values An array of integers
	 * @return a cloned copy of values or null if the argument is null
	 */
	public static int[] clone(int[] values) {
        if (values != null) {
            return values.clone();
        } 
        return null;
	}
	
	/**
	 * Returns a cloned array of the argument array
	 * @param array An array of non primitive types
	 * @return a cloned copy of array or null if the argument is null
	 * @param <T> the array template type
	 */
	public static <T> T[] clone(T[] array) {
        if (array != null) {
            // Arrays.copyOf makes a shallow copy, so the elements are shared with the argument.
            return Arrays.copyOf(array, array.length);
        } 
        return null;
	}	
	
	/**
	 * Combines two array arguments into a new array
	 * @param <T> The array types
	 * @param array1 An array of type T
	 * @param array2 An array of type T
	 * @param classType The element class type
	 * @return a single array with elements from array1 followed by array2
	 */
	public static <T> T[] combine(T[] array1, T[] array2, Class<T> classType) {
		// If either array is empty, the other one is returned as is rather than copied, so the
		// caller may get back one of its own arguments. classType is only used when both arrays
		// have elements.
		if (array1.length == 0 || array2.length == 0) {
			return array1.length > 0 ? array1 : array2;
		}
		else {
			 @SuppressWarnings("unchecked")
			 T[] retArray = (T[]) Array.newInstance(classType, array1.length + array2.length);
			 System.arraycopy(array1, 0, retArray, 0, array1.length);
			 System.arraycopy(array2, 0, retArray, array1.length, array2.length);
			 return retArray;
		}
	}
	
	/**
	 * Creates an array of strings with the argument prepend value 
	 * prepended to each string in the user argument table
	 * @param prependValue The prepend value to prepend to each item in table
	 * @param table The array (table of strings)
	 * @return a new array [table] with prependValue prepended to each entry
	 */
	public static String[] createStringTable(String prependValue, String[] table) {		
		String[] newTable = new String[ table.length ];
		for (int ix = 0; ix < table.length; ++ix) {
			// A null prependValue makes the StringBuilder constructor throw NullPointerException,
			// while a null table entry is appended as "null". For example, ("x", {"a","b"}) gives
			// {"xa","xb"}.
			StringBuilder newTableItem = new StringBuilder( prependValue );
			newTableItem.append( table[ ix ] );
			newTable[ ix ] = newTableItem.toString();
		}
		return newTable;	
	}
	
	/**
	 * Creates an immutable ordered list containing elements of type T
	 * @param initialValues A var arg array
	 * @return An unmodifiable List containing type T
	 */
	@SafeVarargs
	public static <T> List<T> createImmutableList(T... initialValues) {
		// Empty var-args return an empty unmodifiable list without any type check.
		if (initialValues.length == 0) {
			return Collections.unmodifiableList(Collections.<T>emptyList());
		}

		// Elements must have exactly the runtime class of the first one, so subclasses are
		// rejected. A null element throws NullPointerException from getClass.
		Class<?> classType = initialValues[0].getClass(); 
		for (T item: initialValues) {
			if (!item.getClass().equals(classType)) {
				throw new IllegalArgumentException(String.format("Found heterogenous parameter of type %s in parameter list. All parameters must be of the same type: %s", item.getClass().getName(), classType.getName()));
			} 
		}
		// Because the values are copied into a new ArrayList, later writes to the var-args array
		// do not show in the returned list.
		return Collections.unmodifiableList(ArrayHelper.copyToList(initialValues, 0, new ArrayList<T>()));
	}
}
