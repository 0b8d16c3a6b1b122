/*
 * Declares the streaming calls for building nested output (objects, named entities, arrays and
 * typed fields) so that one caller can drive them without knowing whether XML or JSON comes out.
 */
package com.quatator.rest.forwardwriter;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes structured output in either XML or JSON form.
 */
public interface IForwardWriter
{
   /**
    * Reported by getType() so that callers can branch on the concrete output format.
    */
   enum Type
   {
      XML,
      JSON
   }

   void writeObjectFieldStart(String fieldName) throws IOException;

   public void writeStartObject() throws IOException;

   /**
    * Starts a named nested entity, though an implementation may drop the name where its format has
    * no place for one.
    */
   public void writeStartEntity(String entityName) throws IOException;

   public void writeEndObject() throws IOException;

   public void writeArrayFieldStart(String fieldName) throws IOException;

   public void writeEndArray() throws IOException;

   public void writeBooleanField(String fieldName, boolean value) throws IOException;

   public void writeNumberField(String fieldName, int value) throws IOException;

   public void writeNumberField(String fieldName, long value) throws IOException;

   public void writeNumberField(String fieldName, float value) throws IOException;

   public void writeNumberField(String fieldName, double value) throws IOException;

   public void writeStringField(String fieldName, String value) throws IOException;

   public void writeObjectField(String fieldName, Object object) throws IOException;

   public void close() throws IOException;

   public Writer getWriter();

   /**
    * Starts a sequence in which fields may be written as attributes until {@link #endAttributeSequence()} is called.
    */
   public void startAttributeSequence();

   /**
    * Ends the sequence begun by startAttributeSequence(), so later fields are written in their
    * default form.
    */
   public void endAttributeSequence();

   public Type getType();
}
