/*
 * Static helpers: a range check on Diffie-Hellman public values and removal of leading zero bytes.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.interfaces.DHPublicKey;

/**
 * Checks and helpers for keys.
 */
final class KeyUtil
{
    private KeyUtil()
    {
    }

    /** Refuses a Diffie-Hellman public value y that is not in [2, p-2]. */
    static void validate(DHPublicKey key) throws InvalidKeyException
    {
        BigInteger y = key.getY();
        BigInteger p = key.getParams().getP();
        // With p = 23 only 2..21 pass; 0, 1, 22 and anything at or above p are refused.
        if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(p.subtract(BigInteger.ONE)) >= 0)
            throw new InvalidKeyException("Diffie-Hellman public value out of range");
    }

    /** The bytes without their leading zero bytes. */
    static byte[] trimZeroes(byte[] b)
    {
        int i = 0;
        // Stops one short of the end, so an all-zero array keeps one zero byte: {0,0,5} gives {5},
        // {0,0} gives {0}, and an empty array gives an empty array.
        while (i < b.length - 1 && b[i] == 0)
            i++;
        byte[] t = new byte[b.length - i];
        System.arraycopy(b, i, t, 0, t.length);
        return t;
    }
}
