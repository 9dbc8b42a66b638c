/*
 * Decrypts ElGamal blocks in two steps: setA turns the sender's A into the inverse of A^x mod p
 * once, and each decrypt then multiplies a block by it and writes the result at p's byte width.
 * setA must precede decrypt.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;

/**
 * ElGamal decryption with the private key x: given A = g^k mod p, each block
 * c gives c * (A^x)^-1 mod p, as p's length in bytes.
 */
final class ELGamalDecryptor
{
    private final BigInteger x, p;
    private final int blockSize;
    private BigInteger inverse;

    ELGamalDecryptor(BigInteger x, BigInteger p)
    {
        this.x = x;
        this.p = p;
        this.blockSize = ByteUtils.toBytes(p).length;
    }

    void setA(byte[] a)
    {
        inverse = new BigInteger(1, a).modPow(x, p).modInverse(p);
    }

    byte[] decrypt(byte[] c)
    {
        if (inverse == null)
            throw new IllegalStateException("setA must come first");
        return ByteUtils.toBytes(new BigInteger(1, c).multiply(inverse).mod(p), blockSize);
    }
}
