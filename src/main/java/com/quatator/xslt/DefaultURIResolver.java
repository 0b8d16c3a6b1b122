package com.quatator.xslt;

import com.quatator.logging.LoggingManager;
import com.quatator.resource.FileResource;
import com.quatator.resource.Resource;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * This is our default implementation of URIResolver.
 */
public final class DefaultURIResolver implements URIResolver {

	private static final Logger LOGGER = LoggingManager.getLogger(DefaultURIResolver.class.getPackage().getName());
	
	private static final URIResolver SINGLETON = new DefaultURIResolver();
	
  	/**
  	 *  Get the singleton instance.
  	 * @return the singleton instance
  	 */
  	public static URIResolver getInstance() {
  		return SINGLETON;
  	}
  	
  	private DefaultURIResolver() {}

	/**
  	 * Implementation that will attempt to resolve the requirement URL.  If the required URL
  	 * is not found, this implementation will attempt to resolve the same resource using the
  	 * base URL.
  	 * @param href
  	 * 		resource reference
  	 * @param base
  	 * 		base reference for the href parameter.
	 * @see javax.xml.transform.URIResolver#resolve(java.lang.String, java.lang.String)
	 */
	@Override
	public Source resolve(final String href, final String base) throws TransformerException {
	  
		if (LOGGER.isLoggable(Level.FINE)) {
			  LOGGER.fine(String.format("HREF=%s, BASE=%s", href, base));
		}
		
		// The href is tried as given first. It is resolved against the base only when that
		// resource is unavailable.
		FileResource resolvedResource = new  FileResource(href);
		
		if (!resolvedResource.isAvailable()) {
			File furtherQualifiedHRef;
			if (FileResource.isURL(base)) {
				try {
					URL url = new URL(base);
					// Only the directory of the base matters. For base file:/x/main.xsl and href
					// inc.xsl, the candidate becomes /x/inc.xsl.
					String parent = new File(url.getPath()).getParent();
					// URL paths keep percent escapes, so a space arrives as %20 and must be
					// decoded before File can locate the directory.
					parent = URLDecoder.decode(parent, "UTF-8");
					furtherQualifiedHRef = new File(parent, resolvedResource.getResourceId());
				} catch (MalformedURLException | UnsupportedEncodingException e) {
					throw new TransformerException(e);
				}
			} else {
				// A base that is not a URL is used directly as the parent directory, not as a file
				// whose parent is taken.
				furtherQualifiedHRef = new File(base, resolvedResource.getResourceId());
			}
			// The same resource object is reinitialized with the absolute candidate path, so later
			// logging and the returned source use it.
			resolvedResource.initialize(furtherQualifiedHRef.getAbsolutePath());
			if (!resolvedResource.isAvailable()) {
				// If both lookups fail, the transform stops here instead of returning null, which
				// would let the processor fall back to its own resolution.
				throw new TransformerException(String.format("Unable to access imbedded XSLT here: %s", resolvedResource));
			}
		} 
		
		if (LOGGER.isLoggable(Level.FINE)) {
			  LOGGER.fine(String.format("Resolved accessible XSLT at %s", resolvedResource));
		}
			
		return new StreamSource(getSystemId(resolvedResource));
	}

	/**
	 * Returns the system id of a stylesheet. A class-path resource gets its class-path URL, so that its
	 * includes resolve beside it rather than against the working directory.
	 * @param resource the stylesheet
	 * @return the URL of a class-path resource, else its resource id
	 */
	static String getSystemId(final Resource resource) {
		URL url = null;
		if (resource.getLoadMethod() == Resource.LoadMethod.AS_RESOURCE && !FileResource.isURL(resource.getResourceId())) {
			url = DefaultURIResolver.class.getClassLoader().getResource(resource.getResourceId());
		}
		return url == null ? resource.getResourceId() : url.toExternalForm();
	}
}
