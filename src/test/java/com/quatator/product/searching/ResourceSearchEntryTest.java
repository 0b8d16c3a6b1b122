/*
 * Tests how a resource search entry matches selection criteria and how its basis compares. A basis
 * with a null entity type matches any entity type, and only the resource type decides the match.
 */
package com.quatator.product.searching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.product.EntityType;
import com.quatator.resource.ResourceType;

import org.junit.jupiter.api.Test;

class ResourceSearchEntryTest {

    @Test
    void matchesByResourceTypeWithNullEntityTypeAsWildcard() {
        // The basis names TDF and no entity type.
        final ResourceSearchEntry entry = new ResourceSearchEntry(null, new Basis(ResourceType.TDF, null), "x.Provider");
        assertTrue(entry.matches(new SelectionCriterion(new EntityReference(ResourceType.TDF, EntityType.PAGE))));
        // Same entity type but a different resource type, so no match.
        assertFalse(entry.matches(new SelectionCriterion(new EntityReference(ResourceType.VIEW, EntityType.PAGE))));
    }

    @Test
    void equalBasesShareHashCode() {
        final Basis wildcard = new Basis(ResourceType.TDF, null);
        final Basis page = new Basis(ResourceType.TDF, EntityType.PAGE);
        assertEquals(wildcard, page);
        // Equal objects need equal hash codes, or a hash-based collection could miss one of the
        // two bases.
        assertEquals(wildcard.hashCode(), page.hashCode());
    }
}
