/*
 * Performs Diffie-Hellman key agreement for the JCA KeyAgreement framework. Init takes a DH
 * private key and an optional DHParameterSpec, checks that they agree on the prime and base, and
 * keeps the private value x. engineDoPhase checks the peer's public key against that group, runs
 * KeyUtil.validate on it and stores its y. The secretReady flag then allows one
 * engineGenerateSecret call, which returns y^x mod p as a big-endian array of the prime's byte
 * length. The buffer and named-key overloads build on that method, and each generation clears the
 * flag, so a new phase must come first.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DHKeyAgreement
extends KeyAgreementSpi
implements CipherMarker
{
    /**
     * Set by a successful engineDoPhase and cleared by init and by each generation, so generation
     * can only follow a phase.
     */
    private boolean            secretReady = false;

    /**
     * The group prime p and base g stay null until an init succeeds; engineDoPhase checks for
     * that.
     */
    private BigInteger         dhPrime = null;
    private BigInteger         dhBase = null;
    /**
     * x, the exponent applied to the peer's value.
     */
    private BigInteger         privateValue;
    /**
     * y from the most recent peer key accepted by engineDoPhase.
     */
    private BigInteger         publicValue;
    /**
     * Holds the messages and key-type names used below, filled once by the static block in index
     * order.
     */
    private static final String[] strings;

    // Unmasks the XOR-encoded string table
    static {
                {
                    // Each pass XORs every character of the source string with a key chosen by its
                    // position modulo 5 and stores the result in the next slot; the twentieth pass
                    // publishes the array and exits.
                    int i = -1;
                    String s1 = "";
                    String as[] = new String[20];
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
                                            j = 99;
                                            break;
                                        }
                                        case 0: {
                                            j = 120;
                                            break;
                                        }
                                        case 1: {
                                            j = 124;
                                            break;
                                        }
                                        case 2: {
                                            j = 71;
                                            break;
                                        }
                                        case 3: {
                                            j = 9;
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
                                    s1 = "";
                                    i = 3;
                                    break;
                                }
                                case 3: {
                                    as[4] = s3;
                                    s1 = "";
                                    i = 4;
                                    break;
                                }
                                case 4: {
                                    as[5] = s3;
                                    s1 = "";
                                    i = 5;
                                    break;
                                }
                                case 5: {
                                    as[6] = s3;
                                    s1 = "";
                                    i = 6;
                                    break;
                                }
                                case 6: {
                                    as[7] = s3;
                                    s1 = "";
                                    i = 7;
                                    break;
                                }
                                case 7: {
                                    as[8] = s3;
                                    s1 = "";
                                    i = 8;
                                    break;
                                }
                                case 8: {
                                    as[9] = s3;
                                    s1 = "";
                                    i = 9;
                                    break;
                                }
                                case 9: {
                                    as[10] = s3;
                                    s1 = "";
                                    i = 10;
                                    break;
                                }
                                case 10: {
                                    as[11] = s3;
                                    s1 = "";
                                    i = 11;
                                    break;
                                }
                                case 11: {
                                    as[12] = s3;
                                    s1 = "";
                                    i = 12;
                                    break;
                                }
                                case 12: {
                                    as[13] = s3;
                                    s1 = "";
                                    i = 13;
                                    break;
                                }
                                case 13: {
                                    as[14] = s3;
                                    s1 = "";
                                    i = 14;
                                    break;
                                }
                                case 14: {
                                    as[15] = s3;
                                    s1 = "";
                                    i = 15;
                                    break;
                                }
                                case 15: {
                                    as[16] = s3;
                                    s1 = "";
                                    i = 16;
                                    break;
                                }
                                case 16: {
                                    as[17] = s3;
                                    s1 = "";
                                    i = 17;
                                    break;
                                }
                                case 17: {
                                    as[18] = s3;
                                    s1 = "";
                                    i = 18;
                                    break;
                                }
                                case 18: {
                                    as[19] = s3;
                                    strings = as;
                                    break decode;
                                }
                            }
                        } while (true);
                    } while (true);
                }
    }

    public DHKeyAgreement() {
        super();
	// A failed check ends construction with a SecurityException.
	if (!IBMJCE.isVerified(getClass())) {
            throw new SecurityException(strings[19]);
        }
    }

    protected void engineInit(Key key, SecureRandom random)
    throws InvalidKeyException {
        try {
            // With null params the spec-type check never fires, so the exception caught here
            // cannot occur; key errors still reach the caller.
            engineInit(key, null, random);
        } catch (InvalidAlgorithmParameterException e) {
        }
    }

    protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Clearing all state first means a failed re-init leaves no group and no pending secret
        // from earlier use.
        this.secretReady = false;

        this.dhPrime = null;
        this.dhBase = null;

        // Null params are allowed; any other spec type fails before the key is examined.
        if ((params != null) && (!(params instanceof DHParameterSpec))) {
            throw new InvalidAlgorithmParameterException(strings[2]);
        }

        if (!(key instanceof javax.crypto.interfaces.DHPrivateKey)) {
            throw new InvalidKeyException(strings[1]);
        }

        javax.crypto.interfaces.DHPrivateKey privateKey = (javax.crypto.interfaces.DHPrivateKey)key;

        if (params != null) {
            this.dhPrime = ((DHParameterSpec)params).getP();
            this.dhBase = ((DHParameterSpec)params).getG();
        }

        BigInteger prime = privateKey.getParams().getP();
        BigInteger base = privateKey.getParams().getG();

        // When both the spec and the key carry a prime, they must be equal; a null on either side
        // skips the comparison. The base check below works the same way.
        if ((this.dhPrime != null) && (prime != null) && (!this.dhPrime.equals(prime))) {
            throw new InvalidKeyException(strings[3]);
        }
        if ((this.dhBase != null) && (base != null) && (!this.dhBase.equals(base))) {
            throw new InvalidKeyException(strings[3]);
        }

        // The group needs p and g from at least one source; e.g. null params together with a key
        // whose prime is null are rejected.
        if (((this.dhPrime == null) && (prime == null)) || ((this.dhBase == null) && (base == null))) {
            throw new InvalidKeyException(strings[0]);
        }

        // The stored group is taken from the private key's own parameters.
        this.dhPrime = prime;
        this.dhBase = base;

        this.privateValue = privateKey.getX();
    }

    protected Key engineDoPhase(Key key, boolean lastPhase)
    throws InvalidKeyException, IllegalStateException {
        if (!(key instanceof javax.crypto.interfaces.DHPublicKey)) {
            throw new InvalidKeyException(strings[5]);
        }

        javax.crypto.interfaces.DHPublicKey publicKey = (javax.crypto.interfaces.DHPublicKey)key;

        // Before a successful init the group is missing, so a phase fails with
        // IllegalStateException rather than InvalidKeyException.
        if ((this.dhPrime == null) || (this.dhBase == null)) {
            throw new IllegalStateException(strings[4]);
        }

        BigInteger prime = publicKey.getParams().getP();
        BigInteger base = publicKey.getParams().getG();

        // A peer key with a null p or g is accepted for that part; a non-null one must match the
        // group from init.
        if ((prime != null) && (!this.dhPrime.equals(prime))) {
            throw new InvalidKeyException(strings[3]);
        }
        if ((base != null) && (!this.dhBase.equals(base))) {
            throw new InvalidKeyException(strings[3]);
        }

        // Runs before the peer value is stored, so if it throws, publicValue and secretReady keep
        // their earlier values.
        KeyUtil.validate(publicKey);

        this.publicValue = publicKey.getY();

        // Only now may one secret be generated.
        this.secretReady = true;

        if (lastPhase)
        {
            // For the last phase no key is returned; the caller fetches the secret through
            // engineGenerateSecret.
            return null;
        }

        // For an intermediate phase the secret is computed now, which clears secretReady again.
        byte[] secret = engineGenerateSecret();

        // The secret bytes are read as an unsigned number and returned as a DHPublicKey with the
        // same p and g, so it can serve as the peer key in a further phase.
        return new DHPublicKey(new BigInteger(1, secret), this.dhPrime, this.dhBase);     
    }

    protected byte[] engineGenerateSecret()
    throws IllegalStateException {
        if (!this.secretReady) {
            throw new IllegalStateException(strings[8]);
        }

        // Cleared before computing, so each phase yields at most one secret.
        this.secretReady = false;

        // The byte length of p, rounded up; e.g. a 2048-bit prime gives (2048 + 7) >>> 3 = 256.
        int primeLength = (this.dhPrime.bitLength() + 7) >>> 3;

        // toByteArray gives the minimal two's-complement form, whose length can differ from
        // primeLength.
        byte[] secret = this.publicValue.modPow(this.privateValue, this.dhPrime).toByteArray();

        if (secret.length == primeLength) {
            return secret;
        }

	byte[] result = new byte[primeLength];
	// A shorter result, e.g. 255 bytes for a 256-byte prime when the top byte is zero, is
	// left-padded with zeros to keep the fixed length.
	if (secret.length < primeLength) {
	    System.arraycopy(secret, 0, result, primeLength - secret.length, secret.length);
	} else {
	    // One extra byte is allowed only as a leading 0x00 sign byte, e.g. 257 bytes for a
	    // 256-byte prime; any other length ends in ProviderException.
	    if ((secret.length != primeLength + 1) || (secret[0] != 0)) {
		throw new ProviderException(strings[18]);
	    }

	    // Copies the value without its sign byte.
	    System.arraycopy(secret, 1, result, 0, primeLength);
	}
	return result;
    }
    protected int engineGenerateSecret(byte[] sharedSecret, int offset)
    throws IllegalStateException, ShortBufferException {
        if (!this.secretReady) {
            throw new IllegalStateException(strings[8]);
        }

        // A null buffer is reported before the secret is computed, so the secret is not consumed.
        if (sharedSecret == null) {
            throw new ShortBufferException(strings[6]);
        }

        // Computing the secret here clears secretReady.
        byte[] secret = engineGenerateSecret();
        // Compares the room from offset to the end of the buffer; e.g. a 256-byte secret, a
        // 300-byte buffer and offset 50 leave 250 bytes, too few.
        if (sharedSecret.length - offset >= secret.length) {
	    System.arraycopy(secret, 0, sharedSecret, offset, secret.length);
            return secret.length;
        }
        // Sets the flag again so the caller can retry with a larger buffer after this exception.
        this.secretReady = true;
        throw new ShortBufferException(strings[7]);
    }

    protected SecretKey engineGenerateSecret(String algorithm)
    throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
	if (algorithm == null) {
	    throw new NoSuchAlgorithmException(strings[16]);
	}

	// The secret is consumed before the name is matched, so after an unknown name a new phase is
	// needed.
	byte[] secret = engineGenerateSecret();

	// The name at strings[10] gets a DESKey built over the whole secret array.
	if (algorithm.equalsIgnoreCase(strings[10])) {
	    return new DESKey(secret);
	}
        else if (algorithm.equalsIgnoreCase(strings[13]) ||
            algorithm.equalsIgnoreCase(strings[9])) {
		// The names at strings[13] and strings[9] both give a DESedeKey over the whole secret.
		return new DESedeKey(secret);
	    } else if (algorithm.equalsIgnoreCase(strings[14])) {
		// For this name the key is the first 56 bytes, or the whole secret if it is shorter.
		int keyLength = secret.length;

		if (keyLength >= 56) {
		    keyLength = 56;
		}

		return new SecretKeySpec(secret, 0, keyLength, strings[14]);
	    } else if (algorithm.equalsIgnoreCase(strings[12])) {
		int keyLength = secret.length;
		SecretKeySpec key = null;
		// Scans CipherMarker.AES_KEYSIZES from its last entry toward its first. The first entry
		// not larger than the secret length becomes the key length, taken from the secret's
		// leading bytes.
		for (int j = CipherMarker.AES_KEYSIZES.length - 1; (key == null) && (j >= 0); j--) {
		    if (keyLength >= CipherMarker.AES_KEYSIZES[j]) {
			keyLength = CipherMarker.AES_KEYSIZES[j];
			key = new SecretKeySpec(secret, 0, keyLength, strings[12]);
		    }

		}

		// Reached when the secret is shorter than every listed size.
		if (key == null) {
		    throw new InvalidKeyException(strings[15]);
		}

		return key;
	    } else if (algorithm.equals(strings[17])) {
		// Unlike the other names, this one is matched case-sensitively, and the secret passes
		// through KeyUtil.trimZeroes before wrapping.
		return new SecretKeySpec(KeyUtil.trimZeroes(secret), strings[17]);
	    } else {
		// Any other name is reported with the name appended to strings[11].
		throw new NoSuchAlgorithmException(strings[11] + algorithm);
	    }
    }
}
