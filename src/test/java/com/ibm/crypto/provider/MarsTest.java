/*
 * Tests the MARS block cipher against known answers for 16-, 24- and 32-byte keys, in both
 * directions. It also does a round trip with a 56-byte key, where the input is split so that an
 * update ends partway through a 16-byte block. A last test checks that bad key lengths and inputs
 * that are not whole blocks are refused. One Cipher object is re-initialised for every case.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidKeyException;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class MarsTest {

    // key, plaintext, ciphertext: MARS known answers (marsval.dat) at 16, 24 and 32 bytes of key
    private static final String[][] KNOWN = {
        {"CB14A1776ABBC1CDAFE7243DEF2CEA02",
         "F94512A9B42D034EC4792204D708A69B", "225DA2CB64B73F79069F21A5E3CB8522"},
        {"D158860838874D9500000000000000000000000000000000",
         "93A953A82C10411DD158860838874D95", "4FA0E5F64893131712F01408D233E9F7"},
        {"FBA167983E7AEF22317CE28C02AAE1A3E8E5CC3CEDBEA82A99DBC39AD65E7227",
         "1344ABA4D3C44708A8A72116D4F49384", "458335D95EA42A9F4DCCD41AECC2390D"},
    };

    private static SecretKeySpec key(byte[] k) {
        return new SecretKeySpec(k, "MARS");
    }

    @Test
    void knownAnswersAndRoundTrip() throws Exception {
        HexFormat hex = HexFormat.of();
        Cipher mars = Cipher.getInstance("MARS", KeyGeneratorTest.PROVIDER);
        for (String[] v : KNOWN) {
            // Each row holds the key, plaintext and ciphertext in hex, in that order.
            byte[] k = hex.parseHex(v[0]), p = hex.parseHex(v[1]), c = hex.parseHex(v[2]);
            mars.init(Cipher.ENCRYPT_MODE, key(k));
            assertArrayEquals(c, mars.doFinal(p));
            mars.init(Cipher.DECRYPT_MODE, key(k));
            assertArrayEquals(p, mars.doFinal(c));
        }

        // A 56-byte key is accepted, while 18 and 60 bytes are refused below.
        byte[] k = new byte[56];
        byte[] plain = new byte[16 * 5];
        for (int i = 0; i < plain.length; i++)
            plain[i] = (byte) (i * 13);
        mars.init(Cipher.ENCRYPT_MODE, key(k));
        // 21 is not a multiple of 16, so the five leftover bytes must be held until doFinal. The
        // 80-byte result buffer shows that no padding is added.
        byte[] first = mars.update(plain, 0, 21);
        byte[] rest = mars.doFinal(plain, 21, plain.length - 21);
        byte[] cipherText = new byte[plain.length];
        System.arraycopy(first, 0, cipherText, 0, first.length);
        System.arraycopy(rest, 0, cipherText, first.length, rest.length);
        mars.init(Cipher.DECRYPT_MODE, key(k));
        assertArrayEquals(plain, mars.doFinal(cipherText));
    }

    @Test
    void refusesBadKeyLengthsAndPartialBlocks() throws Exception {
        Cipher mars = Cipher.getInstance("MARS", KeyGeneratorTest.PROVIDER);
        assertThrows(InvalidKeyException.class,
            () -> mars.init(Cipher.ENCRYPT_MODE, key(new byte[18])));
        assertThrows(InvalidKeyException.class,
            () -> mars.init(Cipher.ENCRYPT_MODE, key(new byte[60])));
        mars.init(Cipher.ENCRYPT_MODE, key(new byte[16]));
        // With no padding, 20 bytes is one full block plus 4 bytes and cannot be encrypted.
        assertThrows(IllegalBlockSizeException.class, () -> mars.doFinal(new byte[20]));
    }
}
