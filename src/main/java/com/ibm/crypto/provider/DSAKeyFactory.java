/*
 * Implements the DSA key factory service, converting between key objects and key specifications.
 * engineGetKeySpec loads candidate spec classes by name from the decoded message table. It then
 * checks whether the requested class matches one of them, returning either the numeric values or
 * the key's encoding. engineGeneratePublic and engineGeneratePrivate accept either a numeric spec
 * or an encoded spec and wrap any construction failure as InvalidKeySpecException.
 * engineTranslateKey returns this package's keys unchanged and rebuilds other DSA keys by
 * extracting a numeric spec and generating a new key from it.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class DSAKeyFactory extends KeyFactorySpi
{
	
	private static final String strings[];     // XOR-encoded messages, decoded at class load
	static {
		String[] encoded = new String[] {"","","","","","","","","","",""};
		int[] mask = { 62, 42, 70, 124, 36 };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
				chars[j] = (char)(chars[j] ^ mask[j % 5]);
			strings[i] = new String(chars).intern();
		}
	}
	
	
/**
 * Public keys are checked before private keys; a key that is neither, including null, reaches the
 * final exception.
 */
protected KeySpec engineGetKeySpec(Key key, Class keySpec)
	throws InvalidKeySpecException
{
	try {
	
	if (key instanceof java.security.interfaces.DSAPublicKey)
	{
		Class keySpecDSA = Class.forName(strings[8]);
		Class keySpecX509 = Class.forName(strings[6]);
		// isAssignableFrom succeeds when the requested class is the loaded spec class or a
		// subclass of it.
		if(keySpecDSA.isAssignableFrom(keySpec))
		{
				java.security.interfaces.DSAPublicKey pub = (java.security.interfaces.DSAPublicKey)key;

				DSAParams p = pub.getParams();
				return new DSAPublicKeySpec(pub.getY(), p.getP(), p.getQ(), p.getG());
		}else if(keySpecX509.isAssignableFrom(keySpec))
				return new X509EncodedKeySpec(key.getEncoded());

		else
			throw new InvalidKeySpecException(strings[4]);
	}
	if(key instanceof java.security.interfaces.DSAPrivateKey)
	{
		Class keySpecDSA = Class.forName(strings[5]);
		Class keySpecPKCS8 = Class.forName(strings[7]);
		if(keySpecDSA.isAssignableFrom(keySpec))
		{
				java.security.interfaces.DSAPrivateKey priv = (java.security.interfaces.DSAPrivateKey)key;

				DSAParams p = priv.getParams();
				return new DSAPrivateKeySpec(priv.getX(), p.getP(), p.getQ(), p.getG());
		}
		else if (keySpecPKCS8.isAssignableFrom(keySpec))
		{
			return new PKCS8EncodedKeySpec(key.getEncoded());
		}
		else
		throw new InvalidKeySpecException(strings[4]);
	}
	
	throw new InvalidKeySpecException(strings[3]);
	}catch (ClassNotFoundException e)
	{
		// A failure to load a spec class by name surfaces as InvalidKeySpecException carrying the
		// loader's message.
		throw new InvalidKeySpecException(strings[2]+ e.getMessage());
	}
}
/**
 * A PKCS8 spec is parsed by the byte-array DSAPrivateKey constructor; a DSAPrivateKeySpec supplies
 * x, p, q and g directly; any other spec type is rejected.
 */
protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
	throws InvalidKeySpecException
{
	try
		{
	if (!(keySpec instanceof DSAPrivateKeySpec)) 
		{
		if(keySpec instanceof PKCS8EncodedKeySpec)
			{
				return new DSAPrivateKey
				(((PKCS8EncodedKeySpec)keySpec).getEncoded());

			}
			else 
				throw new InvalidKeySpecException(strings[1]);
		}
		DSAPrivateKeySpec dsaPrivKeySpec = (DSAPrivateKeySpec) keySpec;
		BigInteger p = dsaPrivKeySpec.getP();
		BigInteger q = dsaPrivKeySpec.getQ();
		BigInteger g = dsaPrivKeySpec.getG();
		BigInteger x = dsaPrivKeySpec.getX();
		try
		{
			return new DSAPrivateKey(x,p,q,g);
		}
		catch(Exception ex)
		{
			// Catches any exception from the numeric constructor, not just InvalidKeyException, so
			// callers only ever see InvalidKeySpecException.
			throw new InvalidKeySpecException(strings[0] + ex);
		}
		}catch(InvalidKeyException ex)
		{
			// Reached when the encoded-spec constructor rejects its bytes.
			throw new InvalidKeySpecException(strings[0] + ex);
		}
}
/**
 * Mirrors engineGeneratePrivate, using X.509 encoded specs and DSAPublicKeySpec values y, p, q and
 * g.
 */
protected PublicKey engineGeneratePublic(KeySpec keySpec)
	throws InvalidKeySpecException
{
	try
		{
	if (!(keySpec instanceof DSAPublicKeySpec)) 
		{
		if(keySpec instanceof X509EncodedKeySpec)
			{
				return new DSAPublicKey
				(((X509EncodedKeySpec)keySpec).getEncoded());

			}
			else 
				throw new InvalidKeySpecException(strings[1]);
		}
		DSAPublicKeySpec dsaPubKeySpec = (DSAPublicKeySpec) keySpec;
		BigInteger p = dsaPubKeySpec.getP();
		BigInteger q = dsaPubKeySpec.getQ();
		BigInteger g = dsaPubKeySpec.getG();
		BigInteger y = dsaPubKeySpec.getY();
		try
		{
			return new DSAPublicKey(y,p,q,g);
		}
		catch(Exception ex)
		{
			throw new InvalidKeySpecException(strings[0] + ex);
		}
		}catch(InvalidKeyException ex)
		{
			throw new InvalidKeySpecException(strings[0] + ex);
		}
}
/**
 * Keys already of this package's classes are returned as the same object; other DSA
 * implementations are copied through a numeric spec.
 */
protected Key engineTranslateKey(Key key)
	throws InvalidKeyException
{
	try
	{
		if (key instanceof java.security.interfaces.DSAPublicKey)
		{
			if(key instanceof DSAPublicKey)
				return key;
			else
			{
				// The cast holds because engineGetKeySpec returns a DSAPublicKeySpec when that
				// class is requested for a public key.
				DSAPublicKeySpec keySpec = (DSAPublicKeySpec)engineGetKeySpec(key, DSAPublicKeySpec.class);
				return engineGeneratePublic(keySpec);
			}
		}else
			if(key instanceof java.security.interfaces.DSAPrivateKey)
			{
				if(key instanceof DSAPrivateKey)
					return key;
				else
				{
					DSAPrivateKeySpec keySpec = (DSAPrivateKeySpec)engineGetKeySpec(key, DSAPrivateKeySpec.class);
					return engineGeneratePrivate(keySpec);
				}
			}
			else
				throw new InvalidKeyException(strings[9]);
	}catch(InvalidKeySpecException ex)
		{
		// Spec errors from either the extraction or the generation step are converted to
		// InvalidKeyException, as this method's contract requires.
		throw new InvalidKeyException(strings[10] + ex.getMessage());
		}
}
}
