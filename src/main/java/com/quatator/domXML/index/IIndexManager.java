package com.quatator.domXML.index;

import com.quatator.domXML.Index;

/**
 * Supplies the current index for an XPath. It is registered per context through IndexStore.
 */
public interface IIndexManager {

    /**
     * Retrieves the current index (from the underlying restriction mechanism)
     *
     * @param xPath - The XPath of element to retrieve the index of.
     * @return the current index, <code>null</code> if index doesn't exist
     */
    Index getCurrentIndex(String xPath);
}
