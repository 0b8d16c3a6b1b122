package com.quatator.domXML.iteration;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;

import java.util.Iterator;

/**
 * Implements the essential data collection traversal mechanism needed to iterate
 * and handle specific data entities (Aggregates and BareData elements).
 * <p>
 * This class is useful for when one needs to accomplish a data type specific execution on each
 * of the elements described by a particular XPath expression (sequential traversal).
 *
 * <pre>
 * import com.quatator.domXML.APDataCollection;
 * import com.quatator.domXML.iteration.IndexSequentialTraversalBasis;
 *
 * // 'data' is assumed to be a valid APDataCollection reference
 * for (int[] index : new IndexSequentialTraversalBasis(data, "//DriverInformation/Driver")) {
 *    // do something fun
 * }
 * </pre>
 *
 */

public class IndexSequentialTraversalBasis extends AbstractSequentialTraversalBasis<int[]> {

    /**
     * Standard constructor, the base mechanism class
     *
     * @param dataCollection data collection to be traversed
     * @param aggregateXPath the requested traversal expression for the iteration
     */
    public IndexSequentialTraversalBasis(final APDataCollection dataCollection, final ElementPathExpression  aggregateXPath) {
        // The path is stored as given. Nothing is looked up until iterator() is called.
        super(dataCollection, aggregateXPath);
    }

    /**
     * Convenience constructor
     *
     * @param dataCollection data collection to be traversed
     * @param aggregateXPath the requested traversal path expression for the iteration
     */
    public IndexSequentialTraversalBasis(final APDataCollection dataCollection, final String aggregateXPath) {
        super(dataCollection, aggregateXPath);
    }

    /**
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<int[]> iterator() {
        // A new IndexIterator is made on every call, so each for-each loop restarts the traversal.
        // Arrays from one iterator are distinct from those of another because each batch entry is
        // cloned.
        return new IndexIterator(getDataCollection(), getAggregateXPath());
    }


} // end class
