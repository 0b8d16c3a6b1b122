/*
 * Builds a small tree under a temporary directory and checks FileDirectory.read with and without
 * recursion, directories and suffix filters, plus FileStreamHelper's delete and close. A missing
 * root makes read return null in both flat and recursive mode.
 */
package com.quatator.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDirectoryTest {

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    /**
     * Collects bare names into a TreeSet, so the assertions ignore listing order and parent
     * directories.
     */
    private static TreeSet<String> names(final File[] files) {
        final TreeSet<String> names = new TreeSet<>();
        Arrays.stream(files).forEach(file -> names.add(file.getName()));
        return names;
    }

    @Test
    void buildsReadsAndDeletesFiles(@TempDir final Path dir) throws Exception {
        final File nested = dir.resolve("a/b/c.xml").toFile();
        // IS_FILENAME makes the last part a file name, so only a and b are created as directories.
        // The test then creates c.xml itself.
        assertTrue(FileDirectory.buildDirectory(nested, FileDirectory.IS_FILENAME));
        Files.createFile(nested.toPath());
        Files.createFile(dir.resolve("a/d.txt"));
        Files.createFile(dir.resolve("a/e.xml.bak"));

        final String root = dir.resolve("a").toString();
        // The expected sets show the argument order: the first flag adds directories, the second
        // descends into them, then come suffixes to keep and suffixes to drop. Suffixes match the
        // end of the name, so e.xml.bak does not pass .xml.
        assertEquals(new TreeSet<>(Arrays.asList("d.txt", "e.xml.bak")), names(FileDirectory.read(root, false, false, null, null)));
        assertEquals(new TreeSet<>(Arrays.asList("b", "c.xml")), names(FileDirectory.read(root, true, true, new String[] {".xml"}, null)));
        assertEquals(new TreeSet<>(Arrays.asList("c.xml", "d.txt")), names(FileDirectory.read(root, false, true, null, new String[] {".bak"})));
        assertNull(FileDirectory.read(dir.resolve("missing").toString(), false, false, null, null));

        FileStreamHelper.deleteFile(nested);
        // A null stream is accepted without an exception.
        FileStreamHelper.safeClose(null);
        assertFalse(nested.exists());
    }

    @Test
    void recursiveReadOfAMissingDirectoryGivesNull(@TempDir final Path dir) {
        assertNull(FileDirectory.read(dir.resolve("missing").toString(), false, true, null, null));
    }
}
