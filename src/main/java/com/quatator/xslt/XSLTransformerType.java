package com.quatator.xslt;

/**
 * Defines the kinds of transformers.
 *
 */
public enum XSLTransformerType {
/**
 * Flag to indicate that a transformer should pre-compile the supplied stylesheet.
 */
COMPILED,
/**
 * Flag to indicate that a transformer should just carry the supplied xslt source and transform on the fly.
 */
INTERPRETED};
