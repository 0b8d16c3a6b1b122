/*
 * Writes two separate open, write, close batches to one file through XMLPerfObjectWriter and
 * parses the result. The check is that the second batch joins the first under the same root
 * instead of starting a second document.
 */
package com.quatator.utils.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;

import java.nio.file.Path;

import org.jdom2.Document;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLPerfObjectWriterTest {

    @TempDir
    Path dir;

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    /**
     * Builds a collector entry holding one stopped PerfObject and writes it in a full open, write,
     * close cycle, as a single batch.
     */
    private static void writeBatch(IPerfObjectWriter writer, String unitOfWork) throws Exception {
        final PerfObjectCollector.Entry entry = new PerfObjectCollector.Entry();
        final PerfObject perfObject = new PerfObject(unitOfWork, true);
        perfObject.stop();
        entry.getPerfObjects().add(perfObject);
        writer.open();
        writer.write(entry);
        writer.close();
    }

    @Test
    void batchesAppendToOneWellFormedDocument() throws Exception {
        final XMLPerfObjectWriter writer = new XMLPerfObjectWriter();
        writer.setOutputFileName(this.dir.resolve("perf.xml").toString());
        writeBatch(writer, "first");
        writeBatch(writer, "second");

        final Document document = new SAXBuilder().build(this.dir.resolve("perf.xml").toFile());
        // Two Entry children mean each batch added one. The second carries the unit of work
        // second, so the order is kept.
        assertEquals(2, document.getRootElement().getChildren("Entry").size());
        assertEquals("second", document.getRootElement().getChildren("Entry").get(1).getChild("PerfObject")
            .getAttributeValue("unitOfWork"));
    }
}
