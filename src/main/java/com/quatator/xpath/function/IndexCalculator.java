package com.quatator.xpath.function;

import com.quatator.domXML.Index;
import com.quatator.domXML.index.IIndexManager;
import com.quatator.domXML.index.IndexStore;

public final class IndexCalculator {
	private IndexCalculator() {
	}
	
	/**
	 * Returns the current index of the given element path.
	 * @param elementPath the element path, either dotted or slash separated
	 * @return the last index of the current index state, or -1 if there is none
	 */
	public static int getCurrentIndex(String elementPath) {
		IIndexManager indexMgr = IndexStore.getIndexManager();
		// With no index manager in the store, this reports -1 instead of failing.
		if (indexMgr == null) 
			return -1;

		String normalizedElementPath = elementPath;
		if(elementPath.contains("/")){
			// e.g. /menu1/list/item: turn slashes into dots and escape any dots already present
			String tempPath = elementPath.replace(".", "~");
			tempPath = tempPath.replace("/", ".");
			// Example: "/menu.x/item" becomes "/menu~x/item", then ".menu~x.item", then
			// ".menu\.x.item". A leading slash leaves a leading dot.
			normalizedElementPath = tempPath.replace("~", "\\.");
		}
		
		Index index = indexMgr.getCurrentIndex(normalizedElementPath);
		if (index .hasIndexState())  {
			int[] indices = index.getIdArray();
			// The last id in the array is returned.
			return indices[indices.length-1];
		}
		return -1;
		
	}

}
