/*
 * Checks that scanning a web-app directory finds classes that carry ApplicationScopeSupported and
 * filters them by a given type. The test copies the compiled Scoped class file under a temporary
 * classes/ folder, runs discover, then asks for the annotation together with a type. After all
 * tests the shared shutdown officer is shut down.
 */
package com.quatator.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Scans a web-app directory whose classes/ holds the compiled Scoped class.
 */
class AnnotationProviderTest {

    /**
     * Base is the type the lookup filters by; Scoped extends it.
     */
    static class Base {
    }

    @ApplicationScopeSupported
    static class Scoped extends Base {
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void findsAnnotatedClassesUnderAWebAppDirectory(@TempDir final Path webApp) throws Exception {
        // For a nested class, getName uses '$', so this gives a path such as
        // com/quatator/annotation/AnnotationProviderTest$Scoped.class.
        final String classFile = Scoped.class.getName().replace('.', '/') + ".class";
        final Path target = webApp.resolve("classes").resolve(classFile);
        Files.createDirectories(target.getParent());
        // Turning the resource URI into a Path needs the class file to sit in a directory on the
        // class path, not inside a jar.
        Files.copy(Paths.get(Scoped.class.getResource("/" + classFile).toURI()), target);

        // The provider gets the web-app root, and the class sits in its classes/ folder.
        final AnnotationProvider provider = new AnnotationProvider(webApp.toString());
        provider.discover();
        final String annotation = ApplicationScopeSupported.class.getName();
        final Set<AnnotationInfo> found = provider.get(annotation, Base.class);
        assertEquals(1, found.size());
        final AnnotationInfo info = found.iterator().next();
        assertEquals(Scoped.class.getName(), info.getClassName());
        assertTrue(info.deriveAnnotation() instanceof ApplicationScopeSupported);
        // Scoped is also an Object, yet the test expects this query to find nothing.
        assertTrue(provider.get(annotation, Object.class).isEmpty());
    }
}
