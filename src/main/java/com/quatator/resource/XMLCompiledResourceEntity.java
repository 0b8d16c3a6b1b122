package com.quatator.resource;

import org.jdom2.Document;

/**
 * Builds on CompiledResourceEntity by adding support for XML based resources.
 * 
 *
 */
public class XMLCompiledResourceEntity extends CompiledResourceEntity {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 6516915010076458367L;
	
	/**
	 * The resource's document.
	 */
	private Document document;

	/**
	 * Builds our source and document members.
	 * 
	 * @param resource
	 *            the sourcing resource instance.
	 * @param document
	 *            An instance of Document.
	 */
	public XMLCompiledResourceEntity(final Resource resource, final Document document) {
		super(resource);
		this.document = document;
	}

	/**
	 * Gets the value of the field 'document'.
	 * 
	 * @return the document.
	 */
	public Document getDocument() {
		return this.document;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quatator.resource.CompiledResourceEntity#getCompiledObject()
	 */
	@Override
	public Object getCompiledObject() {
		// Returns the same Document that getDocument() returns; no copy is made.
		return getDocument();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quatator.resource.CompiledResourceEntity#setCompiledObject(
	 * java.lang.Object)
	 */
	@Override
	public void setCompiledObject(final Object compiledObject) {
		// A non-Document argument throws ClassCastException. A null argument is stored, and
		// getDocument() then returns null.
		this.document = (Document) compiledObject;
	}
}
