/*
 * Pads and unpads ISO 10126 style: padWithLen fills the pad with random bytes and writes the count
 * into the last one, and unpad reads that count back.
 */
package com.ibm.crypto.provider;

import java.security.SecureRandom;

/**
 * ISO 10126 padding: random bytes, the last of them the pad length.
 */
public final class Iso10126Padding implements Padding {

    private final int blockSize;

    public Iso10126Padding(int blockSize) {
        this.blockSize = blockSize;
    }

    public int padLength(int len) {
        // A whole block is added when len is already a multiple: with blockSize 16, len 16 gives
        // 16 and len 5 gives 11.
        return blockSize - len % blockSize;
    }

    public void padWithLen(byte[] in, int off, int len) {
        byte[] pad = new byte[len];
        new SecureRandom().nextBytes(pad);
        pad[len - 1] = (byte) len;
        System.arraycopy(pad, 0, in, off, len);
    }

    public int unpad(byte[] in, int off, int len) {
        if (len == 0 || len % blockSize != 0)
            return -1;
        int n = in[off + len - 1] & 0xff;
        // Only the count byte is checked, not the random fill; -1 signals a bad total length or
        // count.
        return n < 1 || n > blockSize ? -1 : len - n;
    }
}
