/*
 * Runs one XSLT stylesheet over a data collection's document and puts the result back in its
 * place. The stylesheet path joins the base transformer path's resource id to the step's
 * xsltResourceId attribute. When resource staleness is not watched, one XSLTransformer is loaded
 * at construction and reused by every transform call. Otherwise a fresh one is loaded for each
 * call and released right after it, so stylesheet edits are picked up. release frees only the
 * cached instance.
 */
package com.quatator.domXML.transform;

import com.quatator.domXML.APDataCollection;
import com.quatator.logging.LoggingManager;
import com.quatator.resource.FileResource;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceException;
import com.quatator.shared.APException;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.utils.AppProperties;
import com.quatator.xslt.XSLTransformer;
import com.quatator.xslt.XSLTransformerType;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * The XSLT based transformer's implementation of
 * <code>{@link IAPDataCollectionTransformer}</code>.
 *
 */
public class XSLTBasedTransformer extends BaseTransformer implements IResourceDestroyer {

	private static final Logger LOGGER = LoggingManager.getLogger(XSLTBasedTransformer.class.getPackage().getName());

	private static final long serialVersionUID = -2259342611397234405L;

	/**
	 * Null when staleness is watched; also null after deserialization because the field is
	 * transient, so transform then loads per call.
	 */
	private final transient XSLTransformer xslTransformer;
	private final Resource styleSheet;
	private final XSLTransformerType xslTransformerType;

	/**
	 * Constructor.
	 *
	 * @param transformerStep
	 *            the configuration element.
	 * @param transformerPath
	 *            the base path for the transformer path (for creation of the
	 *            transformer path).
	 *
	 * @throws ResourceException
	 *             if problems occur.
	 */
	public XSLTBasedTransformer(final Element transformerStep, final Resource transformerPath)
			throws ResourceException {
		super(transformerStep, transformerPath);

		// For example, a base resource id of "base" and an xsltResourceId of "a.xsl" give "base" +
		// File.separator + "a.xsl".
		this.styleSheet = new FileResource(
				transformerPath.getResourceId() + File.separator + transformerStep.getAttributeValue("xsltResourceId"));

		// Without the attribute COMPILED is used; a value naming no constant throws
		// IllegalArgumentException.
		this.xslTransformerType = XSLTransformerType
				.valueOf(transformerStep.getAttributeValue("xslTransformerType", XSLTransformerType.COMPILED.name()));

		// Loading here makes a broken stylesheet fail at configuration load rather than at the
		// first transform.
		if (!AppProperties.getAppProperties().shouldWatchForResourceStaleness("XSLT.resource_repository_mode")) {
			this.xslTransformer = createXSLTTransformer();
		}
		else {
			this.xslTransformer = null;
		}
	}

	/**
	 * Create the transformer for XSLT processing.
	 *
	 * @return the transformer for XSLT processing.
	 *
	 * @throws ResourceException if problems occur.
	 */
	private XSLTransformer createXSLTTransformer() throws ResourceException {
		try {
			return XSLTransformer.load(this.styleSheet, this.xslTransformerType);
		}
		catch (final IOException | TransformerConfigurationException exception) {
			// The stylesheet is logged because the wrapped exception may not name which resource
			// failed.
			LOGGER.severe(String.format("XSLT configuration issue in XSLT resource: %s", this.styleSheet));

			throw new ResourceException(exception);
		}

	}

	/**
	 * Gets the XSLT transformer.
	 *
	 * @return the transformer.
	 */
	private XSLTransformer getTransformer() throws ResourceException {
		if (this.xslTransformer != null) {
			return this.xslTransformer;
		}

		return createXSLTTransformer();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.quatator.domXML.transform.IAPDataCollectionTransformer#transform
	 * (com.quatator.domXML.APDataCollection,
	 *      com.quatator.domXML.transform.TargetFormat,
	 *      org.jdom2.Element)
	 */
	@Override
	public void transform(final APDataCollection dataCollection, final TargetFormat targetFormat,
			final Element customParameters)
			throws APDataCollectionTransformationException {

		try {
			final XSLTransformer transformer = getTransformer();

			try {
				final Document output = transformer.run(dataCollection.getDocument());

				// The view type is read back from the collection so that it stays unchanged while
				// the document is replaced.
				dataCollection.setDocument(output, dataCollection.getViewType(), false);
			}
			finally {
				// Only a per-call instance is released here; the cached one must stay usable for
				// later runs.
				if (this.xslTransformer == null) {
					transformer.release();
				}
			}
		}
		catch (final TransformerException | APException exception) {
			// Checked failures from loading, running or storing the output all reach the caller as
			// one exception type.
			throw new APDataCollectionTransformationException(exception);
		}

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.quatator.domXML.transform.BaseTransformer#toString()
	 */
	@Override
	public String toString() {
		final StringBuilder stateAsString = new StringBuilder(super.toString());
		stateAsString.append(", XSLT resource id: ");
		stateAsString.append(this.styleSheet);
		return stateAsString.toString();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.quatator.shutdown.IResourceDestroyer#release()
	 */
	@Override
	public void release() throws APException {
		// Per-call instances are already released in transform, so only the cached one is left to
		// free.
		if (this.xslTransformer != null) {
			this.xslTransformer.release();
		}
	}

}
