/*
 * Runs the built-in transformer steps and the empty aggregate remover on small policy documents.
 * One test chains four steps, pruning empty aggregates, giving id-less repeating elements ids,
 * stripping internal attributes and trimming ModInfo records, and checks each effect; the others
 * compare the remover's per-level and default modes and pruning limited to one acquired aggregate.
 */
package com.quatator.domXML.transform.builtin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.PolicyModel;
import com.quatator.domXML.transform.IAPDataCollectionTransformer;
import com.quatator.domXML.transform.TargetFormat;
import com.quatator.domXML.visitor.EmptyAggregateRemover;
import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.io.StringReader;

import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BuiltinTransformersTest {

    @BeforeAll
    static void load() throws Exception {
        PolicyModel.load("system_generated_id_attribute_type", "docuid");
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    private static APDataCollection wrap(final String xml) throws Exception {
        return new APDataCollection("Doc", new SAXBuilder().build(new StringReader(xml)));
    }

    /** Job: the built-in steps prune, stamp ids, strip internal attributes and standardise ModInfo. */
    @Test
    void builtinStepsCleanTheDocument() throws Exception {
        final APDataCollection dc = wrap("<Doc><Policy><PolicyNumber savedValue='1' action_code='A' keep='k'>P1</PolicyNumber>"
                + "<Insured><Addr><Zip/></Addr></Insured><Vehicle id='N5'><Make>Ford</Make></Vehicle><Vehicle><Make>Kia</Make></Vehicle></Policy>"
                + "<ModInfo id='m1'><ActionCd>A</ActionCd><AP_DomainAggregateXPath>Policy.Vehicle</AP_DomainAggregateXPath></ModInfo></Doc>");
        // The steps run in this order on one collection: the Insured branch, holding only an empty
        // Zip, is pruned, and the vehicle without an id gets N6, the number after the existing N5.
        for (final IAPDataCollectionTransformer step : new IAPDataCollectionTransformer[] { new EmptyAggregateRemovalTransformer(),
                new IdAttributionTransformer(), new StandardAttributeRemovalTransformer(), new ModInfoStandardizer() }) {
            step.transform(dc, TargetFormat.ANY, null);
        }
        assertFalse(dc.exists("Policy.Insured"));
        assertEquals("N6", dc.getFieldValue("Policy.Vehicle.@id", new int[] { 1 }, null));
        // savedValue and action_code are stripped from PolicyNumber while the unrelated keep
        // attribute survives; on ModInfo, AP_DomainAggregateXPath goes and ActionCd stays.
        assertNull(dc.getFieldValue("Policy.PolicyNumber.@savedValue", null));
        assertNull(dc.getFieldValue("Policy.PolicyNumber.@action_code", null));
        assertEquals("k", dc.getFieldValue("Policy.PolicyNumber.@keep", null));
        assertFalse(dc.exists("ModInfo.AP_DomainAggregateXPath", 0));
        assertEquals("A", dc.getFieldValue("ModInfo.ActionCd", new int[] { 0 }, null));
        assertTrue(dc.isDirty());
    }

    @Test
    void perLevelKeepsEmptyLeafBesideText() throws Exception {
        final String xml = "<Doc><Policy><PolicyNumber>P1</PolicyNumber><Note/><Insured><Addr/></Insured></Policy></Doc>";
        final APDataCollection perLevel = wrap(xml);
        // Per level, Insured with its empty Addr comes back as a single removed path, while the
        // empty Note stays because its sibling PolicyNumber has text.
        final ElementPathExpression[] removed = new EmptyAggregateRemover(EmptyAggregateRemover.REMOVE_EMPTY_AGGREGATES_PER_LEVEL)
                .removeEmptyAggregates(perLevel);
        assertEquals(1, removed.length);
        assertEquals("Policy.Insured", removed[0].getExpressionWithOnlyElementHierarchy());
        assertTrue(perLevel.exists("Policy.Note"));

        final APDataCollection all = wrap(xml);
        // The default mode also removes the empty Note but keeps PolicyNumber, which has text.
        new EmptyAggregateRemover().removeEmptyAggregates(all);
        assertFalse(all.exists("Policy.Note"));
        assertTrue(all.exists("Policy.PolicyNumber"));
    }

    @Test
    void wholeEmptyStartElementIsPruned() throws Exception {
        final APDataCollection empty = wrap("<Doc><Policy><Note/><Insured><Addr/></Insured></Policy></Doc>");
        // Every child of Policy is empty, so the whole start element goes and Policy itself no
        // longer exists.
        new EmptyAggregateRemover().removeEmptyAggregates(empty);
        assertFalse(empty.exists("Policy"));

        final APDataCollection part = wrap("<Doc><Policy><PolicyNumber>P1</PolicyNumber><Insured><Addr><Zip/></Addr></Insured></Policy></Doc>");
        // Passing the acquired Insured aggregate limits pruning to that branch: Insured, with only
        // an empty Zip under Addr, is removed and PolicyNumber stays.
        final Aggregate insured = new Aggregate();
        insured.acquireFrom(part, "Policy.Insured", null);
        new EmptyAggregateRemover().removeEmptyAggregates(part, insured);
        assertFalse(part.exists("Policy.Insured"));
        assertTrue(part.exists("Policy.PolicyNumber"));
    }
}
