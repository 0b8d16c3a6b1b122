/*
 * Sets up a temporary web context whose WEB-INF/lib holds a copy of the jackson-databind jar and
 * describes that jar through AppProperties. It then checks that JarVersionManager reads the jar's
 * version and enforces a minimum.
 */
package com.quatator.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jar is looked for under the context path's WEB-INF/lib, where the test copies jackson-databind.
 */
class JarVersionManagerTest {

    @TempDir
    static Path context;

    @BeforeAll
    static void configure() throws Exception {
        // The jar's location comes from the code source of a class loaded from it.
        final Path jar = Paths.get(ObjectMapper.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.copy(jar, Files.createDirectories(context.resolve("WEB-INF/lib")).resolve(jar.getFileName()));
        AppProperties.setContextPath(context.toString());
        final AppProperties properties = AppProperties.getAppProperties();
        // jar_list names the entry, and its classname, version_location and minimum_version keys
        // are read with that name as prefix.
        properties.setProperty("application.jar_list", "jackson-databind", false);
        properties.setProperty("jackson-databind.classname", ObjectMapper.class.getName(), false);
        // The location is a path inside the jar, then a colon, then the key to read from that
        // properties file.
        properties.setProperty("jackson-databind.version_location",
            "META-INF/maven/com.fasterxml.jackson.core/jackson-databind/pom.properties:version", false);
        // The minimum of 99.0 is set so that the minimum check fails, as the test expects.
        properties.setProperty("jackson-databind.minimum_version", "99.0", false);
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void readsAJarVersionAndChecksItsMinimum() {
        final JarVersionManager manager = JarVersionManager.getDefaultInstance();
        final JarVersionInfo[] infos = manager.getVersionInfo();
        assertEquals(1, infos.length);
        // The version read from the jar must match what Jackson reports for itself.
        assertEquals(new ObjectMapper().version().toString(), infos[0].getImplementationVersion().toString());
        assertFalse(manager.verifyMinimumVersionRequirements(false));
        // With false, the failure comes back as a return value; with true, it is thrown.
        assertThrows(JarVersionException.class, () -> manager.verifyMinimumVersionRequirements(true));
    }
}
