package com.quatator.utils.perf;

import com.quatator.runtime.APRuntime;
import com.quatator.utils.AppProperties;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes each entry as plain text: one line for the entry, then one line per performance object, indented by its
 * nesting level, e.g.
 * <pre>
 * Entry 7: started 2024-05-02 10:15:00.000, ended 2024-05-02 10:15:00.250, took 250ms
 *     'load policy' (level 0) started 2024-05-02 10:15:00.010, took 200ms; Used memory = ...
 *         'read rows' (level 1) started 2024-05-02 10:15:00.020, took 150ms; Used memory = ...
 * </pre>
 */
public class TextPerfObjectWriter extends BuiltinPerfObjectWriter {

    /** The indentation of one nesting level. */
    private static final String INDENT = "    ";

    /**
     * Creates a text writer.
     */
    public TextPerfObjectWriter() {
        super();
    }

    /**
     * Writes one entry as text.
     *
     * @param out the output
     * @param entry the entry to write
     * @throws IOException if writing fails
     */
    @Override
    protected void writeEntry(final Writer out, final PerfObjectCollector.Entry entry) throws IOException {
        final StringBuilder text = new StringBuilder(256);
        text.append("Entry ").append(entry.getId());
        text.append(": started ").append(formatTime(entry.getStartTime()));
        text.append(", ended ").append(formatTime(entry.getEndTime()));
        text.append(", took ").append(entry.getEndTime() - entry.getStartTime()).append("ms");
        text.append(AppProperties.LINE_BREAK);

        for (final PerfObject perfObject : entry.getPerfObjects()) {
            for (int level = 0; level <= perfObject.getNestingLevel(); level++) {
                text.append(INDENT);
            }
            text.append('\'').append(perfObject.getUnitOfWork()).append('\'');
            text.append(" (level ").append(perfObject.getNestingLevel()).append(')');
            text.append(" started ").append(formatTime(perfObject.getStartTime()));
            final long elapsed = elapsedMillis(perfObject);
            if (elapsed < 0) {
                text.append(", not stopped");
            } else {
                text.append(", took ").append(elapsed).append("ms");
            }
            final APRuntime runtime = perfObject.getRuntime();
            if (runtime != null) {
                text.append("; ").append(runtime);
            }
            text.append(AppProperties.LINE_BREAK);
        }
        out.write(text.toString());
    }
}
