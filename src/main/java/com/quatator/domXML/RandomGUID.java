package com.quatator.domXML;

import java.util.Locale;
import java.util.UUID;

/**
 * Generates random GUIDs. Each GUID is a random (version 4) {@link UUID}, drawn from a cryptographically strong
 * generator, written in one of two forms.
 */
public final class RandomGUID {

    /**
     * Form 1: the standard 36 character form, lower-case hex digits in groups of 8-4-4-4-12 separated by dashes,
     * e.g. "0f8c3d2a-5b7e-4c1d-9a2b-3c4d5e6f7a8b". Used where the GUID is shown to people (InstallAuditor).
     */
    private static final int FORM_STANDARD = 1;

    /**
     * Form 2: the form for id attribute values, the letter 'G' followed by 32 upper-case hex digits without dashes,
     * e.g. "G0F8C3D2A5B7E4C1D9A2B3C4D5E6F7A8B". The leading letter keeps the value a valid XML ID (an ID may not start
     * with a digit). Used for document id="" values (IdAttributeUpdater, ModInfo).
     */
    private static final int FORM_ID_ATTRIBUTE = 2;

    /**
     * Prevents instantiation.
     */
    private RandomGUID() {
    }

    /**
     * Generates a new random GUID.
     *
     * @param form 1 for the standard dashed form, 2 for the id attribute form (see the class constants)
     * @return a new GUID in the requested form
     * @throws IllegalArgumentException if the form is neither 1 nor 2
     */
    public static String generateGUID(final int form) {
        final String guid = UUID.randomUUID().toString();
        if (form == FORM_STANDARD) {
            return guid;
        }
        if (form == FORM_ID_ATTRIBUTE) {
            return 'G' + guid.replace("-", "").toUpperCase(Locale.ROOT);
        }
        throw new IllegalArgumentException("Unknown GUID form: " + form);
    }
}
