/*
 * Exercises the JCERACFKS key store in memory, with no RACF ring behind it. Keys and certificates
 * come from a PKCS12 file that the JDK's keytool writes once into a temporary folder. Their
 * private keys are converted into this package's key classes before they are stored, because the
 * store refuses foreign keys. The tests cover entry kinds, case-insensitive aliases, passwords per
 * entry, and refused entries.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JceRACFKeyStoreTest {

    private static final char[] PASSWORD = "changeit".toCharArray();

    /**
     * Filled once by makeCertificates and only read by the tests, each of which builds its own
     * store from these.
     */
    private static KeyStore.PrivateKeyEntry rsa;
    private static KeyStore.PrivateKeyEntry ec;

    // self-signed RSA and EC entries made by the JDK's keytool
    @BeforeAll
    static void makeCertificates(@TempDir Path dir) throws Exception {
        // Both keytool calls add to the same file, so one load yields both aliases.
        File file = dir.resolve("keys.p12").toFile();
        keytool(file, "rsa", "RSA", "-keysize", "2048");
        keytool(file, "ec", "EC", "-groupname", "secp256r1");
        KeyStore jdk = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            jdk.load(in, PASSWORD);
        }
        KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(PASSWORD);
        rsa = (KeyStore.PrivateKeyEntry) jdk.getEntry("rsa", protection);
        ec = (KeyStore.PrivateKeyEntry) jdk.getEntry("ec", protection);
    }

    /**
     * Runs keytool as a child process with -genkeypair into a PKCS12 file, with the store password
     * used for the key as well. The size arguments, such as -keysize or -groupname, are appended
     * after the fixed ones. A non-zero exit code fails the setup.
     */
    private static void keytool(File file, String alias, String algorithm, String... size) throws Exception {
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        List<String> command = new java.util.ArrayList<>(List.of(keytool, "-genkeypair", "-keystore",
                file.toString(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD), "-alias", alias,
                "-keyalg", algorithm, "-dname", "CN=" + alias, "-validity", "3650"));
        Collections.addAll(command, size);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Merging stderr and reading all output before waitFor keeps the child from blocking on a
        // full pipe.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
    }

    /**
     * A KeyStore must be loaded before use, and load(null, null) gives an empty one.
     */
    private static KeyStore newStore() throws Exception {
        KeyStore store = KeyStore.getInstance("JCERACFKS", KeyGeneratorTest.PROVIDER);
        store.load(null, null);
        return store;
    }

    @Test
    void holdsCertificatesAndProtectedKeys() throws Exception {
        // This RSAPrivateCrtKey is the package's own class, built from the JDK key's PKCS#8 bytes;
        // the JDK key itself is refused further down.
        PrivateKey rsaKey = new RSAPrivateCrtKey(rsa.getPrivateKey().getEncoded());
        PrivateKey ecKey = KeyFactory.getInstance("EC", KeyGeneratorTest.PROVIDER)
                .generatePrivate(new PKCS8EncodedKeySpec(ec.getPrivateKey().getEncoded()));
        KeyStore store = newStore();
        store.setCertificateEntry("ca", rsa.getCertificate());
        store.setKeyEntry("server", rsaKey, PASSWORD, rsa.getCertificateChain());
        // Each key entry has its own password, so the two entries here are locked differently.
        store.setKeyEntry("client", ecKey, "other".toCharArray(), ec.getCertificateChain());

        assertEquals(3, store.size());
        assertEquals(List.of("ca", "client", "server"), sorted(Collections.list(store.aliases())));
        // The alias was stored in lower case and is found in upper case.
        assertTrue(store.containsAlias("SERVER"));
        assertTrue(store.isKeyEntry("server"));
        assertFalse(store.isKeyEntry("ca"));
        assertArrayEquals(rsa.getCertificateChain(), store.getCertificateChain("server"));
        assertEquals(rsa.getCertificate(), store.getCertificate("ca"));
        // For a key entry, the certificate matched is the first one in its chain.
        assertEquals("client", store.getCertificateAlias(ec.getCertificate()));

        // The key comes back as the package's RSA class, with the same encoding it had when it was
        // stored.
        PrivateKey back = (PrivateKey) store.getKey("server", PASSWORD);
        assertInstanceOf(RSAPrivateCrtKey.class, back);
        assertArrayEquals(rsaKey.getEncoded(), back.getEncoded());
        assertArrayEquals(ecKey.getEncoded(), store.getKey("client", "other".toCharArray()).getEncoded());
        // Asking for the key of a certificate entry gives null rather than an exception.
        assertNull(store.getKey("ca", PASSWORD));

        // found without regard to case, and removed under the alias it was stored with
        store.deleteEntry("Server");
        assertFalse(store.containsAlias("server"));
        assertEquals(List.of("ca", "client"), sorted(Collections.list(store.aliases())));
    }

    /**
     * Sorts in place and returns the same list, because the store promises no order of aliases.
     */
    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }

    @Test
    void refusesAWrongPassword() throws Exception {
        KeyStore store = newStore();
        store.setKeyEntry("server", new RSAPrivateCrtKey(rsa.getPrivateKey().getEncoded()), PASSWORD,
                rsa.getCertificateChain());
        // Passwords that differ only in the case of one letter, an empty one, and a longer one are
        // all refused.
        for (String wrong : new String[] { "changeiT", "", "a much longer wrong password" })
            assertThrows(UnrecoverableKeyException.class, () -> store.getKey("server", wrong.toCharArray()));
    }

    @Test
    void refusesForeignKeysAndMixedEntries() throws Exception {
        KeyStore store = newStore();
        Certificate[] chain = rsa.getCertificateChain();
        // a key of another provider is not one of this package's key types
        assertThrows(KeyStoreException.class, () -> store.setKeyEntry("jdk", rsa.getPrivateKey(), PASSWORD, chain));
        store.setKeyEntry("server", new RSAPrivateCrtKey(rsa.getPrivateKey().getEncoded()), PASSWORD, chain);
        // a key entry is not turned into a certificate entry
        assertThrows(KeyStoreException.class, () -> store.setCertificateEntry("server", chain[0]));
        // This alias is 37 characters long and breaks a 32-character limit, which shows as
        // IllegalArgumentException rather than KeyStoreException.
        assertThrows(IllegalArgumentException.class,
                () -> store.setCertificateEntry("an-alias-longer-than-thirty-two-chars", chain[0]));
        // Neither refused call changed the store; only "server" remains.
        assertEquals(1, store.size());
    }
}
