package com.quatator.codelists;

import com.quatator.utils.AppProperties;

/**
 * An interface that holds constants used by the code list classes.
 *
 */
public interface ICodeListConstants {
    
    /**
     * The name of a property that indicates
     * where acord to AL3 mapping files are located.
     */
    public static final String ACORD_TO_AL3_CODE_LIST_DIRECTORY = "ACORD_TO_AL3_CODE_LIST_DIRECTORY";
    
    public static final String WC_AL3_TO_ACORD = "WC_AL3_TO_ACORD";
    
	/**
	 * The leading space matters because this text is appended directly after the field name, with
	 * the input value placed after it.
	 */
	public static final String MESSAGE_NOT_CONVERTED = " could not be converted from the source system.  Value: ";
    
    /**
     * Takes its value from AppProperties.LINE_BREAK, not a fixed "\r\n".
     */
    public static final String CRLF = AppProperties.LINE_BREAK;
    
    public static final String TAB = "\t";
}
