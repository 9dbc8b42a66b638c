/*
 * Represents a Diffie-Hellman public key and converts it to and from a DER structure of the form
 * SEQUENCE { SEQUENCE { OID, SEQUENCE { p, g, optional l } }, BIT STRING holding a DER INTEGER y
 * }. The byte-array constructor parses that structure and caches a copy of the input as the
 * encoding. The numeric constructors build the BIT STRING payload from y and then call getEncoded,
 * which lazily builds and caches the encoding. hashCode and equals are both computed from that
 * cached encoding, so two keys compare by their DER bytes rather than by field values.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.spec.DHParameterSpec;

class DHPublicKey implements PublicKey, javax.crypto.interfaces.DHPublicKey, Serializable
{
	static final long serialVersionUID = 2607870640963059136L;

	private static final String strings[];     // XOR-encoded messages, decoded at class load
	static {
		String[] encoded = new String[] {"","","","","","","","","","","","","","",""};
		int[] mask = { 47, 41, 42, 83, 81 };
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
	 * Optional private-value length; 0 means absent, so getEncoded does not write it and getParams
	 * omits it.
	 */
	private int l;

	private byte[] encodedKey;

	/**
	 * Payload of the BIT STRING, itself a DER INTEGER encoding of y; decodeY reads y back from it.
	 */
	private byte[] key;

	private BigInteger y;

	private BigInteger g;

	private BigInteger p;
	/**
	 * Arcs of the algorithm OID that getEncoded writes into the AlgorithmIdentifier.
	 */
	private int[] DH_data = { 1, 2, 840, 113549, 1, 3, 1 };

public DHPublicKey(byte[] input) throws InvalidKeyException
{

	ByteArrayInputStream is = new ByteArrayInputStream(input);
	DerValue val;
	try
	{
		val = new DerValue(is);
		if (val.getTag() != DerValue.tag_Sequence)
			throw new InvalidKeyException(strings[6]);
		DerValue val2 = val.getData().getDerValue();

		if (val2.getTag() != DerValue.tag_Sequence)
			throw new InvalidKeyException(strings[7]);
		DerInputStream algId = val2.toDerInputStream();
		// Reads past the algorithm OID; the parameters must follow it.
		algId.getOID();
		if(algId.available()==0)
			throw new InvalidKeyException(strings[5]);
		val2 = algId.getDerValue();
		// Tag 5 is DER NULL, meaning absent parameters, which cannot be accepted because p and g
		// are required.
		if(val2.getTag()==5)
			throw new InvalidKeyException(strings[9]);
		if(val2.getTag() != DerValue.tag_Sequence)
			throw new InvalidKeyException(strings[12]);
		val2.getData().reset();
		p = val2.getData().getInteger();
		g = val2.getData().getInteger();
	    // A third INTEGER, if present, is taken as l; any data after it is rejected below.
	    if(val2.getData().available()!=0)
	    	l = val2.getData().getInteger().intValue();
		
		if(val2.getData().available()!=0)
			throw new InvalidKeyException(strings[10]);
		
		// The BIT STRING bytes are parsed again by decodeY to extract y, so a payload that is not
		// a DER INTEGER fails there.
		key = val.getData().getBitString();
		decodeY();
		if(val.getData().available()!=0)
			throw new InvalidKeyException(strings[11]);
		// The cached encoding is a copy, so later changes to the caller's array cannot alter this
		// key.
		encodedKey = input.clone();

	}

	catch (NumberFormatException e)
	{
		throw new InvalidKeyException(strings[8]);
	}
	catch (IOException e)
	{
		throw new InvalidKeyException(e.toString());
	}
}

public DHPublicKey(BigInteger y, BigInteger p, BigInteger g) throws InvalidKeyException 
{
	this(y, p, g, 0);
}
public DHPublicKey(BigInteger y, BigInteger p, BigInteger g, int l) throws InvalidKeyException 
{
	this.y = y;
	this.p = p;
	this.g = g;
	this.l = l;
	try
	{
		// Example: y = 5 gives toByteArray {0x05}, stored as the DER INTEGER 02 01 05.
		key = (new DerValue(DerValue.tag_Integer, y.toByteArray())).toByteArray();
		// encodedKey is still null here, so getEncoded builds and caches the full encoding.
		encodedKey = getEncoded();
	}
	catch(IOException ex)
	{
		throw new InvalidKeyException(strings[13]);
	}
}


public String getAlgorithm() { return strings[4]; }

/**
 * Synchronized so the lazy build of encodedKey is not run concurrently; callers receive a clone so
 * they cannot change the cached bytes.
 */
public synchronized byte[] getEncoded()
{
	if (encodedKey == null)
	{

		try
		{
			DerOutputStream tmp = new DerOutputStream();
			tmp.putOID(new ObjectIdentifier(DH_data));

			DerOutputStream tmp2 = new DerOutputStream();
			tmp2.putInteger(p);
			tmp2.putInteger(g);
			if(l!=0)
				tmp2.putInteger(BigInteger.valueOf(l));
			
			tmp.putDerValue(new DerValue(DerValue.tag_Sequence, tmp2
				.toByteArray()));
			tmp2 = new DerOutputStream();
			tmp2.write(DerValue.tag_Sequence, tmp);
			tmp2.putBitString(key);

			tmp = new DerOutputStream();
			tmp.write(DerValue.tag_Sequence, tmp2);
			encodedKey = tmp.toByteArray();
		}
		catch (IOException e)
		{
			// Nothing is cached on failure, so a later call tries the build again.
			return null;
		}
	}
	return encodedKey.clone();

}

public String getFormat() { return strings[14]; } 

public BigInteger getY() { return y; }

public DHParameterSpec getParams()
	{
	if(l!=0)
			return new DHParameterSpec(p, g, l);
		else
			return new DHParameterSpec(p, g);
	}

public String toString()
{
	StringBuffer res = new StringBuffer(strings[1] + y.toString() + "\n" + strings[2]
		+ p.toString() + "\n" + strings[0] + g.toString());
	if (l != 0)
		res.append(strings[3] + l);
	return res.toString();
}

private void decodeY() throws InvalidKeyException
{
	try
	{
		DerInputStream is = new DerInputStream(key);
		y = is.getInteger();
	}
	catch (IOException e)
	{
		throw new InvalidKeyException(e.toString());
	}
}
/**
 * Sums each signed byte times its index, starting at index 1; for example, encoded {0x30, 0x03,
 * 0x02} gives 3*1 + 2*2 = 7.
 */
public int hashCode()
{
	byte []encoded = getEncoded();
	int res = 0;
	for (int i=1;i<encoded.length;i++)
		res += encoded[i] * i;
	return res;
}
public boolean equals(Object o)
{
	if (this == o) return true;
	if (!(o instanceof PublicKey)) return false;
	// Any PublicKey implementation with byte-identical encoding is treated as equal.
	return Arrays.equals(getEncoded(), ((PublicKey)o).getEncoded());
}

}
