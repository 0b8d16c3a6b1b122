/*
 * Tests XPathExpression against a small JDOM document. It covers namespace prefixes taken from
 * application properties, XPATH{...} placeholders filled from system properties, the getVar
 * function, $ variables and how syntax errors surface. The document and its second a element are
 * built once and shared by every test. The application shutdown runs after all tests.
 */
package com.quatator.xpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;

import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XPathExpressionTest {

    private static Document doc;

    private static Element second;

    @BeforeAll
    static void setUp() throws Exception {
        // Prefix p maps to urn:p, while the document binds that URI to q, so p:b still matches q:b
        // because matching goes by namespace URI.
        AppProperties.getAppProperties().setProperty("application.xpath_namespaces", "p,urn:p", false);
        // Fills the XPATH{xpath.test.element} placeholder, turning the first expression into /r/a,
        // which selects two elements.
        System.setProperty("xpath.test.element", "a");
        doc = new SAXBuilder().build(new StringReader("<r xmlns:q='urn:p'><a>1</a><a>2</a><q:b>3</q:b></r>"));
        // This is the a element with text 2, which the variable-based predicates are expected to
        // select.
        second = doc.getRootElement().getChildren("a").get(1);
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    private static XPathVariables variables(QualifiedName name, Object value) {
        XPathVariables variables = new XPathVariables();
        variables.put(name, value);
        return variables;
    }

    @Test
    void evaluatesWithNamespacesSubstitutionsAndThreadVariables() throws Exception {
        assertEquals(2, XPathExpression.get("/r/XPATH{xpath.test.element}").evaluate(doc).size());
        assertEquals("3", ((Element) XPathExpression.getAndValidate("/r/p:b").evaluateFirst(doc)).getText());
        // sum() of 1 and 2 comes back as an XPath number, the Double 3.0.
        assertEquals(Double.valueOf(3), XPathExpression.get("sum(/r/a)").evaluateFirst(doc));
        assertSame(second, XPathExpression.get("/r/a[. = getVar('x')]").evaluateFirst(doc, variables(new QualifiedName("x"), "2")));
        // Once an evaluation with variables ends, no variables are left on the thread's store.
        assertFalse(XPathVariableStore.hasVariables());
    }

    @Test
    void resolvesDollarVariables() throws Exception {
        // A binding made with the one-argument QualifiedName is found under the ap prefix.
        assertSame(second, XPathExpression.get("/r/a[. = $ap:x]").evaluateFirst(doc, variables(new QualifiedName("x"), "2")));
        // The numeric value 2.0 equals the text "2" under XPath comparison.
        assertSame(second, XPathExpression.get("/r/a[. = $y]").evaluate(doc, variables(new QualifiedName("y", Namespace.NO_NAMESPACE), 2.0)).get(0));
        // Without any binding for $y, evaluation fails with XPathException.
        assertThrows(XPathException.class, () -> XPathExpression.get("/r/a[. = $y]").evaluate(doc));
    }

    @Test
    void reportsBadExpressions() {
        // getAndValidate reports a syntax error at once as IllegalArgumentException, while get
        // defers it to evaluate as XPathException.
        assertThrows(IllegalArgumentException.class, () -> XPathExpression.getAndValidate("/r/["));
        assertThrows(XPathException.class, () -> XPathExpression.get("/r/[").evaluate(doc));
    }
}
