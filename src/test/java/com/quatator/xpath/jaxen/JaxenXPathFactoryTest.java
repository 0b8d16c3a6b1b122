/*
 * Calls the custom XPath functions through XPathExpression against one shared document, with the
 * fn prefix registered beforehand. Some calls use the prefix, some are unprefixed and one uses the
 * mixed-case name DateBefore. The tests cover date arithmetic and comparison, the '#today' and
 * '#tomorrow' keywords, and intCount used as a number. They also check currentPosition with and
 * without a thread index manager, and the failures caused by blank or bad arguments.
 */
package com.quatator.xpath.jaxen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quatator.domXML.Index;
import com.quatator.domXML.index.IndexStore;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;
import com.quatator.xpath.QualifiedName;
import com.quatator.xpath.XPathException;
import com.quatator.xpath.XPathExpression;
import com.quatator.xpath.XPathVariables;

import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The custom functions that JaxenXPathFactory registers, called from expressions. */
class JaxenXPathFactoryTest {

    private static Document doc;

    @BeforeAll
    static void setUp() throws Exception {
        // Maps fn to the namespace URI so that fn:dateAdd and fn:getVar resolve.
        AppProperties.getAppProperties().setProperty("application.xpath_namespaces", "fn,http://www.functions.example", false);
        // d holds a date, and e holds only whitespace for the blank-input cases.
        doc = new SAXBuilder().build(new StringReader("<r><a>1</a><a>2</a><d>2020-01-31</d><e> </e></r>"));
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    /**
     * Evaluates against the shared document and returns only the first result.
     */
    private static Object first(String expression) throws XPathException {
        return XPathExpression.get(expression).evaluateFirst(doc);
    }

    @Test
    void callsTheCustomFunctions() throws Exception {
        // Adding P1M to 2020-01-31 clamps to the last day of February, and 2020 is a leap year, so
        // the result is 2020-02-29.
        assertEquals("2020-02-29", first("fn:dateAdd(/r/d, 'P1M')"));
        assertEquals(Boolean.TRUE, first("dateAfter(/r/d, '2020-01-30')"));
        assertEquals(Boolean.TRUE, first("DateBefore('#today', '#tomorrow') and dateEquals('#today', '#today')"));
        assertEquals(Boolean.TRUE, first("dateAfterOrEquals(/r/d, '2020-01-31') and dateBeforeOrEquals(/r/d, '2020-01-31')"));
        // With no index manager set, the position is 0.0.
        assertEquals(0.0, first("currentPosition('/r/a')"));
        XPathVariables variables = new XPathVariables();
        variables.put(new QualifiedName("x"), "v");
        // getVar takes the prefixed name as a string, and 'ap:x' finds the binding made with the
        // one-argument QualifiedName.
        assertEquals("v", XPathExpression.get("fn:getVar('ap:x')").evaluateFirst(doc, variables));
    }

    @Test
    void countsAsAnXPathNumber() throws Exception {
        assertEquals(Boolean.TRUE, first("intCount(/r/a) = 2"));
        // The count of 2 acts as a number in arithmetic, so 2 + 1 gives 3.0.
        assertEquals(3.0, first("intCount(/r/a) + 1"));
    }

    @Test
    void readsThePositionFromTheThreadIndexManager() throws Exception {
        // The stub is asked for the dotted path ".r.a", which comes from '/r/a'. It answers with
        // an Index holding {0, 2}, from which the test expects position 3.0, and with Index.NULL
        // for any other path.
        IndexStore.setIndexManager(path -> ".r.a".equals(path) ? new Index(path, new int[] {0, 2}) : Index.NULL);
        try {
            assertEquals(3.0, first("currentPosition('/r/a')"));
        } finally {
            // Clearing in finally keeps this thread-held manager from leaking into other tests,
            // such as the one expecting 0.0.
            IndexStore.clearIndexManager();
        }
    }

    @Test
    void blankDatesCompareFalseAndBadArgumentsFail() throws Exception {
        // A whitespace-only date compares false. Below, adding to it gives an empty string, while
        // a malformed date, a missing argument or an extra argument each raise XPathException.
        assertEquals(Boolean.FALSE, first("dateAfter(/r/e, '2020-01-01')"));
        assertEquals("", first("dateAdd(/r/e, 'P1M')"));
        assertThrows(XPathException.class, () -> first("dateAfter('31-01-2020', '2020-01-01')"));
        assertThrows(XPathException.class, () -> first("dateAdd('2020-01-31')"));
        assertThrows(XPathException.class, () -> first("intCount(/r/a, /r/d)"));
    }
}
