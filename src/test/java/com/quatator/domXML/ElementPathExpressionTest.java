/*
 * Checks that dotted element paths become W3C XPath: dots turn into slashes and "&&" into "and"
 * inside predicates. Predicates can be stripped to leave only the element hierarchy. A field id
 * splits into its element path and attribute name. Dots inside an element name are escaped with a
 * backslash.
 */
package com.quatator.domXML;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ElementPathExpressionTest {

    @Test
    void convertsElementPathsToW3CXPath() {
        assertEquals("Policy/Vehicle[@id=\"v2\"]", new ElementPathExpression("Policy.Vehicle[@id=\"v2\"]").getW3CXPath());
        assertEquals("A/B[@x=\"1\" and @y=\"2\"]", new ElementPathExpression("A.B[@x=\"1\" && @y=\"2\"]").getW3CXPath());
        assertEquals("Policy.Vehicle", new ElementPathExpression("Policy.Vehicle[@id=\"v2\"]").getExpressionWithOnlyElementHierarchy());
    }

    @Test
    void parsesFieldIdsAndEscapesDots() {
        // The trailing "@id" becomes the attribute name, and the rest is the element path.
        APDataCollection.FieldId field = APDataCollection.FieldId.acquire("Policy.Vehicle.@id");
        assertEquals("id", field.getAttributeName());
        assertEquals("Policy.Vehicle", field.getAliasElementPath());
        assertEquals("a\\.b", XPathParser.normalizeElementName("a.b"));
    }
}
