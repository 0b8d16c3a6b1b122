/*
 * Tests ResourceBundleStringUtils.makeSubstitutions. Numbered placeholders "${0}" take the
 * caller's arguments, and "rb:bundle:key" references, whole or inside "${}", resolve to bundle
 * values. Other placeholders are left as they are, a missing key gives null, and an unclosed "${"
 * throws. The JVM default is fixed to English so references resolve to the English values.
 */
package com.quatator.locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ResourceBundleStringUtilsTest {

    @BeforeAll
    static void configure() {
        Locale.setDefault(Locale.ENGLISH);
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void fillsPlaceholdersAndBundleReferences() {
        // The value of "greet" fills its numbered placeholder with "Bob" and resolves a bundle
        // reference to "Hello". With true the argument is HTML-encoded, so "<Bob>" becomes
        // "&lt;Bob&gt;".
        assertEquals("Hi Bob, Hello",
            ResourceBundleStringUtils.makeSubstitutions(ILocaleConstants.CORE_PROMPTS_BUNDLE, "greet", false, "Bob"));
        assertEquals("Hi &lt;Bob&gt;, Hello",
            ResourceBundleStringUtils.makeSubstitutions(ILocaleConstants.CORE_PROMPTS_BUNDLE, "greet", true, "<Bob>"));
    }

    @Test
    void resolvesAWholePropertyIdAndLeavesNonNumericPlaceholders() {
        assertEquals("Hello", ResourceBundleStringUtils.makeSubstitutions("rb:core_prompts:title"));
        // A non-numeric name such as "${x}" is kept verbatim, while "${0}" takes "a".
        assertEquals("a and ${x}", ResourceBundleStringUtils.makeSubstitutions("${0} and ${x}", "a"));
    }

    @Test
    void resolvesAdjacentAndUpperCaseBundleReferences() {
        assertEquals("Hello/Hello", ResourceBundleStringUtils.makeSubstitutions("${rb:core_prompts:title}/${rb:core_prompts:title}"));
        // The "rb" prefix matches in upper case too, and a leading space inside the braces is
        // ignored.
        assertEquals("Hello!", ResourceBundleStringUtils.makeSubstitutions("${ RB:core_prompts:title}!"));
    }

    @Test
    void missingKeyGivesNullAndUnclosedBraceThrows() {
        assertNull(ResourceBundleStringUtils.makeSubstitutions(ILocaleConstants.CORE_PROMPTS_BUNDLE, "no_such_key", false));
        // A "${" with no closing brace throws IllegalArgumentException instead of being left in
        // place.
        assertThrows(IllegalArgumentException.class, () -> ResourceBundleStringUtils.makeSubstitutions("x ${0", "a"));
    }
}
