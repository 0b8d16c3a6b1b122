package com.quatator.codelists;

import com.quatator.factory.GenericFactory;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.text.CharacterEncoding;
import com.quatator.utils.text.StringUtilities;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jdom2.Element;

/**
 * This class is used for looking up and matching codes.
 *
 * It uses a mapping XML file to provide a mapping of incoming XML codes
 * to a pre-agreed list of internal codes.
 */
class CodeMapper implements ICodeMapper, Serializable {

	private static final long serialVersionUID = -6430818949289984701L;

	private static final Logger LOGGER = LoggingManager.getLogger( CodeMapper.class.getPackage().getName() );
	
	private String elementName;
	/**
	 * If two codes share a target text, the later one overwrites the earlier, so the reverse
	 * lookup returns the last source listed.
	 */
	private Map<String, String> trgToSrcMap = new HashMap<String, String>();
	private Map<String, String> srcToTrgMap = new HashMap<String, String>();

	private String noMatch;
	
	private String userDefinedJavaClassName;
	
	/**
	 * Stays NONE when there is no <message> element.
	 */
	private int messageType;
	private static final int NONE = 0;
	private static final int DEFAULT = 1;
	private static final int CUSTOM = 2;
	
	private String customMessage;	

	/**
	 * Fields keep their defaults: both maps are empty and noMatch is null.
	 */
	public CodeMapper(){
		
	}

	/**
	 * Create a CodeMapper from the Element map.
	 *
	 * @param map the map of codes in XML
	 * @param elementNameIn the name of the mapped element
	 */
	CodeMapper(Element map, String elementNameIn) {
		
		elementName = elementNameIn;

		Element codes = map.getChild("codes");

		int codeListSize = 0;
		
		if (null != codes) {
			List<Element> cList = codes.getChildren();
			codeListSize = cList.size();
			for (Element e : cList) {
				String sourceValue = e.getName();
				// strip the leading underscore which
				// lets numeric codes be used as element names.
				if ('_' == sourceValue.charAt(0)) {
					sourceValue = sourceValue.substring(1);
				}
	
				String targetValue = e.getTextTrim();
				
				trgToSrcMap.put(targetValue, sourceValue);
				srcToTrgMap.put(sourceValue, targetValue);
			}
		}
		
		Element e = map.getChild("nomatch");
		if (e != null){
			noMatch = e.getTextTrim();
		}else {
			// Defaults to the empty string, so this constructor never passes a null noMatch to
			// createUnmatched.
			noMatch = "";
		}
		
		//We only support script elements.
		e = map.getChild("script");
		if(e != null){
			// Holds a class name, which getCodeMapper instantiates through GenericFactory.
			userDefinedJavaClassName = e.getTextTrim();
		}


		e = map.getChild("message");
		if(e != null){
			String message = e.getTextTrim();
			
			// An empty <message/> counts the same as no message at all.
			if(message.length() == 0){
				messageType = NONE;
			}else if(message.equals("default")){
				messageType = DEFAULT;
			}else{
				messageType = CUSTOM;
				customMessage = message;
			}
		}
		
		// An empty <codes> element counts as zero codes. A script whose text trims to empty counts
		// as missing.
		if (0 == codeListSize && (null == userDefinedJavaClassName || userDefinedJavaClassName.length() == 0))  {
			throw new IllegalStateException ("elementName: '" + elementName + "' cannot construct a CodeMapper instance with neither a  <codes> element or a <script>. Recheck XML file.");
		}

	}

	
	/**
	 * Check if the map contains a target as given
	 *
	 * @param targetValueIn the target code to be checked
	 * @return true if it is there
	 */
	public boolean hasSourceMatch(String targetValueIn) {
		String srcValue =  trgToSrcMap.get(targetValueIn);
		if(srcValue == null){
			return false;
		}
		return true;
	}

	/**
	 * Check if the map contains a source as given
	 *
	 * @param sourceValueIn the source code to be checked
	 * @return true if it is there
	 */
	public boolean hasTargetMatch(String sourceValueIn) {
		String trgValue =  srcToTrgMap.get(sourceValueIn);
		if(trgValue == null){
			return false;
		}
		return true;
	}
	
	/**
	 * Return the source value when given the target.
	 * @param targetValueIn the target value to match
	 * @return the corresponding source value represented by a CodeMappingResult instance
	 */
	public CodeMappingResult getSourceValue(String targetValueIn) {
		return getSourceValue(targetValueIn, null);
	}
	
	/**
	 * Return the source value when given the target.
	 * @param targetValueIn the target value to match
	 * @param messageAliasNameIn the name used in the standard message instead of the element name
	 * @return the corresponding source value represented by a CodeMappingResult instance
	 */
	public CodeMappingResult getSourceValue(String targetValueIn, String messageAliasNameIn){
		return getMappingResult(trgToSrcMap, targetValueIn, messageAliasNameIn);
	}
	
	private CodeMappingResult getMappingResult(Map<String,String> theMap, String valueIn, String messageAliasNameIn){
		String value = theMap.get(valueIn);
		// A mapped value of "_" is treated as a miss. hasSourceMatch and hasTargetMatch still
		// return true for such entries, because they only check for presence.
		if(value == null || "_".equals(value)){
			return CodeMappingResult.createUnmatched(
					elementName, 
					messageAliasNameIn, 
					valueIn, 
					noMatch, 
					(messageType == DEFAULT), 
					(messageType == CUSTOM)?customMessage:null);
		}
		return CodeMappingResult.createMatched(elementName, messageAliasNameIn, valueIn, value);
	}

	/**
	 * Return the target value when given the source.
	 * @param sourceValueIn the source value to match
	 * @return the corresponding target value represented by a CodeMappingResult instance
	 */
	public CodeMappingResult getTargetValue(String sourceValueIn) {
		return getTargetValue(sourceValueIn, null);
	}
	
	/**
	 * Return the target value when given the source.
	 * @param sourceValueIn the source value to match
	 * @param messageAliasNameIn the name used in the standard message instead of the element name
	 * @return the corresponding target value represented by a CodeMappingResult instance
	 */

	public CodeMappingResult getTargetValue(String sourceValueIn, String messageAliasNameIn) {
		return getMappingResult(srcToTrgMap, sourceValueIn, messageAliasNameIn);
	}

	ICodeMapper getCodeMapper(){
		
		// When a script is set, the created mapper is returned in place of this one, and this
		// mapper is passed to it as the basic mapper.
		if(null != userDefinedJavaClassName && userDefinedJavaClassName.length() != 0){
	
			try{
				ICodeMapper customCodeMapper = (ICodeMapper) GenericFactory.create(userDefinedJavaClassName);
				customCodeMapper.setRelatedBasicCodeMapper(this);
				
				return customCodeMapper;
			}catch (APException ex){
				LOGGER.severe("Failed to load Java class name: '" + userDefinedJavaClassName + "' exception msg text: " + ex.getMessage());
					// The failure surfaces as unchecked and propagates out of CodeListManager.get.
					throw new IllegalArgumentException(ex);
				}
		}
		
		return this;
		
	}
	
	/**
	 * Always true, so CodeListManager caches basic mappers. Custom mappers answer for themselves.
	 */
	public boolean isStateless(){
		return true;
	}
	
	void dump(OutputStream outputStream) throws APException {
		try {

			outputStream.write(ICodeListConstants.CRLF.getBytes());
			String line = "elementName:" + elementName;
			indent(2, outputStream);
			outputStream.write(line.getBytes(CharacterEncoding.get().getCharset()));
			outputStream.write(ICodeListConstants.CRLF.getBytes());
			if (StringUtilities.isEmpty(userDefinedJavaClassName)) {
				line = "User Defined Java Class Name:<None>"; 
			} else {
				line = "User Defined Java Class Name:" + userDefinedJavaClassName;
			}
			indent(2, outputStream);
			outputStream.write(line.getBytes());
			outputStream.write(ICodeListConstants.CRLF.getBytes());
			if (messageType == NONE) {
				line = "Message:NONE";
			} else if (messageType == DEFAULT) {
				line = "Message:DEFAULT";
			} else {
				line = "Message:'" + customMessage + "'";
			}
			indent(2, outputStream);
			outputStream.write(line.getBytes());
			outputStream.write(ICodeListConstants.CRLF.getBytes());
			if (null == noMatch || noMatch.length() == 0) {
				line = "Value returned if no match:<None>";
			} else {
				line = "Value returned if no match:'" + noMatch + "'";
			}
			indent(2, outputStream);
			outputStream.write(line.getBytes());
			outputStream.write(ICodeListConstants.CRLF.getBytes());
			dumpMap(outputStream, srcToTrgMap, "Source To Target");
			outputStream.write(ICodeListConstants.CRLF.getBytes());
			dumpMap(outputStream, trgToSrcMap, "Target To Source");

		} catch (IOException ioException) {
			throw new APException(ioException);
		}
	}

	private static void dumpMap( OutputStream outputStream, Map<String, String> map, String mapName )
		throws IOException {
		String line = mapName + " Map start";
		indent(2, outputStream);
		outputStream.write(line.getBytes());
		outputStream.write(ICodeListConstants.CRLF.getBytes());
		for( Map.Entry<String, String> entry : map.entrySet() ) {
			line = entry.getKey() + "=" + entry.getValue();
			indent(3, outputStream);
			outputStream.write(line.getBytes());
			outputStream.write(ICodeListConstants.CRLF.getBytes());
		}
		line = mapName + " Map end";
		indent(2, outputStream);
		outputStream.write(line.getBytes());
		outputStream.write(ICodeListConstants.CRLF.getBytes());
	}

	/**
	 * Writes one tab per level, so level 3 writes three tabs.
	 */
	private static void indent(int level, OutputStream outputStream) throws IOException {
		for(int ix=0; ix < level; ix++){
			outputStream.write(ICodeListConstants.TAB.getBytes());
		}
	}

	@Override
	public void setRelatedBasicCodeMapper(ICodeMapper relatedBasicMapper) {
		// The basic mapper does not delegate.
	}
}
