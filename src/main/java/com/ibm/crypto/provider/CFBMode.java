/*
 * For each segment, encrypts the register into a keystream block, XORs up to segment bytes, then
 * shifts the ciphertext into the register; a 20-byte input with segment 8 runs as 8, 8 and 4.
 */
package com.ibm.crypto.provider;

/**
 * Cipher feedback mode with a segment of 1 to block size bytes; the last
 * segment of an operation may be short.
 */
public final class CFBMode extends FeedbackCipher {

    private final int segment;

    public CFBMode(int segmentBytes) {
        segment = segmentBytes;
    }

    public void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff) {
        byte[] k = new byte[getBlockSize()];
        for (int i = 0; i < len; i += segment) {
            int n = Math.min(segment, len - i);
            encryptBlock(register, 0, k, 0);
            xor(k, 0, in, inOff + i, n, out, outOff + i);
            shiftIn(out, outOff + i, n);
        }
    }

    public void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff) {
        byte[] k = new byte[getBlockSize()];
        byte[] c = new byte[segment];
        for (int i = 0; i < len; i += segment) {
            int n = Math.min(segment, len - i);
            // The ciphertext is copied first because out may be in, and shiftIn needs the
            // ciphertext after the XOR has written the plaintext.
            System.arraycopy(in, inOff + i, c, 0, n);
            encryptBlock(register, 0, k, 0);
            xor(k, 0, c, 0, n, out, outOff + i);
            shiftIn(c, 0, n);
        }
    }
}
