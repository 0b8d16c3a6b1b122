package com.quatator.xpath;

import com.quatator.threading.ApplicationContextStore;

/**
 * Per thread storage of XPath variable references.
 *
 */
public class XPathVariableStore extends ApplicationContextStore<XPathVariables> {

    /**
     * One shared store whose item is held per thread, as the class describes.
     */
    private static final XPathVariableStore CONTEXT_STORE = new XPathVariableStore();
    
	/**
	 * Constructor.
	 */
	public XPathVariableStore() {
		super(XPathVariables.class.getName());
	}
	
	/**
	 * @return true if thread local variable exists.
	 */
	public static boolean hasVariables(){
		return CONTEXT_STORE.exists();
	}
	
	/**
	 * @return XPathVariables
	 */
	public static XPathVariables getVariables(){
		return CONTEXT_STORE.getItem();
	}
	
	/**
	 * Stores the variables; a null instance clears them.
	 * @param newInstance
	 */
	public static void setVariables(XPathVariables newInstance){
		// Null is never stored. It clears instead, so hasVariables reports false afterwards.
		if (newInstance != null){
			CONTEXT_STORE.setItem(newInstance);
		}
		else{
			clearVariables();
		}
	}
	
	/**
	 * removes access to variables.
	 */
	public static void clearVariables(){
		CONTEXT_STORE.clear();
	}

}
