/*
 * Wraps a 24-byte DESKey and delegates to it, so shorter arrays throw InvalidKeyException, longer
 * ones are cut to 24, and getAlgorithm always returns DESede.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * A triple-DES key: a copy of the first 24 bytes given.
 */
final class DESedeKey implements SecretKey
{
    static final long serialVersionUID = 1L;

    private final DESKey key;

    DESedeKey(byte[] key) throws InvalidKeyException
    {
        this.key = new DESKey(key, 24);
    }

    public byte[] getEncoded()
    {
        return key.getEncoded();
    }

    public String getFormat()
    {
        return key.getFormat();
    }

    public String getAlgorithm()
    {
        return key.getAlgorithm();
    }
}
