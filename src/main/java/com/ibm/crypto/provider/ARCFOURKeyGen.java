/*
 * Keeps a key length in bytes and an optional SecureRandom between init calls; generateKey fills
 * that many random bytes and wraps them in an ARCFOURSecretKey.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

/**
 * Makes random ARCFOUR keys: 128 bits by default, or 40 to 1024 bits in
 * whole bytes.
 */
final class ARCFOURKeyGen
{
    private final String algorithm;
    private SecureRandom random = null;
    private int keyLength = 16;

    ARCFOURKeyGen(String algorithm)
    {
        this.algorithm = algorithm;
    }

    void init(SecureRandom random)
    {
        this.random = random;
    }

    void init(int keySize, SecureRandom random)
    {
        // Checked before any field changes, so a refused size keeps the old length and random; 40
        // gives 5 bytes, 1024 gives 128, and 100 fails.
        if (keySize < 40 || keySize > 1024 || keySize % 8 != 0)
            throw new InvalidParameterException(algorithm + " key size must be a multiple of 8 from 40 to 1024");
        this.keyLength = keySize / 8;
        init(random);
    }

    SecretKey generateKey()
    {
        // With no random given through init, a fresh SecureRandom is made here and kept for later
        // keys.
        if (random == null)
            random = new SecureRandom();
        byte[] key = new byte[keyLength];
        random.nextBytes(key);
        try {
            return new ARCFOURSecretKey(key);
        } catch (InvalidKeyException e) {
            // The checked InvalidKeyException is rethrown unchecked, so generateKey declares no
            // checked exception.
            throw new IllegalStateException(e);
        }
    }
}
