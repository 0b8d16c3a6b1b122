package com.quatator.domXML;

import java.util.Iterator;

/**
 * The Class IdIterator.
 */
public class IdIterator implements Cloneable {

	/** The current id array. */
	private int currIdArray[];

	/** The current level. */
	private int currentLevel;

	/** The last level. */
	private int lastLevel;

	/** The number of levels advanced. */
	private int numberOfLevelAdvances = 0;

	/** The element path expression to iterate. */
	private ElementPathExpression elementPathExpression;

	/**
	 * The pre-calculated element path expression utilized by the
	 * findNext method
	 */
	private ElementPathExpression findNextElementPathExpression;

	/** The related collection name. */
	private String relatedCollectionName;
	
	/**
	 * The APDataCollection instance passed to the ctor
	 */
	private final APDataCollection dataCollection;

	/**
	 * Instantiates a new id iterator.
	 * 
	 * @param elementPathExpressionIn the element path expression in
	 */
	public IdIterator(ElementPathExpression elementPathExpressionIn) {
		// Both constructors without a collection leave dataCollection null, so the no-argument
		// findNext() throws IllegalStateException for these instances.
		init(elementPathExpressionIn, null);
		this.dataCollection = null;
	}

	/**
	 * Instantiates a new id iterator.
	 * 
	 * @param elementPathExpressionIn the element path expression in
	 * @param collectionNameIn the collection name in
	 */
	public IdIterator(ElementPathExpression elementPathExpressionIn, String collectionNameIn) {
		init(elementPathExpressionIn, collectionNameIn);
		this.dataCollection = null;
	}

	/**
	 * Create an IdIterator instance
	 * @param collection
	 * The APDataCollection instance associated with the IdIterator 
	 * @param elementPathExpression
	 * String variant of the ElementPathExpression to be used by the constructed ElementPathExpression 
	 */
	public IdIterator(APDataCollection collection, String elementPathExpression) {
		this(collection, new ElementPathExpression(elementPathExpression));
		
	}

	/**
	 * Create an IdIterator instance
	 * @param collection
	 * The APDataCollection instance associated with the IdIterator 
	 * @param elementPathExpression
	 * The elementPathExpression to be used by the constructed ElementPathExpression 
	 */
	public IdIterator(APDataCollection collection, ElementPathExpression elementPathExpression) {
		// The collection must not be null, because its name is read on the next line. Its name
		// becomes relatedCollectionName, which makes isEmpty() treat a zero-length id array as the
		// end of the iteration.
		this.dataCollection = collection;
		init(elementPathExpression, collection.getName());
	}

	/**
	 * Clone ctor which copies the member fields (the id array is cloned),
	 * and keeps the dataCollection reference used by the {@link IdIterator#findNext()}
	 * method.
	 * @param src the instance to copy
	 */
	public IdIterator(final IdIterator src) {
		this.dataCollection = src.dataCollection;
		// The id array is cloned so that the copy advances independently. The two path expressions
		// are shared by reference.
		this.currIdArray = src.currIdArray.clone();
		this.currentLevel = src.currentLevel;
		this.lastLevel = src.lastLevel;
		this.numberOfLevelAdvances = src.numberOfLevelAdvances;
		this.elementPathExpression = src.elementPathExpression;
		this.relatedCollectionName = src.relatedCollectionName;
		this.findNextElementPathExpression = src.findNextElementPathExpression;
	}

	/**
	 * Clone the current IdIteraor for use
	 * @return
	 * The cloned instance
	 */
	@Override
	public Object clone() {
		return new IdIterator(this);
	}

	/**
	 * Initializes the iterator.
	 * 
	 * @param elementPathExpressionIn the element path expression in
	 * @param collectionNameIn the collection name in
	 */
	public void init(ElementPathExpression elementPathExpressionIn, String collectionNameIn) {

		this.elementPathExpression = elementPathExpressionIn;

		/*
		 * build the element path expression optimized for the findNext operation
		 */
		this.findNextElementPathExpression = new ElementPathExpression(elementPathExpression
				.reassembleExpression(elementPathExpression.getExpressionWithOnlyElementHierarchy()));

		this.relatedCollectionName = collectionNameIn;
		// One slot per element that uses a dynamic id. A path with no such element gives a
		// zero-length array.
		int size = 0;
		size = numberOfRepeatingLevels();

		currIdArray = new int[size];

		for (int ix = 0; ix < size; ix++) {
			currIdArray[ix] = 0;
		}

		// The last slot is preset to -1 so the first next(false) raises it to 0. For example, 3
		// levels start as [0,0,-1] and the first location is [0,0,0]. With 0 levels currentLevel
		// is -1 and there is no slot to preset.
		lastLevel = currentLevel = (size - 1);

		if (-1 != currentLevel) {
			currIdArray[currentLevel] = -1;
		}

	}

	/**
	 * If advanceLevel is true then process the next level if there is one. Check to see if there are any more levels if
	 * not return NULL.
	 * 
	 * If advanceLevel is false then merely advance to the next counter at the current level.
	 * 
	 * If the current level has exhihausted the current counter then reset to zero.
	 * 
	 * Each round of the iterator starts at the highest level (1 < currenIdArray.length).
	 * 
	 * @param advanceLevel the advance level
	 * @return the int[]
	 */
	public int[] next(boolean advanceLevel) {

		if (advanceLevel) { // advance to the next level which is one counter
			// lower than the current counter
			numberOfLevelAdvances++;

			// The count of consecutive advances is reset only by next(false). With 3 levels, at
			// most 2 advances in a row can succeed before null is returned. With 0 levels the
			// first advance returns null.
			if (numberOfLevelAdvances >= currIdArray.length) { // we're done when
				// we've advanced
				// levels to the
				// length of the
				// counter
				// array--i.e.
				// you can
				// advance (#
				// elements - 1).
				return null;
			}

			lastLevel--;
			currentLevel = lastLevel;

			// For example, [0,0,2] with lastLevel 2 becomes [0,1,0]: the slot above is raised and
			// every deeper slot restarts at 0.
			currIdArray[currentLevel]++; // update the counter that will be one
			// (lower) than previous level advance

			for (int ix = currentLevel + 1; ix < currIdArray.length; ix++) {
				currIdArray[ix] = 0; // reset all lower counters
			}

			// Next start at the top (high) level again, rolling to the minimum
			// of each level in turn.

			currentLevel = (currIdArray.length - 1);

		} else { // just move all the way back to the last level.

			if (currentLevel >= 0) {

				lastLevel = (currIdArray.length - 1);
				// After an advance currentLevel is again the deepest slot, so this step moves
				// along the deepest level. Resetting lastLevel makes the next advance start one
				// level above the deepest slot again.
				currIdArray[currentLevel]++;
				numberOfLevelAdvances = 0;
			}

		}

		// The array returned is the live internal array, not a copy. A caller that keeps it sees
		// every later advance.
		return currIdArray;
	}

	/**
	 * Will return -1 if there are no more levels to advance at the current level OTHERWISE it will return 0 or more.
	 * 
	 * @return the next level to advance
	 */
	public int getNextLevelToAdvance() {
		// Gives -1 once lastLevel has reached 0.
		return lastLevel - 1;
	}

	/**
	 * Returns the number of slots in the id array, i.e. the number of repeating levels in the element path.
	 * 
	 * @return the slot count using ids
	 */
	public int getSlotCountUsingIds() {
		return currIdArray.length;
	}

	/**
	 * Once the last level has been exhausted then the level above it will be advanced. If that level dosen't have a
	 * sibiling the level above that one will be advanced. As long as a level has a sibling with nodes that level will
	 * not be exhausted.
	 * 
	 * @param collection the collection
	 * @return true, if successful
	 */
	public boolean hasExhaustedCurrentLevel(APDataCollection collection) {

		boolean hasExhaustedLevel = true;

		if (currIdArray.length == 0) { // empty collection
			return hasExhaustedLevel;
		}

		// Levels are checked from the deepest slot up to lastLevel. The loop stops at the first
		// level that still has siblings left.
		for (int thisLevel = (currIdArray.length - 1); thisLevel >= lastLevel; thisLevel--) {

			hasExhaustedLevel = hasExhaustedThisLevel(collection, thisLevel);
			if (!hasExhaustedLevel) {
				break;
			}
		}

		return hasExhaustedLevel;
	}

	/**
     * look at all the nodes at the level we are iterating at this level to
     * determine if the last node queried is the last node.
     *
     * @param collection the collection
     * @param thisLevel the lowest level we care about.
     * @return true, if successful
     */
    private boolean hasExhaustedThisLevel(APDataCollection collection, int thisLevel) {

        String elementPath = null;
        Iterator<String> it = elementPathExpression.getElementHierarchyIterator(0);
        Iterator<String> itWithSpecialExpressions = elementPathExpression.getElementHierarchyWithSpecialExpressionsIterator(0);
        int levelsWithPositionEqualId = 0;

        // The path is built up to and including the repeating element that belongs to thisLevel.
        while (it.hasNext() && levelsWithPositionEqualId <= thisLevel) {

            String elementName = it.next();
            String elementNameWithSpecialExpression = itWithSpecialExpressions.next();

            if (elementPathExpression.usesDynamicId(relatedCollectionName, elementName)) {
                ++levelsWithPositionEqualId;
            }

            /*
             * Test for and build repeating elements not at our level yet.
             * Type 2 is the position expression type.
             */
            if ((null == relatedCollectionName) && (levelsWithPositionEqualId > thisLevel)
                    && elementPathExpression.containsSpecialExpressionOfType(elementName, ElementPathExpression.POSITION_TYPE)) {

                // Without a related collection, a position predicate below the level being counted
                // is dropped. This lets the count cover every occurrence at that level.
                elementPath = ElementPathExpression.buildNextElementPath(elementPath, elementName);

                continue;
            }

            elementPath = ElementPathExpression.buildNextElementPath(elementPath, elementNameWithSpecialExpression);
        }

        int countAtThisLevel = collection.getCount(elementPath, currIdArray);
        int highestIndexProcessedForLevel = currIdArray[thisLevel];

        // For example, index 2 with a count of 3 means the level is exhausted. A count of 0 always
        // counts as exhausted.
        return (highestIndexProcessedForLevel + 1 >= countAtThisLevel);
    }

	/**
	 * Number of repeating levels is the number of elements in the path expression that use a dynamic id. For each
	 * element with a dynamid id there is an additional level.
	 * 
	 * @return the int
	 */
    public int numberOfRepeatingLevels() {
        Iterator<String> it = elementPathExpression.getElementHierarchyIterator(0);
        int repeatingLevels = 0;

        while (it.hasNext()) {

            String elementName = it.next();
            if (elementPathExpression.usesDynamicId(relatedCollectionName, elementName)) {
                ++repeatingLevels;
            }
        }
        return repeatingLevels;
    }

	/**
	 * Sets the current id array.
	 * 
	 * @param idArray the currentIdArray to set
	 */
	public void setCurrentIdArray(int[] idArray) {
		// The array is stored by reference. next() and hasExhaustedCurrentLevel() index and mutate
		// it by level.
		currIdArray = idArray;
	}

	/**
	 * Method getCurrentIdArray.
	 * 
	 * @return int[]
	 */
	public int[] getCurrentIdArray() {
		return currIdArray;
	}

	/**
	 * Determine if a int[] contains an int.
	 * 
	 * @param idArray int[] in which to search for the value
	 * @param value int value to search for in the idArray
	 * @return true if the idArray contains the value, otherwise false
	 */
	public static boolean contains(int[] idArray, int value) {
		if (null == idArray) {
			return false;
		}

		for (int ix = 0; ix < idArray.length; ++ix) {
			if (idArray[ix] == value) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Find the next occurence of the ElementPathExpression data source for this IdIterator that will return a count
	 * greater than 0.
	 *
	 * @param apData
	 *            The APDataCollection instance from which the next entry is to be returned
	 * @return an int[] containing the indices for the location in its data hierarchy at which a count was returned
	 *         greater than 0, or null if no such location exists
	 */
	public int[] findNext(APDataCollection apData) {
		boolean advanceToNextLevel = false;
		// Loop through all possible combinations until we exhaust or find a set
		// that returns a count > 0
		while (true) {
			// increment or continue levels
			int[] idArray = next(advanceToNextLevel);
			// there are no more possible locations
			if (isEmpty(idArray)) {
				return null;
			}
			// We have a valid new location.
			advanceToNextLevel = false;
			// Ask how many out there.
			int nodeCount = apData.getCount(findNextElementPathExpression, idArray);
			// if found at least one we are done
			if (0 != nodeCount) {
				// The returned array is the live id array. The next call to findNext moves it on.
				return idArray;
			}
			// no luck yet check if this next advance is to a lower level
			if (hasExhaustedCurrentLevel(apData)) {
				// Nothing was found here and this level has no siblings left, so the next round
				// moves up one level.
				advanceToNextLevel = true;
			}
		}
	}

	/**
	 * Find the next occurence of the ElementPathExpression data source for this IdIterator that will return a count
	 * greater than 0.
	 * 
	 * This method utilizes the APDataCollection instance associated with this IdIterator
	 * 
	 * @return an int[] containing the indices for the location in its data hierarchy at which a count was returned
	 *         greater than 0, or null if no such location exists
	 */
	public int[] findNext() {
		// Throws IllegalStateException unless a constructor taking an APDataCollection was used.
		verifyDataCollection();
		return findNext(this.dataCollection);
	}
	
	private boolean isEmpty(int[] indices) {
		if (indices == null) {
			return true;
		}
		// If there is not a relatedCollectionName then
		// this instance has to construct the set of
		// indices.  If there is a relatedCollectionName
		// then this instance is working with an external
		// definition of indexing so array size 0 is just
		// as valid as any other size.  The related name
		// changes the concept of "no more indices" to not
		// having an object at that location 
		if (this.relatedCollectionName != null ) {
			return (indices.length == 0);
		} else {
			return false;
		}
	}

	/**
	 * Gets the element path expression.
	 * 
	 * @return the element path expression
	 */
	public ElementPathExpression getElementPathExpression() {
		return elementPathExpression;
	}
	
	private void verifyDataCollection() {
		if (this.dataCollection == null) {
			throw new IllegalStateException("In order to utilize this method"
					+ " you must construct this instance utilizing the" + " IdIterator(APDataCollection, String)"
					+ " or IdIterator(APDataCollection, ElementPathExpression)" + " ctor variants");
		}
	}

	public APDataCollection getDataCollection() {
		return dataCollection;
	}
}
