/*
 * Validation and trimming happen once, in the constructor, through SealKeySpec, which throws
 * InvalidKeyException for bytes it rejects.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * A SEAL key: the first 20 bytes of the bytes given, checked as SealKeySpec
 * checks them.
 */
final class SealSecretKey implements SecretKey
{
    static final long serialVersionUID = 1L;

    private final byte[] key;

    SealSecretKey(byte[] key) throws InvalidKeyException
    {
        this.key = new SealKeySpec(key).getKey();
    }

    public byte[] getEncoded()
    {
        // Returns a copy, so callers cannot change the stored key.
        return key.clone();
    }

    public String getFormat()
    {
        return "RAW";
    }

    // the name that Seal checks a key's algorithm against
    public String getAlgorithm()
    {
        return Seal.messages[9];
    }
}
