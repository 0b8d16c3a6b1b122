/*
 * Tests field-level encryption of the path listed in "application.encryption_fields".
 * setFieldValue stores that field as cipher text while getFieldValue returns plain text.
 * ElementCryptor.encrypt and decrypt convert matching elements in place and report how many they
 * changed, and EncryptedDataRemover deletes encrypted fields and returns a count. The decryptor
 * transformer empties a value it cannot decrypt and throws only when its parameters ask for it.
 * The model is loaded once with the field list and a secret key, before any collection is made.
 */
package com.quatator.domXML.visitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.PolicyModel;
import com.quatator.domXML.transform.APDataCollectionTransformationException;
import com.quatator.domXML.transform.TargetFormat;
import com.quatator.domXML.transform.builtin.ElementDecryptorTransformer;
import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.io.StringReader;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ElementCryptorTest {

    /**
     * This is the only field configured for encryption, given as a dotted path.
     */
    private static final String TAX_ID = "Policy.Insured.TaxId";

    @BeforeAll
    static void load() throws Exception {
        // PolicyModel.load takes alternating property names and values; the secret key property is
        // named after the encryption helper's class.
        PolicyModel.load("application.encryption_fields", TAX_ID,
                "com.quatator.security.encryption.EncryptionHelper.secret_key", "test-secret-key");
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    /**
     * Reads the raw element and bypasses getFieldValue, so a test can see the stored text and the
     * "encrypt" marker. Each step uses the root's namespace, so the same helper works for the
     * namespaced document.
     */
    private static Element taxId(final APDataCollection dc) {
        return dc.getRootElement().getChild("Policy", dc.getRootElement().getNamespace())
                .getChild("Insured", dc.getRootElement().getNamespace())
                .getChild("TaxId", dc.getRootElement().getNamespace());
    }

    /** Job: the configured field is stored encrypted, decrypted in place, encrypted again and stripped. */
    @Test
    void encryptsDecryptsAndStripsConfiguredField() {
        final APDataCollection dc = PolicyModel.create();
        dc.setFieldValue(TAX_ID, "123-45-6789");
        // The raw text differs from the value that was set, which shows it was stored encrypted;
        // getFieldValue still returns the plain value.
        assertNotEquals("123-45-6789", taxId(dc).getText());
        assertEquals("123-45-6789", dc.getFieldValue(TAX_ID, null));

        // getActions counts the elements that were changed. After decryption the text is plain and
        // the "encrypt" marker is gone.
        assertEquals(1, ElementCryptor.decrypt(dc).getActions());
        assertEquals("123-45-6789", taxId(dc).getText());
        assertEquals(null, taxId(dc).getAttribute("encrypt"));

        assertEquals(1, ElementCryptor.encrypt(dc).getActions());
        // An element that is already encrypted is skipped, so a second encrypt reports 0 and never
        // encrypts twice.
        assertEquals(0, ElementCryptor.encrypt(dc).getActions());
        assertEquals("123-45-6789", dc.getFieldValue(TAX_ID, null));

        // The count returned is the number of encrypted elements removed: here one, the tax id.
        assertEquals(1, EncryptedDataRemover.removeEncryptedData(dc));
        assertFalse(dc.exists(TAX_ID));
    }

    /** Mended: the marker was read and written in the element's namespace. */
    @Test
    void markerWorksInNamespacedDocument() throws Exception {
        // Every element is in the namespace urn:t, so marker handling is checked outside the empty
        // namespace.
        final APDataCollection dc = new APDataCollection("Doc", new SAXBuilder().build(new StringReader(
                "<Doc xmlns='urn:t'><Policy><Insured><TaxId>987</TaxId></Insured></Policy></Doc>")));
        assertEquals(1, ElementCryptor.encrypt(dc).getActions());
        assertEquals("true", taxId(dc).getAttributeValue("encrypt"));
        assertEquals(1, ElementCryptor.decrypt(dc).getActions());
        assertEquals("987", taxId(dc).getText());
        // Setting the field again re-encrypts it, so the remover finds one encrypted element to
        // delete.
        dc.setFieldValue(TAX_ID, "654");
        assertEquals(1, EncryptedDataRemover.removeEncryptedData(dc));
    }

    @Test
    void undecryptableValueIsEmptiedAndFailsOnlyWhenAsked() throws Exception {
        final APDataCollection dc = PolicyModel.create();
        dc.setFieldValue(TAX_ID, "1");
        taxId(dc).setText("not-cipher-text");
        final ElementDecryptorTransformer decryptor = new ElementDecryptorTransformer();
        // throwExceptionOnFailure "true" makes a failed decryption throw. The text is emptied even
        // when the transformer throws.
        final Element parameters = new Element("customParameters")
                .addContent(new Element("throwExceptionOnFailure").setText("true"));
        assertThrows(APDataCollectionTransformationException.class,
                () -> decryptor.transform(dc, TargetFormat.ANY, parameters));
        assertEquals("", taxId(dc).getText());

        final APDataCollection other = PolicyModel.create();
        other.setFieldValue(TAX_ID, "1");
        taxId(other).setText("not-cipher-text");
        // With null parameters nothing is thrown, but the text that cannot be decrypted is still
        // emptied.
        decryptor.transform(other, TargetFormat.ANY, null);
        assertEquals("", taxId(other).getText());
    }
}
