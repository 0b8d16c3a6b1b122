/*
 * Configures the encryption helper as an application would, through properties, then checks the
 * helper, BlowfishCryptor, KeyStoreHandler, SecurityException and SecurePasswordFile against that
 * set-up. One static temporary directory holds, for the whole class, a password file whose
 * password opens the Blowfish key store created here by BuiltinEncryptionAgent. The DESede key
 * store property points at a file that is never created, and exception details are hidden. Every
 * test sees that shared configuration.
 */
package com.quatator.security.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.resource.FileResource;
import com.quatator.security.encryption.IEncryptionAgent.EncodingType;
import com.quatator.security.encryption.IEncryptionAgent.EncryptionType;
import com.quatator.security.encryption.blowfish.BlowfishCryptor;
import com.quatator.security.exception.SecurityException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The helper and the facades, configured as a caller would: by properties, a key store and a password file.
 */
class EncryptionHelperTest {

    private static final String HELPER = EncryptionHelper.class.getName();

    @TempDir
    static Path dir;

    @BeforeAll
    static void configure() throws Exception {
        final File passwordFile = dir.resolve("pw.bin").toFile();
        // The password file, created with mask 4, holds store-pw. The key store below is created
        // with the same password, so the helper can open the store by reading this file.
        SecurePasswordFile.save(SecurePasswordFile.create((byte) 4, "store-pw"), passwordFile);
        final AppProperties properties = AppProperties.getAppProperties();
        properties.setProperty("security.keystore_password_filename", passwordFile.getPath(), false);
        properties.setProperty(HELPER + ".Blowfish.keystore_filename", dir.resolve("blowfish.key").toString(), false);
        properties.setProperty(HELPER + ".DESede.keystore_filename", dir.resolve("missing.key").toString(), false);
        // AES is the default type, and the sixteen-character secret key set next is used when no
        // key is given. The default-helper test relies on both.
        properties.setProperty(HELPER + ".default_encryption_type", "AES", false);
        properties.setProperty(HELPER + ".secret_key", "abcdefgh12345678", false);
        properties.setProperty("blowfish_key", "mykey", false);
        properties.setProperty("security.reveal_exception_details", "false", false);
        // Stores StoredKey as the Blowfish key under store-pw, at the path the Blowfish property
        // names.
        BuiltinEncryptionAgent.main(new String[] {"-mode", "create", "-value", "StoredKey", "-password", "store-pw",
            "-keystore", dir.resolve("blowfish.key").toString()});
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void defaultHelperUsesSecretKeyFromProperties() {
        final EncryptionHelper helper = EncryptionHelper.get();
        final String encrypted = helper.encrypt("hello");

        assertEquals(EncryptionType.AES, helper.getEncryptionAgent().getEncryptionType());
        // An explicit AES helper built from the same key gives the same text. So the default
        // helper's key comes from the secret_key property, and encrypting the same input twice
        // gives the same result.
        assertEquals(EncryptionHelper.createEncryptionHelper(EncryptionType.AES, "abcdefgh12345678").encrypt("hello"), encrypted);
        assertEquals("hello", helper.decrypt(encrypted));
        final String hex = helper.encrypt("hello", EncodingType.HEX);
        // The five bytes of hello are expected as one 16-byte AES block, which HEX encoding writes
        // as 32 hex digits.
        assertTrue(hex.matches("[0-9A-Fa-f]{32}"), hex);
        assertEquals("hello", helper.decrypt(hex, EncodingType.HEX));
    }

    @Test
    void helperUsesKeyStoreOpenedWithPasswordFile() {
        // Given only a type, the helper reads its key from the Blowfish key store, opened with the
        // password from the file. So it must match a helper given StoredKey directly.
        assertEquals(EncryptionHelper.createEncryptionHelper(EncryptionType.Blowfish, "StoredKey").encrypt("hello"),
            EncryptionHelper.createEncryptionHelper(EncryptionType.Blowfish).encrypt("hello"));
    }

    @Test
    void helperWithMissingKeyStoreFails() {
        // The failure is java.lang.SecurityException, not the package's own SecurityException
        // imported above. Its cause says the key store file was not found.
        final RuntimeException failure = assertThrows(java.lang.SecurityException.class,
            () -> EncryptionHelper.createEncryptionHelper(EncryptionType.DESede));
        assertTrue(failure.getCause().getMessage().startsWith("Key store file not found at: "), failure.getCause().getMessage());
    }

    @Test
    void blowfishCryptorUsesConfiguredOrGivenKey() {
        // Without a key argument, the configured blowfish_key is used, so the expected ciphertext
        // is fixed. With an explicit key, only the round trip is checked.
        assertEquals("g9hbTdp5VPo=", BlowfishCryptor.encrypt("hello"));
        assertEquals("hello", BlowfishCryptor.decrypt("g9hbTdp5VPo="));
        assertEquals("hello", BlowfishCryptor.decrypt(BlowfishCryptor.encrypt("hello", "other"), "other"));
    }

    @Test
    void keyStoreHandlerKeepsKeysUnderItsPassword() throws Exception {
        final String file = dir.resolve("direct.jceks").toString();
        final KeyStoreHandler handler = new KeyStoreHandler("pw".toCharArray());
        // The 8-byte key is stored under alias k with the same password that protects the store,
        // then create writes the store to the file.
        handler.setKey("k", new SecretKeySpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, "Blowfish"), "pw".toCharArray());
        handler.create(file);

        final KeyStoreHandler reopened = new KeyStoreHandler("pw".toCharArray(), new FileResource(file));
        assertEquals(8, reopened.getKey("k", "pw".toCharArray()).getEncoded().length);
        // Opening the saved store with another password fails in the constructor with the
        // package's SecurityException.
        assertThrows(SecurityException.class, () -> new KeyStoreHandler("bad".toCharArray(), new FileResource(file)));
    }

    @Test
    void securityExceptionHidesDetailsWhenConfigured() {
        // reveal_exception_details is false for this class, so the generic message replaces the
        // text that names the key.
        assertEquals("A security error has occurred.", new SecurityException("key 1234 rejected").getSecureMessage());
    }

    @Test
    void tamperedPasswordFileIsRejected() throws Exception {
        final File file = dir.resolve("tampered.bin").toFile();
        SecurePasswordFile.save(SecurePasswordFile.create((byte) 2, "secret"), file);
        // Flips the lowest bit of one stored byte in place and keeps the file length the same, so
        // only a content check can notice the change.
        try (RandomAccessFile raw = new RandomAccessFile(file, "rw")) {
            raw.seek(70);
            final int stored = raw.read();
            raw.seek(70);
            raw.write(stored ^ 1);
        }

        // Loading the altered file fails with an IOException whose message ends with the tampering
        // notice.
        final IOException failure =
            assertThrows(IOException.class, () -> SecurePasswordFile.load(new FileResource(file.getPath())));
        assertTrue(failure.getMessage().endsWith("has been tampered with."), failure.getMessage());
    }
}
