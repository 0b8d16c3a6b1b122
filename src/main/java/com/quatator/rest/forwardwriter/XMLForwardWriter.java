/*
 * Maps the forward-writer calls onto an XMLWriter that wraps the given Writer, turning objects,
 * entities and arrays all into elements. A flag set by startAttributeSequence decides whether
 * typed fields become attributes or child elements. writeObjectField writes strings, JDOM
 * documents and JAXB-marshalled objects straight to the underlying Writer. Unlike the JSON writer,
 * the constructor opens no root element, and close() shuts both the XMLWriter and the Writer.
 */
package com.quatator.rest.forwardwriter;

import com.quatator.shared.APException;
import com.quatator.utils.text.MappingEntities;
import com.quatator.utils.text.StringUtilities;
import com.quatator.xml.JAXBFactory;
import com.quatator.xml.XMLOutputterFactory;
import com.quatator.xml.XMLWriter;

import java.io.IOException;
import java.io.Writer;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.jdom2.Document;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Forward writer producing XML output.
 * 
 */
public final class XMLForwardWriter implements IForwardWriter
{
   private final Writer writer;
   private final XMLWriter xmlWriter;
   /**
    * Only startAttributeSequence and endAttributeSequence toggle this flag, and writeField reads
    * it.
    */
   private boolean attributionMode = false;

   private final XMLOutputter jdomOutputter = allocateXMLOutputter();

   private static XMLOutputter allocateXMLOutputter()
   {
      Format format = Format.getRawFormat();
      format.setOmitDeclaration(true);
      return XMLOutputterFactory.create(format);
   }

   /**
    * Constructs a <code>XMLForwardWriter</code>
    *
    * @param writer the target writer
    *
    */
   public XMLForwardWriter(Writer writer)
   {
      xmlWriter = new XMLWriter(writer);
      this.writer = writer;
   }

   @Override
   public void writeObjectFieldStart(String fieldName) throws IOException
   {
      writeStartEntity(fieldName);
   }

   @Override
   public void writeStartObject() throws IOException
   {
      // A null name is passed here, unlike writeStartEntity, which names the element.
      xmlWriter.startElement(null);
   }

   @Override
   public void writeStartEntity(String entityName) throws IOException
   {
      xmlWriter.startElementWithAttributesPending(entityName);
   }

   @Override
   public void writeEndObject() throws IOException
   {
      xmlWriter.endElement();
   }

   @Override
   public void writeArrayFieldStart(String fieldName) throws IOException
   {
      // XML has no array construct, so an array becomes a named element whose children are written
      // as further entities.
      writeStartEntity(fieldName);
   }

   @Override
   public void writeEndArray() throws IOException
   {
      xmlWriter.endElement();
   }

   private void writeField(String fieldName, Object value) throws IOException
   {
      // A null value writes nothing, neither attribute nor element. This can only happen for
      // String values, since the primitive overloads always box to non-null.
      if (value == null)
      {
         return;
      }

      if (attributionMode)
      {
         xmlWriter.addAttribute(fieldName, value);
      }
      else
      {
         xmlWriter.addElement(fieldName, value);
      }
   }

   @Override
   public void writeBooleanField(String fieldName, boolean value) throws IOException
   {
      writeField(fieldName, value);
   }

   @Override
   public void writeNumberField(String fieldName, final int value) throws IOException
   {
      writeField(fieldName, value);
   }

   @Override
   public void writeStringField(String fieldName, String value) throws IOException
   {
      writeField(fieldName, value);
   }

   @Override
   public void writeObjectField(String fieldName, Object object) throws IOException
   {
      // This runs before the writes below, which go straight to writer and bypass xmlWriter.
      xmlWriter.writePendingElement();

      // A null object still lets the pending element through but adds no content and no wrapper.
      if (object == null)
      {
         return;
      }

      // With an empty name the content goes in unwrapped; otherwise it sits in its own element,
      // which is closed at the end of this method.
      if (!StringUtilities.isEmpty(fieldName))
      {
         xmlWriter.startElement(fieldName);
      }

      if (object instanceof String)
      {
         // The string is escaped through the XML encoding map because it is appended directly
         // rather than through xmlWriter.
         writer.append(MappingEntities.getXMLEncodingMap().encode((String) object));
      }
      else if (object instanceof Integer)
      {
         // Boxed numbers go through the typed overloads with no name, so they follow
         // attributionMode like other fields.
         writeNumberField(null, ((Integer) object).intValue());
      }
      else if (object instanceof Long)
      {
         writeNumberField(null, ((Long) object).longValue());
      }
      else if (object instanceof Float)
      {
         writeNumberField(null, ((Float) object).floatValue());
      }
      else if (object instanceof Double)
      {
         writeNumberField(null, ((Double) object).doubleValue());
      }
      else if (object instanceof Document)
      {
         Document adaptee = (Document) object;
         jdomOutputter.output(adaptee, writer);
      }
      else
      {
         JAXBFactory jaxbFactory = JAXBFactory.get();
         Marshaller jaxbMarshaller = null;
         try
         {
            jaxbMarshaller = jaxbFactory.reserveMarshaller(object.getClass());
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            // A fragment leaves out the XML declaration so the output can sit inside the
            // surrounding document.
            jaxbMarshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);

            jaxbMarshaller.marshal(object, writer);
         }
         catch (APException apException)
         {
            throw new IOException(apException);
         }
         catch (JAXBException jaxbException)
         {
            // The marshaller that failed is invalidated before the error is rethrown as
            // IOException.
            jaxbFactory.invalidateMarshaller(object.getClass(), jaxbMarshaller);
            throw new IOException(jaxbException);
         }
         finally
         {
            // The marshaller is null when reserveMarshaller threw, and then there is nothing to
            // release.
            if (null != jaxbMarshaller)
            {
               jaxbFactory.unreserveMarshaller(object.getClass(), jaxbMarshaller);
            }
         }
      }

      if (!StringUtilities.isEmpty(fieldName))
      {
         xmlWriter.endElement();
      }
   }

   @Override
   public void close() throws IOException
   {
      // The XMLWriter is closed before the Writer it wraps.
      xmlWriter.close();
      writer.close();
   }

   @Override
   public Writer getWriter()
   {
      return writer;
   }

   @Override
   public void startAttributeSequence()
   {
      attributionMode = true;
   }

   @Override
   public void endAttributeSequence()
   {
      attributionMode = false;
   }

   @Override
   public Type getType()
   {
      return Type.XML;
   }

   @Override
   public void writeNumberField(String fieldName, long value) throws IOException
   {
      writeField(fieldName, value);
   }

   @Override
   public void writeNumberField(String fieldName, float value) throws IOException
   {
      writeField(fieldName, value);
   }

   @Override
   public void writeNumberField(String fieldName, double value) throws IOException
   {
      writeField(fieldName, value);
   }
}
