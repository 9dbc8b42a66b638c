/*
 * Represents a DSA public key as an X.509 key. Its key bits are the DER INTEGER y, and its
 * algorithm identifier carries p, q and g. The first constructor builds and encodes the key from y
 * and the parameters. The second parses an encoded key, and parseKeyBits then recovers y from the
 * key bits. getParams and toString read back what those paths stored.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

final class DSAPublicKey
extends X509Key
implements java.security.interfaces.DSAPublicKey, Serializable
{
    static final long serialVersionUID = -2034453286688059956L;
    private BigInteger y;
	private static final String[] strings;
	static {
		// Three slots. Each loop pass XORs the current stored text with the repeating key and
		// files it at decodedIndex. The default case fills slot 0, case 0 fills slot 1, and case 1
		// fills slot 2 and exits.
		String decodedStrings[] = new String[3];
		int stage = -1, decodedIndex = 0; String encoded = ""; 
		decoding:
		do { 
			char[] encodedChars = encoded.toCharArray(); 
			for(int encodedIndex = 0; encodedIndex < encodedChars.length; encodedIndex++){
				encodedChars[encodedIndex] ^= ("^$5\bZ".toCharArray())
					[encodedIndex % "^$5\bZ".length()];
			} 
			String decodedString = new String(encodedChars).intern(); 
			switch(stage){ 
			case 1:
				decodedStrings[decodedIndex] = decodedString;
				break decoding; 
			case 0: decodedStrings[decodedIndex] = decodedString; decodedIndex = 2; encoded = ""; stage = 1; break;
			default: decodedStrings[decodedIndex] = decodedString; decodedIndex = 1; encoded = ""; stage = 0; break;
			} 
		} while(true); 
		strings = decodedStrings;
	}

    public
    DSAPublicKey(BigInteger y,
		 BigInteger prime,
		 BigInteger subprime,
		 BigInteger generator)
    throws InvalidKeyException
    {
	this.y = y;
        // The identifier and the key bits are both set before encode() is called.
        algid = new AlgIdDSA(prime, subprime, generator);
	try
	{
		// y's two's-complement bytes are wrapped as a DER INTEGER, and that encoding becomes the
		// key bits.
		DerValue val = new DerValue(DerValue.tag_Integer, y.toByteArray());
		key = val.toByteArray();
            encode();
	}
	catch (IOException e)
	{
            // An encoding failure is reported as an invalid key, with a table prefix ahead of the
            // cause's message.
            throw new InvalidKeyException(strings[1] +
				e.getMessage());
	}
    }

    public DSAPublicKey(byte[] encoding) throws InvalidKeyException
    {
        // The encoded form is handed whole to the inherited decode.
        decode(encoding);
    }

    public BigInteger getY()
    {
	return y;
    }

    public DSAParams getParams()
    {
        try
        {
            // Uses the identifier directly when it implements DSAParams. Otherwise it converts its
            // AlgorithmParameters, returning null when they are absent or cannot be converted.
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

    protected void parseKeyBits() throws InvalidKeyException
    {
        try
        {
            // Only the first INTEGER in the key bits is read as y.
            DerInputStream in = new DerInputStream(key);
            y = in.getInteger();
        }
        catch (IOException e)
        {
            // A parse failure becomes InvalidKeyException, prefixed by table text.
            throw new InvalidKeyException(strings[0] + e.getMessage());
        }
    }

    public String
    toString()
    {
        // Shows y in decimal after a table label.
        return strings[2] + y.toString() + "\n";
    }
}
