/*
 * Holds only a static length check, and the private constructor keeps the class from being
 * instantiated.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * RSA key checks.
 */
final class RSAKeyFactory
{
    private RSAKeyFactory()
    {
    }

    /**
     * Checks a modulus length in bits against the bounds given (a bound of 0
     * or less is not checked), and that the public exponent, where given, is
     * at most 64 bits for a modulus longer than 3072 bits.
     */
    static void checkKeyLengths(int modulusLen, BigInteger exponent, int minModulusLen, int maxModulusLen)
        throws InvalidKeyException
    {
        // For example, a 1024-bit modulus with minModulusLen 2048 fails here, while a
        // minModulusLen of 0 skips the lower bound entirely.
        if (minModulusLen > 0 && modulusLen < minModulusLen)
            throw new InvalidKeyException("RSA keys must be at least " + minModulusLen + " bits long");
        if (maxModulusLen > 0 && modulusLen > maxModulusLen)
            throw new InvalidKeyException("RSA keys must be no longer than " + maxModulusLen + " bits");
        // A null exponent skips this check. A 4096-bit modulus with a 65-bit exponent fails, but a
        // 3072-bit modulus accepts an exponent of any length.
        if (exponent != null && modulusLen > 3072 && exponent.bitLength() > 64)
            throw new InvalidKeyException("RSA exponents can be no more than 64 bits if the modulus is longer than 3072 bits");
    }
}
