/*
 * Generates random secret keys for HMAC as a KeyGeneratorSpi. An optional key size in bits is
 * turned into a byte count. engineGenerateKey then fills that many fresh bytes from a SecureRandom
 * and wraps them in a SecretKeySpec under an algorithm name from the string table.
 */
package com.ibm.crypto.provider;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is an implementation of the HmacSHA1 key generation algorithm.
 *
 */

public final class HmacSHA1KeyGenerator extends KeyGeneratorSpi
{

    private java.security.SecureRandom random = null;
    /**
     * Key length in bytes; stays 64 unless a key size is given.
     */
    private int keyLength = 64;

	public HmacSHA1KeyGenerator()
	{
		// If IBMJCE.isVerified rejects this class, construction fails with SecurityException.
		if (!IBMJCE.isVerified(getClass()))
			throw new SecurityException(strings[0]);
	}

	// Implementation methods for abstract KeyGeneratorSpi class
    protected void engineInit(java.security.SecureRandom random)
	{
	    // A null source is allowed; engineGenerateKey then creates one.
	    this.random = random;
	}

    protected void engineInit(java.security.spec.AlgorithmParameterSpec params,
		java.security.SecureRandom random)
	    throws java.security.InvalidAlgorithmParameterException
	{
	    // No parameter spec is supported, so this form always throws.
	    throw new java.security.InvalidAlgorithmParameterException(strings[3]);
	}

    protected void engineInit(int keysize, java.security.SecureRandom random)
	{
		// Bits round up to whole bytes: 160 gives 20, 161 gives 21.
		this.keyLength = (keysize+7)/8;
	    engineInit(random);
	}

    protected SecretKey engineGenerateKey()
	{
	    // The SecureRandom created here stays in the field, so later keys reuse it; if the named
	    // algorithm is unavailable, the default SecureRandom is used instead.
	    if (random == null) {
		try {
		    random = java.security.SecureRandom.getInstance(strings[2]);
		} catch (NoSuchAlgorithmException nsae) {
		    random = new java.security.SecureRandom();
		}
	    }

	    // A new array is allocated for each call, so keys handed out earlier are not overwritten.
	    byte[] key = new byte[keyLength];
		random.nextBytes(key);
	    return (new SecretKeySpec(key, strings[1]));
	}
    private static final String[] strings;

    // Decodes the XOR-masked string table
    static
    {
        // Characters are XORed with one of five masks chosen by index modulo 5 and then interned,
        // before any constructor runs.
        String[] encoded = { "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 72;
                        break;
                    case 1:
                        mask = 69;
                        break;
                    case 2:
                        mask = 88;
                        break;
                    case 3:
                        mask = 39;
                        break;
                    default:
                        mask = 91;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }
}
