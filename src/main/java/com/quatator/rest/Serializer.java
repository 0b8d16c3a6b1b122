package com.quatator.rest;

import com.quatator.shared.APException;
import com.quatator.xml.JAXBFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * Provides serialization/deserialization support for  
 * the json and xml for rest parsing/generation need.
 * 
 */
public abstract class Serializer {
    
    /**
     * Instances of each type of serialization provider, keyed by media subtype
     */
    private static final Map<String, Serializer> REGISTERED_SERIALIZERS;
        
    /**
     * loads all of the providers during class loading
     * @return newly built map of serializers per media type
     */
    private static Map<String, Serializer> loadRegisteredSerializers() {
        // Keys are subtypes only, so the main type is ignored: text/xml and application/xml both
        // map to the XML serializer.
        final Map<String, Serializer> serializers = new HashMap<String, Serializer> ();
        serializers.put( MediaType.APPLICATION_JSON_TYPE.getSubtype(), new JSONSerializer() );
        serializers.put( MediaType.APPLICATION_XML_TYPE.getSubtype(), new XMLSerializer() );                
        return serializers;
    }
    
    static {
        // The map is built once when the class loads and is never modified afterwards.
        REGISTERED_SERIALIZERS = loadRegisteredSerializers();
    }
    
    /**
     * Looks up the serializer registered for the media subtype
     * @param mediaType media type for requested serialization
     * @return serializer for application
     */
    public static Serializer get( final MediaType mediaType ) {        
        // Media type parameters such as charset play no part in the lookup. An unregistered
        // subtype such as "plain" fails here with IllegalArgumentException instead of returning
        // null.
        final Serializer serializer = REGISTERED_SERIALIZERS.get( mediaType.getSubtype() );
        if ( serializer == null ) {
            throw new IllegalArgumentException( 
                String.format( "Unsupported media type: %s", mediaType.toString() ) );
        }
        return serializer;
    }
    
    /**
     * protected constructor
     */
    protected Serializer() {
    }
    
    /**
     * deserializes text data into a typed object (of the specified class)
     * @param <T> the class type we expect to create
     * @param reader the carrier of serialized object data
     * @param clazz the definitive type of the object we are creating
     * @return a typed result created from the serialized object data
     * @throws IOException
     */
    public abstract <T> T deserialize( final Reader reader, final Class<?> clazz ) throws IOException;
    
    /**
     * deserializes binary/text data into a typed object (of the specified class)
     * @param <T> the class type we expect to create
     * @param istream the carrier of serialized object data
     * @param clazz the definitive type of the object we are creating
     * @return a typed result created from the serialized object data
     * @throws IOException
     */
    public abstract <T> T deserialize( final InputStream istream, final Class<?> clazz ) throws IOException;
    
    /**
     * serializes the text data of a typed object ina format supported by the implementation
     * @param <T> the type of object we are serializing
     * @param object the object to serialize into the writer
     * @param writer the target for the serialization text operation
     * @throws IOException
     */
    public abstract <T> void serialize( T object, Writer writer ) throws IOException;
    
    /**
     * serializes the serialized text data of a typed object in a format supported by the 
     * implementation
     * @param <T> the type of object we are serializing
     * @param object the object to serialize into the stream
     * @param ostream the target for the serialization operation
     * @throws IOException
     */
    public abstract <T> void serialize( T object, OutputStream ostream ) throws IOException;

    /**
     * Json supporting implementation
     */
    private static final class JSONSerializer extends Serializer {
        
        private final ObjectMapper mapper;
        
        /**
         * init default properties
         */
        public JSONSerializer() {
            // Uses the shared mapper from ObjectMapperFactory, so JSON handling follows whatever
            // configuration that mapper carries.
            mapper = ObjectMapperFactory.get().getObjectMapper();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public <T> T deserialize( final Reader reader,
            final Class<?> clazz ) throws IOException {
            // This cast is unchecked. If clazz does not match the caller's T, the
            // ClassCastException surfaces at the caller, not here.
            return (T)mapper.readValue( reader, clazz );
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public <T> T deserialize( final InputStream istream,
            final Class<?> clazz ) throws IOException {
            return (T)mapper.readValue( istream, clazz );
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public <T> void serialize( final T object, final Writer writer ) throws IOException {
            mapper.writeValue( writer, object );
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public <T> void serialize( final T object, final OutputStream ostream ) throws IOException {
            mapper.writeValue( ostream, object );
        }
     
    }
    
    /**
     * xml supporting implementation, jaxb annotated types only
     */
    private static final class XMLSerializer extends Serializer {

        /**
         * {@inheritDoc}
         */
        @Override
        public <T> T deserialize( final Reader reader,
            final Class<?> clazz ) throws IOException {
            Unmarshaller unmarshaller = null;
            try {
                // The unmarshaller is borrowed per class and handed back in finally, even on
                // failure. If reserving itself fails, null is passed to unreserveUnmarshaller.
                unmarshaller = JAXBFactory.get().reserveUnmarshaller( clazz );
                return (T)unmarshaller.unmarshal( reader );
            } catch ( APException|JAXBException exception ) {
                // APException and JAXBException are wrapped so that callers only see the declared
                // IOException.
                throw new IOException( exception );
            } finally {
                JAXBFactory.get().unreserveUnmarshaller( clazz, unmarshaller );
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public <T> T deserialize( final InputStream istream,
            final Class<?> clazz ) throws IOException {
            Unmarshaller unmarshaller = null;
            try {
                // Same borrow and return order as the Reader variant. The stream is not closed
                // here.
                unmarshaller = JAXBFactory.get().reserveUnmarshaller( clazz );
                return (T)unmarshaller.unmarshal( istream );
            } catch ( APException|JAXBException exception ) {
                throw new IOException( exception );
            } finally {
                JAXBFactory.get().unreserveUnmarshaller( clazz, unmarshaller );
            }
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public <T> void serialize( final T object, final Writer writer ) throws IOException {
            Marshaller marshaller = null;
            try {
                // The marshaller is chosen by the object's runtime class. A null object fails with
                // NullPointerException, not IOException.
                marshaller = JAXBFactory.get().reserveMarshaller( object.getClass() );
                marshaller.marshal( object, writer );
            } catch ( APException|JAXBException exception ) {
                // JAXB and factory failures are wrapped so that callers only see the declared
                // IOException.
                throw new IOException( exception );
            } finally {
                JAXBFactory.get().unreserveMarshaller( object.getClass(), marshaller );
            }
        }

        /**
         * {@inheritDoc} 
         */
        @Override
        public <T> void serialize( final T object, final OutputStream ostream ) throws IOException {
            Marshaller marshaller = null;
            try {
                // Same borrow and return order as the Writer variant. The stream is not closed
                // here.
                marshaller = JAXBFactory.get().reserveMarshaller( object.getClass() );
                marshaller.marshal( object, ostream );
            } catch ( APException|JAXBException exception ) {
                throw new IOException( exception );
            } finally {
                JAXBFactory.get().unreserveMarshaller( object.getClass(), marshaller );
            }
        }

    }    

    /**
     * deserializes text data into a typed object (of the specified class)
     * @param <T> the class type we expect to create
     * @param dataStream the text representation of the object to de serialize
     * @param clazz the actual type of object we will create
     * @return an object of the type of clazz created from the serialized text data in dataStream
     * @throws IOException
     */
    public final <T> T deserialize( final String dataStream, final Class<?> clazz ) throws IOException {
        // A null dataStream fails here with NullPointerException, before any serializer is
        // involved.
        final StringReader reader = new StringReader( dataStream );
        try {
            return deserialize( reader, clazz );
        } finally {
            reader.close();
        }
    }
    
    /**
     * serialize the data of a typed object ina format supported by the implementation
     * @param <T> the type of object we are serializing
     * @param object the object to serialize into the return text
     * @return the serialized text data in the format supported by the implemenation
     * @throws IOException
     */
    public final <T> String serialize( final T object ) throws IOException {
        final StringWriter writer = new StringWriter();
        try {
            // The text is read only after serialize returns, so a failure ends in an exception
            // rather than returning partial output.
            serialize( object, writer );
            return writer.toString();
        } finally {
            writer.close();
        }
    }
    
}
