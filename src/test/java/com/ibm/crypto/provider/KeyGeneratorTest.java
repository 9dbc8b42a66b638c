/*
 * Checks the sizes of keys from this provider's symmetric key generators. The helper reports the
 * encoded length in bytes for the default size, or for a size chosen in bits. It also checks that
 * DESede keys are three-key by default and that sizes outside each algorithm's rules are refused.
 * The provider instance is shared with the other tests in this package.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidParameterException;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.Test;

class KeyGeneratorTest {

    /**
     * Passed directly to getInstance, so it needs no registration with Security.
     */
    static final Provider PROVIDER = new IBMJCE();

    /**
     * A bits value of 0 leaves the generator at its default size.
     */
    private static int length(String algorithm, int bits) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(algorithm, PROVIDER);
        if (bits > 0)
            generator.init(bits);
        return generator.generateKey().getEncoded().length;
    }

    @Test
    void defaultAndChosenLengths() throws Exception {
        String[] names = { "HmacMD2", "HmacMD5", "HmacSHA1", "HmacSHA224", "HmacSHA256", "HmacSHA384",
                "HmacSHA512", "Blowfish", "ARCFOUR", "SEAL" };
        // Defaults are in bytes and chosen sizes in bits; for example, HmacMD5 gives 64 bytes by
        // default and 256 / 8 = 32 bytes when 256 bits are chosen.
        int[] defaults = { 16, 64, 64, 64, 64, 128, 128, 16, 16, 20 };
        int[] chosen = { 256, 256, 256, 256, 256, 512, 512, 448, 1024, 160 };
        for (int i = 0; i < names.length; i++) {
            assertEquals(defaults[i], length(names[i], 0), names[i]);
            assertEquals(chosen[i] / 8, length(names[i], chosen[i]), names[i]);
        }
    }

    /** Without a chosen size, DESede keys have three different parts (168 bits). */
    @Test
    void desedeDefaultIsThreeKey() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("DESede", PROVIDER);
        for (int i = 0; i < 2; i++) {
            byte[] k = generator.generateKey().getEncoded();
            // Compares the first and third 8-byte DES parts, which a two-key DESede key would
            // repeat.
            assertFalse(Arrays.equals(Arrays.copyOf(k, 8), Arrays.copyOfRange(k, 16, 24)));
            // The second pass checks that init with only a random source still leaves the
            // three-key default.
            generator.init(new SecureRandom());
        }
    }

    @Test
    void badLengthsRefused() throws Exception {
        // Blowfish accepts 448 above but refuses 24 and 452; SEAL accepts 160 but not 128; ARCFOUR
        // accepts 1024 but not 32.
        assertThrows(InvalidParameterException.class, () -> length("Blowfish", 24));
        assertThrows(InvalidParameterException.class, () -> length("Blowfish", 452));
        assertThrows(InvalidParameterException.class, () -> length("SEAL", 128));
        assertThrows(InvalidParameterException.class, () -> length("ARCFOUR", 32));
    }
}
