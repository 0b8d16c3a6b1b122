package com.quatator.utils;

import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.xml.JDOMFactory;
import com.quatator.xml.XMLOutputterFactory;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The XMLUtilities class is used to implement specific features that are required by the framework for XML related tasks
 */
public final class XMLUtilities
{
    // instance a static class level logger to avoid recreating a logger every
    // time
    private static final Logger LOGGER = LoggingManager.getLogger(XMLUtilities.class.getPackage().getName());

    // default feature settings for the SAX parser
    private static final boolean SETVALIDATION = false;
    private static final boolean SETNAMESPACES = true;
    private static final boolean SETSCHEMASUPPORT = true;
    private static final boolean SETSCHEMAFULLSUPPORT = false;
    private static final boolean SETNAMESPACEPREFIXES = true;

    /**
     * The parser class is loaded by name, so Xerces must be on the classpath; otherwise the
     * failure is wrapped in an APException.
     */
    private static final String PARSER_NAME = "org.apache.xerces.parsers.SAXParser";

    private XMLUtilities()
    {
    }

    /**
     * Writes an org.jdom2.Document instance out to the standard output device (console). This utility method proves useful for
     * debugging as it converts an xml representation of the underlying state of a document instance into a human readable (i.e.
     * indented) form. Trails off any potential IOException from the underlying process.
     * 
     * @param xmlDocument
     *            A reference to the document instance to write out.
     */
    public static void writeDocumentToSystemOut(Document xmlDocument)
    {
        try
        {
            XMLOutputter outputter = XMLOutputterFactory.create("  ", true);
            outputter.output(xmlDocument, System.out);
        }
        catch (IOException ioex)
        {
            ExceptionLogger.log(ioex, XMLUtilities.class, "writeDocumentToSystemOut");
            LOGGER.severe("IOException THROWN - writeDocumentToSystemOut()");
        }
    }

    /**
     * Writes an org.jdom2.Document instance out to the file system. As a pre-requisite to the method creates the directory path
     * required in order to eliminate the need for FileNotFoundException issues. This utility method proves useful for debugging as it
     * converts an xml representation of the underlying state of a document instance into a human readable (i.e. indented) form.
     * 
     * This method does NOT localize and it trims off all exceptions thrown (throws none).
     * 
     * @param fullPath
     *            (String) The complete file path including filename and extension to write the XML document to.
     * @param xmlDocument
     *            (Document) A reference to the xml document to write.
     * @return boolean true if the document was written, false otherwise.
     */
    public static boolean writeDocumentToFile(String fullPath, Document xmlDocument)
    {
        FileWriter writer = null;
        try
        {
            XMLOutputter outputter = XMLOutputterFactory.create("  ", true);
            // The parent directories are created first so opening the FileWriter does not fail on
            // a missing path.
            buildDirectory(fullPath);
            // FileWriter writes in the platform default charset.
            writer = new FileWriter(fullPath);
            outputter.output(xmlDocument, writer);
            // Closing here sends flush errors to the catch and a false result; the second close in
            // finally then has no effect.
            writer.close();
            return true;
        }
        catch (IOException ioex)
        {
            ExceptionLogger.log(ioex, XMLUtilities.class, "writeDocumentToFile");
            LOGGER.severe("IOException THROWN - writeDocumentToFile()");
            return false;
        }
        finally
        {
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (IOException ioException)
                {
                    ExceptionLogger.log(ioException, XMLUtilities.class, "writeDocumentToFile");
                }
            }
        }
    }

    /*
     * Takes a string representation of an XML document and writes it to the specified file location.
     * 
     * @param fullPath (String) The complete file path including filename and extension to write the XML document to.
     * @param xml (String) String representation of the XML document.
     */
    public static void writeXMLStringToFile(String fullPath, String xml)
    {
        PrintWriter pw = null;
        try
        {
            buildDirectory(fullPath);
            // PrintWriter does not throw IOException from println, so only failures opening the
            // file reach the catch below.
            pw = new PrintWriter(new BufferedWriter(new FileWriter(fullPath)));
            pw.println(xml);
        }
        catch (IOException ioex)
        {
            ExceptionLogger.log(ioex, XMLUtilities.class, "writeXMLStringToFile");
            LOGGER.severe("IOException THROWN - writeXMLStringToFile()");
        }
        finally
        {
            if (pw != null)
            {
                pw.close();
            }
        }
    }

    /**
     * Use this method to read a file from the file system and transform it into an in-memory representation, compliant with the JDOM
     * framework.
     * 
     * @param fullPath
     *            The complete file path including filename and extension to read into XML.
     * @return An XML Document instance built from the file contents, or <code>null</code> if reading fails.
     */
    public static Document readDocumentFromFile(String fullPath)
    {
        Document document = null;
        SAXBuilder saxBuilder = null;
        try
        {
            // The builder reserved here is returned in finally on every path, including parse
            // failures.
            saxBuilder = JDOMFactory.get().reserveSAXBuilder();
            document = saxBuilder.build(new File(fullPath));
        }
        catch (APException e)
        {
            ExceptionLogger.log(e, XMLUtilities.class, "readDocumentFromFile");
            // Every failure yields a null document instead of an exception.
            return document;
        }
        catch (JDOMException jdomex)
        {
            ExceptionLogger.log(jdomex, XMLUtilities.class, "readDocumentFromFile");
            return document;
        }
        catch (IOException ioex)
        {
            ExceptionLogger.log(ioex, XMLUtilities.class, "readDocumentFromFile");
            return document;
        }
        finally
        {
            JDOMFactory.get().unreserveSAXBuilder(saxBuilder);
        }
        return document;
    }

    /**
     * Creates a default SAX/XML parser for the platform based on the apache Xerces implementation.
     * 
     * @param contentHandler
     *            (DefaultHandler) Content Handler class, default is null
     * @param errorHandler
     *            (DefaultHandler) Error Handler class, default is null
     * @return An XML parser initialized in the default way
     * @exception APException
     *                will be thrown if it fails to create the parser
     */
    public static XMLReader createDefaultSAXBasedParser(DefaultHandler contentHandler, DefaultHandler errorHandler) throws APException
    {
        try
        {
            XMLReader parser;

            // Each call creates a new parser, so callers need not share or reset one.
            parser = (XMLReader) Class.forName(PARSER_NAME).newInstance();

            // validation
            parser.setFeature("http://xml.org/sax/features/validation", SETVALIDATION);

            // namespaces
            parser.setFeature("http://xml.org/sax/features/namespaces", SETNAMESPACES);

            // schema support
            parser.setFeature("http://apache.org/xml/features/validation/schema", SETSCHEMASUPPORT);

            // schema full support
            parser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", SETSCHEMAFULLSUPPORT);

            // namespace prefixes
            parser.setFeature("http://xml.org/sax/features/namespace-prefixes", SETNAMESPACEPREFIXES);

            // do not resolve external entities
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            // A null handler leaves the parser default in place.
            if (contentHandler != null)
            {
                parser.setContentHandler(contentHandler);
            }

            if (errorHandler != null)
            {
                parser.setErrorHandler(errorHandler);
            }

            return parser;
        }
        catch (Exception ex)
        {
            ExceptionLogger.log(ex, XMLUtilities.class, "createDefaultSAXBasedParser");
            throw new APException(ex);
        }
    }

    /**
     * The table used for tracking special xml characters to convert.
     */
    private static final class SpecialCharacterItem
    {
        private char specialCharacter;
        private String replacement;

        private SpecialCharacterItem(char specialCharacter, String replacement)
        {
            this.specialCharacter = specialCharacter;
            this.replacement = replacement;
        }
    }

    /**
     * Each input character is replaced once, so replacement text is never scanned again; "&lt;" is
     * not turned into "&amp;lt;".
     */
    private static final SpecialCharacterItem[] SPECIAL_CHARACTER_MAP =
        { new SpecialCharacterItem('<', "&lt;"), new SpecialCharacterItem('>', "&gt;"), new SpecialCharacterItem('&', "&amp;"),
                new SpecialCharacterItem('\'', "&apos;"), new SpecialCharacterItem('"', "&quot;") };

    /**
     * Determines whether a string (as a character array) contains any special characters.
     * 
     * @param ch
     *            (char[]) The characters to investigate.
     * @param start
     *            (int) The index within ch to start looking at.
     * @param length
     *            (int) The length of the array to investigate.
     * @return boolean if the string portion has a special character.
     */
    public static boolean hasSpecialCharacters(char[] ch, int start, int length)
    {
        // start + length must not exceed ch.length; a length of 0 returns false.
        for (int ij = start; ij < (length + start); ij++)
        {
            for (int ix = 0; ix < SPECIAL_CHARACTER_MAP.length; ix++)
            {
                if (ch[ij] == SPECIAL_CHARACTER_MAP[ix].specialCharacter)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Translates special characters in the input string according to a look up table. If none of the characters match the lookup
     * table, the input array is NOT duplicated. This behaviour in intentional and is an optimization.
     * 
     * @param ch
     *            (char[]) The characters to convert.
     * @param start
     *            (int) The index within ch to start looking at.
     * @param length
     *            (int) The length of the array to investigate.
     * @return char[] the converted string block.
     */
    public static char[] translateSpecialCharacters(char[] ch, int start, int length)
    {
        // Sized for the case of no replacements; for example, "x<y" grows from 3 to 6 characters
        // as "x&lt;y".
        StringBuffer stringBuffer = new StringBuffer(length);
        int numSpecialCharacters = 0;
        for (int ij = start; ij < (length + start); ij++)
        {
            boolean isSpecial = false;
            for (int ix = 0; ix < SPECIAL_CHARACTER_MAP.length; ix++)
            {
                if (ch[ij] == SPECIAL_CHARACTER_MAP[ix].specialCharacter)
                {
                    stringBuffer.append(SPECIAL_CHARACTER_MAP[ix].replacement);
                    isSpecial = true;
                    numSpecialCharacters++;
                    break;
                }
            }
            if (!isSpecial)
            {
                stringBuffer.append(ch[ij]);
            }
        }

        // The original whole array is returned, not a copy of the slice, so callers must keep
        // using start and length with it; a converted result always starts at index 0.
        if (numSpecialCharacters == 0)
        {
            // Optimization: there is no value to converting the array if the
            // translation does not change anything.
            return ch;
        }

        int numBytes = stringBuffer.length();
        char[] returnChars = new char[numBytes];
        stringBuffer.getChars(0, numBytes, returnChars, 0);

        return returnChars;
    }

    /**
     * Creates a JDOM {@link Document} object out of a raw array of bytes. A pre-requisite to this method is that the input array must
     * contain a valid XML-UTF-8 encoded/compliant that is a full document tree.
     * 
     * @param theBytes
     *            (byte[]) the input array.
     * @return Document the document object.
     * @throws APException
     *             if the creation fails.
     */
    public static Document createDocumentFromByteArray(byte[] theBytes) throws APException
    {
        SAXBuilder builder = null;
        try
        {
            InputStream inputStream = new ByteArrayInputStream(theBytes);
            // The encoding is taken from the bytes by the parser, so the input must be a complete
            // document.
            builder = JDOMFactory.get().reserveSAXBuilder();
            return builder.build(inputStream);
        }
        catch (JDOMException jdex)
        {
            ExceptionLogger.log(jdex, XMLUtilities.class, "createDocumentFromByteArray");
            throw APException.create(jdex);
        }
        catch (IOException ioex)
        {
            ExceptionLogger.log(ioex, XMLUtilities.class, "createDocumentFromByteArray");
            throw APException.create(ioex);
        }
        finally
        {
            JDOMFactory.get().unreserveSAXBuilder(builder);
        }
    }

    /**
     * Build the directory path given a full pathname. If the directory structure already exists, nothing happens (no error is thrown).
     * 
     * @param fullPath
     *            (String) The full path of the file name. The final directory path will be constructed NOT including the specified
     *            terminal file name.
     * @throws IOException
     *             exception thrown if there are any problems creating the directory path.
     */
    private static void buildDirectory(String fullPath) throws IOException
    {
        // A false result becomes an IOException so callers handle it with their other write
        // failures.
        if (!FileDirectory.buildDirectory(new File(fullPath), 1)) // Exclude last element which should be the file name
        {
            throw new IOException("Unable to create directory path for file: '" + fullPath + "'");
        }
    }

    /**
     * Returns an xml element instance as a string to aid in debugging efforts
     * 
     * @param element
     *            a reference to the xml element instance to covert to a string
     * @return a string representation of the specified xml element
     */
    public static String elementAsString(Element element)
    {
        // This uses a one-space indent, unlike the two spaces used when writing whole documents.
        XMLOutputter outputter = XMLOutputterFactory.create(" ", true);
        StringWriter writer = new StringWriter();
        try
        {
            outputter.output(element, writer);
            return writer.toString();
        }
        catch (IOException e)
        {
            ExceptionLogger.log(e, XMLUtilities.class, "elementAsString-name");
            throw new IllegalStateException(e);
        }
        finally
        {
            FileStreamHelper.safeClose(writer);
        }
    }
}
