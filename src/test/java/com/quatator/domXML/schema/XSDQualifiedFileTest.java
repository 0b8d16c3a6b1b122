package com.quatator.domXML.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
        XSDQualifiedFile file = new XSDQualifiedFile("x.xsd[Namespace:urn:t,Element:A,CollectionName:CA,IncludeList:A.C,A.D]");
        assertEquals("urn:t", file.getNamespace());
        assertEquals("CA", file.getRootElements().get(0).getCollectionName());
        assertEquals(2, file.getRootElements().get(0).getIncludeList().size());
    }
}
