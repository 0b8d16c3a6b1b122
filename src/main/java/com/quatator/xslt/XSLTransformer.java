package com.quatator.xslt;

import com.quatator.pool.IPoolableObjectFactory;
import com.quatator.pool.ObjectPool;
import com.quatator.resource.Resource;
import com.quatator.shared.APException;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.xml.XMLConverter;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Used to transform xml using XSLT.
 */
public abstract class XSLTransformer implements IResourceDestroyer {

  /**
   * Size handed to each instance's own pool of Transformers.
   */
  private static final int DEFAULT_TRANSFORMER_POOL_SIZE = 3;
  private final ObjectPool<String, Transformer>         transformerPool;

  /**
   * Create a new instance of XSLTransformer.
   */
  protected XSLTransformer() {
    super();
    // Each XSLTransformer owns a separate pool, which is freed through release().
    this.transformerPool = new ObjectPool<>("TransformerPool", DEFAULT_TRANSFORMER_POOL_SIZE);
  }
  
  /**
   * Obtain a new transformer instance.
   * @param xsltResource
   * 		Contains xslt text
   * @param transformerType
   * 		Determine whether we pre-compile the supplied stylesheet or to just interpret as needed.
   * @param uriResolver
   *    custom resolver
   * @return a new XSLTransformer instance.
   * @throws IOException
   * 		ioExceptions
   * @throws TransformerConfigurationException
   * 		other issues
   */
  public static XSLTransformer load(final Resource xsltResource, final XSLTransformerType transformerType, final URIResolver uriResolver)
		  throws IOException, TransformerConfigurationException {
	  // The stream is opened for both types but read only when compiling. It is closed on every
	  // exit.
	  try (InputStream is = xsltResource.open()) {
		final TransformerFactory tFactory = TransformerFactory.newInstance();
		// The resolver is set before compiling so that includes and imports resolve while the
		// templates are built.
		tFactory.setURIResolver(uriResolver);
		// Any type other than COMPILED falls back to interpretation. A null type throws
		// NullPointerException here.
		if (transformerType.equals(XSLTransformerType.COMPILED)) {
			// Compilation errors surface here at load time rather than at the first run.
			final Templates templates = tFactory.newTemplates(new StreamSource(is, DefaultURIResolver.getSystemId(xsltResource)));
			return new CompiledXSLTransformer(templates);
		}
		// The interpreted variant keeps the resource and resolver and parses the stylesheet later,
		// once per pooled Transformer.
		return new InterpretedXSLTransformer(xsltResource, uriResolver);
	  }
  }  
    
  /**
   * Obtain a new transformer instance using the DefaultUriResolver.
   * 
   * @param xsltResource
   *                Contains xslt text
   * @param transformerType
   *                Determine whether we pre-compile the supplied stylesheet or
   *                to just interpret as needed.
   * @return a new XSLTransformer instance.
   * @throws IOException
   *                 ioExceptions
   * @throws TransformerConfigurationException
   *                 other issues
   */
  public static XSLTransformer load(final Resource xsltResource, final XSLTransformerType transformerType)
		  throws IOException, TransformerConfigurationException {
	return load(xsltResource, transformerType, DefaultURIResolver.getInstance());	  
  }

  /**
   * Obtain a new transformer instance using the DefaultUriResolver and
   * a pre-compiled stylesheet.
   * 
   * @param xsltResource
   *                Contains xslt text
   * @return a new XSLTransformer instance.
   * @throws IOException
   *                 ioExceptions
   * @throws TransformerConfigurationException
   *                 other issues
   */
  public static XSLTransformer load(final Resource xsltResource) throws IOException, TransformerConfigurationException {
	return load(xsltResource, XSLTransformerType.COMPILED);  
  }

  /**
   * Transform the supplied document using a pooled object transformer.
   * @param document
   * 		Contains xml text
   * @return
   * 		transform result
   * @throws APException
   * 		error
   * @throws TransformerException
   * 		error
   */
  public final DOMResult run(final Document document) throws APException, TransformerException {

    Transformer transformer = null;
    try {
      // The factory is passed on each reserve so that the pool can fabricate a Transformer on
      // demand.
      transformer = this.transformerPool.reserve(this.getObjectFactory());
      // Clears parameters and settings left by the previous user of this pooled instance.
      transformer.reset();
      final DOMResult domResult = new DOMResult();
      // A fresh DOMResult is created for each call, so callers never share results.
      transformer.transform(new DOMSource(document), domResult);
      return domResult;
    } catch (final TransformerException transformerException) {
      // A Transformer that failed is marked invalid in the pool before the error propagates.
      this.transformerPool.invalidate(transformer);
      throw transformerException;
    } finally {
      // Hands the Transformer back to the pool on both the success and the failure path.
      this.transformerPool.unreserve(transformer);
    }
  }

  /**
   * Transform the supplied document using a pooled object transformer.
   * @param document jdom document
   * @return jdom transform result
   * @throws APException
   * 		error
   * @throws TransformerException
   * 		error
   */
  public final org.jdom2.Document run(final org.jdom2.Document document) throws APException, TransformerException {
    
    // The document goes from JDOM to W3C DOM, through the transform, and back. The cast holds
    // because a DOMResult created without a node receives a new Document from the transformer.
    DOMResult domResult = run(XMLConverter.asW3CDocument(document));
    return XMLConverter.asJDOMDocument((Document)domResult.getNode());
  }
  
  /**
   * Child classes must able to fabricate objects.
   * @return objects
   * 		objects to be put into a pool
   */
  protected abstract IPoolableObjectFactory<String, Transformer> getObjectFactory();
  
  @Override
  public void release() throws APException {
    // Call this once the transformer is no longer needed so that the pooled Transformers are
    // freed.
    transformerPool.release();
  }
}
