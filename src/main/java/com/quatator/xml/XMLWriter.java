package com.quatator.xml;

import com.quatator.utils.AppProperties;
import com.quatator.utils.text.CharacterEncoding;
import com.quatator.utils.text.MappingEntities;
import com.quatator.utils.text.StringUtilities;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * This class permits convenient output of XML data.<br>
 * 
 */
public class XMLWriter {

	private Writer xmlBuffer;
	
	/**
	 * Holds the names of open elements. Its size sets the indentation, and endElement pops it to
	 * find the closing name.
	 */
	private final Stack<String> parentageStack = new Stack<String>();

	private static final String LESS_THAN = "<";
	private static final String GREATER_THAN = ">";
	private static final String LINE_BREAK = AppProperties.LINE_BREAK;
	
	/**
	 * Held until the pending element is written. HashMap keeps no attribute order, and a repeated
	 * name overwrites the earlier value.
	 */
	private final Map<String,Object> pendingAttributes = new HashMap<String,Object>();
	
	private String pendingElementName;
		
	/*
	 * True if the instance is the source of the writer.  Otherwise, this instance has been
	 * used as a facade to an existing writer previously constructed.   Used for diagnostic purposes
	 * and safety (to prevent an errant clear or getXML call).
	 */
	private boolean ownerOfWriter = false;
	
	/**
	 * Initialize an XMLWriter to data internal buffer.
	 */
	public XMLWriter()
	{
		this( new StringWriter() );
		// Set after the delegating constructor, so only writers created here count as owned.
		ownerOfWriter = true;
	}

	/**
	 * Initialize an XMLWriter to external Writer
	 * @param writer
	 * A reference to the writer to use.
	 */
	public XMLWriter( final Writer writer)
	{
		xmlBuffer = writer;
	}
	
	/**
	 * Begin an XML element write, leaving the ending bracket open for the subsequent
	 * writing of attributes that are added through addAttribute.  Inference rules on
	 * then terminate this state when any other component is written.
	 * @param elementName
	 * The text for this new element.
	 * @throws IOException
	 * Passed through from Java IO when errors occur during write operations.
	 */
	public void startElementWithAttributesPending( 
			final String elementName ) throws IOException
	{
		writePendingElement();
		// Any earlier pending element is written first, so only one element is ever pending.
		this.pendingElementName = elementName;
	}
	
	/**
	 * This method allows XML element writing with attributes be be convenient.  
	 * The last element added via startElementWithAttributesPending will have this 
	 * attribute added to it as markup.
	 * @param name
	 * The attribute name.
	 * @param value
	 * The value for the attribute.
	 * @throws IOException
	 * Passed through from Java IO when errors occur during write operations.
	 */
	public void addAttribute( final String name, final Object value ) throws IOException
	{
		// No pending element is required. Attributes added with none pending attach to the next
		// pending element that gets written.
		pendingAttributes.put( name, value );
	}
	/**
	 * Add a literal element start XML node.
	 * @param elementName
	 * The text for this element.
	 * @throws IOException
	 * Passed through from Java IO when errors occur during write operations.
	 */
	public void startElement( final String elementName ) throws IOException
	{
		startElement( elementName, null );
	}
	
	/**
	 * Add a literal element start XML node.
	 * @param elementName
	 * The text for this element.
	 * @param attributes
	 * Optionally, a map of values representing attribute/value pairs with the key being
	 * the attribute name and the map's value object's ToString yielding the attribute
	 * contents.
	 * @throws IOException
	 * Passed through from Java IO when errors occur during write operations.
	 */
	public void startElement( final String elementName, final Map<String,Object> attributes ) throws IOException
	{
		startElement( elementName, attributes, true );
	}
	
	/**
	 * This method should be used whenever you are certain that the current operation is the last
	 * on before a subsequent endElement occurs.
	 */
	public void writePendingElement() throws IOException
	{
		// A null or empty pending name writes nothing and leaves the pending attributes in place.
		if ( !StringUtilities.isEmpty( pendingElementName ))
		{
			final String elementNamePending = this.pendingElementName;
			// The attributes are copied and the name cleared before the call, because startElement
			// calls back into this method. Clearing the name is what stops that recursion.
			final Map<String,Object> attributesPending = new HashMap<String,Object>(this.pendingAttributes);
			this.pendingElementName = null;
			this.pendingAttributes.clear();
			startElement( elementNamePending, attributesPending, true );
		}
	}
	
	/*
	 * Method that is used by higher level calls.
	 */
	private void startElement( final String elementName, 
			final Map<String,Object> attributes, final boolean withLineBreak ) throws IOException
	{
		writePendingElement();
		// Pushed even for an empty name, so the matching endElement still has an entry to pop.
		parentageStack.push( elementName );
		
		// An empty name writes no markup but still adds a nesting level.
		if( !StringUtilities.isEmpty( elementName ) )
		{
			indent();
			
			xmlBuffer.write(LESS_THAN);
			xmlBuffer.append( elementName );

			if (attributes != null)
			{
				for(final Map.Entry<String, Object> attribEntry : attributes.entrySet())
				{
					final String attribName = attribEntry.getKey();
					// A null attribute value throws NullPointerException. The value is
					// entity-encoded; the attribute name is written as given.
					final String rawValue = attribEntry.getValue().toString();
					
					xmlBuffer.append( ' ' );
					xmlBuffer.append(attribName);
					xmlBuffer.append("=\"");
					
					String convertedValue = MappingEntities.getXMLEncodingMap().encode(rawValue);
					
					xmlBuffer.append(convertedValue);
					xmlBuffer.append("\"");
				}
				
				// Any non-null map, even an empty one, leaves a space before the closing bracket.
				xmlBuffer.append(' ');
			}
			
			xmlBuffer.append( GREATER_THAN );
			if (withLineBreak)
			{
				xmlBuffer.append( LINE_BREAK );				
			}
		}
	}	
	
	/**
	 * Terminate the most recently opened XML element.
	 * @throws IOException
	 * Passed through from Java IO when errors occur during write operations.
	 */
	public void endElement() throws IOException
	{
		endElement(true);
	}


	/*
	 * Terminate the most recently opened XML element, indenting the end tag if requested.
	 */
	private void endElement( boolean indent ) throws IOException
	{
		writePendingElement();
		// Calling this with no open element throws EmptyStackException.
		String elementName = parentageStack.pop();
		if( !StringUtilities.isEmpty( elementName ) )
		{
			if (indent)
			{
				indent();
			}
			xmlBuffer.append(LESS_THAN);
			xmlBuffer.append('/');
			xmlBuffer.append( elementName );
			xmlBuffer.append( GREATER_THAN );
			// An end tag is always followed by a line break, including the one written by
			// addElement.
			xmlBuffer.append( LINE_BREAK );
		}
	}
		
	/*
	 * Indent each element written dependent upon parentage subtree so that the resultant document looks 
	 * nicely indented.  Does not affect operation.
	 */
	private void indent() throws IOException
	{
		for( int ix = 0; ix < parentageStack.size(); ix++ )
		{
			xmlBuffer.append('\t');
		}
	}
	
	/**
	 * Add a literal element with associated content.
	 * @param elementName
	 * The text for this element.
	 * @param content
	 * The text contents of the element.  Translation to XML safe format automatic.
	 * @throws IOException
	 * Passed through from Java IO when errors occur during write operations.
	 */
	public void addElement( final String elementName, final Object content  ) throws IOException
	{
		addElement( elementName, null, content );
	}
	
	/**
	 * Add a literal element with associated content.
	 * @param elementName
	 * The text for this element.
	 * @param content
	 * The text contents of the element.  Translation to XML safe format automatic.
	 * @param attributes
	 * Optionally, a map of values representing attribute/value pairs with the key being
	 * the attribute name and the map's value object's ToString yielding the attribute
	 * contents.
	 * @throws IOException
	 * Passed through from Java IO when errors occur during write operations.
	 */
	public void addElement( final String elementName, final Map<String,Object> attributes, final Object content ) throws IOException
	{
		// No line break after the start tag and no indent before the end tag, so the element stays
		// on one line, e.g. <a>x</a>. Null content gives <a></a>.
		startElement( elementName, attributes, false );
		addContent( content, true );
		endElement( false );
	}
	
	/**
	 * Add XML element contents to the current element.  The element contents may be
	 * encoded for XML compatibility.
	 * @param content
	 * The text contents of the element.  Translation to XML safe format dependent on
	 * encodeAllXMLCharacters flag.
	 * @param encodeAllXMLCharacters
	 * If true, all XML special characters are encoded as entities.
	 * @throws IOException
	 * Passed through from Java IO when errors occur during write operations.
	 */
	public void addContent( final Object content, final boolean encodeAllXMLCharacters ) throws IOException
	{
		// Null content writes nothing. It does not flush a pending element.
		if( content != null )
		{
			writePendingElement();
			String stringContent = content.toString();
			if (encodeAllXMLCharacters)
			{
				stringContent = MappingEntities.getXMLEncodingMap().encode(stringContent);
			}
			
			xmlBuffer.append( stringContent );
		}
	}
	
	/**
	 * The current content of the writer to the supplied stream with the configured
	 * character encoding.  This implies that the stream be currently empty
	 * or further data written to it will be invalid.
	 * @param outputStream
	 * The stream to which this XMLWriter's contents will be written.
	 * @throws IOException
	 * Pass through Java IO exception.
	 */
	public void write( OutputStream outputStream ) throws IOException
	{
		// Only valid for an owned writer, since getXML throws otherwise. The bytes use the
		// configured character encoding.
		outputStream.write( getXML().getBytes(CharacterEncoding.get().getCharset()) );
	}
	
	/**
	 * Retrieve the current contents as an XML String.
	 * @return
	 * Retrieve the XML buffer.
	 * @throws IOException
	 * Pass through Java IO exception.
	 */
	@SuppressWarnings("resource")
	public String getXML() throws IOException
	{
		/*
		 * The writer is flushed first so that any buffered data is
		 * included when toString is called.
		 */
		if(ownerOfWriter)
		{
			xmlBuffer.flush();
			// For the owned StringWriter, toString returns everything written so far.
			return xmlBuffer.toString();
		}
		throw new IllegalStateException("Cannot return XML on foreign writer instance.");
	}
	
	/**
	 * Ensure that the writer is closed.
	 * @throws IOException
	 * Pass through Java IO exception.
	 */
	public void close() throws IOException
	{
		this.xmlBuffer.close();
	}
	/**
	 * Ensure that the writer is flushed.
	 * @throws IOException
	 * Pass through Java IO exception.
	 */	
	public void flush() throws IOException
	{
		this.xmlBuffer.flush();
	}
	/**
	 * Clear this XMLWriter.  Only if this writer is the original owner of the writer.
	 * Otherwise, this is a facade on another writer and a safety measure is taken
	 * to deny the clear.
	 */
	public void clear() throws IOException
	{
		if (this.ownerOfWriter)
		{
			// A fresh buffer replaces the old one. For a writer not owned here, clear does
			// nothing.
			this.xmlBuffer = new StringWriter();
			this.parentageStack.clear();
			this.pendingElementName = null;
			this.pendingAttributes.clear();
		}
	}
	/**
	 * Provide the parentage depth.  This value will indicate a rough indentation level for the parse tree.
	 * @return
	 * The number of currently open elements.
	 */
	public int getParentageDepth()
	{
		// Levels opened with an empty name are counted too.
		return this.parentageStack.size();
	}
}
