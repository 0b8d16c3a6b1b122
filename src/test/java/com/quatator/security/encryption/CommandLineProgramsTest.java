/*
 * Runs SecurePasswordFile, BuiltinEncryptionAgent and BlowfishCryptor through their main methods
 * and judges them only by the text they print. Standard output and error are swapped for in-memory
 * buffers when the class loads. Each test clears both buffers, and the helpers reset the output
 * buffer before each run. Most runs happen in this JVM, but the default key store case starts a
 * separate JVM so the program sees the temporary directory as its working directory. Key stores
 * and password files live in a fresh temporary directory for each test.
 */
package com.quatator.security.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.security.encryption.blowfish.BlowfishCryptor;
import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the three command-line programs as a user would, reading what they print.
 */
class CommandLineProgramsTest {

    /** The programs print through a logger that keeps System.out and System.err as they were when it loaded. */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    /**
     * The helpers never reset ERR, so tests that check several failures in a row reset it between
     * them.
     */
    private static final ByteArrayOutputStream ERR = new ByteArrayOutputStream();

    static {
        // This is done in the static initializer, before any test runs a program, so the programs'
        // logger captures these buffers instead of the console.
        System.setOut(new PrintStream(OUT, true));
        System.setErr(new PrintStream(ERR, true));
    }

    @TempDir
    Path dir;

    @BeforeEach
    void clearOutput() {
        OUT.reset();
        ERR.reset();
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    private static String output() {
        // Trimmed so that terse output, such as one encrypted value, compares directly with plain
        // strings and endsWith.
        return OUT.toString().trim();
    }

    private static String errors() {
        return ERR.toString();
    }

    /** Runs BuiltinEncryptionAgent on the key store and returns what it prints. */
    private static String agent(String keyStore, String... args) {
        OUT.reset();
        // The key store option goes after the caller's arguments, so callers pass everything
        // except -keystore. Calls that give no -mode get the agent's default mode, which these
        // tests use to encrypt.
        final String[] all = Arrays.copyOf(args, args.length + 2);
        all[args.length] = "-keystore";
        all[args.length + 1] = keyStore;
        BuiltinEncryptionAgent.main(all);
        return output();
    }

    /** Runs a program in a new JVM in the given directory, with "." first on the class path. */
    private static String run(Path directory, Class<?> program, String... args) throws Exception {
        // "." comes first so files in the given directory can also be found on the class path, and
        // the rest is this JVM's own class path.
        final List<String> command = new ArrayList<>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", "." + File.pathSeparator + System.getProperty("java.class.path"), program.getName()));
        command.addAll(Arrays.asList(args));
        final File printed = directory.resolve("printed.txt").toFile();
        // Standard error is merged into the same file as output, and the wait is capped at 60
        // seconds. The file's contents are returned whatever the exit status.
        new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true).redirectOutput(printed)
            .start().waitFor(60, TimeUnit.SECONDS);
        return new String(Files.readAllBytes(printed.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void securePasswordFileCreatesAndReadsPassword() {
        final String file = this.dir.resolve("password.dat").toString();
        // Mask 5 is given at creation. The read run passes a different -pw value and is still
        // expected to print the stored password.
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
        // -terse true makes the agent print only the result, so the captured text can be fed
        // straight back as the value to decrypt.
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
        // BlowfishCryptor takes the plain text and the key as positional arguments and prints the
        // encrypted form, then the decrypted one.
        BlowfishCryptor.main(new String[] {"hello", "mykey"});
        assertTrue(output().contains("Encrypted version: '"), output());
        assertTrue(output().endsWith("Decrypted version: 'hello'"), output());
    }

    @Test
    void builtinEncryptionAgentSaltsValuesAndReadsTheKey() {
        final String keyStore = this.dir.resolve("app.key").toString();
        // Create mode stores the given value as the key under password pw1.
        agent(keyStore, "-mode", "create", "-value", "MyKeyValue123", "-password", "pw1");
        final String encrypted = agent(keyStore, "-value", "hello", "-salt", "abc", "-password", "pw1", "-terse", "true");
        final String unsalted = agent(keyStore, "-value", "hello", "-password", "pw1", "-terse", "true");

        // A salt must change the ciphertext of the same value under the same key. Decrypting the
        // salted text without -salt still yields hello.
        assertNotEquals(unsalted, encrypted);
        assertEquals("hello", agent(keyStore, "-mode", "decrypt", "-value", encrypted, "-password", "pw1", "-terse", "true"));
        // Read mode prints the stored key, so the value given at creation is expected back
        // verbatim.
        assertTrue(agent(keyStore, "-mode", "read", "-password", "pw1").contains("Key as string: MyKeyValue123"));
    }

    @Test
    void builtinEncryptionAgentUsesInitVectorForEachType() {
        // Each row holds a key type, a cipher transformation and an init vector. The vectors are
        // 16 bytes for AES and 8 for DESede and Blowfish, matching each cipher's block size as CBC
        // requires.
        final String[][] cases = {{"AES", "AES/CBC/PKCS5Padding", "0123456789abcdef"},
            {"DESede", "DESede/CBC/PKCS5Padding", "12345678"}, {"Blowfish", "Blowfish/CBC/PKCS5Padding", "12345678"}};
        for (final String[] c : cases) {
            final String keyStore = this.dir.resolve(c[0] + ".key").toString();
            agent(keyStore, "-mode", "create", "-encryption_type", c[0], "-value", "k", "-initvector", c[2], "-password", "p");
            final String encrypted = agent(keyStore, "-encryption_type", c[0], "-cipher_transformation", c[1],
                "-value", "hello", "-password", "p", "-terse", "true");
            // The type name and any error text go into the failure message so a failing row can be
            // told apart.
            assertEquals("hello", agent(keyStore, "-mode", "decrypt", "-encryption_type", c[0], "-cipher_transformation", c[1],
                "-value", encrypted, "-password", "p", "-terse", "true"), c[0] + errors());
        }
    }

    @Test
    void builtinEncryptionAgentReportsBadPasswordMissingStoreAndWrongKeyType() {
        final String keyStore = this.dir.resolve("keys.jks").toString();
        // The store is created with password right. Every following run uses it except the last,
        // which points at a file that was never created.
        agent(keyStore, "-mode", "create", "-password", "right");

        // The wrong password must show up as a SecurityException in the error output.
        agent(keyStore, "-value", "hello", "-password", "wrong");
        assertTrue(errors().contains("SecurityException"), errors());
        ERR.reset();
        // The key was created without an encryption type, and using it as AES ends in
        // InvalidKeyException.
        agent(keyStore, "-value", "hello", "-password", "right", "-encryption_type", "AES");
        assertTrue(errors().contains("InvalidKeyException"), errors());
        ERR.reset();
        // With no store at the path, the agent reports that only create mode can run.
        agent(this.dir.resolve("none.jks").toString(), "-value", "hello", "-password", "right");
        assertTrue(errors().contains("Create mode is only mode available"), errors());
    }

    @Test
    void defaultKeyStoreIsFoundWhereItIsCreated() throws Exception {
        // Both runs give no -keystore, so they use the agent's default location. A child JVM
        // started in the temporary directory keeps that file there, since a running JVM cannot
        // change its own working directory.
        run(this.dir, BuiltinEncryptionAgent.class, "-mode", "create", "-value", "DefaultKey", "-password", "p");

        assertTrue(run(this.dir, BuiltinEncryptionAgent.class, "-mode", "read", "-password", "p")
            .contains("Key as string: DefaultKey"));
    }

    @Test
    void securePasswordFileChecksItsArguments() {
        final String file = this.dir.resolve("pw.dat").toString();
        // Each call leaves out or breaks one argument. ERR is not cleared between them, so each
        // check looks for a message that the earlier calls did not print.
        SecurePasswordFile.main(new String[] {"-mode", "create", "-pw", "s3cret"});
        assertTrue(errors().contains("Required password file name argument not present."), errors());
        SecurePasswordFile.main(new String[] {"-mode", "create", "-fn", file});
        assertTrue(errors().contains("Required password argument not present."), errors());
        // A mask of 0 is rejected with an explanatory message.
        SecurePasswordFile.main(new String[] {"-mode", "create", "-mask", "0", "-pw", "s3cret", "-fn", file});
        assertTrue(errors().contains("The mask adjustment number '0' must be"), errors());

        SecurePasswordFile.main(new String[] {"-mode", "create", "-pw", "s3cret", "-fn", file});
        OUT.reset();
        // This file was created without -mask, and the wrong password is reported on standard
        // output.
        SecurePasswordFile.main(new String[] {"-mode", "read", "-pw", "guess", "-fn", file});
        assertEquals("Password supplied to read password file was incorrect.", output());
    }

    @Test
    void securePasswordFileKeepsLongPassword() {
        final String file = this.dir.resolve("long.dat").toString();
        // Twenty-six copies of abcde give a 130-character password, which must survive the save
        // and the read unchanged.
        final String password = String.join("", Collections.nCopies(26, "abcde"));
        SecurePasswordFile.main(new String[] {"-mode", "create", "-pw", password, "-fn", file});
        OUT.reset();
        SecurePasswordFile.main(new String[] {"-mode", "read", "-pw", "PLACEHOLDER", "-fn", file});

        assertTrue(output().endsWith("reads: '" + password + "'"), output() + errors());
    }
}
