/*
 * Generates Diffie-Hellman key pairs: a private value x chosen at random and a public value y =
 * g^x mod p. The size-only initialize clears any stored p, g and private-value length, so the next
 * generateKeyPair creates a fresh group through DHParameterGenerator. The spec initialize takes p,
 * g and the length from a DHParameterSpec instead. generateKeyPair fills in defaults for the
 * random source, the length and the group where they are still unset, and keeps them in fields for
 * later calls.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.KeyPairGeneratorSpi;

import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;

/**
 * This class generates key pairs for the
 * Diffie-Hellman key agreement algorithm.
 */
public final class DHKeyPairGenerator extends KeyPairGeneratorSpi {
    /**
     * Once p and g are set they persist, so every pair after the first reuses the same group until
     * initialize is called again. The last x and y generated also stay in these fields.
     */
    private BigInteger publicValue, privateValue, prime, base;
    /**
     * Default size used when initialize is never called.
     */
    private int keySize = 1024;
    /**
     * Bit length of the private value x; 0 means generateKeyPair picks a default.
     */
    private int privateValueLength;
    private java.security.SecureRandom random;
    private static final String[] strings;

    static {
        // Same decoding scheme as the other classes, with different keys and six slots: the
        // default branch fills slot 0, cases 0 to 3 fill slots 1 to 4, and case 4 fills slot 5 and
        // breaks out.
        String[] strs = new String[6];
        int i = 0, n = -1;
        String s = "";
        for(;;) {
            char[] data = s.toCharArray();
            for(int k = 0, N = (data.length); k<N; k++) {
                char c = data[k];
                int key;
                switch (k % 5) {
                    case 0:
                        key = 34;
                        break;
                    case 1:
                        key = 27;
                        break;
                    case 2:
                        key = 109;
                        break;
                    case 3:
                        key = 16;
                        break;
                    default:
                        key = 38;
                        break;
                }
                c ^= key;
                data[k] = c;
            }
            s = (new String(data)).intern();
            switch(n) {
                case 0:
                    strs[i] = s;
                    i = 2;
                    s = "";
                    n=1;
                    continue;
                case 1:
                    strs[i] = s;
                    i = 3;
                    s = "";
                    n=2;
                    continue;
                case 2:
                    strs[i] = s;
                    i = 4;
                    s = "";
                    n=3;
                    continue;
                case 3:
                    strs[i] = s;
                    i = 5;
                    s = "";
                    n=4;
                    continue;
                case 4:
                    strs[i] = s;
                    break;
                default:
                    strs[i] = s;
                    i = 1;
                    s = "";
                    n = 0;
                    continue;
            }
            break;
        }
        strings=strs;
    }

    public DHKeyPairGenerator() {
    }

    @Override
    public void initialize(int keySize, java.security.SecureRandom random) {
        // Accepted sizes are multiples of 64 from 256 to 2048. For example, 1024 passes, but 1000
        // fails because 1000 % 64 = 40.
        if (keySize < 256 || keySize > 2048 || keySize % 64 != 0)
            throw new java.security.InvalidParameterException(strings[0]);
        this.keySize = keySize;
        // Clearing these makes generateKeyPair derive a new default length and build a new group
        // of the new size.
        privateValueLength = 0;
        prime = null;
        base = null;
        this.random = random;
    }

    @Override
    public void initialize(java.security.spec.AlgorithmParameterSpec params,
                            java.security.SecureRandom random) throws java.security.InvalidAlgorithmParameterException {
        if (!(params instanceof DHParameterSpec))
            throw new java.security.InvalidAlgorithmParameterException(
                    strings[3]);
        prime = ((DHParameterSpec) params).getP();
        // The key size comes from p's bit length, so a 1024-bit prime gives keySize 1024, and a
        // prime whose length is not a multiple of 64 is rejected.
        keySize = prime.bitLength();
        if (keySize < 256 || keySize > 2048 || keySize % 64 != 0)
            throw new java.security.InvalidAlgorithmParameterException(
                    strings[2]);
        base = ((DHParameterSpec) params).getG();
        // An L of 0 means no length was given; generateKeyPair then supplies the default.
        privateValueLength = ((DHParameterSpec) params).getL();
        this.random = random;
        // A nonzero length may equal keySize but not exceed it.
        if (privateValueLength != 0 && privateValueLength > keySize)
            throw new java.security.InvalidAlgorithmParameterException(
                    strings[1]);
    }

    @Override
    public java.security.KeyPair generateKeyPair() {
        // With no caller-supplied source, a SecureRandom is requested by algorithm and provider
        // name. Both lookup failures are ignored, which leaves random null.
        if (random == null) {
            try {
                random = java.security.SecureRandom.getInstance(strings[4],
                        strings[5]);
            } catch (java.security.NoSuchProviderException ignore) {
            } catch (java.security.NoSuchAlgorithmException ignore) {
            }
        }
        // Default length is half the key size, but at least 384 and at most keySize - 1. For 1024
        // this gives 512, for 512 it gives max(384, 256) = 384, and for 256 it gives min(384, 255)
        // = 255. The value is stored back into the field.
        if (privateValueLength <= 0 ) {
            privateValueLength = Math.max(384, keySize >> 1);
            privateValueLength = Math.min(privateValueLength, keySize - 1);
        }
        BigInteger t = null;
        try {
            if (prime == null || base == null) {
                // The private-value length becomes the exponent size, and the defaulted value
                // stays below keySize as DHParameterGenerator requires. Passing null as the random
                // source lets that generator pick its own.
                DHGenParameterSpec genParams = new DHGenParameterSpec(keySize, privateValueLength);
                DHParameterGenerator dhpg = new DHParameterGenerator();
                dhpg.engineInit(genParams, null);
                DHParameterSpec params =
                        (DHParameterSpec) dhpg.engineGenerateParameters().
                                getParameterSpec(DHParameterSpec.class);
                prime = params.getP();
                base = params.getG();
            }
            // x is redrawn until 1 <= x <= p - 2. new BigInteger(len, random) is uniform over [0,
            // 2^len - 1], so when len is below p's bit length, only x = 0 gets rejected.
            t = prime.subtract(BigInteger.valueOf(2));
            do {
                privateValue = new BigInteger(privateValueLength, random);
            } while (privateValue.compareTo(BigInteger.ONE) < 0 ||
                     privateValue.compareTo(t) > 0);
            publicValue = base.modPow(privateValue, prime);
            DHPublicKey dhvk = new DHPublicKey(publicValue, prime, base,
                                               privateValueLength);
            DHPrivateKey dhsk = new DHPrivateKey(privateValue, prime, base, privateValueLength);
            return new java.security.KeyPair(dhvk, dhsk);
        } catch (java.security.InvalidAlgorithmParameterException notReached) {
            throw new RuntimeException(notReached.getMessage());
        } catch (java.security.spec.InvalidParameterSpecException notReached) {
            throw new RuntimeException(notReached.getMessage());
        } catch (java.security.InvalidKeyException notReached) {
            throw new RuntimeException(notReached.getMessage());
        }
    }
}
