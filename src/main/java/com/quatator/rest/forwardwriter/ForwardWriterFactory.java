/*
 * Chooses an IForwardWriter implementation from a media type. It hands out one shared factory
 * instance whose concrete class is resolved through GenericFactory when this class is initialized.
 */
package com.quatator.rest.forwardwriter;

import com.quatator.factory.GenericFactory;
import com.quatator.shared.APException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.ws.rs.core.MediaType;

public class ForwardWriterFactory
{
   private static final ForwardWriterFactory SINGLETON = createForwardWriterFactory();

   private static ForwardWriterFactory createForwardWriterFactory()
   {
      try
      {
         return (ForwardWriterFactory) GenericFactory.create("application.forward_writer_factory_classname",
               ForwardWriterFactory.class.getName());
      }
      catch (APException e)
      {
         // This is thrown from static initialization, so a failed lookup makes the class fail to
         // load rather than leaving SINGLETON null.
         throw new IllegalStateException(e);
      }
   }

   public static ForwardWriterFactory get()
   {
      return SINGLETON;
   }

   public IForwardWriter create(MediaType outputMediaType, Writer out) throws IOException
   {
      // Only the subtype is compared, so both application/xml and text/xml pick XML, and every
      // other subtype, including json, falls back to JSON.
      if (outputMediaType.getSubtype().equals(MediaType.APPLICATION_XML_TYPE.getSubtype()))
      {
         return new XMLForwardWriter(out);
      }

      return new JSONForwardWriter(out);
   }

   public IForwardWriter create(MediaType outputMediaType) throws IOException
   {
      // The output builds up in memory and is read back through getWriter().
      return create(outputMediaType, new StringWriter());
   }
}
