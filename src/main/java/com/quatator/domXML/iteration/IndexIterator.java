package com.quatator.domXML.iteration;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;

/**
 * IndexIterator Implements the essential data collection traversal mechanism needed to iterate
 * and access all manner of specific entity elements (Aggregates and BareData elements).
 * <p>
 * This class is useful for when one needs to accomplish a data type specific execution on each
 * of the elements described by a particular XPath expression (traversal).
 * For convenience, it is recommended users employ the mirroring sequential traversal basis class.
 *
 */

public final class IndexIterator extends AbstractIndexIterator<int[]> {

    /**
     * Standard constructor.
     *
     * @param dataCollection data collection to be traversed
     * @param aggregateXPath the requested traversal expression for the iteration
     */
    public IndexIterator(final APDataCollection dataCollection, final ElementPathExpression aggregateXPath) {
        super(dataCollection, aggregateXPath);
    }

    /**
     * Convenience constructor.
     *
     * @param dataCollection data collection to be traversed
     * @param aggregateXPath the requested traversal path expression for the iteration
     */
    public IndexIterator(final APDataCollection dataCollection, final String aggregateXPath) {
        super(dataCollection, aggregateXPath);
    }

    /**
     * @see java.util.Iterator#next()
     */
    @Override
    public int[] next() {
        // This returns the batch entry itself, not a copy. Changing its elements also changes what
        // toString reports as the last index handed out. Throws NoSuchElementException once
        // hasNext is false.
        return nextIndex();
    }


}
