package com.quatator.security.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.security.encryption.blowfish.BlowfishCryptor;
import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the three command-line programs as a user would, reading what they print.
 */
class CommandLineProgramsTest {

    /** The programs print through a logger that keeps System.out as it was when it loaded. */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    static {
        System.setOut(new PrintStream(OUT, true));
    }

    @TempDir
    Path dir;

    @BeforeEach
    void clearOutput() {
        OUT.reset();
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    private static String output() {
        return OUT.toString().trim();
    }

    @Test
    void securePasswordFileCreatesAndReadsPassword() {
        final String file = this.dir.resolve("password.dat").toString();
        SecurePasswordFile.main(new String[] {"-mode", "create", "-mask", "5", "-pw", "s3cret", "-fn", file});
        OUT.reset();
        SecurePasswordFile.main(new String[] {"-mode", "read", "-pw", "PLACEHOLDER", "-fn", file});
        assertTrue(output().endsWith("reads: 's3cret'"), output());
    }

    @Test
    void builtinEncryptionAgentEncryptsAndDecrypts() {
        final String keyStore = this.dir.resolve("keys.jks").toString();
        BuiltinEncryptionAgent.main(new String[] {"-mode", "create", "-keystore", keyStore, "-password", "p"});
        OUT.reset();
        BuiltinEncryptionAgent.main(new String[] {"-mode", "encrypt", "-value", "hello", "-keystore", keyStore,
            "-password", "p", "-terse", "true"});
        final String encrypted = output();
        OUT.reset();
        BuiltinEncryptionAgent.main(new String[] {"-mode", "decrypt", "-value", encrypted, "-keystore", keyStore,
            "-password", "p", "-terse", "true"});
        assertEquals("hello", output());
    }

    @Test
    void blowfishCryptorPrintsBothForms() {
        BlowfishCryptor.main(new String[] {"hello", "mykey"});
        assertTrue(output().contains("Encrypted version: '"), output());
        assertTrue(output().endsWith("Decrypted version: 'hello'"), output());
    }
}
