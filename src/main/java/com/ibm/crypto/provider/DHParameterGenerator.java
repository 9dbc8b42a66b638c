/*
 * Produces Diffie-Hellman group parameters by asking an AlgorithmParameterGenerator, looked up by
 * name, for a prime p and base g of the requested size. It reads that result as a DSAParameterSpec
 * and wraps p, g and an exponent size in a DHParameterSpec inside AlgorithmParameters. Either
 * engineInit records the prime size and the random source, and the spec form also records the
 * exponent size. engineGenerateParameters supplies defaults for whatever is still unset.
 * DHKeyPairGenerator calls engineInit and engineGenerateParameters on this class directly.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameterGeneratorSpi;

import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;

/**
 * This class generates parameters for the Diffie-Hellman algorithm.
 */
public final class DHParameterGenerator extends AlgorithmParameterGeneratorSpi {
    /**
     * Prime size used when neither engineInit is called.
     */
    private int primeSize = 1024;
    /**
     * Exponent (private-value) size in bits; 0 means engineGenerateParameters will default it.
     */
    private int exponentSize = 0;
    private java.security.SecureRandom random;
    private static final String[] strings;

    static {
        // Fills the nine-slot message and name table in index order, using the same per-character
        // XOR scheme with its own five keys. The state counter n runs from -1 to 7, and case 7
        // writes slot 8 and breaks out.
        String[] strs = new String[9];
        int i = 0, n = -1;
        String s = "";
        for(;;) {
            char[] data = s.toCharArray();
            for(int k = 0, N = (data.length); k<N; k++) {
                char c = data[k];
                int key;
                switch (k % 5) {
                    case 0:
                        key = 127;
                        break;
                    case 1:
                        key = 122;
                        break;
                    case 2:
                        key = 98;
                        break;
                    case 3:
                        key = 22;
                        break;
                    default:
                        key = 18;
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
                    i = 6;
                    s = "";
                    n = 5;
                    continue;
                case 5:
                    strs[i] = s;
                    i = 7;
                    s = "";
                    n = 6;
                    continue;
                case 6:
                    strs[i] = s;
                    i = 8;
                    s = "";
                    n = 7;
                    continue;
                case 7:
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

    public DHParameterGenerator() {
    }

    @Override
    protected void engineInit(int size, java.security.SecureRandom random) {
        // Same accepted range as the key-pair generator: multiples of 64 from 256 to 2048.
        if (size < 256 || size > 2048 || size % 64 != 0)
            throw new java.security.InvalidParameterException(strings[8]);
        primeSize = size;
        this.random = random;
    }

    @Override
    protected void engineInit(java.security.spec.AlgorithmParameterSpec genParamSpec,
				java.security.SecureRandom random)
    throws java.security.InvalidAlgorithmParameterException
    {
        if (!(genParamSpec instanceof DHGenParameterSpec))
            throw new java.security.InvalidAlgorithmParameterException(
                strings[7]);
        primeSize = ((DHGenParameterSpec)genParamSpec).getPrimeSize();
        // 1984 passes (31 * 64), while 2050 fails on both the upper bound and the multiple-of-64
        // test.
        if (primeSize < 256 || primeSize > 2048 || primeSize % 64 != 0)
            throw new java.security.InvalidAlgorithmParameterException(
                strings[6]);
        exponentSize = ((DHGenParameterSpec)genParamSpec).getExponentSize();
        // The exponent size must be at least 1 and strictly below the prime size, so 1023 is the
        // largest value accepted for a 1024-bit prime.
        if (exponentSize <= 0)
            throw new java.security.InvalidAlgorithmParameterException(
                strings[5]);
        if (exponentSize >= primeSize)
            throw new java.security.InvalidAlgorithmParameterException(
                strings[4]);
        this.random = random;
    }

    @Override
    protected java.security.AlgorithmParameters engineGenerateParameters() {
    	// An unset exponent size defaults to primeSize - 1, for example 1023 for the default 1024.
    	// The default is kept in the field for later calls.
    	if (exponentSize == 0)
    		exponentSize = primeSize - 1;
    	// Without a caller-supplied source, a SecureRandom is requested by algorithm name, falling
    	// back to the platform default if that algorithm is unavailable.
    	if (random == null) {
            try {
                random = java.security.SecureRandom.getInstance(strings[3]);
            } catch (java.security.NoSuchAlgorithmException ignore) {
                random = new java.security.SecureRandom();
            }
        }
        try {
            // p and g come from the named generator, initialized with the prime size and this
            // random source. The DSAParameterSpec it yields also holds q, which is not carried
            // into the DH spec.
            AlgorithmParameterGenerator dsapg =
                    AlgorithmParameterGenerator.getInstance(strings[1],
                    		strings[0]);
            dsapg.init(primeSize, random);
            java.security.spec.AlgorithmParameterSpec dsaparams =
                    dsapg.generateParameters().
                    getParameterSpec(java.security.spec.DSAParameterSpec.class);
            java.security.spec.AlgorithmParameterSpec params;
            if (exponentSize > 0)
                params = new DHParameterSpec(
                		((java.security.spec.DSAParameterSpec)dsaparams).getP(),
                    ((java.security.spec.DSAParameterSpec)dsaparams).getG(),
                    exponentSize);
            else
            	params = new DHParameterSpec(
            	       	((java.security.spec.DSAParameterSpec)dsaparams).getP(),
            	        ((java.security.spec.DSAParameterSpec)dsaparams).getG());
            // The result is wrapped in AlgorithmParameters obtained under the same provider name,
            // strings[0], that was used for the generator.
            java.security.AlgorithmParameters aps =
                java.security.AlgorithmParameters.getInstance(strings[2],
                		strings[0]);
            aps.init(params);
            return aps;
        } catch (java.security.spec.InvalidParameterSpecException impossible) {
            throw new RuntimeException((impossible.getMessage()));
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new RuntimeException((impossible.getMessage()));
        } catch (java.security.NoSuchProviderException impossible) {
            throw new RuntimeException((impossible.getMessage()));
        }
    }
}
