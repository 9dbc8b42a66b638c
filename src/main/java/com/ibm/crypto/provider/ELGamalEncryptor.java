/*
 * Produces ElGamal ciphertext from two calls that share the exponent k: calculateA draws and keeps
 * it and returns g^k mod p, and each later encrypt masks one block with y raised to that same k.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * ElGamal encryption with the public key y = g^x mod p: each call of
 * calculateA picks a fresh k and gives A = g^k mod p; encrypt gives
 * m * y^k mod p with the last k. Results are blockSize bytes.
 */
final class ELGamalEncryptor
{
    private final BigInteger y, p, g;
    private final int blockSize;
    private final SecureRandom random;
    private BigInteger k;

    ELGamalEncryptor(BigInteger y, BigInteger p, BigInteger g, int blockSize, SecureRandom random)
    {
        this.y = y;
        this.p = p;
        this.g = g;
        this.blockSize = blockSize;
        this.random = random != null ? random : new SecureRandom();
    }

    byte[] calculateA()
    {
        // 1 < k < p - 1
        BigInteger pMinus2 = p.subtract(BigInteger.TWO);
        do
        {
            // Draws p.bitLength() random bits and retries until 2 <= k <= p - 2, so k is uniform
            // over that range rather than reduced mod p.
            k = new BigInteger(p.bitLength(), random);
        }
        while (k.compareTo(BigInteger.ONE) <= 0 || k.compareTo(pMinus2) > 0);
        return ByteUtils.toBytes(g.modPow(k, p), blockSize);
    }

    byte[] encrypt(byte[] m)
    {
        if (k == null)
            throw new IllegalStateException("calculateA must come first");
        return ByteUtils.toBytes(new BigInteger(1, m).multiply(y.modPow(k, p)).mod(p), blockSize);
    }
}
