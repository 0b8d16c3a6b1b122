package com.quatator.cache.serialization;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * 
 * The {@link ObjectSerializer} is a helper utility that aids and abets the
 * effort to write an object out as a series of bytes to an output stream as well
 * as transforms the serialized bytes back into object.
 * <p>
 */
public final class ObjectSerializer {

    /**
     * Utility class do not construct a default constructor
     */
    private ObjectSerializer() {
    }

    /**
     * Serialize the object represent as a series of bytes to the supplied bytes
     *
     * @param object 			the serializable item to persist to the output stream
     * @param output 			the output stream where the bytes will be flushed
     * @param closeStream 		true to close the stream; false otherwise
     * @throws IOException
     */
    public static void serialize(final Serializable object, final OutputStream output, final boolean closeStream)
            throws IOException {
        try {
            // The ObjectOutputStream and its buffer are never closed themselves. Only the caller's
            // stream is closed, and only when closeStream is true.
            final ObjectOutputStream outputObjectStream = new ObjectOutputStream(new BufferedOutputStream(output));
            outputObjectStream.writeObject(object);
            // Flushing pushes the bytes through both wrappers into output. Without it, data could
            // stay buffered, above all when closeStream is false.
            outputObjectStream.flush();
        } finally {
            // Runs in finally, so output is closed even when writeObject fails.
            if (closeStream) {
                output.close();
            }
        }
    }

    /**
     * Persist the item into an array of bytes
     *
     * @param object                 the serializable item to persist to the output
     *                               stream
     * @return a stream over the serialized bytes
     * @throws IOException           if unable to write to serialization stream
     */
    public static InputStream deflate(final Serializable object) throws IOException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still works afterwards.
        ObjectSerializer.serialize(object, buffer, true);
        // The whole serialized form is held in memory. The returned stream holds no resource that
        // needs closing.
        return new ByteArrayInputStream(buffer.toByteArray());
    }

    /**
     * Deserialize the stream and convert it into an object
     * 
     * @param     <T> the type of object expected
     * @param     objectStream where the stream is located. This stream contains the
     *            serialized object
     * @param     closeStream . true to close the stream; false otherwise
     * @throws IOException if unable to read the stream
     * @throws ClassNotFoundException if unable to create an instance of the given type
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T deserialize(final InputStream objectStream, final boolean closeStream)
            throws IOException, ClassNotFoundException {
        try {
            // Reads exactly one object. The cast is unchecked, so a wrong type surfaces as
            // ClassCastException where the caller uses the result.
            final ObjectInputStream input = new ObjectInputStream(
                    closeStream ? new BufferedInputStream(objectStream) : objectStream);
            return (T) input.readObject();
        } finally {
            // Runs in finally, so the stream is closed even when reading fails.
            if (closeStream) {
                objectStream.close();
            }
        }
    }
}
