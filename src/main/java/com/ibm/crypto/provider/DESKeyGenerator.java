/*
 * Static helper that rewrites DES key bytes in place to odd parity.
 */
package com.ibm.crypto.provider;

/**
 * DES key helpers.
 */
final class DESKeyGenerator
{
    private DESKeyGenerator()
    {
    }

    /**
     * Sets odd parity on the 8 key bytes at offset: the low bit of each byte
     * makes its count of one bits odd.
     */
    static void setParityBit(byte[] key, int offset)
    {
        for (int i = offset; i < offset + 8; i++) {
            int high = key[i] & 0xfe;
            // 0x00 becomes 0x01; 0x03 becomes 0x02, since bit 1 alone already gives an odd count.
            key[i] = (byte) (high | ((Integer.bitCount(high) & 1) ^ 1));
        }
    }
}
