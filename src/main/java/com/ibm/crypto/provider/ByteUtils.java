/*
 * Static helpers that turn BigIntegers into unsigned big-endian bytes and that copy or join
 * arrays.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;

/**
 * Byte array helpers.
 */
final class ByteUtils
{
    private ByteUtils()
    {
    }

    /** The unsigned magnitude of n, without a sign byte. */
    static byte[] toBytes(BigInteger n)
    {
        byte[] b = n.toByteArray();
        // toByteArray adds a 0x00 sign byte when the top bit is set: 255 gives {0x00, 0xff},
        // returned as {0xff}; zero's single {0x00} is kept.
        if (b.length > 1 && b[0] == 0)
            return slice(b, 1, b.length - 1);
        return b;
    }

    /** A copy of len bytes of b from off. */
    static byte[] slice(byte[] b, int off, int len)
    {
        byte[] r = new byte[len];
        System.arraycopy(b, off, r, 0, len);
        return r;
    }

    /** a followed by b. */
    static byte[] concat(byte[] a, byte[] b)
    {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** The unsigned magnitude of n, left-padded with zeros to len bytes. */
    static byte[] toBytes(BigInteger n, int len)
    {
        byte[] b = toBytes(n);
        // len must be at least the magnitude's length, or the pad array size is negative and
        // NegativeArraySizeException is thrown.
        return concat(new byte[len - b.length], b);
    }
}
