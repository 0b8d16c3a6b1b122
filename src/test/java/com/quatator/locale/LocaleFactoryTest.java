/*
 * Tests the order in which a locale is chosen: a locale in LocaleStore comes first, then the
 * "locale.locale_emulation" property, then the request's Accept-Language header, then the JVM
 * default. It also checks that a bundle lookup by request uses the request's language. The default
 * is fixed to English once, and clear resets the stored locale and the emulation property after
 * each test so no state carries over between tests.
 */
package com.quatator.locale;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;

import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class LocaleFactoryTest {

    @BeforeAll
    static void configure() {
        Locale.setDefault(Locale.ENGLISH);
    }

    @AfterEach
    void clear() {
        LocaleStore.clearLocale();
        AppProperties.getAppProperties().removeProperty("locale.locale_emulation");
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    private static MockHttpServletRequest requestFor(final String acceptLanguage) {
        final MockHttpServletRequest request = new MockHttpServletRequest();
        // Quality weights count: in "fr-CA, en;q=0.5" fr-CA ranks highest and gives CANADA_FRENCH.
        request.addHeader("Accept-Language", acceptLanguage);
        return request;
    }

    @Test
    void requestLanguageChoosesTheBundle() {
        assertEquals(Locale.CANADA_FRENCH, LocaleFactory.get().acquireLocale(requestFor("fr-CA, en;q=0.5")));
        assertEquals("Bonjour",
            ResourceBundleManager.get().getBundle(ILocaleConstants.CORE_PROMPTS_BUNDLE, requestFor("fr")).getString("title"));
    }

    @Test
    void storedLocaleThenEmulationThenRequestThenDefault() {
        // With no request and nothing stored, the JVM default English is returned.
        assertEquals(Locale.ENGLISH, LocaleFactory.get().acquireLocale(null));
        // The emulation value "en,GB" gives language and country, so UK wins over the request's
        // "fr". A stored locale then wins over both.
        AppProperties.getAppProperties().setProperty("locale.locale_emulation", "en,GB", false);
        assertEquals(Locale.UK, LocaleFactory.get().acquireLocale(requestFor("fr")));
        LocaleStore.setLocale(Locale.GERMAN);
        assertEquals(Locale.GERMAN, LocaleFactory.get().acquireLocale(requestFor("fr")));
    }
}
