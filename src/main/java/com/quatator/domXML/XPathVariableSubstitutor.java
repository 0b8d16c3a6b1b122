/*
 * Resolves the variables in an element path by looking up each token as a field value of an
 * APDataCollection at a stored index array, and returns the path unchanged when it has no
 * variables.
 */
package com.quatator.domXML;

import com.quatator.utils.text.VariableSubstitutor;

public class XPathVariableSubstitutor extends VariableSubstitutor {
    private final APDataCollection dataCollection;
    private int[] indices;

    public XPathVariableSubstitutor(APDataCollection dataCollection, int[] indices) {
        this.dataCollection = dataCollection;
        cloneIndices(indices);
    }

    @Override
    protected String getTokenValue(String token) {
        return this.dataCollection.getFieldValue(token, this.indices, null);
    }

    public static String normalizeXPath(String elementPath, APDataCollection dataCollection, int[] indices) {

        // When there are no variables, no substitutor is built.
        if (containsVariables(elementPath)) {
            return (new XPathVariableSubstitutor(dataCollection, indices)).normalize(elementPath);
        } else {
            return elementPath;
        }
    }

    /**
     * Stores a copy so later changes to the caller's array don't alter lookups; null stays null.
     */
    private void cloneIndices(int[] index) {
        if (index != null) {
            this.indices = index.clone();
        } else {
            this.indices = null;
        }
    }

    public void setIndices(int[] indices) {
        cloneIndices(indices);
    }
}
