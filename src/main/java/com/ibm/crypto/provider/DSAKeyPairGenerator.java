/*
 * Generates DSA key pairs. The initialize overloads set three pieces of shared state: keySize, the
 * domain parameters and the random source. generateKeyPair reads that state. If no parameters are
 * set, it fills them in through initDefaultParams, and it picks a random source lazily. It then
 * hashes random bytes into a private value x below Q and derives the public value as g^x mod p.
 * The constructor runs initialize(2048, null) first, so generateKeyPair works without any explicit
 * setup.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.interfaces.DSAParams;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAKeyPairGenerator extends KeyPairGenerator implements java.security.interfaces.DSAKeyPairGenerator
{
	/**
	 * Bit length of P. The value 2048 also selects a 256-bit private-value path in
	 * generatePrivateValue.
	 */
	private int keySize = 2048;
	private SecureRandom random;
	/**
	 * A null value means generateKeyPair must choose parameters through initDefaultParams.
	 */
	private DSAParameterSpec params;

	private final static BigInteger TWO;
	/**
	 * Algorithm names, a provider name and exception messages, looked up by fixed index and built
	 * once in the static block.
	 */
	private final static String[] strings;

	static
	{
		String[] s = new String[8];
		String[] encoded = { "", "", "", "", "", "", "", "" };

		int mask;
		char[] carr;
		// Decode the obfuscated string table
		for (int i = 0; i < encoded.length; i++)
		{
			carr = encoded[i].toCharArray();
			for (int l = 0; l < carr.length; l++)
			{
				// The XOR mask repeats every five characters, so positions 0 and 5 share a mask.
				switch (l % 5)
				{
					case 0:
						mask = 14;
						break;
					case 1:
						mask = 59;
						break;
					case 2:
						mask = 97;
						break;
					case 3:
						mask = 90;
						break;
					default:
						mask = 115;
						break;
				}
				carr[l] ^= mask;
			}
			s[i] = new String(carr).intern();
		}

		strings = s;
		TWO = BigInteger.valueOf(2);
	}

	public DSAKeyPairGenerator()
	{
		// The algorithm name at index 2 is also used to request the parameter generator in
		// initDefaultParams.
		super(strings[2]);
		initialize(2048, null);
	}

	// Don't need to check for key size for this method
	public void initialize(AlgorithmParameterSpec params, SecureRandom random)
				throws InvalidAlgorithmParameterException
	{
		// A null argument also fails instanceof and is rejected here.
		if (!(params instanceof DSAParameterSpec))
			throw new InvalidAlgorithmParameterException();
		this.params = (DSAParameterSpec)params;
		// Takes the key size from P with no range check; for example, a 1024-bit P gives keySize
		// 1024.
		keySize = this.params.getP().bitLength();
		this.random = random;
	}

	// Initialize using default params based on key size
	public void initialize(int keysize, SecureRandom random)
	{
		// Accepts multiples of 64 from 512 to 2048. For example, 960 passes, while 1000 fails
		// because 1000 % 64 is 40.
		if (keysize >= 512 && keysize <= 2048 && (keysize % 64 == 0))
		{
			keySize = keysize;
			params = null;
			this.random = random;
		}
		else
		{
			throw new InvalidParameterException(strings[1]);
		}
	}

	public void initialize(int keysize, boolean genParams, SecureRandom random)
	{
		if (keysize >= 512 && keysize <= 2048 && (keysize % 64 == 0))
		{
			keySize = keysize;
			// With genParams true, params stays null, so generateKeyPair picks them later.
			if (genParams)
			{
				params = null;
			}
			else
			{
				initDefaultParams();
				if (params == null)
				{
					throw new InvalidParameterException(strings[7]);
				}
			}
			this.random = random;
		}
		else
		{
			throw new InvalidParameterException(strings[1]);
		}
	}

	// DSAParams is an interface
	public void initialize(DSAParams dsaparams, SecureRandom random)
	{
		if (dsaparams == null)
		{
			throw new InvalidParameterException(strings[4]);
		}

		// Copies P, Q and G into a spec so that later reads do not go back through the interface.
		DSAParameterSpec spec = new DSAParameterSpec(dsaparams.getP(), dsaparams.getQ(), dsaparams.getG());
		int pInClass = dsaparams.getP().bitLength();

		if (pInClass >= 512 && pInClass <= 2048 && (pInClass % 64 == 0))
		{
			keySize = pInClass;
			params = spec;
			this.random = random;
		}
		else
		{
			throw new InvalidParameterException(strings[1]);
		}
	}


	/*
	** This method generates a random private value that is less than Q
	**  by hashing random bytes and reducing the digest modulo Q.
	*/
	private BigInteger generatePrivateValue()
	{
		byte[] seed, xiKey;
		byte[] hKey;
		BigInteger x, xi, xi_1;
		// Q is taken as 160 bits unless keySize is exactly 2048.
		int qBits = 160;
		String algoName;

		if (keySize == 2048)
		{
			qBits = 256;
			algoName = strings[6];
		}
		else
		{
			algoName = strings[5];
		}

		// The seed holds 20 bytes for a 160-bit Q or 32 bytes for a 256-bit Q.
		seed = new byte[qBits / 8];

		random.nextBytes(seed);
		xiKey = new byte[seed.length];
		random.nextBytes(xiKey);
		xi   = (new BigInteger(1, seed)).add(new BigInteger(1, xiKey));
		// The sum of two qBits-wide values can be one bit wider; reducing mod 2^qBits drops that
		// carry.
		xi_1 = xi.mod(TWO.pow(qBits));

		// toByteArray gives two's-complement bytes, so a leading zero byte may appear, and it is
		// hashed as is.
		xiKey = xi_1.toByteArray();

		MessageDigest digest = null;
		try
		{
			// Checked lookup failures are rethrown unchecked, keeping only the message.
			digest = MessageDigest.getInstance(algoName, strings[3]);
		}
		catch (NoSuchAlgorithmException nsae)
		{
			throw new RuntimeException(nsae.getMessage());
		}
		catch (NoSuchProviderException nspe)
		{
			throw new RuntimeException(nspe.getMessage());
		}

		digest.update(xiKey, 0, xiKey.length);
		hKey = digest.digest();

		// Reducing the unsigned digest mod Q gives a value from 0 to Q-1.
		x = new BigInteger(1, hKey).mod(params.getQ());

		return x;
	}

	private BigInteger computePublicValue(BigInteger privateValue)
	{
		// Public value y = g^x mod p, using the current parameters.
		return params.getG().modPow(privateValue, params.getP());
	}

	public KeyPair generateKeyPair()
	{
		if (params == null)
		{
			initDefaultParams();
		}

		// The random source is chosen once and kept for later calls. The named instance from the
		// table is tried first, then the default SecureRandom.
		if (random == null)
		{
			try
			{
				random = SecureRandom.getInstance(strings[0]);
			}
			catch (NoSuchAlgorithmException e)
			{
				random = new SecureRandom();
			}
		}

		BigInteger priv,pub;
		priv = generatePrivateValue();

		DSAPrivateKey privateKey = null;
		try
		{
			privateKey = new DSAPrivateKey(priv, params.getP(), params.getQ(), params.getG());
		}
		catch (Exception e) { }

		pub  = computePublicValue(priv);
		DSAPublicKey publicKey = null;
		try
		{
			publicKey = new DSAPublicKey(pub,  params.getP(), params.getQ(), params.getG());
		}
		catch (Exception e) { }

		return new KeyPair(publicKey, privateKey);
	}

	private void initDefaultParams()
	{
		// Sizes 512, 768, 1024 and 2048 use fixed constants. Any other size, such as 576,
		// generates fresh parameters through AlgorithmParameterGenerator using the current random
		// field.
		switch (keySize)
		{
			// If we've gotta use default params, give it a shot with these
			case 512:
				params = new DSAParameterSpec(DSAParameterGenerator.P_512, DSAParameterGenerator.Q_512, DSAParameterGenerator.G_512);
				break;
			case 768:
				params = new DSAParameterSpec(DSAParameterGenerator.P_768, DSAParameterGenerator.Q_768, DSAParameterGenerator.G_768);
				break;
			case 1024:
				params = new DSAParameterSpec(DSAParameterGenerator.P_1024, DSAParameterGenerator.Q_1024, DSAParameterGenerator.G_1024);
				break;
			case 2048:
				params = new DSAParameterSpec(DSAParameterGenerator.P_2048, DSAParameterGenerator.Q_2048, DSAParameterGenerator.G_2048);
				break;
			default:
				AlgorithmParameterGenerator gen = null;
				try
				{
					gen = AlgorithmParameterGenerator.getInstance(strings[2], strings[3]);
				}
				catch (NoSuchAlgorithmException nsae)
				{
					throw new RuntimeException(nsae.getMessage());
				}
				catch (NoSuchProviderException nspe)
				{
					throw new RuntimeException(nspe.getMessage());
				}
				gen.init(keySize, random);
				AlgorithmParameters algparam = gen.generateParameters();
				try
				{
					// A failure to convert the parameters to a DSAParameterSpec is raised as an
					// Error.
					params = algparam.getParameterSpec(DSAParameterSpec.class);
				}
				catch (InvalidParameterSpecException ipse)
				{
					throw new Error();
				}
		}
	}
}
