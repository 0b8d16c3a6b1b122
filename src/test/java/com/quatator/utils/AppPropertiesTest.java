package com.quatator.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppPropertiesTest {

    @TempDir
    Path dir;

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void loadsFileAndSubstitutesValues() throws Exception {
        final Path file = this.dir.resolve("app.properties");
        Files.write(file, "base=/opt/app\nlog_dir=${base}/logs\ncount=7\n".getBytes(StandardCharsets.UTF_8));

        AppProperties.loadApplicationPropertiesFile(file.toString());
        final AppProperties properties = AppProperties.getAppProperties();

        assertEquals("/opt/app/logs", properties.getStringProperty("log_dir"));
        assertEquals(7, properties.getIntProperty("count"));
        assertEquals(3, properties.getIntProperty("no_such_name", 3));
    }
}
