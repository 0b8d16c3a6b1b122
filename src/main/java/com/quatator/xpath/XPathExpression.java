package com.quatator.xpath;

import com.quatator.shared.APException;
import com.quatator.utils.text.CoreVariableSubstitutor;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.Text;

/**
 * My extension for richer features. At the outset, this extension implements the requirement to support placeholder string
 * substitution using variables disjoint from other variables like the JDOM query or Jaxen XPath variables.
 * 
 * <pre>
 * See {@link CoreVariableSubstitutor} for details on substitution patterns which are supported.
 * </pre>
 * 
 * @param <T> the type of the Java object returned by the evaluation of the XPath expression.
 * 
 */
public final class XPathExpression<T> implements Serializable {
	
	/** For Java serialization. */
	private static final long serialVersionUID = 7781822831335420122L;
	
	/**
	 * Matches "XPATH{" up to the next "}" with no brace in between, so nested braces are not
	 * treated as one token.
	 */
	private static final Pattern MY_PATTERN = Pattern.compile("XPATH\\{[^{}]*\\}");

	// 6 is the length of the "XPATH{" token prefix
	private static final CoreVariableSubstitutor XPATH_SUBSTITUTOR = new CoreVariableSubstitutor(
			new CoreVariableSubstitutor.TokenPattern(MY_PATTERN, 6));
	
	private static final String ACQUIRE_JDOM_XPATH_INSTANCE_ISSUE = "Failed to compile XPath expression ";
	
	private static final String XPATH_EXECUTION_ISSUE = "Failed to execute XPath expression ";

	/**
	 * XPath expression string.
	 */
	private final String xPathExpression;

	/**
	 * Returns a new Expression for an XPath query using the specified expression.
	 * 
	 * @param expression <code>String</code> XPath selection expression
	 * @return an XPath expression
	 */
	public static <T> XPathExpression<T> get(String expression) {
		// No syntax check is done here. A bad expression first fails as an XPathException on
		// evaluate.
		return new XPathExpression<T>(expression);
	}
	
	/**
	 * Constructs <b>and validates</b> an XPath expression instance. A possible consequence is that if XPath variables, as permitted by JDOM,
	 * are utilized then additional steps are needed at evaluate time to define those variables.
	 * 
	 * @param expression to construct expression object from.
	 * @return a created instance.
	 */
	public static <T> XPathExpression<T> getAndValidate(String expression) {
		XPathExpression<T> xPathExpressionInstance = XPathExpression.get(expression);
		try{
			// The compiled result is discarded and never enters the pool. Compiling only surfaces
			// syntax errors early.
			XPathFactory.get().<T>compile(xPathExpressionInstance.getExpression(), null);
		} catch (XPathException xPathException) {
			// The checked XPathException becomes unchecked, so a bad expression fails at
			// construction time.
			throw new IllegalArgumentException(ACQUIRE_JDOM_XPATH_INSTANCE_ISSUE + xPathExpressionInstance.getExpression(), xPathException);
		}
		return xPathExpressionInstance;
	}

	/**
	 * Constructor.
	 * 
	 * @param xPathExpression string defining the XPath expression. If it is determined that the string contains no custom
	 * substitutions, the string is used as is.
	 */
	private XPathExpression(String xPathExpression) {
		// Substitution runs once, here, with the default value provider. The substituted string is
		// what gets compiled and is also the pool key.
		if (containsXPath(xPathExpression) ) {
			this.xPathExpression = XPATH_SUBSTITUTOR.applyVariableSubstitutions(xPathExpression, CoreVariableSubstitutor.DEFAULT_VALUE_PROVIDER);
		} else {
			this.xPathExpression = xPathExpression;
		}
	}

	/**
	 * Evaluates the data according to this expression. Both native JDOM query variables and my XPath variables using XPATH{} can be used during evaluation. 
	 * For the latter, evaluate(Object, XPathVariables) must be used instead.
	 * 
	 * @param nativeObjectContext to evaluate for criteria. For instance, evaluating an XML document / element as
	 * {@link org.jdom2.Document} /{@link org.jdom2.Element} type.
	 * @return the result of the evaluation. Cautious authors should check for the empty result list i.e. invoke List#isEmpty() before 
	 * proceeding in any usage that assumes a non-empty result. 
	 * @throws XPathException
	 * @see #evaluate(Object, XPathVariables)
	 */
	public List<T> evaluate(Object nativeObjectContext) throws XPathException {
		return evaluate(nativeObjectContext, null);
	}
	
	/**
	 * Evaluates the data according to this expression. Both native JDOM query variables and XPath variables via {@link XPathVariables} can be used during evaluation. 
	 * For the latter, xPathVariables variables must be supplied to this method.
	 * 
	 * @param nativeObjectContext to evaluate for criteria. For instance, evaluating an XML document / element as
	 * {@link org.jdom2.Document} /{@link org.jdom2.Element} type.
	 * @param xPathVariables XPathVariables
	 * @return the result of the evaluation. Cautious authors should check for the empty result list i.e. invoke List#isEmpty() before 
	 * proceeding in any usage that assumes a non-empty result. 
	 * @throws XPathException
	 * @see #evaluate(Object)
	 */
	public List<T> evaluate(Object nativeObjectContext, XPathVariables xPathVariables)  throws XPathException {
		// Starts as null so the finally block passes null if reserving failed.
		org.jdom2.xpath.XPathExpression<T> xPath = null;
		XPathFactory factory = XPathFactory.get();
		try {
			xPath = reserve(factory, xPathVariables);
			// Set only after a successful reserve. A null argument clears anything left on this
			// thread by an earlier call.
			XPathVariableStore.setVariables(xPathVariables);
		    return xPath.evaluate(nativeObjectContext);
		} catch (APException apException) {
			throw new XPathException(ACQUIRE_JDOM_XPATH_INSTANCE_ISSUE, apException, xPathExpression);
		} catch (IllegalStateException e) {
			// the instance failed during evaluation; drop it from the pool
			factory.invalidateXPathExpression(this.xPathExpression, xPath);
			// Cleared so the finally block does not hand the invalidated instance back to the
			// pool.
			xPath = null;
			throw new XPathException(XPATH_EXECUTION_ISSUE, e, xPathExpression);
		} finally {
			// Always runs, so variables never leak into a later evaluation on the same thread.
			XPathVariableStore.clearVariables();
			factory.unreserveXPathExpression(this.xPathExpression, xPath);
		}
	}
	
	/**
	 * Evaluates the data according to this expression and returns the first matching "node".
	 * 
	 * @param nativeObjectContext to evaluate for criteria. For instance, evaluating an XML document / element as
	 * {@link org.jdom2.Document} /{@link org.jdom2.Element} type.
	 * @return reference to a "node" that matches the evaluation criteria.
	 * @throws XPathException
	 * @see #evaluateFirst(Object, XPathVariables)
	 */
	public T evaluateFirst(Object nativeObjectContext) throws XPathException {
		return evaluateFirst(nativeObjectContext, null);
	}
	
	/**
	 * Evaluates the data according to this expression and returns the first matching "node".
	 * 
	 * @param nativeObjectContext to evaluate for criteria. For instance, evaluating an XML document / element as
	 * {@link org.jdom2.Document} /{@link org.jdom2.Element} type.
	 * @param xPathVariables XPathVariables
	 * @return reference to a "node" that matches the evaluation criteria.
	 * @throws XPathException
	 * @see #evaluateFirst(Object)
	 */
	public T evaluateFirst(Object nativeObjectContext, XPathVariables xPathVariables)  throws XPathException {
		org.jdom2.xpath.XPathExpression<T> xPath = null;
		XPathFactory factory = XPathFactory.get();
		try {
			xPath = reserve(factory, xPathVariables);
			XPathVariableStore.setVariables(xPathVariables);
		    // JDOM returns null when nothing matches, so callers must handle null.
		    return xPath.evaluateFirst(nativeObjectContext);
		} catch (APException apException) {
			throw new XPathException(ACQUIRE_JDOM_XPATH_INSTANCE_ISSUE, apException, xPathExpression);
		} catch (IllegalStateException e) {
			// the instance failed during evaluation; drop it from the pool
			factory.invalidateXPathExpression(this.xPathExpression, xPath);
			xPath = null;
			throw new XPathException(XPATH_EXECUTION_ISSUE, e, xPathExpression);
		} finally {
			XPathVariableStore.clearVariables();
			// Same singleton as factory above. The instance must go back under the same key it was
			// reserved with.
			XPathFactory.get().unreserveXPathExpression(xPathExpression, xPath);
		}
	}

	/**
	 * Pooled instances declare no variables, so an expression that refers to $name variables is compiled with the
	 * given ones instead. The pool ignores such an instance when it is unreserved or invalidated.
	 */
	private org.jdom2.xpath.XPathExpression<T> reserve(XPathFactory factory, XPathVariables xPathVariables) throws APException {
		if (xPathVariables != null && this.xPathExpression.indexOf('$') > -1) {
			return factory.<T> compile(this.xPathExpression, xPathVariables);
		}
		return factory.<T> reserveXPathExpression(this.xPathExpression);
	}

	/**
	 * 
	 * @param xPath Test contains custom XPATH{} tokens.
	 * @return true if XPATH content is present.
	 */
	public static boolean containsXPath(String xPath) {
		// Uses find, not matches, so one token anywhere in the string is enough.
		Matcher matcher = MY_PATTERN.matcher(xPath);
		return matcher.find();
	}
	
	/** @return String */
	public String getExpression() {
		return this.xPathExpression;
	}

	@Override
	public String toString() {
		return "XPathExpression [xPathExpression=" + this.xPathExpression + "]";
	}

	
	
	/**
	 * Utility method that normalizes a result (say a node) returned by evaluating an XPath expression.
	 * @param nodeValue result of evaluation. can be null.
	 * @return normalized result.
	 */
	public static Object normalizeXPathEvaluateResult(Object nodeValue){
		Object result;
		// Elements and Text are trimmed but attribute values are not. Null becomes "", and any
		// other result, such as a number or boolean from an XPath function, is returned unchanged.
		if (nodeValue instanceof String) {
			result = nodeValue.toString();
		} else if (nodeValue instanceof Element) {
			result = ((Element) nodeValue).getTextTrim();
		} else if (nodeValue instanceof Attribute) {
			result = ((Attribute) nodeValue).getValue();
		} else if (nodeValue instanceof Text) {
			result = ((Text) nodeValue).getTextTrim();
		} else if (nodeValue == null) {
			result = "";
		} else {
			result = nodeValue;
		}
		return result;
	}
	
	
	
}
