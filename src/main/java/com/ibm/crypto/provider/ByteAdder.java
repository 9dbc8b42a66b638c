/*
 * Adds any number of big-endian unsigned byte arrays into a result of fixed length, aligning the
 * arrays at their last, least significant byte. Carry is kept in a long accumulator, and any carry
 * beyond the result length is dropped.
 */
package com.ibm.crypto.provider;

public class ByteAdder {
    private static final String overflowMessage;

    // Decodes the obfuscated message
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        for (int pos = 0; length > pos; pos++) {
            int mask;
            switch (pos % 5) {
                case 0:
                    mask = 121;
                    break;
                case 1:
                    mask = 2;
                    break;
                case 2:
                    mask = 70;
                    break;
                case 3:
                    mask = 82;
                    break;
                default:
                    mask = 14;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
        }
        overflowMessage = new String(chars).intern();
    }

    private ByteAdder() {
    }

    /**
     * The sum is built one column at a time from the least significant end. Every array long
     * enough to have a byte in the current column adds it to u; the low byte of u is then written,
     * and u is shifted right by 8 to carry into the next column. Null or shorter arrays simply
     * skip columns. For example, add(2, {0xFF}, {0x01}) gives u = 0x100 in column 0, so z[1] = 0
     * and u = 1; column 1 then writes z[0] = 1, giving {0x01, 0x00}.
     */
    public static byte[] add(int xl, byte[]... xs) {
        byte[] z = new byte[xl];
        long u = 0;
        for (int i = 0; i < xl; i++) {
            for (byte[] x : xs) {
                if (x != null && x.length > i) {
                    long v = u;
                    u += x[(x.length - 1) - i] & 255;
                    // If the sum becomes smaller than its previous value, the long has wrapped
                    // around, so the addition fails rather than returning a truncated result.
                    if (v > u) {
                        throw new IllegalStateException(overflowMessage);
                    }
                }
            }
            z[(xl - 1) - i] = (byte) u;
            u >>= 8;
        }
        return z;
    }
}
