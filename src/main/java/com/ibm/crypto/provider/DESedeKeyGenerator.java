/*
 * Generates triple-DES secret keys for the JCA KeyGenerator framework. The constructor refuses to
 * build an instance unless IBMJCE.isVerified accepts this class. The init methods only record a
 * key size of 112 or 168 bits and an optional SecureRandom. engineGenerateKey then draws random
 * bytes, sets parity on each 8-byte DES block, lays out the 24-byte key and wraps it in a
 * DESedeKey. If init is never called, keys are 168-bit and the random source is created on first
 * use.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class DESedeKeyGenerator
extends KeyGeneratorSpi
{
    private SecureRandom random;
    /**
     * This default holds when no init is called or only engineInit(SecureRandom) is;
     * engineInit(int, SecureRandom) replaces it with 112 or 168.
     */
    private int          keySize = 168;
    /**
     * Holds the messages and the algorithm name used below, filled once by the static block; each
     * index is fixed by the order in which the block stores its strings.
     */
    private static final String[] strings;

    // Unmasks the XOR-encoded string table
    static {
                {
                    // Each pass XORs every character of the current source string with a key
                    // chosen by its position modulo 5, then stores the result in the slot selected
                    // by i, which starts at -1; the pass that fills the last slot publishes the
                    // array and leaves the loop.
                    int i = -1;
                    String s1 = "";
                    String as[] = new String[4];
                    decode:
                    do {
                        do {
                            int j = -1;
                            String s2 = s1;
                            int l = (s2.toCharArray()).length;
                            char ac[] = s2.toCharArray();
                            for (int k = 0; k < l; k++) {
                                j = k % 5;
                                {
                                    switch (j) {
                                        default: {
                                            j = 41;
                                            break;
                                        }
                                        case 0: {
                                            j = 7;
                                            break;
                                        }
                                        case 1: {
                                            j = 58;
                                            break;
                                        }
                                        case 2: {
                                            j = 74;
                                            break;
                                        }
                                        case 3: {
                                            j = 42;
                                            break;
                                        }
                                    }
                                }
                                ac[k] = (char)(ac[k] ^ j);
                            }
                            String s3 = (new String(ac)).intern();
                            switch (i) {
                                default: {
                                    as[0] = s3;
                                    s1 = "";
                                    i = 0;
                                    break;
                                }
                                case 0: {
                                    as[1] = s3;
                                    s1 = "";
                                    i = 1;
                                    break;
                                }
                                case 1: {
                                    as[2] = s3;
                                    s1 = "";
                                    i = 2;
                                    break;
                                }
                                case 2: {
                                    as[3] = s3;
                                    strings = as;
                                    break decode;
                                }
                            }
                        } while (true);
                    } while (true);
                }
    }

    public DESedeKeyGenerator() {
	super();

        // A failed check ends construction with a SecurityException, so no generator is left to
        // call.
        if (!IBMJCE.isVerified(getClass())) {
            throw new SecurityException(strings[0]);
        }
    }

    /**
     * A null random is allowed here; engineGenerateKey creates a source when it first needs one.
     */
    protected void engineInit(SecureRandom random) {
	this.random = random;
    }

    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidAlgorithmParameterException {
	// Parameter specs are never accepted; callers must use the key-size or random-only init
	// instead.
	throw new InvalidAlgorithmParameterException(strings[2]);
    }

    protected void engineInit(int keysize, SecureRandom random) {
	// 112 selects two-key triple DES (K1 K2 K1) and 168 three independent keys. Any other value,
	// such as 128, is rejected before state changes, so the earlier size stays.
	if ((keysize != 112) && (keysize != 168)) {
            throw new InvalidParameterException(strings[1]);
        }
        this.keySize = keysize;
	engineInit(random);
    }

    protected SecretKey engineGenerateKey() {
	// First tries the algorithm named by strings[3], falling back to the default SecureRandom if
	// none exists; the chosen source is kept for later calls.
	if (this.random == null) {
            try {
                this.random = SecureRandom.getInstance(strings[3]);
            } catch (NoSuchAlgorithmException e) {
                this.random = new SecureRandom();
            }
        }

	// The buffer is always 24 bytes, holding three 8-byte DES keys at offsets 0, 8 and 16
	// whichever size was chosen.
	byte[] keyBytes = new byte[24];
	if (this.keySize == 168) {
	    this.random.nextBytes(keyBytes);
	    // Each 8-byte DES block is passed to DESKeyGenerator.setParityBit with its start offset.
	    DESKeyGenerator.setParityBit(keyBytes, 0);
	    DESKeyGenerator.setParityBit(keyBytes, 8);
	    DESKeyGenerator.setParityBit(keyBytes, 16);
	} else {
	    byte[] twoKeys = new byte[16];
	    this.random.nextBytes(twoKeys);
	    DESKeyGenerator.setParityBit(twoKeys, 0);
	    DESKeyGenerator.setParityBit(twoKeys, 8);
	    // For 112 bits, bytes 0–15 receive K1 and K2 and bytes 16–23 repeat K1; e.g. random blocks
	    // A and B give A B A.
	    System.arraycopy(twoKeys, 0, keyBytes, 0, twoKeys.length);
	    System.arraycopy(twoKeys, 0, keyBytes, 16, 8);
	    // Clears the temporary two-key buffer once its bytes are copied.
	    Arrays.fill(twoKeys, (byte) 0);
	}
	DESedeKey desedeKey = null;
	try
	{
	    desedeKey = new DESedeKey(keyBytes);
	} catch (InvalidKeyException e) {
	    // Key generation declares no checked exceptions, so an InvalidKeyException from DESedeKey
	    // is rethrown unchecked with only its message.
	    throw new RuntimeException(e.getMessage());
	}

        // Zeroes the local key array before the key object is returned.
        Arrays.fill(keyBytes, (byte) 0);

	return desedeKey;
    }
}
