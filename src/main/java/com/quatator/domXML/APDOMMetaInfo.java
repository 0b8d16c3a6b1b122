package com.quatator.domXML;

import java.io.Serializable;

/**
 * APDOMMetaInfo class manages collection & element specific metadata for a
 * particular APDataCollection
 * 
 */

public class APDOMMetaInfo implements Serializable {

	/**
	 * Compact meta info for one element: four booleans packed in one byte plus a short index, with
	 * one instance per element path.
	 */
	private static final long serialVersionUID = 5875697273318993080L;

	private String name;
	
	/**
	 * Distinct single bits, so each flag can be set and tested independently of the others.
	 */
	private static final byte IS_REQUIRED_BIT = 0x01;
	private static final byte IS_REPEATING_BIT = 0x02;
	private static final byte IS_CHOICE_BIT = 0x04;
	private static final byte HAS_ID_ATTRIBUTE_BIT = 0x08;
	
	private byte flags;
	
	private final short index;

	
	/**
	 * APDOMMetaInfo constructor
	 * @param elementName Element to be described
	 * @param isRequired Indicates that the element is a mandatory element for this particular data model
	 * @param isRepeating Indicates that there can be more than one occurence of element for this particular data model
	 * @param isChoice Indicates that (the group this element belongs to) requires 1 of many possible choices
	 * @param index Position that this element holds in the containing group, with all elements sequenced from top to bottom
	 * @param hasIdAttribute whether this element can have an id attribute
	 */
	public APDOMMetaInfo( final String elementName, final boolean isRequired, final boolean isRepeating, final boolean isChoice, final int index, final boolean hasIdAttribute ) {
		
		// setFlag only ORs bits in and never clears them. This works because flags starts at zero
		// and each bit is set once here.
		this.setFlag(APDOMMetaInfo.IS_REQUIRED_BIT, isRequired);
		this.setFlag(APDOMMetaInfo.IS_REPEATING_BIT, isRepeating);
		this.setFlag(APDOMMetaInfo.IS_CHOICE_BIT, isChoice);
		this.setFlag(APDOMMetaInfo.HAS_ID_ATTRIBUTE_BIT, hasIdAttribute);
		
		this.name = elementName;
		// Narrowed to short, so indices outside -32768..32767 wrap, e.g. 40000 is stored as
		// -25536.
		this.index = (short) index;
	}

	
	/**
	 * APDOMMetaInfo constructor
	 * @param elementName Element to be described
	 * @param isRequired Indicates that the element is a mandatory element for this particular data model
	 * @param isRepeating Indicates that there can be more than one occurence of element for this particular data model
	 * @param index Position that this element holds in the containing group, with all elements sequenced from top to bottom
	 */
	public APDOMMetaInfo( final String elementName, final boolean isRequired, final boolean isRepeating, final int index ) {
		
		// Defaults to not being in a choice group and to allowing an id attribute.
		this(elementName, isRequired, isRepeating, false, index, true);
	}


	/**
	 * copy constructor
	 * @param src the meta info to copy
	 */
	public APDOMMetaInfo( final APDOMMetaInfo src ) {
		// Copies all state, so the copy reads identically to src.
		this.flags = src.flags;
		this.name = src.name;
		this.index = src.index;
	}


	private void setFlag( final byte bit, final boolean flag ) {
		if(flag) {
			this.flags |= bit;
		}
	}

	
	private boolean getFlag( final byte bit ) {
		// Every mask is a small positive bit, so the masked value is either zero or positive and
		// "> 0" means the bit is set.
		return (this.flags & bit) > 0;
	}
	
	
	/**
	 * @return whether this element is a required child element within its parent element
	 */
	public boolean isRequired() {
		return this.getFlag( IS_REQUIRED_BIT );
	}

	
	/**
	 * @return whether one or more instances of this element can occur, under the same parent element
	 */
	public boolean isRepeating() {
		return this.getFlag( IS_REPEATING_BIT );
	}

	
	/**
	 * @return whether this element occurs within a choice group, under the parent element
	 * or whether the parent element occurs within a choice group
	 */
	public boolean isChoiceInGroup() {
		return this.getFlag( IS_CHOICE_BIT );
	}

	
	/**
	 * @return whether this element may contain an id attribute
	 */
	public boolean hasIdAttribute() {
		return this.getFlag( HAS_ID_ATTRIBUTE_BIT );
	}

	
	/**
	 * @return the position of this element within its containing group
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * get element name for which metadata is being managed
	 * @return the element name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * set element name for which metadata is being managed
	 * @param name the element name
	 */
	public void setName(String name) {
		this.name =  name;
	}


	/**
	 * This method returns this meta info object as a string
	 * representation.
	 * 
	 * @return The string representation of this meta info object.
	 */
	@Override
	public String toString() {
		
		final StringBuilder stateAsString = new StringBuilder();
		
		stateAsString.append( "XML schema info { " );
		
		stateAsString.append( "name: ");
		stateAsString.append( getName() );
		stateAsString.append( ", required: " );
		stateAsString.append( isRequired() );
		stateAsString.append( ", repeating: " );
		stateAsString.append( isRepeating() );
		stateAsString.append( ", index: " );
		stateAsString.append( getIndex() );
		stateAsString.append( ", in choice group: " );
		stateAsString.append( isChoiceInGroup() );
		stateAsString.append( ", can contain an id attribute: " );
		stateAsString.append( hasIdAttribute() );
		
		stateAsString.append( "}" );
		
		return stateAsString.toString();
	}
	
}
