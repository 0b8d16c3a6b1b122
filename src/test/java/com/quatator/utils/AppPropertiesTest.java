/*
 * Tests loading property files into the store returned by AppProperties.getAppProperties and
 * reading values back as strings, integers, booleans and token lists. It covers substitution, line
 * continuation, a per-user overlay file, appending with +=, and name prefixes. Files go to a
 * per-test temporary directory, except in the class-path test, which writes beside the compiled
 * test classes and deletes them in a finally block.
 */
package com.quatator.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppPropertiesTest {

    @TempDir
    Path dir;

    private final AppProperties properties = AppProperties.getAppProperties();

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    /**
     * Creates or overwrites the file with the UTF-8 bytes and returns its path, which the
     * class-path test keeps for deleting the file later.
     */
    private static Path write(Path file, String content) throws IOException {
        return Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void loadsFilesWithUserOverlaySubstitutionAndTypedReads() throws Exception {
        // b refers to a through ${a}. c ends in a backslash, so its value continues on the next
        // line with the leading spaces dropped, giving x y.
        write(this.dir.resolve("main.properties"),
                "# settings\na=1\nb=${a}-z\nlist=x\nc=x \\\n   y\nflag=NO\nkey=plain\ndev.key=for-dev\nwho=base\n");
        // A file named after the running user followed by the main file's name is read as an
        // overlay: its who=me replaces who=base.
        write(this.dir.resolve(System.getProperty("user.name") + ".main.properties"), "who=me\n");
        write(this.dir.resolve("extra.properties"), "list+=y\n");

        // Passing main without .properties still finds main.properties, while the second call
        // gives the full file name.
        AppProperties.loadApplicationPropertiesFile(this.dir.resolve("main").toString());
        AppProperties.loadApplicationPropertiesFile(this.dir.resolve("extra.properties").toString());

        assertEquals("1-z", this.properties.getStringProperty("b"));
        assertEquals("x y", this.properties.getStringProperty("c"));
        assertEquals("me", this.properties.getStringProperty("who"));
        // list+= in extra.properties appends y to the x already loaded rather than replacing it.
        assertEquals(Arrays.asList("x", "y"), this.properties.getPropertyAsTokens("list"));
        assertEquals(1, this.properties.getIntProperty("a"));
        assertFalse(this.properties.getBooleanProperty("flag"));
        // With dev given, the value under dev.key is returned rather than the one under plain key.
        assertEquals("for-dev", this.properties.getStringProperty("key", "d", "dev", ""));
        assertEquals("dev.key", this.properties.resolvePropertyName("dev", "key"));

        // With the last argument true, setProperty appends z to the list instead of replacing it.
        this.properties.setProperty("list", "z", true);
        this.properties.removeProperty("a");
        assertEquals(Arrays.asList("x", "y", "z"), this.properties.getPropertyAsTokens("list"));
        // After a is removed, the placeholder in b is left as written, so substitution happens
        // when b is read, not when the file was loaded.
        assertEquals("${a}-z", this.properties.getStringProperty("b"));
    }

    @Test
    void typedReadsFollowTheirRules() {
        this.properties.setProperty("t.false", "false", false);
        this.properties.setProperty("t.yes", "YES", false);
        this.properties.setProperty("t.nan", "seven", false);

        // These assertions pin the store's rules: the text false reads as true under
        // getBooleanProperty, whereas NO above read false and a missing key reads false.
        // getTrueFalseBooleanProperty turns YES into false and falls back to its default only for
        // a missing key.
        assertTrue(this.properties.getBooleanProperty("t.false"));
        assertFalse(this.properties.getBooleanProperty("t.missing"));
        assertFalse(this.properties.getTrueFalseBooleanProperty("t.yes", true));
        assertTrue(this.properties.getTrueFalseBooleanProperty("t.missing", true));
        // An unparsable number yields 0, while the default 5 applies only to a missing key.
        assertEquals(0, this.properties.getIntProperty("t.nan", 5));
        assertEquals(5, this.properties.getIntProperty("t.missing", 5));
        // A missing key read without a default gives the text default. resolvePropertyName keeps
        // the bare name when no dev-prefixed entry exists.
        assertEquals("default", this.properties.getStringProperty("t.missing"));
        assertEquals("t.missing", this.properties.resolvePropertyName("dev", "t.missing"));
    }

    @Test
    void classPathAndBareNamesAreReadOnce() throws Exception {
        // Files at the class-path root: found there by name and again through their directory.
        final Path root = Paths.get(AppPropertiesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        final Path cp = write(root.resolve("apptest-cp.properties"), "cplist+=cp\n");
        final Path bare = write(root.resolve("apptest-bare.properties"), "barelist+=b\n");
        try {
            assertTrue(AppProperties.loadApplicationPropertiesFileFromClassPath("apptest-cp.properties", null));
            AppProperties.loadApplicationPropertiesFile("apptest-bare");
        } finally {
            // The files are removed straight after loading, so the assertions below read only what
            // was already loaded into the store.
            Files.delete(cp);
            Files.delete(bare);
        }
        // Each file appends one token with +=, so a single token proves it was read once; reading
        // it twice would give cp, cp.
        assertEquals(Arrays.asList("cp"), this.properties.getPropertyAsTokens("cplist"));
        assertEquals(Arrays.asList("b"), this.properties.getPropertyAsTokens("barelist"));
    }

    @Test
    void missingOrEmptyFileThrowsIOException() throws Exception {
        write(this.dir.resolve("empty.properties"), "");

        // Both an absent file and an empty one are reported as IOException.
        assertThrows(IOException.class,
                () -> AppProperties.loadApplicationPropertiesFile(this.dir.resolve("absent.properties").toString()));
        assertThrows(IOException.class,
                () -> AppProperties.loadApplicationPropertiesFile(this.dir.resolve("empty.properties").toString()));
    }
}
