/*
 * Checks that a view repository keeps compiled views under a file-and-view key, looks them up from
 * a "file:view" string, keeps only the first view added for a key, and writes its views to a cache
 * directory on commit. It also checks that the VIEW resource provider builds a repository from an
 * XML views file. The cache directory property is set once before any test runs, so every commit
 * writes under target/. The shutdown officer runs once after all tests.
 */
package com.quatator.domXML.view;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.resource.Resource;
import com.quatator.resource.XMLFileResource;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;
import com.quatator.version.VersionNumber;

import java.io.File;

import org.jdom2.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ViewRepositoryTest {

    /**
     * Commit writes one file per view here, and its name begins with "view~", the file part, "_"
     * and the view id, as in "view~f1_dob".
     */
    private static final File CACHE = new File("target/view_cache");

    @BeforeAll
    static void properties() {
        // This has to run before any repository commits, or the files would go to the default
        // cache directory and the check on CACHE would find nothing.
        AppProperties.getAppProperties().setProperty("cache_directory", CACHE.getPath(), false);
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    private static IView view(final String id) throws Exception {
        // This is the smallest definition the factory accepts: an id and the type "standard", with
        // no fields.
        return ViewFactory.get().create(new Element("view").setAttribute("id", id).setAttribute("type", "standard"));
    }

    /** Job: a compiled view is stored, found by its "file:view" id and written on commit. */
    @Test
    void storesLooksUpAndCommitsViews() throws Exception {
        final ViewRepository repository = new ViewRepository();
        final IView dob = view("dob");
        // add returns true because the key is new; a lookup through ViewKey("f1:dob") then reaches
        // the same entry.
        assertTrue(repository.add(new ViewKey("f1", "dob", VersionNumber.getDefaultVersion()), dob, null));
        assertSame(dob, repository.getView(new ViewKey("f1:dob")));
        // An id with no entry throws IllegalArgumentException instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> repository.getView(new ViewKey("f1:none")));
        repository.commit();
        // Only the name prefix is matched, so the cache file may carry more text after
        // "view~f1_dob".
        final String[] files = CACHE.list((dir, name) -> name.startsWith("view~f1_dob"));
        assertTrue(files != null && files.length == 1);
    }

    /** Mended: a second view under the same key is ignored. */
    @Test
    void firstViewUnderKeyWins() throws Exception {
        final ViewRepository repository = new ViewRepository();
        final IView first = view("x");
        assertTrue(repository.add(new ViewKey("f2", "x", VersionNumber.getDefaultVersion()), first, null));
        // The repeated key makes add return false, and the view from the first add stays in place.
        assertFalse(repository.add(new ViewKey("f2", "x", VersionNumber.getDefaultVersion()), view("x"), null));
        assertSame(first, repository.getView(new ViewKey("f2:x")));
    }

    /** The VIEW provider compiles each view of a views file into a repository. */
    @Test
    void providerBuildsRepositoryFromViewsFile() throws Exception {
        // load takes an array of resources and returns a general type, so the result is cast.
        final ViewRepository repository = (ViewRepository) new ViewResourceProvider()
                .load(new Resource[] { new XMLFileResource("(asResource)domXML/view/views.xml") });
        // The file part of each key is the resource's file name, and the class of each view
        // follows its definition: "zip" gives View and "make" gives UpperCaseView.
        assertTrue(repository.getView(new ViewKey("views.xml:zip")) instanceof View);
        assertTrue(repository.getView(new ViewKey("views.xml:make")) instanceof UpperCaseView);
    }
}
