/*
 * Generates HMAC secret keys as plain random bytes in a SecretKeySpec under the subclass's
 * algorithm name. The length starts at the subclass's default and is replaced by an init with a
 * key size; the random source comes from init or is made on first use.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The base of the HMAC key generators: random keys of a default length in
 * bytes, or of the length in bits that init asks for.
 */
abstract class HmacKeyGenerator extends KeyGeneratorSpi
{
    private final String algorithm;
    private SecureRandom random = null;
    private int keyLength;

    HmacKeyGenerator(String algorithm, int defaultKeyLengthInBytes)
    {
        this.algorithm = algorithm;
        this.keyLength = defaultKeyLengthInBytes;
    }

    protected void engineInit(SecureRandom random)
    {
        this.random = random;
    }

    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
        throw new InvalidAlgorithmParameterException(algorithm + " key generation does not take parameters");
    }

    protected void engineInit(int keySize, SecureRandom random)
    {
        // Bits are rounded up to whole bytes: 100 gives 13, 256 gives 32.
        this.keyLength = (keySize + 7) / 8;
        engineInit(random);
    }

    protected SecretKey engineGenerateKey()
    {
        // Created lazily, so generateKey works even if init was never called.
        if (random == null)
            random = new SecureRandom();
        byte[] key = new byte[keyLength];
        random.nextBytes(key);
        return new SecretKeySpec(key, algorithm);
    }
}
