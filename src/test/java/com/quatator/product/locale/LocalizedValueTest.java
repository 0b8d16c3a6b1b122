/*
 * Checks the lookup of localized values through a registered resource bundle name, and the
 * fallback to the default text. Locale awareness and the tdf.policy property are set once before
 * the tests. A TDF bundle key for "policy" is then registered and used for lookups.
 */
package com.quatator.product.locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quatator.locale.ResourceBundleName;
import com.quatator.resource.ResourceType;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LocalizedValueTest {

    @BeforeAll
    static void configure() {
        // Turns locale awareness on; the lookups below rely on it.
        AppProperties.getAppProperties().setProperty("application.is_locale_aware", "true", false);
        // Sets the property tdf.policy, which is tied to the TDF key "policy" registered in the
        // test.
        AppProperties.getAppProperties().setProperty("tdf.policy", "productLabels", false);
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void looksValueUpInRegisteredBundleOrKeepsDefault() {
        final ResourceBundleAssistant assistant = ResourceBundleAssistant.getInstance();
        // Registers a bundle name key for resource type TDF and name "policy".
        final ResourceBundleName bundleName = assistant.register(assistant.createResourceBundleNameKey(ResourceType.TDF, "policy"));

        // The "label" entry for "title" exists and yields the bundle's text rather than the
        // default "Title".
        assertEquals("Policy title", new LocalizedValue("Title").getLocalizedValue(ResourceBundleEntryKey.create("title", "label"), bundleName));
        // No "missing" entry exists, so the value passed to the constructor comes back.
        assertEquals("Title", new LocalizedValue("Title").getLocalizedValue(ResourceBundleEntryKey.create("title", "missing"), bundleName));
        // No property is set for "unregistered", and registering its key returns null.
        assertNull(assistant.register(assistant.createResourceBundleNameKey(ResourceType.TDF, "unregistered")));
    }
}
