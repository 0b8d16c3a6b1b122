/*
 * Pins down how the response envelope is rendered: the exact JSON shape and parts of the XML,
 * where the message comes from, how a result that cannot be rendered ends, and the debug copy
 * written when a file property is set.
 */
package com.quatator.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StandardResponseEntityTest {

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void rendersTheEnvelopeAsJsonAndXml() {
        final StandardResponseEntity entity = StandardResponseEntity.create(Status.SUCCESS, new AtomLink("self", "/x"));
        // The envelope wraps status, message and results under a single response key. SUCCESS
        // renders as status 0, and a link built without parameters renders an empty parameters
        // array.
        assertEquals("{\"response\":{\"status\":0,\"message\":\"SUCCESS\",\"results\":{\"rel\":\"self\",\"href\":\"/x\",\"parameters\":[]}}}",
            entity.generate(MediaType.APPLICATION_JSON_TYPE));
        final String xml = entity.generate(MediaType.APPLICATION_XML_TYPE);
        assertTrue(xml.contains("<status>0</status>") && xml.contains("<atomLink href=\"/x\" rel=\"self\">"), xml);
    }

    @Test
    void messageComesFromTheExceptionElseTheStatusName() {
        // With an exception, its message replaces the status name and results render as null.
        // REQUEST_VERIFICATION_FAILURE renders as -100.
        assertEquals("{\"response\":{\"status\":-100,\"message\":\"bad field\",\"results\":null}}",
            StandardResponseEntity.create(Status.REQUEST_VERIFICATION_FAILURE, new RestValidationException("bad field"))
                .generate(MediaType.APPLICATION_JSON_TYPE));
        // A message of only whitespace counts as absent, so the status name is used instead.
        assertEquals("WORKITEM_ISSUE", StandardResponseEntity.createMessageResponse(Status.WORKITEM_ISSUE, " ").getMessage());
    }

    @Test
    void aResultThatCannotBeRenderedGivesAServerError() {
        // A plain Object cannot be rendered as XML, and generate turns that into a
        // WebApplicationException carrying HTTP 500.
        final WebApplicationException exception = assertThrows(WebApplicationException.class,
            () -> StandardResponseEntity.create(Status.SUCCESS, new Object()).generate(MediaType.APPLICATION_XML_TYPE));
        assertEquals(500, exception.getResponse().getStatus());
    }

    @Test
    void writesADebugCopyOfEachResponse(@TempDir final Path dir) throws Exception {
        // The path names a file in a subdirectory that does not exist yet. The file expected
        // afterwards is resp.json, so the writer adds the media type's extension and creates the
        // directory.
        AppProperties.getAppProperties().setProperty("application.response_debug_file", dir.resolve("out/resp").toString(), false);
        final String json = StandardResponseEntity.create(Status.SUCCESS).generate(MediaType.APPLICATION_JSON_TYPE);
        // The property is removed right after the one call so no later response writes a debug
        // copy.
        AppProperties.getAppProperties().removeProperty("application.response_debug_file");
        assertEquals(json, new String(Files.readAllBytes(dir.resolve("out/resp.json")), StandardCharsets.UTF_8));
    }
}
