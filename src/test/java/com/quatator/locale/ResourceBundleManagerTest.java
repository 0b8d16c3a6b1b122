/*
 * Tests ResourceBundleManager lookups of strings, string arrays and HTML-encoded bundles, fallback
 * from a regional locale to its language and then to the base bundle, and defaults for missing
 * keys or bundles. configure fixes the JVM default to English and adds a bundle path before the
 * first get, so every test sees the same sources.
 */
package com.quatator.locale;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;

import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Bundles come from the class path's resource_bundles/ and from locale.resource_bundle_paths.
 */
class ResourceBundleManagerTest {

    private static final ResourceBundleName CORE = ILocaleConstants.CORE_PROMPTS_BUNDLE;

    @BeforeAll
    static void configure() {
        Locale.setDefault(Locale.ENGLISH);
        // The "(asResource)" value names locale/bundles on the class path as an extra source of
        // bundles.
        AppProperties.getAppProperties().setProperty("locale.resource_bundle_paths", "(asResource)locale/bundles", false);
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void looksUpStringsArraysAndEncodedBundles() {
        final ResourceBundleManager manager = ResourceBundleManager.get();
        assertEquals("Bonjour", manager.getString(CORE, "title", "x", Locale.FRENCH));
        // The stored value is "a;b;c", and getStringArray splits it at ";" into three strings.
        assertArrayEquals(new String[] {"a", "b", "c"},
            manager.getStringArray(new ResourceBundleProperty(CORE, "list"), null, null));
        // The encoded bundle escapes angle brackets, so "<b>bold</b>" comes back as entity text.
        assertEquals("&lt;b&gt;bold&lt;/b&gt;", manager.getHTMLEncodedResourceBundle(CORE).getString("markup"));
        assertEquals("Nothing to verify", manager.getString(ILocaleConstants.DEFAULTS_MSGS_BUNDLE, "none", null));
    }

    @Test
    void fallsBackToLanguageThenBaseBundle() {
        final ResourceBundleManager manager = ResourceBundleManager.get();
        // fr_CA has no bundle of its own and falls back to French. German has no bundle at all and
        // falls back to the base "Hello".
        assertEquals("Bonjour", manager.getString(CORE, "title", "x", Locale.CANADA_FRENCH));
        assertEquals("Hello", manager.getString(CORE, "title", "x", Locale.GERMAN));
        assertEquals("a;b;c", manager.getBundle(CORE, Locale.FRENCH).getString("list"));
    }

    @Test
    void missingKeyOrBundleGivesTheDefault() {
        final ResourceBundleManager manager = ResourceBundleManager.get();
        assertEquals("d", manager.getString(CORE, "no_such_key", "d", Locale.FRENCH));
        assertEquals("d", manager.getString(new ResourceBundleName("no_such_bundle"), "title", "d"));
        // An unknown exception text key gives null, not a default.
        assertNull(manager.getExceptionText("no_such_key"));
    }
}
