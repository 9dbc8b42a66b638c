/*
 * Checks the provider's ElGamal cipher using Diffie-Hellman key pairs made by SunJCE, so the test
 * needs that provider installed. The first test encrypts 300 bytes over an update and a doFinal,
 * checks the ciphertext size, then decrypts with the private key. The second checks which keys
 * init refuses. One Cipher object is reused throughout, with each init starting a new operation.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class ElGamalTest {

    private static KeyPair dhPair(int bits) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DH", "SunJCE");
        g.initialize(bits);
        return g.generateKeyPair();
    }

    @Test
    void encryptsAndDecryptsSeveralBlocks() throws Exception {
        KeyPair pair = dhPair(1024);
        byte[] plain = new byte[300];
        for (int i = 0; i < plain.length; i++)
            plain[i] = (byte) (i * 3);

        Cipher elgamal = Cipher.getInstance("ElGamal", KeyGeneratorTest.PROVIDER);
        elgamal.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        // The message is split across two calls, so the cipher must carry bytes from update into
        // doFinal rather than treating each call as a separate message.
        byte[] first = elgamal.update(plain, 0, 200);
        byte[] rest = elgamal.doFinal(plain, 200, 100);
        // With a 1024-bit key, 300 bytes split as 118 + 118 + 64 gives three blocks after A, so 4
        // × 128 = 512 bytes.
        byte[] cipherText = ByteUtils.concat(first, rest);
        // A, then one 128-byte block for each 118 bytes and the rest
        assertEquals(4 * 128, cipherText.length);

        elgamal.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertArrayEquals(plain, elgamal.doFinal(cipherText));
    }

    @Test
    void refusesSmallAndWrongKeys() throws Exception {
        Cipher elgamal = Cipher.getInstance("ElGamal", KeyGeneratorTest.PROVIDER);
        KeyPair small = dhPair(512);
        // A 512-bit key is refused, and so is a key of the wrong kind for the mode: a private key
        // to encrypt, or a public key to decrypt.
        assertThrows(InvalidKeyException.class, () -> elgamal.init(Cipher.ENCRYPT_MODE, small.getPublic()));
        KeyPair pair = dhPair(1024);
        assertThrows(InvalidKeyException.class, () -> elgamal.init(Cipher.ENCRYPT_MODE, pair.getPrivate()));
        assertThrows(InvalidKeyException.class, () -> elgamal.init(Cipher.DECRYPT_MODE, pair.getPublic()));
    }
}
