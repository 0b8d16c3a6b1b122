package com.quatator.xml;

import com.quatator.shared.APException;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.DOMBuilder;
import org.jdom2.output.DOMOutputter;

/**
 * This class provides XML conversion methods between W3C Document and JDOM Documents.<br>
 * 
 */
public final class XMLConverter 
{

	private XMLConverter()
	{
		//prevent instantiation
	}
	
	/**
	 * Convert a W3C Document to JDOM Document
	 * @param document
	 * The W3C Document.
	 * @return
	 * JDOM Document.
	 */	
	public static Document asJDOMDocument( final org.w3c.dom.Document document )
	{
		// A new builder is made per call, so no builder state is shared between callers of this
		// static method.
		DOMBuilder domB = new DOMBuilder();
		return domB.build( document );
	}
	
	/**
	 * Convert a JDOM Document to W3C Document
	 * @param document
	 * The JDOM Document.
	 * @return
	 * W3C Document.
	 * @throws APException
	 * If JDOMException occurs.
	 */
	public static org.w3c.dom.Document asW3CDocument( final Document document ) throws APException
	{
		try                                          
		{                                            
			// A new outputter is made per call. JDOMException is rethrown wrapped in APException.
			DOMOutputter domOutputter = new DOMOutputter();    
			return domOutputter.output( document );  
		}                                            
		catch (JDOMException jdomException)          
		{                                            
			throw new APException(jdomException);                         
		}                                            
		
	}
}
