package com.quatator.domXML.iteration;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;

/**
 * Implements the essential data collection traversal mechanism needed to iterate
 * and return specific data entities from the DOM.
 *
 */

public abstract class AbstractSequentialTraversalBasis<E> implements Iterable<E> {

    /**
     * Only the collection and path are kept. Subclasses build a new iterator on each iterator()
     * call, so one instance can be iterated repeatedly, each time from the start.
     */
    private final APDataCollection dataCollection;
    private final ElementPathExpression  aggregateXPath;


    /**
     * Standard constructor, the base mechanism class
     *
     * @param dataCollection data collection to be traversed
     * @param aggregateXPath the requested traversal path expression for the iteration
     */
    protected AbstractSequentialTraversalBasis(APDataCollection dataCollection, ElementPathExpression aggregateXPath) {
        this.dataCollection = dataCollection;
        this.aggregateXPath = aggregateXPath;
    }

    /**
     * Convenience constructor
     *
     * @param dataCollection data collection to be traversed
     * @param aggregateXPath the requested traversal XPath for the iteration
     */
    protected AbstractSequentialTraversalBasis(APDataCollection dataCollection, String aggregateXPath) {
        // The string is wrapped so that both constructors store the same ElementPathExpression
        // form.
        this(dataCollection, new ElementPathExpression(aggregateXPath));
    }

    /**
     * Getter.
     *
     * @return the data collection
     */
    protected final APDataCollection getDataCollection() {
        return dataCollection;
    }

    /**
     * Getter.
     *
     * @return the traversal XPath
     */
    protected final ElementPathExpression getAggregateXPath() {
        return aggregateXPath;
    }


}
