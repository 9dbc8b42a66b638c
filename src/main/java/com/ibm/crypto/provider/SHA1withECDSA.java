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
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * The SHA-1 with Elliptic Curve Digital Signature Algorithm (ECDSA) signature algorithm.
 *
 * Signing:
 * r = x(k*G) mod n
 * s = [k^-1(H(M) + d*r)] mod n
 *
 * Verification:
 * w = (s)^-1 mod n
 * u1 = [H(M)*w] mod n
 * u2 = (r*w)  mod n
 * v = x(u1*G + u2*Q) mod n
 *
 * where
 *    G and n      = generator and its order
 *    d            = signer's private key
 *    Q            = signer's public point
 *    k            = secret number, 1 < k < n, selected
 *                       during the signing process
 *    H(M)         = digest of the message, truncated to the field size
 */
public class SHA1withECDSA extends SignatureSpi
{
	/**
	 * Uninitialized.
	 **/
	private static final int UNINITIALIZED = 0;
	private static final int SIGN = 1;
	private static final int VERIFY = 2;

	// The current state of this signature
	private int state = UNINITIALIZED;

	/** The digest algorithm.  Any of the standard Message Digests. */
	private MessageDigest digest = MessageDigest.getInstance(strings[3], strings[2]);

	/** The EC parameters. */
	private ECParameterSpec params;
	/** The EC curce. */
	private EllipticCurve curve;
	/** The EC generator */
	private ECPoint generator;
	/** The EC generator order */
	private BigInteger order;
	/** The EC cofactorr */
	private int cofactor;
	/** The EC key size curve */
	private int fieldSize;

	private BigInteger privateKeyS;

	/** The public EC point */
	private ECPoint publicPoint;

	private BigInteger fixedNonce;

	private static final String strings[];

	static
	{
		String[] s = new String[7];

		String[] t = s;
		int i = 0;
		String x = "";

		// This state machine decodes the static strings.
		for (int state = -1;;)
		{
			char[] chars = x.toCharArray();
			int size = chars.length;
			int j = 0;
			while (j < size)
			{
				chars[j] ^= j % 5 == 0 ? 9 : (j % 5 == 1 ? 5 : (j % 5 == 2 ? 26 : (j % 5 == 3 ? 22 : 24)));
				++j;
			}
			x = new String(chars).intern();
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
	}

	/**
	 * Construct a default <code>ECDSA</code> signature engine.
	 *
	 * @throws java.security.NoSuchAlgorithmException If this algorithm does not exist.
	 * @throws java.security.NoSuchProviderException  If the digest provider does not exist.
	 */
	public SHA1withECDSA() throws NoSuchAlgorithmException, NoSuchProviderException
	{
	}

	/**
	 * EcDSA does not take any parameters.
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
	 * @param privateKey the private key.
	 * @throws java.security.InvalidKeyException invalid private key.
	 */
	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
	{
		if (!(privateKey instanceof ECPrivateKey))
		{
			throw new InvalidKeyException(strings[0] + privateKey);
		}
		state = SIGN;

		ECPrivateKey key = (ECPrivateKey) privateKey;
		privateKeyS = key.getS();
		params = key.getParams();

		if (params == null)
		{
			throw new InvalidKeyException(strings[1]);
		}

		curve = params.getCurve();
		generator = params.getGenerator();
		order = params.getOrder();
		cofactor = params.getCofactor();
		fieldSize = curve.getField().getFieldSize();
		digest.reset();
	}

	/**
	 * Initializes this signature engine with a public key.
	 *
	 * @param publicKey the public key.
	 * @throws java.security.InvalidKeyException invalid public key.
	 */
	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
	{
		if (!(publicKey instanceof ECPublicKey))
		{
			throw new InvalidKeyException(strings[6] + publicKey);
		}
		state = VERIFY;

		ECPublicKey key = (ECPublicKey) publicKey;
		publicPoint = key.getW();
		params = key.getParams();

		if (params == null)
		{
			throw new InvalidKeyException(strings[1]);
		}

		curve = params.getCurve();
		generator = params.getGenerator();
		order = params.getOrder();
		cofactor = params.getCofactor();
		fieldSize = curve.getField().getFieldSize();
		digest.reset();
	}

	/**
	 * Sets (from a decimal String) or clears (with null) a fixed nonce k
	 * used for the next signature only. Any other parameter is unsupported.
	 *
	 * @throws UnsupportedOperationException unsupported or invalid parameter
	 */
	@Override
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException
	{
		if ("".equals(param) && value == null)
		{
			fixedNonce = null;
		}
		else if ("".equals(param) && value instanceof String)
		{
			try
			{
				fixedNonce = new BigInteger((String) value);
			}
			catch (Exception ex)
			{
				throw new UnsupportedOperationException(ex);
			}
		}
		else
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Returns the signature bytes for all the data
	 * updated, as a EcDSA signature, which is reasonably
	 * reliable random numbers.
	 *
	 * @return If successful, the signature bytes of all the data
	 * updated as a EcDSA signature.
	 *
	 * @throws java.security.SignatureException If the engine is not initialized
	 *                                          properly or if a failure occurs internally.
	 */
	@Override
	protected byte[] engineSign() throws SignatureException
	{
		return sign(new SecureRandom());
	}

	/**
	 * Returns the signature bytes for all the data
	 * updated, as a ECDSA signature, which is reasonably
	 * reliable random numbers.
	 *
	 * @param random the specified secure random.
	 * @return If successful, the signature bytes of all the data
	 * updated as a ECDSA signature.
	 * @throws java.security.SignatureException signature generation error.
	 */
	protected byte[] sign(SecureRandom random) throws SignatureException
	{
		byte[] sigToEncode = digest.digest();

		BigInteger k;
		BigInteger r, s;

		if (fixedNonce == null)
		{
			// Generate a random k, where: 1 < k < q

			do
			{
				k = new BigInteger(fieldSize, random);
			}
			while (!(k.compareTo(order) < 0 && k.compareTo(BigInteger.ONE) > 0));
		}
		else
		{
			k = fixedNonce;
			fixedNonce = null;
			if (k.signum() <= 0 || k.compareTo(order) >= 0)
				throw new SignatureException("nonce out of range");
		}

		r = ECUtils.scalarMultiply(k, generator, curve).getAffineX().mod(order);

		BigInteger hash = new BigInteger(1, sigToEncode);

		if (sigToEncode.length << 3 > fieldSize && fieldSize != 128 && fieldSize != 112)
		{
			hash = hash.shiftRight((sigToEncode.length << 3) - fieldSize);
		}
		BigInteger kinv = modInverse(k, order);
		BigInteger rx = r.multiply(privateKeyS);
		BigInteger multrx = hash.add(rx);
		s = kinv.multiply(multrx).mod(order);

		BigInteger[] rs = new BigInteger[]{r, s};

		try
		{
			DerOutputStream outs = new DerOutputStream(100);
			outs.putInteger(rs[0]);
			outs.putInteger(rs[1]);
			return new DerValue(DerValue.tag_Sequence, outs.toByteArray()).toByteArray();
		}
		catch (IOException e)
		{
			throw new SignatureException(strings[4]);
		}
	}

	/**
	 * engineUpdate
	 *
	 * @param b byte
	 */
	@Override
	protected void engineUpdate(byte b) throws SignatureException
	{
		digest.update(b);
	}

	/**
	 * engineUpdate
	 *
	 * @param b   byte[]
	 * @param off int
	 * @param len int
	 */
	@Override
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
	{
		digest.update(b, off, len);
	}

	/**
	 * engineVerify
	 *
	 * @param sigBytes byte[]
	 * @return boolean
	 */
	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException
	{
		byte msg[] = digest.digest();

		// Decode the signature block into r and s.

		BigInteger r, s;

		try
		{
			DerInputStream decoder = new DerInputStream(sigBytes);
			DerValue[] values = decoder.getSequence(2);
			r = values[0].getInteger();
			s = values[1].getInteger();
		}
		catch (IOException e)
		{
			throw new SignatureException(strings[5] + e);
		}

		// 0 < r < q. 
		if (r.compareTo(BigInteger.ZERO) <= 0)
		{
			// Invalid signature. 
			return false;
		}

		// 0 < s < q. 
		if (s.compareTo(BigInteger.ZERO) <= 0)
		{
			// Invalid signature. 
			return false;
		}

		if (r.compareTo(order) >= 0)
		{
			// Invalid signature. 
			return false;
		}

		if (s.compareTo(order) >= 0)
		{
			// Invalid signature. 
			return false;
		}

		BigInteger digestValue = new BigInteger(1, msg);

		if (msg.length << 3 > fieldSize && fieldSize != 128 && fieldSize != 112)
		{
			digestValue = digestValue.shiftRight((msg.length << 3) - fieldSize);
		}

		BigInteger w = modInverse(s, order);
		BigInteger u1 = digestValue.multiply(w).mod(order);
		BigInteger u2 = r.multiply(w).mod(order);

		// v = x(u1*G + u2*Q) mod n
		ECPoint point = ECUtils.scalarMultiply(u1, generator, curve);

		BigInteger v = ECUtils.addPoints(point, ECUtils.scalarMultiply(u2, publicPoint, curve), curve).getAffineX().mod(order);

		// If the signature is valid, then v = r 
		return v.compareTo(r) == 0;
	}

	/**
	 * Modular Inverse compute modulo algorithm.
	 */
	private BigInteger modInverse(BigInteger a, BigInteger m)
	{
		BigInteger t[] = new BigInteger[]{BigInteger.ZERO, BigInteger.ONE};
		BigInteger v[] = new BigInteger[]{m, a};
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

}
