package com.quatator.utils.perf;

import com.quatator.runtime.APRuntime;
import com.quatator.utils.AppProperties;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.xml.XMLOutputterFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

/**
 * Writes the entries as one XML document, e.g.
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;PerfEntries&gt;
 * &lt;Entry id="7" startTime="2024-05-02 10:15:00.000" endTime="2024-05-02 10:15:00.250" elapsedMillis="250"&gt;
 *   &lt;PerfObject unitOfWork="load policy" nestingLevel="0" startTime="..." endTime="..." elapsedMillis="200"&gt;
 *     &lt;Runtime usedMemory="..." freeMemory="..." totalMemory="..." maxMemory="..." availableMemory="..."
 *       availableProcessors="..."/&gt;
 *   &lt;/PerfObject&gt;
 * &lt;/Entry&gt;
 * &lt;/PerfEntries&gt;
 * </pre>
 * The closing root tag is written at the end of each batch and removed again before the next batch is appended,
 * so the file is a well-formed document between batches. A performance object that was not stopped has no
 * endTime and elapsedMillis; one without runtime statistics has no Runtime element.
 */
public class XMLPerfObjectWriter extends BuiltinPerfObjectWriter {

    /** Starts a new file. */
    private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + AppProperties.LINE_BREAK
        + "<PerfEntries>" + AppProperties.LINE_BREAK;

    /** Ends each batch. */
    private static final String FOOTER = "</PerfEntries>" + AppProperties.LINE_BREAK;

    /** Writes the entry elements. */
    private final XMLOutputter outputter = XMLOutputterFactory.create("  ", true);

    /**
     * Creates an XML writer.
     */
    public XMLPerfObjectWriter() {
        super();
    }

    /**
     * Removes the closing root tag left by the previous batch, then opens the file for appending.
     *
     * @throws IOException if the file cannot be changed or opened
     */
    @Override
    public void open() throws IOException {
        close();
        removeFooter();
        super.open();
    }

    /**
     * Writes one entry as an Entry element.
     *
     * @param out the output
     * @param entry the entry to write
     * @throws IOException if writing fails
     */
    @Override
    protected void writeEntry(final Writer out, final PerfObjectCollector.Entry entry) throws IOException {
        final Element entryElement = new Element("Entry");
        entryElement.setAttribute("id", Long.toString(entry.getId()));
        entryElement.setAttribute("startTime", formatTime(entry.getStartTime()));
        entryElement.setAttribute("endTime", formatTime(entry.getEndTime()));
        entryElement.setAttribute("elapsedMillis", Long.toString(entry.getEndTime() - entry.getStartTime()));

        for (final PerfObject perfObject : entry.getPerfObjects()) {
            final Element perfElement = new Element("PerfObject");
            perfElement.setAttribute("unitOfWork", String.valueOf(perfObject.getUnitOfWork()));
            perfElement.setAttribute("nestingLevel", Integer.toString(perfObject.getNestingLevel()));
            perfElement.setAttribute("startTime", formatTime(perfObject.getStartTime()));
            final long elapsed = elapsedMillis(perfObject);
            if (elapsed >= 0) {
                perfElement.setAttribute("endTime", formatTime(perfObject.getEndTime()));
                perfElement.setAttribute("elapsedMillis", Long.toString(elapsed));
            }
            final APRuntime runtime = perfObject.getRuntime();
            if (runtime != null) {
                final Element runtimeElement = new Element("Runtime");
                runtimeElement.setAttribute("usedMemory", Long.toString(runtime.getUsedMemory()));
                runtimeElement.setAttribute("freeMemory", Long.toString(runtime.getFreeMemory()));
                runtimeElement.setAttribute("totalMemory", Long.toString(runtime.getTotalMemory()));
                runtimeElement.setAttribute("maxMemory", Long.toString(runtime.getMaxMemory()));
                runtimeElement.setAttribute("availableMemory", Long.toString(runtime.getAvailableMemory()));
                runtimeElement.setAttribute("availableProcessors", Integer.toString(runtime.getAvailableProcessors()));
                perfElement.addContent(runtimeElement);
            }
            entryElement.addContent(perfElement);
        }

        this.outputter.output(entryElement, out);
        out.write(AppProperties.LINE_BREAK);
    }

    /**
     * Starts a new file with the XML declaration and the opening root tag.
     *
     * @param out the output
     * @throws IOException if writing fails
     */
    @Override
    protected void writeHeader(final Writer out) throws IOException {
        out.write(HEADER);
    }

    /**
     * Ends the batch with the closing root tag.
     *
     * @param out the output
     * @throws IOException if writing fails
     */
    @Override
    protected void writeFooter(final Writer out) throws IOException {
        out.write(FOOTER);
    }

    /**
     * Cuts the closing root tag off the end of the output file, if it is there.
     *
     * @throws IOException if the file cannot be read or shortened
     */
    private void removeFooter() throws IOException {
        final String fileName = getOutputFileName();
        if (fileName == null || !new File(fileName).isFile()) {
            return;
        }
        final byte[] footer = FOOTER.getBytes(StandardCharsets.UTF_8);
        try (RandomAccessFile file = new RandomAccessFile(fileName, "rw")) {
            final long footerStart = file.length() - footer.length;
            if (footerStart < 0) {
                return;
            }
            final byte[] tail = new byte[footer.length];
            file.seek(footerStart);
            file.readFully(tail);
            if (Arrays.equals(tail, footer)) {
                file.setLength(footerStart);
            }
        }
    }
}
