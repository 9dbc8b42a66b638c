/*
 * Tests the provider's block ciphers against published vectors and round trips. It covers ECB with
 * the default padding for AES, DES, DESede and Blowfish, an AES mode named only by its feedback
 * size in bits, AES key wrap, password-based triple DES, and the errors for bad keys, bad padding
 * and unknown names. Every cipher comes from KeyGeneratorTest.PROVIDER. run() splits each input
 * across update and doFinal, so data buffered between the two calls is tested too.
 */
package com.ibm.crypto.provider;

import static com.ibm.crypto.provider.KeyGeneratorTest.PROVIDER;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class BlockCipherTest {

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    private static SecretKeySpec key(String hexKey, String algorithm) {
        return new SecretKeySpec(hex(hexKey), algorithm);
    }

    /**
     * Feeds the first 11 bytes to update and the rest to doFinal, then joins both outputs. update
     * may return null when it produces nothing, which is treated as empty. Inputs must be at least
     * 11 bytes long, or the doFinal length goes negative.
     */
    private static byte[] run(Cipher c, byte[] in) throws Exception {
        byte[] head = c.update(in, 0, 11);
        byte[] tail = c.doFinal(in, 11, in.length - 11);
        byte[] out = Arrays.copyOf(head == null ? new byte[0] : head, (head == null ? 0 : head.length) + tail.length);
        System.arraycopy(tail, 0, out, out.length - tail.length, tail.length);
        return out;
    }

    /** ECB with the default padding: published vector, several blocks and a part, key wrap. */
    @Test
    void blockCiphersWork() throws Exception {
        String[][] cases = { // name, key, plaintext block, ciphertext block
            { "AES", "000102030405060708090a0b0c0d0e0f", "00112233445566778899aabbccddeeff",
                "69c4e0d86a7b0430d8cdb78070b4c55a" }, // FIPS-197 C.1
            { "DES", "133457799bbcdff1", "0123456789abcdef", "85e813540f0ab405" },
            { "DESede", "0123456789abcdef23456789abcdef01456789abcdef0123", "5468652071756663",
                "a826fd8ce53b855f" }, // SP 800-67
            { "Blowfish", "ffffffffffffffff", "ffffffffffffffff", "51866fd5b85ecb8a" } };
        for (String[] t : cases) {
            Cipher c = Cipher.getInstance(t[0], PROVIDER);
            SecretKeySpec k = key(t[1], t[0]);
            byte[] block = hex(t[2]);
            c.init(Cipher.ENCRYPT_MODE, k);
            // The output is cut to one block before comparing, since padding can add a further
            // block after the vector's one.
            assertArrayEquals(hex(t[3]), Arrays.copyOf(c.doFinal(block), block.length), t[0]);

            // Three blocks plus 5 bytes: 53 bytes for AES and 29 for the 8-byte-block ciphers. The
            // last block is partial, and run()'s split at byte 11 falls inside the first AES block
            // or the second 8-byte block.
            byte[] data = new byte[3 * block.length + 5];
            for (int i = 0; i < data.length; i++)
                data[i] = (byte) (i * 7);
            byte[] ct = run(c, data);
            c.init(Cipher.DECRYPT_MODE, k);
            assertArrayEquals(data, run(c, ct), t[0]);

            // The same key also wraps a 16-byte AES key, and unwrap must give back exactly its
            // bytes.
            c.init(Cipher.WRAP_MODE, k);
            byte[] wrapped = c.wrap(key("00112233445566778899aabbccddeeff", "AES"));
            c.init(Cipher.UNWRAP_MODE, k);
            Key back = c.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
            assertArrayEquals(hex("00112233445566778899aabbccddeeff"), back.getEncoded(), t[0]);
        }
    }

    /** An all-digit mode is CFB with that segment; SP 800-38A F.3.7 (CFB8-AES128). */
    @Test
    void cfb8RoundTrip() throws Exception {
        // this JDK takes a mode only with a padding part; a blank one leaves the default padding
        Cipher c = Cipher.getInstance("AES/8/ ", PROVIDER);
        SecretKeySpec k = key("2b3f4c92420bce57e3989dce43c2c7c5", "AES");
        IvParameterSpec iv = new IvParameterSpec(hex("000102030405060708090a0b0c0d0e0f"));
        byte[] pt = hex("6bc1bee22e409f96e93d7e117393172aae2d");
        c.init(Cipher.ENCRYPT_MODE, k, iv);
        byte[] ct = run(c, pt);
        // The vector is 18 bytes long, so the ciphertext is cut to the plaintext length before
        // comparing.
        assertArrayEquals(hex("3b79424c9c0dd436bace9e0ed4586a4f32b9"), Arrays.copyOf(ct, pt.length));
        c.init(Cipher.DECRYPT_MODE, k, iv);
        // Decryption re-inits with the same IV and takes the full ct from run(), which must
        // decrypt back to pt.
        assertArrayEquals(pt, run(c, ct));
    }

    /** RFC 3394 4.1 and 4.4; RFC 5649 6 (keys of 20 and 7 bytes). */
    @Test
    void aesKeyWrap() throws Exception {
        String[][] cases = {
            { "000102030405060708090a0b0c0d0e0f", "00112233445566778899aabbccddeeff",
                "1fa68b0a8112b447aef34bd8fb5a7b829d3e862371d2cfe5" },
            { "000102030405060708090a0b0c0d0e0f1011121314151617", "00112233445566778899aabbccddeeff0001020304050607",
                "031d33264e15d33268f24ec260743edce1c6c7ddee725a936ba814915c6762d2" },
            { "5840df6e29b02af1ab493b705bf16ea1ae8338f4dcc176a8", "c37b7e6492584340bed12207808941155068f738",
                "138bdeaa9b8fa7fc61f97742e72248ee5ae6ae5360d1ae6a5f54f373fa543b6a" },
            { "5840df6e29b02af1ab493b705bf16ea1ae8338f4dcc176a8", "466f7250617369", "afbeb0f07dfbf5419200f2ccb50bb24f" } };
        // One Cipher is reused for all cases. Each case re-inits it to wrap the key bytes in t[1]
        // under t[0], then to unwrap t[2].
        Cipher c = Cipher.getInstance("AESWrap", PROVIDER);
        for (String[] t : cases) {
            c.init(Cipher.WRAP_MODE, key(t[0], "AES"));
            assertArrayEquals(hex(t[2]), c.wrap(key(t[1], "AES")));
            c.init(Cipher.UNWRAP_MODE, key(t[0], "AES"));
            // Unwrap is checked against the vector ciphertext rather than wrap's output, so each
            // direction is tested on its own.
            assertArrayEquals(hex(t[1]), c.unwrap(hex(t[2]), "AES", Cipher.SECRET_KEY).getEncoded());
        }
    }

    @Test
    void pbeWithMD5AndTripleDES() throws Exception {
        Cipher c = Cipher.getInstance("PBEWithMD5AndTripleDES", PROVIDER);
        SecretKeySpec password = new SecretKeySpec("secret words".getBytes(), "PBEWithMD5AndTripleDES");
        // An 8-byte salt and a count of 50. Decryption must be given the same spec.
        PBEParameterSpec params = new PBEParameterSpec(hex("0102030405060708"), 50);
        // The data is 24 bytes, three 8-byte DES blocks.
        byte[] data = "twenty-four bytes, 3 DES".getBytes();
        c.init(Cipher.ENCRYPT_MODE, password, params);
        byte[] ct = c.doFinal(data);
        c.init(Cipher.DECRYPT_MODE, password, params);
        assertArrayEquals(data, c.doFinal(ct));

        // with no parameters the salt comes from the given random and the count is 1024
        byte[] salt = hex("0102030405060708");
        Cipher fresh = Cipher.getInstance("PBEWithMD5AndTripleDES", PROVIDER);
        // Answers every request with salt bytes. It works only for requests of at most 8 bytes,
        // because arraycopy throws for longer ones.
        fresh.init(Cipher.ENCRYPT_MODE, password, new SecureRandom() {
            @Override
            public void nextBytes(byte[] b) {
                System.arraycopy(salt, 0, b, 0, b.length);
            }
        });
        // Decrypting with this salt and 1024 works only if fresh took its salt from the random
        // above and used that count.
        c.init(Cipher.DECRYPT_MODE, password, new PBEParameterSpec(salt, 1024));
        assertArrayEquals(data, c.doFinal(fresh.doFinal(data)));
    }

    /** A salt whose halves are equal: the key derives as SunJCE's does (first half reversed). */
    @Test
    void pbeKeyFromSaltWithEqualHalvesMatchesSunJCE() throws Exception {
        SecretKeySpec password = new SecretKeySpec("secret words".getBytes(), "PBEWithMD5AndTripleDES");
        // The salt's two 4-byte halves are equal, which is the case this test is about.
        PBEParameterSpec params = new PBEParameterSpec(hex("0102030401020304"), 5);
        Cipher sun = Cipher.getInstance("PBEWithMD5AndTripleDES", "SunJCE");
        sun.init(Cipher.ENCRYPT_MODE, password, params);
        byte[] block = hex("0011223344556677");
        byte[] sunFirst = Arrays.copyOf(sun.doFinal(block), 8);
        // The block is XORed with SunJCE's IV before this provider encrypts it. The first 8 bytes
        // of the two outputs must then match.
        byte[] chained = block.clone();
        for (int i = 0; i < 8; i++)
            chained[i] ^= sun.getIV()[i];
        Cipher ours = Cipher.getInstance("PBEWithMD5AndTripleDES", PROVIDER);
        ours.init(Cipher.ENCRYPT_MODE, password, params);
        assertArrayEquals(sunFirst, ours.doFinal(chained));
    }

    @Test
    void refusals() throws Exception {
        Cipher aes = Cipher.getInstance("AES", PROVIDER);
        // 15 bytes is not an AES key length.
        assertThrows(InvalidKeyException.class, () -> aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[15], "AES")));
        Cipher desede = Cipher.getInstance("DESede", PROVIDER);
        assertThrows(InvalidKeyException.class, () -> desede.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "DESede")));

        // a block that decrypts to zeros ends in no valid padding
        SecretKeySpec k = new SecretKeySpec(new byte[16], "AES");
        aes.init(Cipher.ENCRYPT_MODE, k);
        // Only the first 16 output bytes are kept, dropping any padding block, so on decryption
        // the zero block is the last block.
        byte[] zeros = Arrays.copyOf(aes.doFinal(new byte[16]), 16);
        aes.init(Cipher.DECRYPT_MODE, k);
        assertThrows(BadPaddingException.class, () -> aes.doFinal(zeros));

        // the hidden mode and padding names match no named mode or padding
        assertThrows(NoSuchAlgorithmException.class, () -> Cipher.getInstance("AES/CBC/PKCS5Padding", PROVIDER));
        // An all-digit mode is accepted only with the blank padding part. A named padding is
        // refused.
        assertThrows(NoSuchPaddingException.class, () -> Cipher.getInstance("AES/8/PKCS5Padding", PROVIDER));
        // a feedback segment of zero bits
        for (String name : new String[] { "AES/0/ ", "DES/0/ ", "DESede/0/ " })
            assertThrows(NoSuchAlgorithmException.class, () -> Cipher.getInstance(name, PROVIDER), name);
    }
}
