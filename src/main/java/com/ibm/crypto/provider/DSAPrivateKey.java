/*
 * Represents a DSA private key as a PKCS#8-style key. Its key bits are the DER INTEGER x, and its
 * algorithm identifier carries p, q and g. It is built either from x plus the parameters, which
 * encodes it, or from an encoded form, which decodes it. parseKeyBits turns the key bits back into
 * x, and getParams recovers the parameters from the algorithm identifier.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

final class DSAPrivateKey
extends PrivateKeyInfo
implements java.security.interfaces.DSAPrivateKey, Serializable
{
    static final long serialVersionUID = 6681063074876594473L;
    private BigInteger x;
	private static final String errorPrefix;
	static {
		// String Decoder
		int pos = 0;
		// The stored text is XORed character by character against a repeating key. The result is
		// the prefix for constructor error messages.
		char[] encoded = "".toCharArray();
		char[] encodedChars = encoded; int length;
		for(int encodedIndex = 0; encodedIndex < (length = encodedChars.length); encodedIndex++){
			encodedChars[encodedIndex] ^= ("Y\036X\002d".toCharArray())[pos++ % "Y\036X\002d".length()];
		} 
		errorPrefix = new String(encodedChars).intern();
	}
    public
    DSAPrivateKey(BigInteger x,
		BigInteger prime,
		BigInteger subprime,
		BigInteger generator)
    throws InvalidKeyException
    {
	this.x = x;
        // algid and key are both assigned before encode() runs.
        algid = new AlgIdDSA(prime, subprime, generator);
        try
        {
            // x.toByteArray() is two's-complement, so a positive x whose top bit is set gains a
            // leading zero byte and stays positive as an INTEGER.
            DerValue val = new DerValue(DerValue.tag_Integer, x.toByteArray());
            key = val.toByteArray();
            encode();
        }
        catch (IOException e)
        {
            throw new InvalidKeyException(errorPrefix + e.getMessage());
        }
    }

    public DSAPrivateKey(byte[] encoding) throws InvalidKeyException
    {
        try
        {
            decode(encoding);
        }
        catch (IOException e)
        {
	    // Any decoding failure surfaces as InvalidKeyException carrying the same message.
	    throw new InvalidKeyException(e.getMessage());
        }
    }

    public DSAParams getParams()
    {
        try
        {
            // Returns the identifier itself when it already implements DSAParams. Otherwise it
            // converts the identifier's AlgorithmParameters, and yields null when there are none
            // or the conversion fails.
            if (algid instanceof DSAParams)
            {
                return (DSAParams)algid;
            }
            AlgorithmParameters algParams = algid.getAlgParameters();
            if (algParams == null)
            {
                return null;
            }
            return algParams.getParameterSpec(DSAParameterSpec.class);
        }
        catch (InvalidParameterSpecException e)
        {
            return null;
        }
    }

    public BigInteger getX()
    {
	return x;
    }

    protected void parseKeyBits() throws IOException
    {
	// key holds a single DER INTEGER, and reading it sets x. A failure is rethrown as a new
	// IOException with only the original message.
	DerInputStream in = new DerInputStream(key);
        try
        {
            x = in.getInteger();
        }
        catch (IOException e)
        {
            throw new IOException(e.getMessage());
        }
    }

}
