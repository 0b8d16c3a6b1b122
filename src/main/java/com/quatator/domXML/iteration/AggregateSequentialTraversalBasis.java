package com.quatator.domXML.iteration;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;

import java.util.Iterator;

/**
 * Implements the essential data collection traversal mechanism needed to iterate
 * and handle specific aggregate elements.
 * <p>
 * This class is useful for when one needs to accomplish a data type specific execution on each
 * of the elements described by a particular XPath expression (sequential traversal).
 *
 * <pre>
 * import com.quatator.domXML.APDataCollection;
 * import com.quatator.domXML.Aggregate;
 * import com.quatator.domXML.iteration.AggregateSequentialTraversalBasis;
 *
 * // 'data' is assumed to be a valid APDataCollection reference
 * for (Aggregate aggregate : new AggregateSequentialTraversalBasis(data, "//DriverInformation/Driver")) {
 *    // do something fun
 * }
 * </pre>
 *
 */

public class AggregateSequentialTraversalBasis extends AbstractSequentialTraversalBasis<Aggregate> {

    /**
     * Standard constructor.
     *
     * @param dataCollection data collection to be traversed
     * @param aggregateXPath the requested traversal expression for the iteration
     */
    public AggregateSequentialTraversalBasis(final APDataCollection dataCollection, final ElementPathExpression  aggregateXPath) {
        // The path is stored as given. No traversal happens until iterator() is called.
        super(dataCollection, aggregateXPath);
    }

    /**
     * Convenience constructor.
     *
     * @param dataCollection data collection to be traversed
     * @param aggregateXPath the requested traversal path expression for the iteration
     */
    public AggregateSequentialTraversalBasis(final APDataCollection dataCollection, final String aggregateXPath) {
        super(dataCollection, aggregateXPath);
    }

    /**
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<Aggregate> iterator() {
        // Each call starts a separate traversal from the beginning over the collection's content
        // at that time. Nested or repeated for-each loops therefore never share a position.
        return new AggregateIterator(getDataCollection(), getAggregateXPath());
    }

}
