/*
 * Round-trips 3000 bytes through the SEAL stream cipher, using a key from the provider's own
 * generator. The input is split over an update and a doFinal. It also checks that a doFinal with
 * no input ends a message, so the next message starts the keystream again.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;

class SealTest {

    @Test
    void encryptsAndDecryptsSeveralBlocks() throws Exception {
        SecretKey spec = KeyGenerator.getInstance("SEAL", KeyGeneratorTest.PROVIDER).generateKey();
        byte[] plain = new byte[3000];
        for (int i = 0; i < plain.length; i++)
            plain[i] = (byte) i;

        Cipher seal = Cipher.getInstance("SEAL", KeyGeneratorTest.PROVIDER);
        seal.init(Cipher.ENCRYPT_MODE, spec);
        // As a stream cipher, SEAL returns exactly as many bytes as it takes in, which the
        // 3000-byte copy relies on.
        byte[] first = seal.update(plain, 0, 1000);
        byte[] rest = seal.doFinal(plain, 1000, plain.length - 1000);
        byte[] cipherText = new byte[plain.length];
        System.arraycopy(first, 0, cipherText, 0, first.length);
        System.arraycopy(rest, 0, cipherText, first.length, rest.length);
        assertFalse(Arrays.equals(plain, cipherText));

        seal.init(Cipher.DECRYPT_MODE, spec);
        assertArrayEquals(plain, seal.doFinal(cipherText));

        // a doFinal with no input ends the message too: the next starts the keystream again
        seal.update(cipherText);
        // The output of the update and this doFinal is thrown away; only the reset matters.
        seal.doFinal();
        assertArrayEquals(plain, seal.doFinal(cipherText));
    }
}
