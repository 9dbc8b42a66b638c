/*
 * Immutable raw key that copies a prefix of the given bytes and reports DES for 8 bytes, DESede
 * for any other length.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * A DES key: a copy of the first 8 bytes given.
 */
final class DESKey implements SecretKey
{
    static final long serialVersionUID = 1L;

    private final byte[] key;

    DESKey(byte[] key) throws InvalidKeyException
    {
        this(key, 8);
    }

    DESKey(byte[] key, int length) throws InvalidKeyException
    {
        if (key == null || key.length < length)
            throw new InvalidKeyException("Wrong key size: " + length + " bytes needed");
        // Extra bytes are dropped: a 10-byte array with length 8 keeps bytes 0 to 7.
        this.key = java.util.Arrays.copyOf(key, length);
    }

    public byte[] getEncoded()
    {
        // A clone, so callers cannot change the stored key.
        return key.clone();
    }

    public String getFormat()
    {
        return "RAW";
    }

    public String getAlgorithm()
    {
        return key.length == 8 ? "DES" : "DESede";
    }
}
