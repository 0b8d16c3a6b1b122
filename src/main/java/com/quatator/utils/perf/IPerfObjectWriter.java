package com.quatator.utils.perf;

import com.quatator.utils.PerfObjectCollector;

import java.io.IOException;

/**
 * A destination for the performance entries gathered by {@link PerfObjectCollector}. Writers are created by class
 * name, so an implementation needs a public no-argument constructor. The collector thread calls, for each batch of
 * queued entries, {@link #open()}, {@link #write(PerfObjectCollector.Entry)} for each entry, {@link #close()} and
 * then {@link #rotate()}.
 */
public interface IPerfObjectWriter {

    /**
     * Prepares the writer for a batch of entries.
     *
     * @throws IOException if the destination cannot be opened
     */
    void open() throws IOException;

    /**
     * Writes one entry: its id, times and performance objects.
     *
     * @param entry the entry to write
     * @throws IOException if the entry cannot be written
     */
    void write(PerfObjectCollector.Entry entry) throws IOException;

    /**
     * Ends a batch of entries and releases the destination.
     *
     * @throws IOException if the destination cannot be closed
     */
    void close() throws IOException;

    /**
     * Rotates the destination, if the writer supports it; called after each {@link #close()}. Failures are not
     * thrown.
     */
    void rotate();

    /**
     * Tells whether performance objects must sample runtime (memory) statistics for this writer.
     *
     * @return true if the writer uses runtime statistics
     */
    boolean requiresRuntimeStats();
}
