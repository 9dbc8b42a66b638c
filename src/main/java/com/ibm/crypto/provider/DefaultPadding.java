/*
 * PKCS#5 padding for a fixed block size: padLength gives how many bytes to add, padWithLen writes
 * them, and unpad returns the data length or -1.
 */
package com.ibm.crypto.provider;

/**
 * PKCS#5 padding: n bytes of value n, 1 to a block.
 */
public final class DefaultPadding implements Padding {

    private final int blockSize;

    /** Padding for 8-byte blocks. */
    public DefaultPadding() {
        this(8);
    }

    public DefaultPadding(int blockSize) {
        this.blockSize = blockSize;
    }

    public int padLength(int len) {
        // len 13 with block 8 gives 3; len 16 gives 8, a whole extra block.
        return blockSize - len % blockSize;
    }

    public void padWithLen(byte[] in, int off, int len) {
        java.util.Arrays.fill(in, off, off + len, (byte) len);
    }

    public int unpad(byte[] in, int off, int len) {
        if (len == 0 || len % blockSize != 0)
            return -1;
        int n = in[off + len - 1] & 0xff;
        if (n < 1 || n > blockSize)
            return -1;
        // 16 bytes ending 03 03 03 give 13; any other byte among the last n gives -1.
        for (int i = len - n; i < len; i++)
            if ((in[off + i] & 0xff) != n)
                return -1;
        return len - n;
    }
}
