/*
 * Xors data with a keystream made by encrypting the feedback register and shifting each segment's
 * keystream bytes back into it; the register carries over between calls until reset.
 */
package com.ibm.crypto.provider;

/**
 * Output feedback mode with a segment of 1 to block size bytes; the last
 * segment of an operation may be short. Decryption is encryption.
 */
public final class OFBMode extends FeedbackCipher {

    private final int segment;

    public OFBMode(int segmentBytes) {
        segment = segmentBytes;
    }

    public void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff) {
        byte[] k = new byte[getBlockSize()];
        for (int i = 0; i < len; i += segment) {
            // Block 16, segment 8, len 20: segments of 8, 8 and 4 bytes, and the short one shifts
            // in only 4 bytes.
            int n = Math.min(segment, len - i);
            encryptBlock(register, 0, k, 0);
            xor(k, 0, in, inOff + i, n, out, outOff + i);
            shiftIn(k, 0, n);
        }
    }

    public void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff) {
        encrypt(in, inOff, len, out, outOff);
    }
}
