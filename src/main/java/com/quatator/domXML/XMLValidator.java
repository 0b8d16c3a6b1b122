package com.quatator.domXML;

import com.quatator.domXML.schema.SchemaEntityResolver;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.xml.JDOMFactory;
import com.quatator.xml.XMLOutputterFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * JDOM XML schema validator.
 *
 */
public class XMLValidator implements ErrorHandler {

    /**
     * The Constant APACHE_NO_NAMESPACE_SCHEMA_LOCATION.
     */
    private static final String APACHE_NO_NAMESPACE_SCHEMA_LOCATION = "http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation";

    /**
     * Passed to the parser as the schema location used for documents without a namespace.
     */
    private final String schemaURL;

    private final List<SAXParseException> errors;

    private final List<SAXParseException> warnings;

    /**
     * Instantiates a new XML validator.
     *
     * @param schemaInfo the schema info
     */
    public XMLValidator(APDOMFactory.DocumentRepositoryItem schemaInfo) {
        this(schemaInfo.getAssociatedFileName());
    }

    public XMLValidator(String schemaURL) {
        this.errors = new ArrayList<SAXParseException>();
        this.warnings = new ArrayList<SAXParseException>();
        this.schemaURL = schemaURL;
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
     */
    public void warning(SAXParseException exception) throws SAXException {
        warnings.add(exception);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
     */
    public void error(SAXParseException exception) throws SAXException {
        // Errors and warnings are collected rather than thrown, so a single run reports every
        // problem.
        errors.add(exception);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
     */
    public void fatalError(SAXParseException exception) throws SAXException {
        // A fatal error ends parsing at once through this exception.
        throw exception;
    }

	public void validate(Document domToValidate) throws JDOMException, IOException,APException {
        // 8196 is only the starting capacity; the stream grows as needed.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(8196);
		try {
		    Element rootElement = domToValidate.getRootElement();
		    List<Attribute> attributes = rootElement.getAttributes();

		    // .xsd file will be invalid if the schema location is not consistent with the schema being validated.
		    // Removing the 'schemaLocation' attribute from the root element as the schema location will be unknown during validation.
		    Attribute attributeToRemove = null;
		    for (Attribute attribute: attributes) {
		    	String name = attribute.getName();
		    	// Matches any attribute whose name contains "SchemaLocation" or "schemaLocation". Only the first match
		    	// is removed, and it is removed from the caller's document itself.
		    	if (name.contains("SchemaLocation") || name.contains("schemaLocation")) {
		    		attributeToRemove = attribute;
		    		break;
		    	}
		    }

		    if(attributeToRemove != null){
		    	rootElement.removeAttribute(attributeToRemove);
		    }
			XMLOutputter xmlOutputter = XMLOutputterFactory.create(" ", true);
			xmlOutputter.output(domToValidate, outputStream);
			// The serialized bytes are decoded as UTF-8 before string validation.
			String theDOM = outputStream.toString("UTF-8");
			this.validate(theDOM);
		}
		finally {
			outputStream.close();
		}
	}

    /**
     * Coalesces the exceptions cached in the provided list into a string, so
     * that the user can see more than one error at a time.
     *
     * @param prologue the prologue displayed to the user
     * @param exceptions the list of exceptions
     * @return the string to display to the user
     */
    private static String coalesce(String prologue, List<SAXParseException> exceptions) {
        StringBuilder msg = new StringBuilder(prologue);
        msg.append(" ");
        for (SAXParseException exception : exceptions) {
            msg.append(exception.getMessage());
            msg.append(AppProperties.LINE_BREAK);
        }
        return msg.toString();
    }

    /**
     * Validate the document against the schema. An exception is thrown if any validation errors occur.
     * This is a signal to the calling method that the input dom may be invalid.
     *
     */
	public void validate(String domToValidate) throws JDOMException, IOException,APException {
        SchemaEntityResolver entityResolver = new SchemaEntityResolver();
        StringReader reader = null;

        SAXBuilder builder = JDOMFactory.get().reserveValidatingSAXBuilder();
        try {
            // Cleared on every call, so results from an earlier validation never carry over on a
            // reused instance.
            errors.clear();
            warnings.clear();
            builder.setProperty(APACHE_NO_NAMESPACE_SCHEMA_LOCATION, schemaURL);
            builder.setEntityResolver(entityResolver);
            builder.setErrorHandler(this);
            reader = new StringReader(domToValidate);
            builder.build(reader);
            // Warnings never cause a throw. Any error does, with the first error attached as the
            // cause.
            if (!errors.isEmpty()) {
                APException parseException = new APException(coalesce("Validation errors: ", errors), errors.get(0));
                throw parseException;
            }
        } finally {
            // The reserved builder is always given back, even when build throws.
            JDOMFactory.get().unreserveValidatingSAXBuilder(builder);
            if (reader != null) {
                reader.close();
            }
            entityResolver.close();
        }

    }

}
