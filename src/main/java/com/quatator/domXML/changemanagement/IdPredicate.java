package com.quatator.domXML.changemanagement;

import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.SpecialExpression;

/**
 * An IdPredicate represents the following XPath expression: <code>@id='the id attribute value'</code>
 */
public final class IdPredicate {

    /**
     * The id attribute name
     */
    public static final String ID_ATTRIBUTE_NAME = "id";

    private IdPredicate() {
        // Used only by static methods
    }

    /**
     * Create a new id predicate or null if idValue is null
     *
     * @param idValue - The id attribute value
     *
     * @return SpecialExpression
     */
    public static SpecialExpression create(String idValue) {

        // A null id yields null rather than a predicate, so callers must check the result.
        if (idValue == null) {
            return null;
        }

        // Build the full predicate
        String predicateDescription = "@" + ID_ATTRIBUTE_NAME + "='"
                + idValue + "'";

        // For example, id value P1 gives the description @id='P1'. The value is placed between the
        // quotes as given.
        SpecialExpression predicate = new SpecialExpression(ElementPathExpression.ATTRIBUTE_TYPE, ID_ATTRIBUTE_NAME,
                idValue,predicateDescription);
        return predicate;
    }
    /**
     * Build an ElementPathExpression that identifies the same element as <CODE>aggregate</CODE> but uses id-based
     * attribute predicates
     *
     * @param aggregate - Aggregate
     * @return ElementPathExpression
     */
    public static ElementPathExpression buildIdPredicateBasedExpression(Aggregate aggregate) {
        // Passing true asks for id predicates on each element of the path, per this method's
        // contract.
        return ElementPathExpression.create(aggregate, true);
    }
}
