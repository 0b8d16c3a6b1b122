/*
 * Tests environment-aware resource loading. EnvironmentContext is initialised once from the system
 * property "test.env.id", which names the environment "dev". The default provider then searches
 * the prefixes "", environment, host name and user name, so a "dev." file overrides some keys of
 * the base properties file while the other keys keep their base values. openResource joins the
 * base file with its prefixed variant, or returns only the base file when told not to join, and
 * gives null when nothing has content.
 */
package com.quatator.env;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnvironmentResourceProviderTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void environment() {
        // The property must exist before initialize reads it; otherwise the environment would not
        // be "dev".
        System.setProperty("test.env.id", "dev");
        EnvironmentContext.initialize("test.env.id");
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void environmentVariantOverridesTheBaseFile() throws Exception {
        Files.write(this.dir.resolve("main.properties"), "a=1\nb=base\n".getBytes(StandardCharsets.UTF_8));
        Files.write(this.dir.resolve("dev.main.properties"), "a=dev-override\n".getBytes(StandardCharsets.UTF_8));

        AppProperties.loadApplicationPropertiesFile(this.dir.resolve("main.properties").toString());

        // The getter name is spelled as the class declares it.
        assertEquals("dev", EnvironmentContext.getEnvironemntValue());
        assertNotNull(EnvironmentContext.getHostName());
        // The empty prefix comes first, so the base file is read first and files with later
        // prefixes override it.
        assertEquals(Arrays.asList("", "dev", EnvironmentContext.getHostName(), EnvironmentContext.getUserName()),
                EnvironmentResourceProvider.getDefaultInstance().getPrefixes());
        // "a" comes from dev.main.properties, and "b", which only the base file has, keeps its
        // base value.
        assertEquals("dev-override", AppProperties.getAppProperties().getStringProperty("a"));
        assertEquals("base", AppProperties.getAppProperties().getStringProperty("b"));
    }

    @Test
    void openResourceJoinsOnlyWhatPrefixesAllowAndGivesNullForNothing() throws Exception {
        Files.write(this.dir.resolve("r.txt"), "base".getBytes(StandardCharsets.UTF_8));
        Files.write(this.dir.resolve("qa.r.txt"), "qa".getBytes(StandardCharsets.UTF_8));
        Files.write(this.dir.resolve("empty.txt"), new byte[0]);
        // The provider is made for "qa" directly, regardless of the "dev" context set up for the
        // class.
        final EnvironmentResourceProvider provider = EnvironmentResourceProvider.getInstance("qa");

        // With true, the base file and then qa.r.txt are joined, each followed by the line
        // separator: "base", newline, "qa", newline.
        assertEquals("base" + System.lineSeparator() + "qa" + System.lineSeparator(),
                read(provider.openResource("r.txt", true, this.dir.toString())));
        assertEquals("base" + System.lineSeparator(), read(provider.openResource("r.txt", false, this.dir.toString())));
        // A file with no content gives null, the same as a file that does not exist.
        assertNull(provider.openResource("empty.txt", true, this.dir.toString()));
        assertNull(provider.openResource("absent.txt", true, this.dir.toString()));
    }

    private static String read(InputStream in) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[256];
        // The loop stops when read returns 0 as well as at end of stream (-1).
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
