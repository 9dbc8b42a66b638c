package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

/**
 * The SHA-1 with Digital Signature Algorithm (DSA) signature algorithm.
 * <p>
 * Signing:<br>
 * r = (g<sup>k</sup>modp)modq
 * s = [k<sup>-1</sup>(SHA-1(M) + x*r)]modq
 * <p>
 * Verification:<br>
 * w = (s)<sup>-1</sup>modq
 * u1 = [SHA-1(M)*w]modq
 * u2 = (r*w)modq
 * v = [(g<sup>u1</sup>*y<sup>u2</sup>)modp]modq
 * <p>
 * where
 * p, q and g are the public parameters<br>
 * x is the signer's private key<br>
 * y is the signer's public key<br>
 * k is a secret random number, 1 &lt; k &lt; q, selected during the signing
 * process<br>
 * M is the message to be signed
 */
public class SHA1withDSA extends SignatureSpi
{
	/** Uninitialized. */
	private static final int UNINITIALIZED = 0;

	/** Sign State */
	private static final int SIGN = 1;

	/** Verify State */
	private static final int VERIFY = 2;

	// The current state of this signature
	private int state = UNINITIALIZED;

	/** The public value. */
	private BigInteger publicValue;

	/** The private value. */
	private BigInteger privateValue;

	/** The prime modulus. */
	private BigInteger prime;

	/** The sub-prime modulus.	 */
	private BigInteger subprime;

	/** The generator. */
	private BigInteger generator;

	/** The byte length of the sub-prime, to which the digest is truncated. */
	private int signatureByteLength;

	/** The DSA parameters. */
	private DSAParams params;

	/** The digest algorithm.  Any of the standard Message Digests. */
	protected MessageDigest digest;

	/** The real message digest name. */
	protected static String algorithm;

	private static final String strings[];
	static 
	{
		String[] s = new String[11];
		String[] t = s;
		int i = 0;
		String x = "";

		// This state machine decodes the static strings.
		for (int state = -1;;)
		{
			x = decode(toXorChars(x));
			switch (state)
			{
				case 0:
					t[i] = x;
					t = s;
					i = 2;
					x = "";
					state = 1;
					continue;
				case 1:
					t[i] = x;
					t = s;
					i = 3;
					x = "";
					state = 2;
					continue;
				case 2:
					t[i] = x;
					t = s;
					i = 4;
					x = "";
					state = 3;
					continue;
				case 3:
					t[i] = x;
					t = s;
					i = 5;
					x = "";
					state = 4;
					continue;
				case 4:
					t[i] = x;
					t = s;
					i = 6;
					x = "";
					state = 5;
					continue;
				case 5:
					t[i] = x;
					t = s;
					i = 7;
					x = "";
					state = 6;
					continue;
				case 6:
					t[i] = x;
					t = s;
					i = 8;
					x = "";
					state = 7;
					continue;
				case 7:
					t[i] = x;
					t = s;
					i = 9;
					x = "";
					state = 8;
					continue;
				case 8:
					t[i] = x;
					t = s;
					i = 10;
					x = "";
					state = 9;
					continue;
				case 9:
					t[i] = x;
					break;
				default:
					t[i] = x;
					t = s;
					i = 1;
					x = "";
					state = 0;
					continue;
			}
			break;
		}

		strings = s;

		algorithm = decode(toXorChars(""));

		s = new String[3];
		t = s;
		i = 0;
		x = "";

		// This state machine decodes the static strings.
		for (int state = -1;;)
		{
			x = decode(toXorChars(x));
			switch (state)
			{
				case 0:
					t[i] = x;
					t = s;
					i = 2;
					x = "";
					state = 1;
					continue;
				case 1:
					t[i] = x;
					break;
				default:
					t[i] = x;
					t = s;
					i = 1;
					x = "";
					state = 0;
					continue;
			}
			break;
		}

		stateNames = s;
	}

	private static final String stateNames[];

	/**
	 * Construct a default <code>DSA</code> signature engine.
	 *
	 * @throws NoSuchAlgorithmException
	 * 			 If this algorithm does not exist.
	 * @throws NoSuchProviderException
	 * 			 If the digest provider does not exist.
	 */
	public SHA1withDSA() throws NoSuchAlgorithmException, NoSuchProviderException
	{
		digest = MessageDigest.getInstance(algorithm, strings[9]);
	}

	/**
	 * Construct a <code>DSA</code> signature engine that specifies the
	 * message digest algorithm to use.
	 *
	 * @param alg_name The name of the algorithm to use in place of the default
	 */
	protected SHA1withDSA(String alg_name) throws NoSuchAlgorithmException, NoSuchProviderException
	{
		digest = MessageDigest.getInstance(alg_name, strings[9]);
	}

	/**
	 * DSA does not take any parameters.
	 * @exception UnsupportedOperationException Always.
	 */
	@Override
	protected Object engineGetParameter(String param) throws InvalidParameterException
	{
		//unsupported
		throw new UnsupportedOperationException();
	}

	/**
	 * Initializes this signature engine with a private key.
	 *
	 * @param  privateKey the private key.
	 * @throws InvalidKeyException - invalid private key.
	 */
	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
	{
		if (!(privateKey instanceof DSAPrivateKey))
		{
			throw new InvalidKeyException(strings[8] + privateKey);
		}
		state = SIGN;

		DSAPrivateKey key = (DSAPrivateKey) privateKey;
		privateValue = key.getX();
		params = key.getParams();

		if (params == null)
		{
			throw new InvalidKeyException(strings[2]);
		}

		prime = params.getP();
		subprime = params.getQ();
		generator = params.getG();
		signatureByteLength = new Double(Math.ceil((float) subprime.bitLength() / 8.0f)).intValue();
		digest.reset();
	}

	/**
	 * Initializes this signature engine with a public key.
	 *
	 * @param  publicKey the public key.
	 * @throws InvalidKeyException - invalid public key.
	 */
	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
	{
		if (!(publicKey instanceof DSAPublicKey))
		{
			throw new InvalidKeyException(strings[1] + publicKey);
		}
		state = VERIFY;

		DSAPublicKey key = (DSAPublicKey) publicKey;
		publicValue = key.getY();
		params = key.getParams(); 

		if (params == null)
		{
			throw new InvalidKeyException(strings[2]);
		}

		prime = params.getP();
		subprime = params.getQ();
		generator = params.getG();
		signatureByteLength = new Double(Math.ceil((float) subprime.bitLength() / 8.0f)).intValue();
		digest.reset();
	}

	/**
	 * DSA does not take any parameters.
	 * @exception UnsupportedOperationException Always.
	 */
	@Override
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException
	{
		//unsupported
		throw new UnsupportedOperationException();
	}

	/**
	 * Modular Inverse compute modulo algorithm.
	 */
	private BigInteger modInverse(BigInteger a, BigInteger m)
	{
		BigInteger t[] = new BigInteger[]
		{ BigInteger.ZERO, BigInteger.ONE };
		BigInteger v[] = new BigInteger[]
		{ m, a };
		BigInteger t_prime[] = new BigInteger[2];
		BigInteger v_prime[] = new BigInteger[2];
		BigInteger q;

		while (true)
		{
			q = v[0].divide(v[1]);
			v_prime[0] = v[1];
			v_prime[1] = v[0].subtract(q.multiply(v[1]));
			v[0] = v_prime[0];
			v[1] = v_prime[1];
			t_prime[0] = t[1];
			t_prime[1] = t[0].subtract(q.multiply(t[1]));
			t[0] = t_prime[0];
			t[1] = t_prime[1];

			if (v[1].compareTo(BigInteger.ZERO) <= 0) break;
		}

		return t[0].mod(m);
	}

	/**
	 * Returns the signature bytes for all the data
	 * updated, as a DSA signature, which is reasonably
	 * reliable random numbers.
	 *
	 * @return If successful, the signature bytes of all the data
	 * updated as a DSA signature.
	 *
	 * @throws SignatureException If the engine is not initialized
	 * properly or if a failure occurs internally.
	 */
	@Override
	protected byte[] engineSign() throws SignatureException
	{
		return sign(new SecureRandom());
	}

	/**
	 * Returns the signature bytes for all the data
	 * updated, as a DSA signature, which is reasonably
	 * reliable random numbers.
	 *
	 * @param random the specified secure random.
	 *
	 * @return If successful, the signature bytes of all the data
	 * updated as a DSA signature.
	 *
	 * @throws SignatureException - signature generation error.
	 */
	protected byte[] sign(SecureRandom random) throws SignatureException
	{
		byte[] sigToEncode = digest.digest();
		BigInteger r, s, kInverse;

		if (signatureByteLength < sigToEncode.length)
		{
			byte[] tmp = new byte[signatureByteLength];
			System.arraycopy(sigToEncode, 0, tmp, 0, tmp.length);
			sigToEncode = tmp;
		}

		// Generate a random k, where: 1 < k < q
		BigInteger k;

		do
		{
			k = new BigInteger(subprime.bitLength(), random);
		}
		while (!(k.compareTo(subprime) < 0 && k.compareTo(BigInteger.ONE) > 0));

		kInverse = modInverse(k, subprime);
		r = generator.modPow(k, prime).mod(subprime);
		s = ((new BigInteger(1, sigToEncode)).add(privateValue.multiply(r))).multiply(kInverse).mod(subprime);

		BigInteger[] rs = new BigInteger[]
		{ r, s };

		try
		{
			DerOutputStream outs = new DerOutputStream(100);
			outs.putInteger(rs[0]);
			outs.putInteger(rs[1]);
			return new DerValue(DerValue.tag_Sequence, outs.toByteArray()).toByteArray();
		}
		catch (IOException e)
		{
			throw new SignatureException(strings[10]);
		}
	}

	/**
	 * Update data to sign or verification.
	 * Adds a byte to the data to be processed.
	 *
	 * @param b		the byte to be added.
	 *
	 * @throws SignatureException - signature error.
	 */
	@Override
	protected void engineUpdate(byte b) throws SignatureException
	{
		digest.update(b);
	}

	/**
	 * Update sign or verification data.
	 * Adds array of bytes to the data to be processed.
	 *
	 * @param b		the array of bytes to be added.
	 * @param off  starting offset.
	 * @param len		 length.
	 *
	 * @throws SignatureException - signature error.
	 */
	@Override
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
	{
		digest.update(b, off, len);
	}

	/**
	 * Verify digested data with the original signed value.
	 * Returns true if this signature object successfully verifies
	 * the signature block.
	 *
	 * @param digestIn The DER encoded signature.
	 *
	 * @return true if the provided signature is validated successfully.
	 *
	 * @throws SignatureException If the signature cannot be decoded.
	 */
	@Override
	protected boolean engineVerify(byte[] digestIn) throws SignatureException
	{
		// Decode the signature block into r and s.
		BigInteger r, s;

		try
		{
			DerInputStream inDecode = new DerInputStream(digestIn);
			DerValue[] decSigValues = inDecode.getSequence(2);
			r = decSigValues[0].getInteger();
			s = decSigValues[1].getInteger();
		}
		catch (IOException e)
		{
			throw new SignatureException(strings[0] + e);
		}

		// 0 < r < q, so continue.
		if (r.compareTo(BigInteger.ZERO) <= 0)
		{
			// Invalid signature.
			return false;
		}

		// 0 < s < q, so continue.
		if (s.compareTo(BigInteger.ZERO) <= 0)
		{
			// Invalid signature.
			return false;
		}

		// r and s must be less than q.
		if (r.compareTo(subprime) >= 0)
		{
			// Invalid signature.
			return false;
		}

		if (s.compareTo(subprime) >= 0)
		{
			// Invalid signature.
			return false;
		}

		byte tmp[] = digest.digest();

		if (signatureByteLength < tmp.length)
		{
			byte[] tmp2 = new byte[signatureByteLength];
			System.arraycopy(tmp, 0, tmp2, 0, tmp2.length);
			tmp = tmp2;
		}

		BigInteger digestValue = new BigInteger(1, tmp);
		BigInteger w = s.modInverse(subprime);
		BigInteger u1 = digestValue.multiply(w).mod(subprime);
		BigInteger u2 = r.multiply(w).mod(subprime);

		// Answer = (g^u1 * y^u2 mod p) mod q.
		BigInteger v = generator.modPow(u1, prime).multiply(publicValue.modPow(u2, prime)).mod(prime).mod(subprime);

		// If the signature is valid, then v = r
		return v.compareTo(r) == 0;
	}

	/**
	 * Write the String representation of this SignatureSpi
	 * @return String representation of this SignatureSpi
	 */
	@Override
	public String toString()
	{
		StringBuffer result = new StringBuffer(128);

		result.append(strings[4]);
		result.append(stateNames[state]);
		result.append(')');
		if (state == UNINITIALIZED)
		{
			return result.toString();
		}

		result.append(strings[6]);
		result.append(strings[5]);
		result.append(prime.toString(16));
		result.append(strings[6]);
		result.append(strings[7]);
		result.append(subprime.toString(16));
		result.append(strings[6]);
		result.append(strings[3]);
		result.append(generator.toString(16));
		result.append('\n');

		return result.toString();
	}

	private static char[] toXorChars(String toConvert)
	{
		char[] cs = toConvert.toCharArray();
		if (cs.length < 2){
			cs[0] ^= 77;
		}
		return cs;
	}

	private static String decode(char[] chars)
	{
		int i = 0, size = chars.length;
		while (i < size)
		{
			switch (i % 5)
			{
				case 0:
					chars[i] ^= 76;
					break;
				case 1:
					chars[i] ^= 116;
					break;
				case 2:
					chars[i] ^= 34;
					break;
				case 3:
					chars[i] ^= 105;
					break;
				default:
					chars[i] ^= 77;
			}
			i++;
		}
		return new String(chars).intern();
	}

}
