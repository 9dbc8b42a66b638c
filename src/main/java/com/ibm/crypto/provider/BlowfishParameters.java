/*
 * Holds an 8-byte initialisation vector as algorithm parameters. The IV can come from an
 * IvParameterSpec or from DER bytes holding exactly one OCTET STRING. The same iv field backs
 * every output: engineGetParameterSpec wraps it in a new IvParameterSpec, engineGetEncoded writes
 * it back as a DER OCTET STRING, and engineToString hex-dumps it. Both methods that take a format
 * ignore it. One of the init methods must run before any getter, because iv starts out null.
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

public final class BlowfishParameters extends AlgorithmParametersSpi {
    /**
     * Once set, this always holds exactly 8 bytes, because both init paths check the length before
     * assigning.
     */
    private byte[] iv;
    private static final String[] strings;

    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        if (paramSpec instanceof IvParameterSpec) {
            byte[] ivBytes = ((IvParameterSpec) paramSpec).getIV();
            // Only an 8-byte IV is accepted; a 16-byte IV, for example, is rejected here.
            if (ivBytes.length != 8) {
                throw new InvalidParameterSpecException(strings[0]);
            }
            // The array is cloned, so the stored IV does not share the array returned by getIV.
            this.iv = ivBytes.clone();
            return;
        }
        throw new InvalidParameterSpecException(strings[2]);
    }

    protected void engineInit(byte[] b) throws IOException {
        DerInputStream in;
        try {
            in = new DerInputStream(b);
        } catch (ArrayIndexOutOfBoundsException ae) {
            throw new IOException(ae.getMessage());
        }
        byte[] octetString = in.getOctetString();
        // Any bytes left after the first OCTET STRING are rejected, so the input must be exactly
        // that one element.
        if (in.available() != 0) {
            throw new IOException(strings[1]);
        }
        // This length check runs after the trailing-data check. A well-formed OCTET STRING of 16
        // bytes therefore parses but still fails here.
        if (octetString.length != 8) {
            throw new IOException(strings[0]);
        }
        this.iv = octetString;
    }

    protected void engineInit(byte[] b, String format) throws IOException {
        engineInit(b);
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
        try {
            // The accepted class is looked up by the name in strings[6] at run time. paramSpec
            // passes if it is that class or a subclass of it.
            if (Class.forName(strings[6]).isAssignableFrom(paramSpec)) {
                return new IvParameterSpec(this.iv);
            }
            throw new InvalidParameterSpecException(strings[2]);
        } catch (ClassNotFoundException e) {
            // A missing class is reported as InvalidParameterSpecException, with the lookup
            // message appended to a table prefix.
            throw new InvalidParameterSpecException(strings[5] + e.getMessage());
        }
    }

    protected byte[] engineGetEncoded() throws IOException {
        DerOutputStream out = new DerOutputStream();
        // An 8-byte IV encodes to 10 bytes: tag 0x04, length 0x08, then the IV. This is exactly
        // the form that engineInit(byte[]) accepts.
        out.putOctetString(this.iv);
        return out.toByteArray();
    }

    protected byte[] engineGetEncoded(String format) throws IOException {
        return engineGetEncoded();
    }

    protected String engineToString() {
        // The hex dump of the IV is placed between two fixed table strings.
        return strings[3] + new HexDumpEncoder().encodeBuffer(this.iv) + strings[4];
    }

    // Decodes the obfuscated string table
    static {
        String[] table = new String[7];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int step = -1;
        // Each pass XORs the characters with a mask that repeats every five positions and stores
        // the interned result at index. The step counter moves index forward until step 5 fills
        // slot 6 and assigns the table to strings.
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 1;
                        break;
                    case 1:
                        mask = 4;
                        break;
                    case 2:
                        mask = 113;
                        break;
                    case 3:
                        mask = 17;
                        break;
                    default:
                        mask = 113;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            String decoded = new String(chars).intern();
            switch (step) {
                case 0:
                    target[index] = decoded;
                    target = table;
                    step = 1;
                    index = 2;
                    encoded = "";
                    continue;
                case 1:
                    target[index] = decoded;
                    target = table;
                    step = 2;
                    index = 3;
                    encoded = "";
                    continue;
                case 2:
                    target[index] = decoded;
                    target = table;
                    step = 3;
                    index = 4;
                    encoded = "";
                    continue;
                case 3:
                    target[index] = decoded;
                    target = table;
                    step = 4;
                    index = 5;
                    encoded = "";
                    continue;
                case 4:
                    target[index] = decoded;
                    target = table;
                    step = 5;
                    index = 6;
                    encoded = "";
                    continue;
                case 5:
                    target[index] = decoded;
                    strings = table;
                    break;
                default:
                    target[index] = decoded;
                    target = table;
                    step = 0;
                    index = 1;
                    encoded = "";
                    continue;
            }
            break;
        }
    }
}
