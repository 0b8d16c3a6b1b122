package com.quatator.xslt;

import com.quatator.pool.IPoolableObjectFactory;
import com.quatator.resource.Resource;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * Used to transform xml using interpreted XSLT.
 */
public final class InterpretedXSLTransformer extends XSLTransformer {

	private final InterpretedXSLTransformerFactory transformerFactory;
	
	  /**
	   * Fabricates objects from an xslt resource.
	   */
	  private static final class InterpretedXSLTransformerFactory implements
	                                                              IPoolableObjectFactory<String, Transformer> {
	
	    private final Resource                     xsltResource;
	    private final URIResolver                  uriResolver;
	
	    /**
	     * Instantiate this object.
	     * 
	     * @param xsltResource
	     *                xslt resource
	     * @param uriResolver
	     *                custom resolver
	     */
	    private InterpretedXSLTransformerFactory(final Resource xsltResource, final URIResolver uriResolver) {
	      super();
	      this.xsltResource = xsltResource;
	      this.uriResolver = uriResolver;
	    }
	
	    @Override
	    public Transformer createNewPoolableObject(final String ignored) throws APException {
	      // The stylesheet is reopened and reparsed for every new pooled Transformer. The stream
	      // is closed once the Transformer is built or creation fails.
	      try (InputStream is = this.xsltResource.open()) {
	        // The processor class is read from application properties on each creation, with the
	        // Xalan processor factory as the default.
	        String xsltInterpreterProcessorFactoryClassName = AppProperties.getAppProperties().getStringProperty(
	            "application.xslt_interpreter_processor_factory_classname",
	            "org.apache.xalan.processor.TransformerFactoryImpl");
	
	        // A null class loader makes JAXP load the named factory through the context class
	        // loader.
	        TransformerFactory tFactory = TransformerFactory.newInstance(xsltInterpreterProcessorFactoryClassName, null);
	        // Set before newTransformer so that imports and includes in the stylesheet resolve
	        // through the supplied resolver.
	        tFactory.setURIResolver(this.uriResolver);
	        // The system id (the class-path URL of a class-path resource) gives relative references a base to
	        // resolve against.
	        return tFactory.newTransformer(new StreamSource(is, DefaultURIResolver.getSystemId(this.xsltResource)));
	        
	      } catch (IOException|TransformerConfigurationException exception) {
	        throw new APException(exception);
	      }
	    }
	  }

	/**
	 * Create a new instance of InterpretedXSLTransformer from an xslt resource.  Templates
	 * will be interpreted on the fly.
	 * @param xsltResource
	 * 		Contains xslt text
	 * @param uriResolver 
	 * 		custom resolver
	 */
	InterpretedXSLTransformer(final Resource xsltResource, final URIResolver uriResolver) {
		super();
		this.transformerFactory = new InterpretedXSLTransformerFactory(xsltResource, uriResolver);
	}

	@Override
	protected IPoolableObjectFactory<String, Transformer> getObjectFactory() {
		return this.transformerFactory;
	}

}
