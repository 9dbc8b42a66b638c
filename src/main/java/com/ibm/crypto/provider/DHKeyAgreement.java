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
    private boolean            secretReady = false;

    private BigInteger         dhPrime = null;
    private BigInteger         dhBase = null;
    private BigInteger         privateValue;
    private BigInteger         publicValue;
    private static final String[] strings;

    // Unmasks the XOR-encoded string table
    static {
                {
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
	if (!IBMJCE.isVerified(getClass())) {
            throw new SecurityException(strings[19]);
        }
    }

    protected void engineInit(Key paramKey, SecureRandom paramSecureRandom)
    throws InvalidKeyException {
        try {
            engineInit(paramKey, null, paramSecureRandom);
        } catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException) {
        }
    }

    protected void engineInit(Key paramKey, AlgorithmParameterSpec paramAlgorithmParameterSpec, SecureRandom paramSecureRandom)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
        this.secretReady = false;

        this.dhPrime = null;
        this.dhBase = null;

        if ((paramAlgorithmParameterSpec != null) && (!(paramAlgorithmParameterSpec instanceof DHParameterSpec))) {
            throw new InvalidAlgorithmParameterException(strings[2]);
        }

        if (!(paramKey instanceof javax.crypto.interfaces.DHPrivateKey)) {
            throw new InvalidKeyException(strings[1]);
        }

        javax.crypto.interfaces.DHPrivateKey localDHPrivateKey = (javax.crypto.interfaces.DHPrivateKey)paramKey;

        if (paramAlgorithmParameterSpec != null) {
            this.dhPrime = ((DHParameterSpec)paramAlgorithmParameterSpec).getP();
            this.dhBase = ((DHParameterSpec)paramAlgorithmParameterSpec).getG();
        }

        BigInteger localBigInteger1 = localDHPrivateKey.getParams().getP();
        BigInteger localBigInteger2 = localDHPrivateKey.getParams().getG();

        if ((this.dhPrime != null) && (localBigInteger1 != null) && (!this.dhPrime.equals(localBigInteger1))) {
            throw new InvalidKeyException(strings[3]);
        }
        if ((this.dhBase != null) && (localBigInteger2 != null) && (!this.dhBase.equals(localBigInteger2))) {
            throw new InvalidKeyException(strings[3]);
        }

        if (((this.dhPrime == null) && (localBigInteger1 == null)) || ((this.dhBase == null) && (localBigInteger2 == null))) {
            throw new InvalidKeyException(strings[0]);
        }

        this.dhPrime = localBigInteger1;
        this.dhBase = localBigInteger2;

        this.privateValue = localDHPrivateKey.getX();
    }

    protected Key engineDoPhase(Key paramKey, boolean paramBoolean)
    throws InvalidKeyException, IllegalStateException {
        if (!(paramKey instanceof javax.crypto.interfaces.DHPublicKey)) {
            throw new InvalidKeyException(strings[5]);
        }

        javax.crypto.interfaces.DHPublicKey localDHPublicKey = (javax.crypto.interfaces.DHPublicKey)paramKey;

        if ((this.dhPrime == null) || (this.dhBase == null)) {
            throw new IllegalStateException(strings[4]);
        }

        BigInteger localBigInteger1 = localDHPublicKey.getParams().getP();
        BigInteger localBigInteger2 = localDHPublicKey.getParams().getG();

        if ((localBigInteger1 != null) && (!this.dhPrime.equals(localBigInteger1))) {
            throw new InvalidKeyException(strings[3]);
        }
        if ((localBigInteger2 != null) && (!this.dhBase.equals(localBigInteger2))) {
            throw new InvalidKeyException(strings[3]);
        }

        KeyUtil.validate(localDHPublicKey);

        this.publicValue = localDHPublicKey.getY();

        this.secretReady = true;

        if (paramBoolean)
        {
            return null;
        }

        byte[] arrayOfByte = engineGenerateSecret();

        return new DHPublicKey(new BigInteger(1, arrayOfByte), this.dhPrime, this.dhBase);     
    }

    protected byte[] engineGenerateSecret()
    throws IllegalStateException {
        if (!this.secretReady) {
            throw new IllegalStateException(strings[8]);
        }

        this.secretReady = false;

        BigInteger localBigInteger = this.dhPrime;
        int i = (localBigInteger.bitLength() + 7) >>> 3;

        byte[] arrayOfByte1 = this.publicValue.modPow(this.privateValue, localBigInteger).toByteArray();

        if (arrayOfByte1.length == i) {
            return arrayOfByte1;
        }

	byte[] arrayOfByte2 = new byte[i];
	if (arrayOfByte1.length < i) {
	    System.arraycopy(arrayOfByte1, 0, arrayOfByte2, i - arrayOfByte1.length, arrayOfByte1.length);
	} else {
	    if ((arrayOfByte1.length != i + 1) || (arrayOfByte1[0] != 0)) {
		throw new ProviderException(strings[18]);
	    }

	    System.arraycopy(arrayOfByte1, 1, arrayOfByte2, 0, i);
	}
	return arrayOfByte2;
    }
    protected int engineGenerateSecret(byte[] paramArrayOfByte, int paramInt)
    throws IllegalStateException, ShortBufferException {
        if (!this.secretReady) {
            throw new IllegalStateException(strings[8]);
        }

        if (paramArrayOfByte == null) {
            throw new ShortBufferException(strings[6]);
        }

        byte[] arrayOfByte = engineGenerateSecret();
        if (paramArrayOfByte.length - paramInt >= arrayOfByte.length) {
	    System.arraycopy(arrayOfByte, 0, paramArrayOfByte, paramInt, arrayOfByte.length);
            return arrayOfByte.length;
        }
        this.secretReady = true;
        throw new ShortBufferException(strings[7]);
    }

    protected SecretKey engineGenerateSecret(String paramString)
    throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
	String str = paramString;

	if (str == null) {
	    throw new NoSuchAlgorithmException(strings[16]);
	}

	byte[] arrayOfByte1 = engineGenerateSecret();

	if (str.equalsIgnoreCase(strings[10])) {
	    return new DESKey(arrayOfByte1);
	}
        else if (str.equalsIgnoreCase(strings[13]) == true ||
            str.equalsIgnoreCase(strings[9]) == true) {
		return new DESedeKey(arrayOfByte1);
	    } else if (str.equalsIgnoreCase(strings[14])) {
		int i = arrayOfByte1.length;

		if (i >= 56) {
		    i = 56;
		}

		return new SecretKeySpec(arrayOfByte1, 0, i, strings[14]);
	    } else if (str.equalsIgnoreCase(strings[12])) {
		int i = arrayOfByte1.length;
		SecretKeySpec localObject = null;
		for (int j = CipherMarker.AES_KEYSIZES.length - 1; (localObject == null) && (j >= 0); j--) {
		    if (i >= CipherMarker.AES_KEYSIZES[j]) {
			i = CipherMarker.AES_KEYSIZES[j];
			localObject = new SecretKeySpec(arrayOfByte1, 0, i, strings[12]);
		    }

		}

		if (localObject == null) {
		    throw new InvalidKeyException(strings[15]);
		}

		return localObject;
	    } else if (str.equals(strings[17])) {
		return new SecretKeySpec(KeyUtil.trimZeroes(arrayOfByte1), strings[17]);
	    } else {
		throw new NoSuchAlgorithmException(strings[11] + str);
	    }
    }
}
