package com.quatator.utils.text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character encoding used by the application to turn text into bytes and back, which is UTF-8.
 */
public final class CharacterEncoding {

    private static final CharacterEncoding INSTANCE = new CharacterEncoding();

    private static final int BUFFER_SIZE = 4096;

    private final Charset charset = StandardCharsets.UTF_8;

    /**
     * Singleton; use {@link #get()}.
     */
    private CharacterEncoding() {
    }

    /**
     * @return the single instance
     */
    public static CharacterEncoding get() {
        return INSTANCE;
    }

    /**
     * @return the application character set (UTF-8)
     */
    public Charset getCharset() {
        return charset;
    }

    /**
     * Reads all characters from the reader and returns them as a stream of UTF-8 bytes. The reader is read fully
     * before this method returns, so the stream stays usable after the reader's source (for instance a result set)
     * is closed.
     *
     * @param reader the character source; null gives null
     * @param closeReader if true, the reader is closed once it has been read (also when reading fails)
     * @return the characters as UTF-8 bytes, or null for a null reader
     * @throws IOException if the reader cannot be read
     */
    public InputStream characterReaderToUTF8Stream(Reader reader, boolean closeReader) throws IOException {
        if (reader == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Writer writer = new OutputStreamWriter(bytes, StandardCharsets.UTF_8);
            char[] buffer = new char[BUFFER_SIZE];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, count);
            }
            writer.flush();
            return new ByteArrayInputStream(bytes.toByteArray());
        } finally {
            if (closeReader) {
                reader.close();
            }
        }
    }
}
