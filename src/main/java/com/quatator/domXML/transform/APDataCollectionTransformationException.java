package com.quatator.domXML.transform;

import com.quatator.shared.APException;

/**
 * The APDataCollectionTransformationException is thrown by the
 * {@link IAPDataCollectionTransformer} classes' <code>transform</code> methods
 * when a transformation operation fails.
 */
public class APDataCollectionTransformationException extends APException {

	/**
	 * Serialization version identifier; keep it unchanged while the serialized form stays
	 * compatible, since changing it makes earlier serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1165850860836697577L;

	/**
	 * The empty constructor.
	 */
	public APDataCollectionTransformationException() {
		super();
	}

	/**
	 * The convenience constructor to build an exception with the
	 * supplied <code>message</code> parameter.
	 *
	 * @param message
	 *            the message to use in building the exception.
	 */
	public APDataCollectionTransformationException(final String message) {
		super(message);
	}

	/**
	 * The convenience constructor to build an exception with the
	 * supplied <code>cause</code> parameter.
	 *
	 * @param cause
	 *            the cause to use in building the exception.
	 */
	public APDataCollectionTransformationException(final Throwable cause) {
		// The Java and link transformers use this to wrap factory and repository failures, so
		// callers of transform handle only this one checked type.
		super(cause);
	}

	/**
	 * The convenience constructor to build an exception with the
	 * supplied <code>message</code> and <code>cause</code> parameter.
	 *
	 * @param message
	 *            the message to use in building the exception.
	 * @param cause
	 *            the cause to use in building the exception.
	 */
	public APDataCollectionTransformationException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
