package com.quatator.domXML.iteration;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;

/**
 * AggregateIterator implements the essential data collection traversal mechanism needed to iterate
 * and access specific aggregate elements.
 * <p>
 * This class is useful for when one needs to accomplish a data type specific execution on each
 * of the elements described by a particular XPath expression (traversal).
 * For convenience, it is recommended users employ the mirroring sequential traversal basis class.
 *
 */

public final class AggregateIterator extends AbstractIndexIterator<Aggregate> {

    /**
     * Standard constructor.
     *
     * @param dataCollection data collection to be traversed
     * @param aggregateXPath the requested traversal expression for the iteration
     */
    public AggregateIterator(final APDataCollection dataCollection, final ElementPathExpression aggregateXPath) {
        super(dataCollection, aggregateXPath);
    }

    /**
     * Convenience constructor.
     *
     * @param dataCollection data collection to be traversed
     * @param aggregateXPath the requested traversal path expression for the iteration
     */
    public AggregateIterator(final APDataCollection dataCollection, final String aggregateXPath) {
        super(dataCollection, aggregateXPath);
    }

    /**
     * @see java.util.Iterator#next()
     */
    @Override
    public Aggregate next() {
        // A new Aggregate is made on every call, so an aggregate kept by the caller is not
        // overwritten by later calls.
        Aggregate aggregate = new Aggregate();
        // The path is passed as its string form, together with the next absolute index. When
        // hasNext is false this throws NoSuchElementException before anything is acquired.
        aggregate.acquireFrom(getDataCollection(), this.getElementPathExpression().toString(), nextIndex());
        return aggregate;
    }


}
