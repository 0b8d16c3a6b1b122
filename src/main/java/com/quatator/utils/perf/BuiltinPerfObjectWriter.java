package com.quatator.utils.perf;

import com.quatator.utils.FileRotator;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base of the built-in writers, which append entries in UTF-8 to the file named by the collector's
 * PERFORMANCE_RESULTS_FILENAME property. The file is opened for each batch and closed after it; {@link #rotate()}
 * then renames it to file.1 (file.1 to file.2 and so on, keeping 5 generations) once it has reached 10 MB. With no
 * file name the writer does nothing. Subclasses supply the format. Used by the single collector thread only, so it
 * is not thread-safe.
 */
public abstract class BuiltinPerfObjectWriter implements IPerfObjectWriter {

    /** Size in bytes at which {@link #rotate()} moves the output file aside. */
    private static final long MAX_FILE_SIZE = 10L * 1024L * 1024L;

    /** Number of rotated generations kept. */
    private static final int NUMBER_OF_GENERATIONS = 5;

    /** Rotates the output file. */
    private static final FileRotator FILE_ROTATOR = new FileRotator(MAX_FILE_SIZE, NUMBER_OF_GENERATIONS);

    /** The name of the output file, null if none. */
    private String outputFileName;

    /** The open output, null between batches. */
    private Writer writer;

    /** Formats times; used by one thread only. */
    private final DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Sets the file the entries are appended to.
     *
     * @param outputFileName the output file name, or null for none
     */
    public void setOutputFileName(final String outputFileName) {
        this.outputFileName = outputFileName;
    }

    /**
     * @return the output file name, or null if none has been set
     */
    protected final String getOutputFileName() {
        return this.outputFileName;
    }

    /**
     * Opens the output file for appending; writes the header first if the file is new or empty.
     *
     * @throws IOException if the file cannot be opened
     */
    @Override
    public void open() throws IOException {
        close();
        if (this.outputFileName == null) {
            return;
        }
        final File file = new File(this.outputFileName);
        final boolean isEmpty = file.length() == 0;
        this.writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true),
            StandardCharsets.UTF_8));
        if (isEmpty) {
            writeHeader(this.writer);
        }
    }

    /**
     * Writes an entry to the open file; does nothing if no file is open.
     *
     * @param entry the entry to write
     * @throws IOException if the entry cannot be written
     */
    @Override
    public void write(final PerfObjectCollector.Entry entry) throws IOException {
        if (this.writer != null) {
            writeEntry(this.writer, entry);
        }
    }

    /**
     * Writes the footer and closes the file; does nothing if no file is open.
     *
     * @throws IOException if the file cannot be written or closed
     */
    @Override
    public void close() throws IOException {
        if (this.writer == null) {
            return;
        }
        final Writer out = this.writer;
        this.writer = null;
        try {
            writeFooter(out);
        } finally {
            out.close();
        }
    }

    /**
     * Rotates the output file once it has reached the maximum size.
     */
    @Override
    public void rotate() {
        if (this.outputFileName != null) {
            FILE_ROTATOR.rotate(new File(this.outputFileName));
        }
    }

    /**
     * The built-in writers report the runtime statistics of each performance object.
     *
     * @return true
     */
    @Override
    public boolean requiresRuntimeStats() {
        return true;
    }

    /**
     * Writes what starts a new file; nothing by default.
     *
     * @param out the output
     * @throws IOException if writing fails
     */
    protected void writeHeader(final Writer out) throws IOException {
        // nothing by default
    }

    /**
     * Writes what ends each batch; nothing by default.
     *
     * @param out the output
     * @throws IOException if writing fails
     */
    protected void writeFooter(final Writer out) throws IOException {
        // nothing by default
    }

    /**
     * Writes one entry in the subclass's format.
     *
     * @param out the output
     * @param entry the entry to write
     * @throws IOException if writing fails
     */
    protected abstract void writeEntry(Writer out, PerfObjectCollector.Entry entry) throws IOException;

    /**
     * Formats a time as "yyyy-MM-dd HH:mm:ss.SSS" in the default time zone.
     *
     * @param timeInMillis the time in milliseconds since the epoch
     * @return the formatted time
     */
    protected final String formatTime(final long timeInMillis) {
        return this.timeFormat.format(new Date(timeInMillis));
    }

    /**
     * Returns the elapsed time of a performance object.
     *
     * @param perfObject the performance object
     * @return the elapsed time in milliseconds, or -1 if the object has not been stopped
     */
    protected static long elapsedMillis(final PerfObject perfObject) {
        if (!perfObject.isStopped()) {
            return -1;
        }
        return perfObject.totalElapseTimeInMillis();
    }
}
