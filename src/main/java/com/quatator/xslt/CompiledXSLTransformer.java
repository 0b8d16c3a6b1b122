package com.quatator.xslt;

import com.quatator.pool.IPoolableObjectFactory;
import com.quatator.shared.APException;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;

/**
 * Used to transform xml using compiled XSLT.  Represents a pool of reusable objects.
 * Objects are created and reused in a thread safe manner.  Note that this object
 * implements IResourceDestroyer and must be explicitly released to avoid memory leaks.
 */
public class CompiledXSLTransformer extends XSLTransformer {
	
	  private final  CompiledXSLTransformerFactory      transformerFactory;
	
	  /**
	   * Fabricates objects from a pre-compiled stylesheet.
	   */
	  private static final class CompiledXSLTransformerFactory implements
			    IPoolableObjectFactory<String, Transformer> {

			private final Templates                    templates;

			/**
			 * Instantiate this object to fabricate instances of Transformer
			 * 
			 * @param templates
			 *                compiled xslt templates
			 */
			private CompiledXSLTransformerFactory(final Templates templates) {
			    this.templates = templates;
			}

			@Override
			public Transformer createNewPoolableObject(final String ignored) throws APException {
			    try {
                    // Each call builds a separate Transformer from the shared compiled templates.
                    // Transformer instances are not thread safe but Templates are, so every pooled
                    // object gets its own while the stylesheet is parsed only once.
                    return this.templates.newTransformer();
                } catch (TransformerConfigurationException e) {
                    // Wrapped so that configuration failures leave this method only as the
                    // declared APException.
                    throw new APException(e);
                }
			}

	  }
	
	/**
	 * Create a new instance of CompiledXSLTransformer from pre-processed stylesheet.
	 * Pre-processed templates are threadsafe.
	 * 
	 * @param templates
	 * 		Compiled XSLT templates
	 */
	CompiledXSLTransformer(final Templates templates) {
		super();
		// One factory for each instance, bound to these templates for its lifetime. The base class
		// pool reaches it through getObjectFactory.
		this.transformerFactory = new CompiledXSLTransformerFactory(templates);
	}

	@Override
	protected IPoolableObjectFactory<String, Transformer> getObjectFactory() {
		return this.transformerFactory;
	}

}
