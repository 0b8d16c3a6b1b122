package com.quatator.xpath;

import com.quatator.factory.GenericFactory;
import com.quatator.logging.ExceptionLogger;
import com.quatator.pool.IPoolableObjectFactory;
import com.quatator.pool.ObjectPoolManager;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.xpath.jaxen.JaxenXPathFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Namespace;
import org.jdom2.filter.Filters;

/**
 * A factory responsible for returning configured instances of XPath expressions.
 * Configuration consists of: <br>
 * <ul>
 * <li>declaring namespaces which can be used in the expressions and
 * <li>registering new functions.
 * </ul>
 * 
 */
public abstract class XPathFactory implements IResourceDestroyer{
	
	private final org.jdom2.xpath.XPathFactory jdomXPathFactory;
	
	/**
	 * Static fields initialise in textual order, so this is filled before SINGLETON is created. It
	 * is read from configuration only once.
	 */
	private static final Namespace[] NAMESPACES = getNamespaces();
	
	private final ObjectPoolManager<String, org.jdom2.xpath.XPathExpression<?>> xPathPoolMgr;
	
	/**
	 * Creates the pooled XPath expression instances by compiling the expression string.
	 */
	private static class XPathExpressionObjectFactory implements IPoolableObjectFactory<String, org.jdom2.xpath.XPathExpression<?>>{

		@Override
		public org.jdom2.xpath.XPathExpression<?> createNewPoolableObject(
				String xPath) throws XPathException {
			// The nested class is static and has no enclosing instance, so every pool compiles
			// through the singleton's JDOM factory.
			return SINGLETON.compile(xPath, null);
		}
		
	}
	
	private final XPathExpressionObjectFactory xPathExpressionObjectFactory = new XPathExpressionObjectFactory();
	
	/**
	 * Constructor.
	 * @param jdomXPathFactory
	 */
	public XPathFactory(org.jdom2.xpath.XPathFactory jdomXPathFactory) {
		// Compiled instances are pooled, keyed by the expression string they came from.
		this.xPathPoolMgr = new ObjectPoolManager<String, org.jdom2.xpath.XPathExpression<?>>(3, "XPathInstance.Pool");
        // Registered so that release() drains the pool at application shutdown.
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().register(this);
        this.jdomXPathFactory = jdomXPathFactory;
	}
	
	/**
	 * Get an XPath expression instance for repeated use. Any instance returned via a call to this method must match a corresponding call
	 * to {@link #unreserveXPathExpression(String, org.jdom2.xpath.XPathExpression)} after use in the calling thread.
	 * Be sure to follow the Javadoc advice to address JDOM 2 thread safety issue at http://www.jdom.org/docs/apidocs/org/jdom2/xpath/XPathExpression.html 
	 * @param xPathExpression string to compile.
	 * @return XPathExpression
	 * @throws APException
	 */
	@SuppressWarnings("unchecked")
	public <T> org.jdom2.xpath.XPathExpression<T> reserveXPathExpression(String xPathExpression) throws APException{
		// The cast is unchecked. Results are compiled with a pass-through filter, so a wrong T
		// only shows as a ClassCastException where the caller uses the result.
		return (org.jdom2.xpath.XPathExpression<T>) xPathPoolMgr.reserve(xPathExpression, this.xPathExpressionObjectFactory);
	}

	/**
	 * Returns an XPath expression instance back to the pool.
	 * @param xPath string that originated the instance.
	 * @param xPathExpression to return to the pool.
	 */
	public <T> void unreserveXPathExpression(String xPath, org.jdom2.xpath.XPathExpression<T> xPathExpression){
		xPathPoolMgr.unreserve(xPath, xPathExpression);
	}
	
	/**
	 * Results in a removal of the XPath expression instance from the pool without replacement.
	 * @param xPath string that originated the instance.
	 * @param xPathExpression to remove from the pool.
	 */
	public <T> void invalidateXPathExpression(String xPath, org.jdom2.xpath.XPathExpression<T> xPathExpression){
		this.xPathPoolMgr.invalidate(xPath, xPathExpression);
	}


	
	@Override
	public void release() throws APException {
		xPathPoolMgr.release();
	}

	/**
	 * Returns the namespace registered under the given prefix. An unknown prefix returns <code>{@link Namespace#NO_NAMESPACE}</code>.
	 * @param prefix 
	 * @return defined namespace.
	 */
	public static Namespace getNamespace(String prefix) {
	    for (Namespace namespace : NAMESPACES) {
	        // The first match wins. The default "ap" namespace is added first, so a configured
	        // entry with the same prefix is never returned. A null prefix throws
	        // NullPointerException.
	        if (prefix.equals(namespace.getPrefix())) {
	        	return namespace;
	        }
	    }
	    return Namespace.NO_NAMESPACE;
	}
	
	private static Namespace[] getNamespaces() {
	    List<Namespace> namespaces = new ArrayList<Namespace>();
	
	    // add the default namespaces
	    namespaces.add(IXPathConstants.QUATATOR_NS);
	
	    // read other custom XPath namespaces from the configuration file
	    List<String> otherNamespaces = AppProperties.getAppProperties().getPropertyAsTokens(
	                                       "application.xpath_namespaces", null, false);
	    for (String namespace :  otherNamespaces) {
	        // Each configured token is "prefix,uri", for example "p,urn:x". Text after a second
	        // comma is ignored. A token with no comma throws ArrayIndexOutOfBoundsException while
	        // the class initialises.
	        String[] prefixAndURI = namespace.split(",");
	        Namespace otherNamespace = Namespace.getNamespace(prefixAndURI[0], prefixAndURI[1]);
	
	        namespaces.add(otherNamespace);
	    }
	
	    return ArrayHelper.copyToArray(namespaces, Namespace.class);
	}
	
	/**
	 * Returns a new Expression for an XPath query using the specified expression.
	 * 
	 * @param xPath <code>String</code> XPath selection expression
	 * @param variables the variables the expression can refer to as $name, or $prefix:name for a name in a declared
	 * namespace; null for none
	 * @return an XPath expression
	 */
	@SuppressWarnings("unchecked")
	<T> org.jdom2.xpath.XPathExpression<T> compile(String xPath, XPathVariables variables) throws XPathException{
		try {
			// JDOM resolves only the variables declared when compiling, keyed "prefix:name".
			Map<String, Object> declaredVariables = new HashMap<String, Object>();
			if (variables != null) {
				for (Map.Entry<QualifiedName, Object> variable : variables.entrySet()) {
					String prefix = variable.getKey().getNamespace().getPrefix();
					declaredVariables.put((prefix.isEmpty() ? "" : prefix + ':') + variable.getKey().getLocalName(), variable.getValue());
				}
			}
			// The pass-through filter keeps every result type. All configured namespaces are
			// declared on each compiled expression.
			return (org.jdom2.xpath.XPathExpression<T>) this.jdomXPathFactory.compile(xPath, Filters.fpassthrough(), declaredVariables, NAMESPACES);
		}
		catch(IllegalArgumentException iaException){
			throw new XPathException("Unparsable XPath expression", iaException, xPath);
		}
	}
	
	/**
	 * Registers a function that can be used by JDOM.
	 * @param namespacePrefix to use for isolation.
	 * @param functionName name of the function.
	 * @param functionImplementation function to execute.
	 * @param parameterTypes optional. array of types that describe the signature of the function for overload discrimination.
	 */
	public abstract void registerCustomFunction(
            final String namespacePrefix,
            final String functionName,
            final Object functionImplementation,
            final String ... parameterTypes);
	
	
    /**
     * Created after NAMESPACES, so the namespaces are ready before any factory exists.
     */
    private static final XPathFactory SINGLETON = create();

    /**
     * Return the one instance of the XPath factory
     * @return XPathFactory
     */
	public static final XPathFactory get() {
		return SINGLETON;
	}
    

    private static XPathFactory create() {
    	XPathFactory xPathFactory;
    	try {
			// The implementation class is configurable. JaxenXPathFactory is the default.
			xPathFactory = (XPathFactory) GenericFactory.create(
			        "application.xpath_factory_class_name",
			        "com.quatator.xpath.jaxen.JaxenXPathFactory");
		} catch (APException apException) {
			ExceptionLogger.log(apException, XPathFactory.class,
					"create");
			xPathFactory = new JaxenXPathFactory();
		}
    	return xPathFactory;
    }
	
}
