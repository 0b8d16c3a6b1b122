/*
 * Maps the forward-writer calls onto a Jackson JsonGenerator that writes to the given Writer. The
 * constructor opens a root object and close() ends it, so every other call must come between the
 * two. A stack mirrors the open containers, which lets writeStartEntity choose between a named
 * field and an anonymous array element. writeObjectField turns JDOM documents into XML strings and
 * passes other objects to Jackson.
 */
package com.quatator.rest.forwardwriter;

import com.quatator.utils.text.StringUtilities;
import com.quatator.xml.XMLOutputterFactory;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Stack;

import org.jdom2.Document;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.json.JSONObject;

/**
 * Forward writer producing JSON output.
 *
 */
public final class JSONForwardWriter implements IForwardWriter
{
    private static final JsonFactory FACTORY = new JsonFactory();

    private final JsonGenerator g;
    private final Writer writer;
    private final XMLOutputter jdomOutputter = allocateXMLOutputter();

    private enum SequenceType
    {
        ARRAY_BEGIN, NON_ARRAY_BEGIN
    }

    /**
     * Holds one entry per open object or array, pushed on start and popped on end; the top entry
     * tells writeStartEntity whether it is inside an array.
     */
    private final Stack<SequenceType> sequenceTypes = new Stack<SequenceType>();

    /**
     * Uses raw format with no XML declaration, so an embedded document becomes compact markup
     * without a leading declaration.
     */
    private static XMLOutputter allocateXMLOutputter()
    {
        Format format = Format.getRawFormat();
        format.setOmitDeclaration(true);
        return XMLOutputterFactory.create(format);
    }

    /**
     * Constructs a <code>JSONForwardWriter</code> and opens the root object.
     * @param writer the target writer
     *
     * @throws IOException
     */
    public JSONForwardWriter(Writer writer) throws IOException
    {
        this.writer = writer;
        g = FACTORY.createGenerator(this.writer);
        // writeObject needs this codec to serialize arbitrary objects such as beans, which
        // writeObjectField passes to it.
        g.setCodec(new ObjectMapper(FACTORY)); 
        // Pushes the root entry that close() later pops.
        writeStartObject();
    }

    @Override
    public void writeObjectFieldStart(String fieldName) throws IOException
    {
        g.writeObjectFieldStart(fieldName);
        sequenceTypes.push(SequenceType.NON_ARRAY_BEGIN);
    }

    @Override
    public void writeStartObject() throws IOException
    {
        g.writeStartObject();
        sequenceTypes.push(SequenceType.NON_ARRAY_BEGIN);
    }

    @Override
    public void writeStartEntity(String entityName) throws IOException
    {
        // Array elements carry no names in JSON, so the entity name is dropped inside an array.
        // For example, after writeArrayFieldStart("items"), writeStartEntity("item") yields {,
        // while inside an object it yields "item":{.
        if (SequenceType.ARRAY_BEGIN == sequenceTypes.peek())
        {
            writeStartObject();
        }
        else
        {
            writeObjectFieldStart(entityName);
        }
    }

    @Override
    public void writeEndObject() throws IOException
    {
        g.writeEndObject();
        sequenceTypes.pop();
    }

    @Override
    public void writeArrayFieldStart(String fieldName) throws IOException
    {
        g.writeArrayFieldStart(fieldName);
        sequenceTypes.push(SequenceType.ARRAY_BEGIN);
    }

    @Override
    public void writeEndArray() throws IOException
    {
        g.writeEndArray();
        sequenceTypes.pop();
    }

    @Override
    public void writeBooleanField(String fieldName, boolean value) throws IOException
    {
        g.writeBooleanField(fieldName, value);
    }

    @Override
    public void writeNumberField(String fieldName, int value) throws IOException
    {
        g.writeNumberField(fieldName, value);
    }

    @Override
    public void writeStringField(String fieldName, String value) throws IOException
    {
        g.writeStringField(fieldName, value);
    }

    @Override
    public void writeObjectField(String fieldName, Object object) throws IOException
    {
        // An empty name writes no field name, for cases where the generator already expects a bare
        // value, such as inside an array.
        if (!StringUtilities.isEmpty(fieldName))
        {
            g.writeFieldName(fieldName);
        }

        if (object instanceof Document)
        {
            Document document = (Document) object;
            StringWriter domWriter = new StringWriter();
            jdomOutputter.output(document, domWriter);
            // writeObject with a String emits a quoted, escaped JSON string, not nested JSON.
            g.writeObject(domWriter.toString());
        }
        else if (object instanceof JSONObject)
        {
            // Written as a raw value, so the generator adds the separator and expects a field next.
            g.writeRawValue(object.toString());
        }
        else
        {
            g.writeObject(object);
        }
    }

    @Override
    public void close() throws IOException
    {
        // Ends the root object opened in the constructor before the generator is closed.
        writeEndObject();
        g.close();
    }

    @Override 
    public Writer getWriter()
    {
       return writer;
    }
    
    /**
     * JSON has no attributes, so fields written inside a sequence come out as ordinary fields.
     */
    @Override
    public void startAttributeSequence()
    {
       // attributes are not distinguished in JSON
    }
    
    @Override
    public void endAttributeSequence()
    {
       // attributes are not distinguished in JSON
    }

    @Override
    public Type getType()
    {
        return Type.JSON;
    }

    @Override
    public void writeNumberField(String fieldName, long value) throws IOException
    {
        g.writeNumberField(fieldName, value);
    }

    @Override
    public void writeNumberField(String fieldName, double value) throws IOException
    {
        g.writeNumberField(fieldName, value);
    }

    @Override
    public void writeNumberField(String fieldName, float value) throws IOException
    {
        g.writeNumberField(fieldName, value);
    }
}
