/*
 * Loads a stylesheet through XSLTransformer in both COMPILED and INTERPRETED modes. The stylesheet
 * comes first from copies in a temporary directory, then from the class path with the
 * "(asResource)" prefix, and each source must resolve the include. A helper runs one
 * transformation and releases the transformer afterwards. A last check shows DefaultURIResolver
 * throwing when an include cannot be found.
 */
package com.quatator.xslt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quatator.resource.FileResource;
import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.TransformerException;

import org.jdom2.Document;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** xslt/x.xsl includes xslt/inc.xsl and writes the value of /in/a into &lt;out&gt;. */
class XSLTransformerTest {

    /**
     * JUnit supplies a fresh directory for each test and removes it afterwards.
     */
    @TempDir
    Path dir;

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    /**
     * Returns the result root's name and text joined by "=", so the expected output is "out=v".
     */
    private static String transform(String stylesheetId, XSLTransformerType type) throws Exception {
        XSLTransformer transformer = XSLTransformer.load(new FileResource(stylesheetId), type);
        try {
            Document result = transformer.run(new SAXBuilder().build(new StringReader("<in><a>v</a></in>")));
            return result.getRootElement().getName() + "=" + result.getRootElement().getText();
        } finally {
            // Released in finally so the transformer is let go even when run throws.
            transformer.release();
        }
    }

    @Test
    void runsStylesheetsWithIncludesFromFiles() throws Exception {
        // Both files are copied side by side so that the relative include resolves beside x.xsl.
        for (String name : new String[] {"x.xsl", "inc.xsl"}) {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("xslt/" + name)) {
                Files.copy(in, this.dir.resolve(name));
            }
        }
        String stylesheet = this.dir.resolve("x.xsl").toString();
        assertEquals("out=v", transform(stylesheet, XSLTransformerType.COMPILED));
        assertEquals("out=v", transform(stylesheet, XSLTransformerType.INTERPRETED));
    }

    @Test
    void resolvesIncludesFromTheClassPath() throws Exception {
        // With the "(asResource)" prefix, both the stylesheet and its include are read from the
        // class path.
        assertEquals("out=v", transform("(asResource)xslt/x.xsl", XSLTransformerType.COMPILED));
        assertEquals("out=v", transform("(asResource)xslt/x.xsl", XSLTransformerType.INTERPRETED));
    }

    @Test
    void rejectsAnIncludeFoundNeitherAsGivenNorBesideItsBase() {
        // The href names a file that exists neither as given nor beside the base in the temporary
        // directory.
        assertThrows(TransformerException.class,
                () -> DefaultURIResolver.getInstance().resolve("missing.xsl", this.dir.toUri() + "x.xsl"));
    }
}
