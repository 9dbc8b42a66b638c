/*
 * Implements a whole core itself, overriding all four core members and never using the core field.
 * The static block builds the S-box once per class load from SHA-1 digests; init expands a key
 * into k, and encryptBlock and decryptBlock use S and k. Each block method reads all four input
 * words before writing any output, so in-place use works. An instance holds one key at a time,
 * because init overwrites k.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;

/**
 * The MARS block cipher (16-byte block, keys of 16 to 56 bytes in steps of 4),
 * after the algorithm's AES submission: forward mixing, a keyed core of
 * sixteen E-function rounds, backward mixing. Words are little-endian.
 */
public final class DefaultCipherMode extends CipherMode {

    // The 512-word S-box (S0 is S[0..255], S1 is S[256..511]) and the four
    // words that the key fixing rotates into place (they are S[265..268]).
    private static final int[] S = new int[512];
    private static final int[] B = new int[4];

    static {
        // S[5i+j] is word j of SHA-1(5i | c1 | c2 | c3), all words little-endian;
        // then S[i] becomes 3 * S[i] where S[i] and a later entry of the same
        // half agree in two or more of their four bytes.
        try {
            // Failure to get SHA-1 from the SUN provider becomes ExceptionInInitializerError,
            // which leaves the class unusable.
            MessageDigest sha = MessageDigest.getInstance("SHA-1", "SUN");
            int[] c = {0, 0xb7e15162, 0x243f6a88, 0x02917d59};
            // 103 digests give 515 words; the j bound keeps the first 512, so digest 102 only
            // fills S[510] and S[511].
            for (int i = 0; i < 103; i++) {
                c[0] = 5 * i;
                for (int w : c)
                    for (int n = 0; n < 32; n += 8)
                        sha.update((byte) (w >>> n));
                byte[] h = sha.digest();
                for (int j = 0; j < 5 && 5 * i + j < 512; j++)
                    S[5 * i + j] = word(h, 4 * j);
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
        for (int i = 0; i < 512; i++)
            for (int j = i + 1; j < (i & 256) + 256; j++) {
                int d = S[i] ^ S[j];
                if (((d & 0xff) == 0 ? 1 : 0) + ((d & 0xff00) == 0 ? 1 : 0)
                    + ((d & 0xff0000) == 0 ? 1 : 0) + ((d >>> 24) == 0 ? 1 : 0) > 1)
                    S[i] *= 3;
            }
        // Copied after the tripling pass, so B holds the final S values.
        System.arraycopy(S, 265, B, 0, 4);
    }

    /** The 40 expanded key words. */
    private final int[] k = new int[40];

    public int getBlockSize() {
        return 16;
    }

    /** Expands the key; refuses a key that is not 16 to 56 bytes in steps of 4. */
    public void init(Key key) throws InvalidKeyException {
        byte[] raw = key.getEncoded();
        // A 20-byte key passes; an 18- or 60-byte key fails.
        if (raw == null || raw.length < 16 || raw.length > 56 || raw.length % 4 != 0)
            throw new InvalidKeyException("MARS keys are 16 to 56 bytes long, in steps of 4");
        int n = raw.length / 4;
        int[] t = new int[15];
        for (int i = 0; i < n; i++)
            t[i] = word(raw, 4 * i);
        // The word after the key holds n and the rest stay zero, since t is new on each call: a
        // 16-byte key gives t[4] = 4 and t[5..14] = 0.
        t[n] = n;
        for (int j = 0; j < 4; j++) {
            for (int i = 0; i < 15; i++)
                t[i] ^= Integer.rotateLeft(t[(i + 8) % 15] ^ t[(i + 13) % 15], 3) ^ (4 * i + j);
            for (int r = 0; r < 4; r++)
                for (int i = 0; i < 15; i++)
                    t[i] = Integer.rotateLeft(t[i] + S[t[(i + 14) % 15] & 511], 9);
            // Each pass keeps ten words, t[0], t[4], t[8], t[12], t[1], t[5], t[9], t[13], t[2]
            // and t[6], as k[10j] to k[10j+9].
            for (int i = 0; i < 10; i++)
                k[10 * j + i] = t[4 * i % 15];
        }
        // Fix the multiplication keys: in each, with its two low bits set, the
        // inner bits of every run of ten or more equal bits (bits 2 to 30 only)
        // are xored with a pattern word B[low two bits] rotated by the key before.
        for (int i = 5; i <= 35; i += 2) {
            int w = k[i] | 3, mask = 0, start = 0;
            for (int l = 1; l <= 32; l++)
                if (l == 32 || ((w >>> l ^ w >>> start) & 1) != 0) {
                    if (l - start >= 10)
                        mask |= (-1 << (start + 1)) & (-1 >>> (33 - l)) & 0x7ffffffc;
                    start = l;
                }
            // B is chosen by k[i]'s low two bits from before the OR with 3, and the rotation uses
            // the low five bits of k[i-1].
            k[i] = w ^ (Integer.rotateLeft(B[k[i] & 3], k[i - 1]) & mask);
        }
    }

    protected void encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        // Input words are whitened with k[0..3], and output words are taken down by k[36..39].
        int a = word(in, inOff) + k[0], b = word(in, inOff + 4) + k[1];
        int c = word(in, inOff + 8) + k[2], d = word(in, inOff + 12) + k[3], t;
        // forward mixing
        for (int i = 0; i < 8; i++) {
            b = (b ^ S[a & 0xff]) + S[256 + (a >>> 8 & 0xff)];
            c += S[a >>> 16 & 0xff];
            d ^= S[256 + (a >>> 24)];
            a = Integer.rotateRight(a, 24);
            if (i == 0 || i == 4)
                a += d;
            else if (i == 1 || i == 5)
                a += b;
            t = a; a = b; b = c; c = d; d = t;
        }
        // keyed core, eight forward and eight backward rounds
        for (int i = 0; i < 16; i++) {
            int m = a + k[2 * i + 4];
            // Java's rotate uses only the low five bits of its count, so the rotations by r below
            // run from 0 to 31.
            int r = Integer.rotateLeft(Integer.rotateLeft(a, 13) * k[2 * i + 5], 5);
            int l = S[m & 511] ^ r;
            m = Integer.rotateLeft(m, r);
            r = Integer.rotateLeft(r, 5);
            l = Integer.rotateLeft(l ^ r, r);
            a = Integer.rotateLeft(a, 13);
            c += m;
            if (i < 8) {
                b += l;
                d ^= r;
            } else {
                d += l;
                b ^= r;
            }
            t = a; a = b; b = c; c = d; d = t;
        }
        // backward mixing
        for (int i = 0; i < 8; i++) {
            if (i == 2 || i == 6)
                a -= d;
            else if (i == 3 || i == 7)
                a -= b;
            b ^= S[256 + (a & 0xff)];
            c -= S[a >>> 24];
            d = (d - S[256 + (a >>> 16 & 0xff)]) ^ S[a >>> 8 & 0xff];
            a = Integer.rotateLeft(a, 24);
            t = a; a = b; b = c; c = d; d = t;
        }
        put(a - k[36], out, outOff);
        put(b - k[37], out, outOff + 4);
        put(c - k[38], out, outOff + 8);
        put(d - k[39], out, outOff + 12);
    }

    protected void decryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        int a = word(in, inOff) + k[36], b = word(in, inOff + 4) + k[37];
        int c = word(in, inOff + 8) + k[38], d = word(in, inOff + 12) + k[39], t;
        // undo the backward mixing
        for (int i = 7; i >= 0; i--) {
            // Each round first undoes the word rotation that ended the matching encrypt round.
            t = d; d = c; c = b; b = a; a = t;
            a = Integer.rotateRight(a, 24);
            d = (d ^ S[a >>> 8 & 0xff]) + S[256 + (a >>> 16 & 0xff)];
            c += S[a >>> 24];
            b ^= S[256 + (a & 0xff)];
            if (i == 2 || i == 6)
                a += d;
            else if (i == 3 || i == 7)
                a += b;
        }
        // undo the keyed core
        for (int i = 15; i >= 0; i--) {
            t = d; d = c; c = b; b = a; a = t;
            // Recovers a as it was before that round's rotation, so m, r and l are recomputed
            // exactly as in encryption.
            a = Integer.rotateRight(a, 13);
            int m = a + k[2 * i + 4];
            int r = Integer.rotateLeft(Integer.rotateLeft(a, 13) * k[2 * i + 5], 5);
            int l = S[m & 511] ^ r;
            m = Integer.rotateLeft(m, r);
            r = Integer.rotateLeft(r, 5);
            l = Integer.rotateLeft(l ^ r, r);
            c -= m;
            if (i < 8) {
                b -= l;
                d ^= r;
            } else {
                d -= l;
                b ^= r;
            }
        }
        // undo the forward mixing
        for (int i = 7; i >= 0; i--) {
            t = d; d = c; c = b; b = a; a = t;
            if (i == 0 || i == 4)
                a -= d;
            else if (i == 1 || i == 5)
                a -= b;
            a = Integer.rotateLeft(a, 24);
            d ^= S[256 + (a >>> 24)];
            c -= S[a >>> 16 & 0xff];
            b = (b - S[256 + (a >>> 8 & 0xff)]) ^ S[a & 0xff];
        }
        put(a - k[0], out, outOff);
        put(b - k[1], out, outOff + 4);
        put(c - k[2], out, outOff + 8);
        put(d - k[3], out, outOff + 12);
    }

    private static int word(byte[] b, int off) {
        // The top byte needs no mask, because the shift by 24 pushes its sign-extension bits out.
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8
            | (b[off + 2] & 0xff) << 16 | b[off + 3] << 24;
    }

    private static void put(int w, byte[] b, int off) {
        // Writes w little-endian, low byte first.
        for (int n = 0; n < 4; n++)
            b[off + n] = (byte) (w >>> (8 * n));
    }
}
