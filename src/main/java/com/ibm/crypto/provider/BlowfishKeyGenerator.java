/*
 * Generates random secret keys of 4 to 56 bytes through the JCA key-generator SPI. The init
 * methods set the key length in bytes and the random source. engineGenerateKey then fills a fresh
 * array of that length from the random source and wraps it in a SecretKeySpec. If no random source
 * was supplied, the first key generation obtains one and keeps it for later calls. Initialising
 * with a parameter spec is always rejected.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class BlowfishKeyGenerator extends KeyGeneratorSpi {
    /**
     * Stays null until an init call supplies a source or engineGenerateKey creates one on first
     * use.
     */
    private SecureRandom random = null;
    /**
     * Length in bytes, not bits. It stays at 16 bytes (128 bits) unless engineInit(int,
     * SecureRandom) accepts a new size.
     */
    private int keySize = 16;
    private static final String[] strings;

    public BlowfishKeyGenerator() {
        // Construction fails with SecurityException whenever IBMJCE.isVerified returns false for
        // this class, so no instance exists in that case.
        if (!IBMJCE.isVerified(getClass())) {
            throw new SecurityException(strings[2]);
        }
    }

    protected void engineInit(SecureRandom random) {
        this.random = random;
    }

    /**
     * Every parameter spec, null included, is refused; only size-based or random-only
     * initialisation is supported.
     */
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(strings[1]);
    }

    protected void engineInit(int keyBits, SecureRandom random) {
        // The size must be a whole number of bytes from 32 to 448 bits. For example, 128 gives 16
        // bytes and 448 gives 56, while 100 fails the modulo test and 24 fails the lower bound.
        if (keyBits % 8 == 0 && keyBits >= 32 && keyBits <= 448) {
            this.keySize = keyBits / 8;
            // Passing a null random source here leaves the field null, so engineGenerateKey falls
            // back to its lazy default.
            engineInit(random);
            return;
        }
        // A rejected size leaves the previous keySize and random source unchanged.
        throw new InvalidParameterException(strings[0]);
    }

    protected SecretKey engineGenerateKey() {
        // The source is created lazily and stored in the field, so later calls reuse the same
        // instance.
        if (this.random == null) {
            try {
                this.random = SecureRandom.getInstance(strings[3]);
            } catch (NoSuchAlgorithmException e) {
                // If the algorithm named in the table is unavailable, the platform's default
                // SecureRandom is used instead.
                this.random = new SecureRandom();
            }
        }
        // A new array is allocated on every call, so successive keys never share a buffer.
        byte[] blowfishKey = new byte[this.keySize];
        this.random.nextBytes(blowfishKey);
        return new SecretKeySpec(blowfishKey, strings[4]);
    }

    // Decodes the obfuscated string table
    static {
        String[] table = new String[5];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int step = -1;
        // Each pass XORs the current string's characters with a mask that repeats every five
        // positions, interns the result and stores it at index. The step counter then advances
        // index; step 3 fills slot 4 and publishes the finished table to strings.
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 84;
                        break;
                    case 1:
                        mask = 95;
                        break;
                    case 2:
                        mask = 10;
                        break;
                    case 3:
                        mask = 9;
                        break;
                    default:
                        mask = 117;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            String decoded = new String(chars).intern();
            switch (step) {
                case 0:
                    target[index] = decoded;
                    target = table;
                    step = 1;
                    index = 2;
                    encoded = "";
                    continue;
                case 1:
                    target[index] = decoded;
                    target = table;
                    step = 2;
                    index = 3;
                    encoded = "";
                    continue;
                case 2:
                    target[index] = decoded;
                    target = table;
                    step = 3;
                    index = 4;
                    encoded = "";
                    continue;
                case 3:
                    target[index] = decoded;
                    strings = table;
                    break;
                default:
                    target[index] = decoded;
                    target = table;
                    step = 0;
                    index = 1;
                    encoded = "";
                    continue;
            }
            break;
        }
    }
}
