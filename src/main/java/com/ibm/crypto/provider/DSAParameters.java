/*
 * Holds DSA domain parameters p, q and g for the AlgorithmParameters framework. It fills them from
 * a DSAParameterSpec or from a DER SEQUENCE of three INTEGERs, and gives them back as a new spec,
 * in the same DER form, or as text. One engineInit must run before the getters or engineToString,
 * because the three fields stay null until then. engineGetEncoded writes exactly the layout that
 * engineInit(byte[]) reads, so encoding and re-parsing keeps the values.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public 
class DSAParameters
extends AlgorithmParametersSpi
{
    /**
     * Set only by engineInit, in the same p, q, g order that the DER form stores them.
     */
    protected BigInteger prime;
    protected BigInteger subprime;
    protected BigInteger generator;
	private static final String[] strings;
	static {
		// Ten slots. Each pass XORs the current stored text against the repeating key, writes the
		// result at decodedIndex, then moves index and stage on. Slot 0 is filled under the
		// default case and slot 9 under case 8, which leaves the loop.
		String decodedStrings[] = new String[10];
		int stage = -1, decodedIndex = 0; String encoded = ""; 
		decoding:
		do { 
			char[] encodedChars = encoded.toCharArray(); 
			for(int encodedIndex = 0; encodedIndex < encodedChars.length; encodedIndex++){
				encodedChars[encodedIndex] ^= ("\016%t\004,".toCharArray())
					[encodedIndex % "\016%t\004,".length()];
			} 
			String decodedString = new String(encodedChars).intern(); 
			switch(stage){ 
			case 8:
				decodedStrings[decodedIndex] = decodedString;
				break decoding; 
			case 0: decodedStrings[decodedIndex] = decodedString; decodedIndex = 2; encoded = ""; stage = 1; break;
			case 1: decodedStrings[decodedIndex] = decodedString; decodedIndex = 3; encoded = ""; stage = 2; break;
			case 2: decodedStrings[decodedIndex] = decodedString; decodedIndex = 4; encoded = ""; stage = 3; break;
			case 3: decodedStrings[decodedIndex] = decodedString; decodedIndex = 5; encoded = ""; stage = 4; break;
			case 4: decodedStrings[decodedIndex] = decodedString; decodedIndex = 6; encoded = ""; stage = 5; break;
			case 5: decodedStrings[decodedIndex] = decodedString; decodedIndex = 7; encoded = ""; stage = 6; break;
			case 6: decodedStrings[decodedIndex] = decodedString; decodedIndex = 8; encoded = ""; stage = 7; break;
			case 7: decodedStrings[decodedIndex] = decodedString; decodedIndex = 9; encoded = ""; stage = 8; break;
			default: decodedStrings[decodedIndex] = decodedString; decodedIndex = 1; encoded = ""; stage = 0; break;
			} 
		} while(true); 
		strings = decodedStrings;
	}
    
    protected void
    engineInit(AlgorithmParameterSpec params)
    throws InvalidParameterSpecException
    {
        // Any other spec type is refused rather than converted.
        if (!(params instanceof DSAParameterSpec))
            throw new InvalidParameterSpecException(strings[6]);
        prime = ((DSAParameterSpec)params).getP();
        subprime = ((DSAParameterSpec)params).getQ();
        generator = ((DSAParameterSpec)params).getG();
    }

    protected void
    engineInit(byte[] params)
    throws IOException
    {
        DerValue der = new DerValue(params);

	// The outer value must be a SEQUENCE; anything else is rejected before any field is assigned.
	if (der.getTag() != DerValue.tag_Sequence){
	    throw new IOException(strings[0]);
	}
	// The contents stream is reset before the three reads, so they start at its first element.
	der.getData().reset();
        prime = der.getData().getInteger();
        subprime = der.getData().getInteger();
        generator = der.getData().getInteger();
	// Bytes left after g mean the input is not exactly three INTEGERs. The leftover count goes
	// into the message, so 4 extra bytes put 4 into the text.
	if (der.getData().available() != 0) {
            throw new IOException(strings[1] + der.getData().available() + strings[2]);
	}
    }

    /**
     * The decoding method name is ignored; only the DER form is read.
     */
    protected void
    engineInit(byte[] params, String decodingMethod)
    throws IOException
    {
        engineInit(params);
    }

    protected AlgorithmParameterSpec
    engineGetParameterSpec(Class paramSpec)
    throws InvalidParameterSpecException
    {
        try
        {
            // The spec class is looked up by name from the table. paramSpec is accepted when it is
            // that class or a subtype, and each call builds a fresh spec from the current fields.
            if (Class.forName(strings[3]).isAssignableFrom(paramSpec))
                return new DSAParameterSpec(prime, subprime, generator);
            else throw new InvalidParameterSpecException(strings[4]);
        }
        catch (ClassNotFoundException  e)
        {
            throw new InvalidParameterSpecException(strings[5] +
				e.getMessage());
        }
    }

    protected byte[]
    engineGetEncoded()
    throws IOException
    {
        // ds collects the three INTEGERs and out wraps them under the SEQUENCE tag, in the order
        // engineInit(byte[]) reads them.
        DerOutputStream out = new DerOutputStream();
        DerOutputStream ds = new DerOutputStream();
        ds.putInteger(prime);
        ds.putInteger(subprime);
        ds.putInteger(generator);
	out.write(DerValue.tag_Sequence, ds);
	return out.toByteArray();
    }

    /**
     * The encoding format name is ignored, as in the decoding counterpart.
     */
    protected byte[]
    engineGetEncoded(String encodingMethod)
    throws IOException
    {
        return engineGetEncoded();
    }

    protected String
    engineToString()
    {
        // Prints each value in decimal after a label from the table, ending with a newline.
        return strings[8] + prime.toString() + strings[9]
	    + subprime.toString() + strings[7]
	    + generator.toString() + "\n";
    }
}
