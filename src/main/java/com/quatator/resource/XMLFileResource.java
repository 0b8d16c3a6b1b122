package com.quatator.resource;

import com.quatator.shared.APException;
import com.quatator.utils.ArrayHelper;
import com.quatator.xml.JDOMFactory;
import com.quatator.xml.XMLOutputterFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

/**
 * Extends FileResource by adding specialized operations for XML based files.
 *
 */
public class XMLFileResource extends FileResource {

	/**
	 * 
	 */
	private static final long serialVersionUID = 2490652026388848693L;

	/**
	 * An empty resource array.
	 */
	private static final XMLFileResource[] NO_RESOURCES = new XMLFileResource[0];

	/**
	 * Constructs an unassigned instance.
	 */
	public XMLFileResource() {
	}

	/**
	 * Constructs with the assigned relativeResourceId.
	 * 
	 * @param fileResourceId
	 *            the relative document Id
	 */
	public XMLFileResource(final String fileResourceId) {
		super(fileResourceId);
	}

	/**
	 * Creates an array of XMLFileResource instances based on the provided array
	 * of resourceIds.
	 * 
	 * @param fileResourceIds
	 *            The resourceIds to search for.
	 * @return An array of XMLFileResource instances.
	 */
	public static XMLFileResource[] getXMLFileResources(final String[] fileResourceIds, final String directory) {
		// fileResourceIds must not be null, because its length sizes the typed result array.
		return (XMLFileResource[]) getResources(fileResourceIds, directory, XMLFileResource.class, new XMLFileResource[fileResourceIds.length], NO_RESOURCES);
	}

	/**
	 * Creates an array of XMLFileResource instances based on the provided list
	 * of resourceIds.
	 * 
	 * @param fileResourceIds
	 *            The resourceIds to search for.
	 * @return An array of XMLFileResource instances.
	 */
	public static XMLFileResource[] getXMLFileResources(final List<String> fileResourceIds, final String directory) {
		// The list is copied into a String array and handed to the array overload.
		String[] resourceIds = ArrayHelper.copyToArray(fileResourceIds, String.class);
		return getXMLFileResources(resourceIds, directory);
	}

	/**
	 * Returns the actual XML document instance for an XML file resource.
	 * 
	 * @return The actual XML document instance for an XML file resource.
	 * @throws ResourceException
	 */
	public Document readXMLBasedResource() throws ResourceException {
		// try-with-resources closes the stream opened here after parsing, even when parsing fails.
		// Parse errors arrive already tagged with the resource id by read(InputStream).
		try (final InputStream istream = open()) {
			return (Document) read(istream);
		} catch (final IOException exception) {
			throw new ResourceException("Issue reading file: " + getResourceId(), exception);
		}
	}

	/**
	 * Returns the actual XML document instance from an input stream.
	 * 
	 * @param inputStream
	 * @return The actual XML document instance for an XML file resource.
	 * @throws ResourceException
	 */
	public static Document readXMLBasedResource(final InputStream inputStream) throws ResourceException {
		return readXMLStream(inputStream);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quatator.resource.FileResource#read()
	 */
	@Override
	public Object read() throws ResourceException {
		return readXMLBasedResource();
	}

	/**
	 * Parses the stream into a document; zip entry streams are buffered in
	 * memory first.
	 * 
	 * @param inputStream
	 * @return
	 * @throws ResourceException
	 */
	private static Document readXMLStream(InputStream inputStream) throws ResourceException {
		try {
			// On a ZipInputStream, read() returns -1 at the end of the current entry. Only that
			// entry is copied into memory, in 16 KB chunks, and the parser gets the copy, so it
			// can neither close nor advance the zip stream.
			if (inputStream instanceof ZipInputStream) {
				byte tempBuffer[] = new byte[16384];
				int bytesRead = 0;
				final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {
					while ((bytesRead = inputStream.read(tempBuffer)) != -1) {
						bos.write(tempBuffer, 0, bytesRead);
					}
				} catch (final IOException e) {
					// This ResourceException is not caught by the outer catch, so it reaches the
					// caller unchanged.
					throw new ResourceException(e);
				}
				inputStream = new ByteArrayInputStream(bos.toByteArray());
			}
			// The builder is reserved from the shared JDOMFactory and handed back in finally, even
			// when build throws.
			final SAXBuilder saxBuilder = JDOMFactory.get().reserveSAXBuilder();
			try {
				return saxBuilder.build(inputStream);
			} catch (final IOException exception) {
				throw new ResourceException(exception);
			} finally {
				JDOMFactory.get().unreserveSAXBuilder(saxBuilder);
			}
		} catch (JDOMException | APException exception) {
			// Parse errors and APException from reserving or returning the builder both become
			// ResourceException.
			throw new ResourceException("XML parsing issue encountered against resource.", exception);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quatator.resource.FileResource#read(java.io.InputStream)
	 */
	@Override
	public Object read(final InputStream inputStream) throws ResourceException {
		try {
			return readXMLStream(inputStream);
		} catch (final ResourceException exception) {
			// Wraps again to add the resource id, so a parse error reaches callers nested two
			// levels deep.
			throw new ResourceException("XML parsing issue against resource: " + getResourceId(), exception);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.quatator.resource.FileResource#write(java.lang.Object, java.io.OutputStream)
	 */
	@Override
	public void write(final Object object, final OutputStream outputStream) throws ResourceException {
		try {
			final Document document = (Document) object;
			// Output uses a two-space indent. The stream is not closed here; the caller owns it. A
			// non-Document object throws ClassCastException, which is not wrapped.
			final XMLOutputter outputter = XMLOutputterFactory.create("  ", true);
			outputter.output(document, outputStream);
		} catch (final IOException ioException) {
			throw new ResourceException(ioException);
		}
	}
}
