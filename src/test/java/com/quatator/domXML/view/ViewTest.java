/*
 * Runs the views defined in views.xml against fresh policy data collections. update turns a
 * display value into one or more stored fields, read turns the stored fields back into the display
 * value, and delete removes them. load sets up the policy model once and then builds every view,
 * keyed by its id, before any test runs. Collections made by PolicyModel.create hold each test's
 * data, and the last test also checks that definitions without the needed attributes are refused.
 */
package com.quatator.domXML.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.PolicyModel;
import com.quatator.resource.XMLFileResource;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.util.HashMap;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ViewTest {

    /**
     * Tests share this map and only read from it; it holds each view from views.xml under its "id"
     * attribute.
     */
    private static final Map<String, IView> VIEWS = new HashMap<>();

    @BeforeAll
    static void load() throws Exception {
        // With locale-sensitive date formats off, "01/31/2020" is stored as "2020-01-31" whatever
        // the JVM locale. The id attribute type is set here for the later updateIdAttributes call.
        PolicyModel.load("locale.uses_locale_sensitive_date_formats", "false", "system_generated_id_attribute_type", "docuid");
        final Document views = (Document) new XMLFileResource("(asResource)domXML/view/views.xml").read();
        for (final Element element : views.getRootElement().getChildren("view")) {
            VIEWS.put(element.getAttributeValue("id"), ViewFactory.get().create(element));
        }
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    /** Job: fields written, read and deleted through the configured views. */
    @Test
    void readsWritesAndDeletesThroughViews() throws Exception {
        final APDataCollection dc = PolicyModel.create();
        // The "dob" view stores the month/day/year input as year-month-day, and read converts it
        // back to the display form.
        VIEWS.get("dob").update(dc, null, "01/31/2020", "Policy.Insured.BirthDt");
        assertEquals("2020-01-31", dc.getFieldValue("Policy.Insured.BirthDt", null));
        assertEquals("01/31/2020", VIEWS.get("dob").read(dc, null, null, "Policy.Insured.BirthDt"));

        VIEWS.get("time").update(dc, null, "14:05", "Policy.Note");
        assertEquals("14:05", VIEWS.get("time").read(dc, null, null, "Policy.Note"));

        // The index array {1} selects the second Vehicle, and the "make" view upper-cases on
        // write, so "kia" is stored as "KIA".
        VIEWS.get("make").update(dc, new int[] { 1 }, "kia", "Policy.Vehicle.Make");
        assertEquals("KIA", dc.getFieldValue("Policy.Vehicle.Make", new int[] { 1 }, null));

        final IView zip = VIEWS.get("zip");
        // A null path makes the view use its configured fields: "12345-6789" is split at the
        // hyphen and "6789" goes to PlusFour.
        zip.update(dc, null, "12345-6789", null);
        assertEquals("6789", dc.getFieldValue("Policy.Insured.Addr.PlusFour", null));
        assertEquals("12345-6789", zip.read(dc, null, null, null));
        // "hasAddr" reads "Y" while the address exists and "N" after the zip delete removes it.
        // Writing "Y" creates the Addr element again.
        assertEquals("Y", VIEWS.get("hasAddr").read(dc, null, null, null));
        zip.delete(dc, null, null);
        assertEquals("N", VIEWS.get("hasAddr").read(dc, null, null, null));
        VIEWS.get("hasAddr").update(dc, null, "Y", null);
        assertTrue(dc.exists("Policy.Insured.Addr"));

        // Ids are assigned first, so the remark written for the second vehicle gets an IdRef equal
        // to that vehicle's @id, at Remark index 0.
        dc.updateIdAttributes(null, null);
        VIEWS.get("remark").update(dc, new int[] { 1 }, "dented", null);
        assertEquals("dented", VIEWS.get("remark").read(dc, new int[] { 1 }, null, null));
        assertEquals(dc.getFieldValue("Policy.Vehicle.@id", new int[] { 1 }, null), dc.getFieldValue("Policy.Remark.@IdRef", new int[] { 0 }, null));
    }

    /** Mended: the single space between two fields splits the value. */
    @Test
    void singleSpaceSplitsValue() throws Exception {
        final APDataCollection dc = PolicyModel.create();
        // The "name" view splits at the single space, "John Smith" into "John" and "Smith", and
        // read joins them again with one space.
        VIEWS.get("name").update(dc, null, "John Smith", null);
        assertEquals("John", dc.getFieldValue("Policy.Insured.GivenName", null));
        assertEquals("Smith", dc.getFieldValue("Policy.Insured.Surname", null));
        assertEquals("John Smith", VIEWS.get("name").read(dc, null, null, null));
    }

    @Test
    void missingSeparatorAndBadDefinitionsFail() throws Exception {
        final APDataCollection dc = PolicyModel.create();
        // "12345" has no separator to split at, so update throws IllegalArgumentException instead
        // of writing a part.
        assertThrows(IllegalArgumentException.class, () -> VIEWS.get("zip").update(dc, null, "12345", null));
        // Creation fails with APException when there is no type, and also when the only attribute
        // is a class.
        assertThrows(APException.class, () -> ViewFactory.get().create(new Element("view").setAttribute("id", "v")));
        assertThrows(APException.class, () -> ViewFactory.get().create(new Element("view").setAttribute("class", "custom")));

        // A standard view with no fields stores nothing on update, so read returns the caller's
        // default "d".
        final IView empty = ViewFactory.get().create(new Element("view").setAttribute("id", "e").setAttribute("type", "standard"));
        empty.update(dc, null, "x", "Policy.Note");
        assertEquals("d", empty.read(dc, null, "d", "Policy.Note"));
    }
}
