package com.quatator.domXML.iteration;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IdIterator;
import com.quatator.utils.ArrayHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>Implements the essential mechanism needed for specific entity (Aggregate or BareData) iterator classes </p>
 *
 */

public abstract class AbstractIndexIterator<E> implements Iterator<E> {


    /**
     * Indexes are pulled from the id iterator in batches of at most this many, so the full result
     * is never held at once.
     */
    private final static int MAX_CORE_ITERATOR_SIZE = 10;

    private final IdIterator relatedIdIterator;
    private Iterator<int[]> coreIterator;
    private int[] lastIndex;

    /**
     * Standard constructor
     *
     * @param dataCollection data collection to be traversed
     * @param aggregateXPath the requested traversal path expression for the iteration
     */
    protected AbstractIndexIterator(final APDataCollection dataCollection, final ElementPathExpression aggregateXPath) {
        this(new IdIterator(dataCollection, aggregateXPath));
    }

    /**
     * Constructor, convenience method.
     *
     * @param dataCollection data collection to be traversed
     * @param aggregateXPath the requested traversal path expression for the iteration
     */
    protected AbstractIndexIterator(final APDataCollection dataCollection, final String aggregateXPath) {
        this(dataCollection, new ElementPathExpression(aggregateXPath));
    }

    /**
     * "Core" constructor
     *
     * @param idIterator  the related id iterator
     */
    private AbstractIndexIterator(final IdIterator idIterator) {
        this.relatedIdIterator = idIterator;
        setupCoreIterator();
    }

    private void setupCoreIterator() {
        List<int[]> list = new ArrayList<int[]>(MAX_CORE_ITERATOR_SIZE);
        int[] index;
        for (int i = 0; i < MAX_CORE_ITERATOR_SIZE; i++) {
            // A null from findNext ends the batch early. An empty batch means the traversal is
            // finished.
            index = relatedIdIterator.findNext();
            if (index == null) {
                break;
            }
            // Each index is cloned so that the batch entries are separate arrays from whatever
            // findNext returned.
            list.add(index.clone());
        }
        coreIterator = list.iterator();
    }

    private boolean isAtEOI() {
        return !coreIterator.hasNext();
    }

    /**
     * Pass this method on to every next implementation.
     *
     * @return the next index pertaining to the requested entity type
     */
    protected final int[] nextIndex() {
        lastIndex = coreIterator.next();
        // The batch is refilled as soon as it runs out, so hasNext already reflects the next
        // batch. For example, 23 indexes load as batches of 10, 10 and 3, and then an empty refill
        // ends the traversal.
        if (isAtEOI()) {
            setupCoreIterator();
        }
        return lastIndex;
    }

    @Override
    public final boolean hasNext() {
        return !isAtEOI();
    }

    /**
     * Removal is not supported.
     *
     * @throws UnsupportedOperationException always
     * @see java.util.Iterator#remove()
     */
    @Override
    public final void remove() {
        throw new UnsupportedOperationException(this.getClass().getName() + " does not support the remove operation.");
    }

    /**
     * Getter, provided for easier internal reference.
     *
     * @return the data collection being iterated
     */
    public final APDataCollection getDataCollection() {
        return relatedIdIterator.getDataCollection();
    }

    /**
     * Getter, provided for easier internal reference.
     *
     * @return the traversal path (an XPath) the data collection is being iterated on
     */
    public final ElementPathExpression getElementPathExpression() {
        return relatedIdIterator.getElementPathExpression();
    }

    @Override
    public String toString() {
        StringBuilder stateAsString = new StringBuilder("APDataCollection name: ");
        stateAsString.append(getDataCollection().getName());
        stateAsString.append(", traversal XPath: ");
        stateAsString.append(getElementPathExpression());
        stateAsString.append(", last index handed out: ");
        stateAsString.append(ArrayHelper.prettyPrint(lastIndex));
        stateAsString.append(", has next: ");
        stateAsString.append(hasNext());
        return stateAsString.toString();
    }


}
