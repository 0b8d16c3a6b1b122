package com.quatator.xml;

import com.quatator.utils.AppProperties;

import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * This class is a general utility class that assists in XMLOutputter creation.
 * <p>
 */
public final class XMLOutputterFactory 
{

	private XMLOutputterFactory()
	{
		//prevent instantiation
	}
	
	/**
	 *  Used to initialize new JDOM XMLOutputter Format objects
	 * @return
	 * XMLOutputter Format object
	 */
	public static Format getBaseFormat()
	{
		// JDOM returns a new Format on each call, so callers may change the result without
		// affecting others.
		return Format.getCompactFormat();
	}
	
	/**
	 * Create a new JDOM XMLOutputter Format object
	 * @param indent
	 * 			Indent string
	 * @param newLines
	 * 			If true, the line separator is set to the application line break
	 * @return
	 * 			XMLOutputter Format object
	 */
	public static Format createFormat(final String indent, final boolean newLines)
	{
		final Format format = getBaseFormat();
		// Starts from the compact format and changes only the indent and, if requested, the line
		// separator.
		format.setIndent(indent);
		
		if(newLines)
		{	
			// When newLines is false, the compact format's own line separator is kept.
			format.setLineSeparator(AppProperties.LINE_BREAK);
		}
		
		return format;
	}
	
	/**
	 * Create a new JDOM XMLOutputter
	 * @param indent
	 * 			Indent string
	 * @param newLines
	 * 			If true, the line separator is set to the application line break
	 * @return
	 * 			XMLOutputter
	 */
	public static XMLOutputter create(final String indent, final boolean newLines)
	{
		return new XMLOutputter(createFormat(indent, newLines));
	}
	
	/**
	 * Create a new XMLOutputter
	 * @param format
	 * 		The given JDOM Format
	 * @return
	 * 		XMLOutputter
	 */
	public static XMLOutputter create(final Format format)
	{
		return new XMLOutputter(format);
	}

}
