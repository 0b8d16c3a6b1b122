/*
 * Checks that the XPath index calculator reads positions from the index manager held in the static
 * IndexStore: -1 with none set, 3 from an installed Index holding {0, 3}, cleared in finally so no
 * later test sees it.
 */
package com.quatator.domXML.index;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatator.domXML.Index;
import com.quatator.xpath.function.IndexCalculator;

import org.junit.jupiter.api.Test;

class IndexStoreTest {

    @Test
    void calculatorReadsInstalledIndexManager() {
        assertEquals(-1, IndexCalculator.getCurrentIndex("Policy.Vehicle"));
        IndexStore.setIndexManager(path -> new Index(path, new int[] {0, 3}));
        try {
            assertEquals(3, IndexCalculator.getCurrentIndex("/Policy/Vehicle"));
        } finally {
            IndexStore.clearIndexManager();
        }
    }
}
