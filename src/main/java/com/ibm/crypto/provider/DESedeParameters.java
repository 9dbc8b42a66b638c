/*
 * Holds the 8-byte initialization vector of a triple-DES cipher as JCA algorithm parameters. The
 * IV comes in either from an IvParameterSpec, which is cloned, or from DER bytes holding a single
 * OCTET STRING. Both paths reject any length other than 8. It goes out as an IvParameterSpec, as
 * the same DER OCTET STRING, or as a hex dump in engineToString. Every format argument is ignored,
 * so all formats use the DER form.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class DESedeParameters
extends AlgorithmParametersSpi
{
    /**
     * Set only by the engineInit methods; the getters read it as it is, so they expect an init
     * call first.
     */
    private byte[]                     iv;
    /**
     * Holds the messages and the class name used below, filled once by the static block in the
     * order of its indexes.
     */
    private static final String[]      strings;

    // Unmasks the XOR-encoded string table
    static {
                {
                    // Each pass XORs every character of the source string with a key chosen by its
                    // position modulo 5 and stores the result in the next slot; the seventh pass
                    // publishes the array and exits.
                    int i = -1;
                    String s1 = "";
                    String as[] = new String[7];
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
                                            j = 37;
                                            break;
                                        }
                                        case 0: {
                                            j = 109;
                                            break;
                                        }
                                        case 1: {
                                            j = 42;
                                            break;
                                        }
                                        case 2: {
                                            j = 45;
                                            break;
                                        }
                                        case 3: {
                                            j = 88;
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
                                    strings = as;
                                    break decode;
                                }
                            }
                        } while (true);
                    } while (true);
                }
    }
    protected void engineInit(AlgorithmParameterSpec paramSpec)
    throws InvalidParameterSpecException {
        // Only IvParameterSpec passes; any other spec type, and a null spec, fails here before the
        // IV is read.
        if (!(paramSpec instanceof IvParameterSpec)) {
            throw new InvalidParameterSpecException(strings[0]);
        }

        byte[] ivBytes = ((IvParameterSpec)paramSpec).getIV();
        // A 16-byte IV, for example, is rejected; the length must equal the 8-byte DES block.
        if (ivBytes.length != 8) {
            throw new InvalidParameterSpecException(strings[3]);
        }

        // Cloning keeps later changes to the array from the spec out of the stored IV.
        this.iv = ivBytes.clone();
    }
    protected void engineInit(byte[] encoded)
    throws IOException {
	DerInputStream in = null;
	// Index errors from DerInputStream on malformed input become IOException, the only checked
	// exception this init may throw.
	try {
	    in = new DerInputStream(encoded);
	} catch (ArrayIndexOutOfBoundsException e) {
	    throw new IOException(e.getMessage());
	}

	// The encoding must begin with a DER OCTET STRING, and its contents become the IV.
	byte[] ivBytes = in.getOctetString();

	// Any bytes left after the octet string make the whole encoding invalid.
	if (in.available() != 0) {
	    throw new IOException(strings[6]);
	}

	// The length is checked only after parsing, so a well-formed 7-byte octet string still fails
	// here.
	if (ivBytes.length != 8) {
	    throw new IOException(strings[3]);
	}

	// Stores the parsed array directly.
	this.iv = ivBytes;
    }
    protected void engineInit(byte[] encoded, String format) throws IOException {
	// The format name is ignored; every format is parsed as DER.
	engineInit(encoded);
    }
    protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass)
    throws InvalidParameterSpecException
    {
	try {
	    // Loads the class named by strings[2] at run time and accepts specClass only if it is that
	    // class or a subtype of it.
	    if (!Class.forName(strings[2]).isAssignableFrom(specClass)) {
		throw new InvalidParameterSpecException(strings[0]);
	    }

	    // Builds a new IvParameterSpec over the stored IV.
	    return new IvParameterSpec(this.iv);
	} catch (ClassNotFoundException e) {
	    // A class that cannot be loaded is reported with the loader's message appended to
	    // strings[1].
	    throw new InvalidParameterSpecException(strings[1] + e.getMessage());
	}
    }

    protected byte[] engineGetEncoded()
    throws IOException {
	DerOutputStream out = new DerOutputStream();
	// Writes the IV as one DER OCTET STRING, the form engineInit(byte[]) reads, so encoding and
	// decoding round-trip.
	out.putOctetString(this.iv);
	return out.toByteArray();
    }

    protected byte[] engineGetEncoded(String format)
    throws IOException {
	// The format name is ignored; the DER form is always returned.
	return engineGetEncoded();
    }

    protected String engineToString() {
	// The result is strings[5], then the HexDumpEncoder dump of the IV, then strings[4].
	String str = strings[5];
	HexDumpEncoder encoder = new HexDumpEncoder();
	str = str + encoder.encodeBuffer(this.iv);
	str = str + strings[4];
	return str;
    }
}
