/*
 * Checks how the qualifier list in brackets after a schema file name is parsed into root elements:
 * a CollectionName or IncludeList entry binds to the Element entry just before it, and a root
 * without its own CollectionName takes its element name.
 */
package com.quatator.domXML.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

class XSDQualifiedFileTest {

    @Test
    void collectionNameBindsToTheElementItFollows() throws Exception {
        List<XSDQualifier> roots = new XSDQualifiedFile("x.xsd[Element:A,CollectionName:CA,Element:B]").getRootElements();
        assertEquals("CA", roots.get(0).getCollectionName());
        assertEquals("B", roots.get(1).getCollectionName());
        roots = new XSDQualifiedFile("x.xsd[Element:A,Element:B,CollectionName:CB]").getRootElements();
        assertEquals("A", roots.get(0).getCollectionName());
        assertEquals("CB", roots.get(1).getCollectionName());
        // The colon inside urn:t stays part of the namespace, and the comma in A.C,A.D separates
        // two include entries rather than starting a new qualifier.
        XSDQualifiedFile file = new XSDQualifiedFile("x.xsd[Namespace:urn:t,Element:A,CollectionName:CA,IncludeList:A.C,A.D]");
        assertEquals("urn:t", file.getNamespace());
        assertEquals("CA", file.getRootElements().get(0).getCollectionName());
        assertEquals(2, file.getRootElements().get(0).getIncludeList().size());
    }

    @Test
    void includeListBindsToTheEntryItFollows() throws Exception {
        List<XSDQualifier> roots = new XSDQualifiedFile("x.xsd[Element:A,Element:B,IncludeList:B.C]").getRootElements();
        assertEquals(2, roots.size());
        assertFalse(roots.get(0).hasIncludeEntries());
        assertEquals(1, roots.get(1).getIncludeList().size());
        // An Element entry after an IncludeList ends that list and starts a new root.
        roots = new XSDQualifiedFile("x.xsd[Element:A,IncludeList:A.C,Element:B]").getRootElements();
        assertEquals(2, roots.size());
        assertEquals(1, roots.get(0).getIncludeList().size());
        assertEquals("B", roots.get(1).getRootElementName());
    }
}
