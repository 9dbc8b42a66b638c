/*
 * Holds an RSA private key in CRT form, wraps it as PKCS#8 private key info, and keeps the nine
 * PKCS#1 integers as fields. The component constructor treats zero arguments as missing and
 * derives them through fillMissingComponents. It then checks key lengths, writes the integers as a
 * DER sequence into key, and calls encode. The byte constructor goes the other way: decode is
 * given the encoded form, and parseKeyBits reads the same sequence back in the same order. The
 * messages table, filled once in the static block, supplies the text for every error this class
 * raises.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

final class RSAPrivateCrtKey extends PrivateKeyInfo
    implements java.security.interfaces.RSAPrivateCrtKey, Serializable
{

    /**
     * Always zero here; it is written first in the DER sequence and read back by parseKeyBits.
     */
    private BigInteger version;
    private BigInteger modulus;
    private BigInteger privateExponent;
    private BigInteger publicExponent;
    private BigInteger primeP;
    private BigInteger primeQ;
    private BigInteger primeExponentP;
    private BigInteger primeExponentQ;
    private BigInteger crtCoefficient;
    static final long serialVersionUID = 4979297236007557055L;
    /**
     * The static block fills this table; index 0 is for derivation failures, 1 for encoding
     * failures, 2 for the parse prefix, and 3 for trailing data.
     */
    private static final String messages[];

    public RSAPrivateCrtKey(BigInteger modulus, BigInteger privateExponent, BigInteger publicExponent, BigInteger primeP,
            BigInteger primeQ, BigInteger primeExponentP, BigInteger primeExponentQ, BigInteger crtCoefficient)
        throws InvalidKeyException
    {
        version = BigInteger.ZERO;
        algid = new AlgIdRSA();
        // A zero component becomes null, so fillMissingComponents treats it as absent and may
        // derive it.
        byte modulusBytes[] = modulus.compareTo(BigInteger.ZERO) != 0 ? modulus.toByteArray() : null;
        byte privateExponentBytes[] = privateExponent.compareTo(BigInteger.ZERO) != 0 ? privateExponent.toByteArray() : null;
        byte publicExponentBytes[] = publicExponent.compareTo(BigInteger.ZERO) != 0 ? publicExponent.toByteArray() : null;
        byte primePBytes[] = primeP.compareTo(BigInteger.ZERO) != 0 ? primeP.toByteArray() : null;
        byte primeQBytes[] = primeQ.compareTo(BigInteger.ZERO) != 0 ? primeQ.toByteArray() : null;
        byte primeExponentPBytes[] = primeExponentP.compareTo(BigInteger.ZERO) != 0 ? primeExponentP.toByteArray() : null;
        byte primeExponentQBytes[] = primeExponentQ.compareTo(BigInteger.ZERO) != 0 ? primeExponentQ.toByteArray() : null;
        byte crtCoefficientBytes[] = crtCoefficient.compareTo(BigInteger.ZERO) != 0 ? crtCoefficient.toByteArray() : null;
        // The order here puts the private exponent before the public one, unlike the DER sequence
        // below; fillMissingComponents depends on exactly this order.
        byte components[][] = {
            modulusBytes, privateExponentBytes, publicExponentBytes, primePBytes,
            primeQBytes, primeExponentPBytes, primeExponentQBytes, crtCoefficientBytes
        };
        try
        {
            fillMissingComponents(components);
        }
        catch(Exception exception)
        {
            // Any failure during derivation, such as a missing prime or a value with no inverse,
            // is reported as an InvalidKeyException.
            throw new InvalidKeyException(messages[0] + exception.getMessage());
        }
        this.modulus = new BigInteger(components[0]);
        this.privateExponent = new BigInteger(components[1]);
        this.publicExponent = new BigInteger(components[2]);
        this.primeP = new BigInteger(components[3]);
        this.primeQ = new BigInteger(components[4]);
        this.primeExponentP = new BigInteger(components[5]);
        this.primeExponentQ = new BigInteger(components[6]);
        this.crtCoefficient = new BigInteger(components[7]);
        // This is given the modulus bit length, the public exponent, and the bounds 512 and 65536.
        // It runs after derivation so that it sees the filled-in values.
        RSAKeyFactory.checkKeyLengths(this.modulus.bitLength(), this.publicExponent, 512, 65536);
        try
        {
            // The nine integers follow the PKCS#1 RSAPrivateKey order: version, n, e, d, p, q, dP,
            // dQ, qInv.
            DerValue values[] = new DerValue[9];
            values[0] = new DerValue(DerValue.tag_Integer, version.toByteArray());
            values[1] = new DerValue(DerValue.tag_Integer, this.modulus.toByteArray());
            values[2] = new DerValue(DerValue.tag_Integer, this.publicExponent.toByteArray());
            values[3] = new DerValue(DerValue.tag_Integer, this.privateExponent.toByteArray());
            values[4] = new DerValue(DerValue.tag_Integer, this.primeP.toByteArray());
            values[5] = new DerValue(DerValue.tag_Integer, this.primeQ.toByteArray());
            values[6] = new DerValue(DerValue.tag_Integer, this.primeExponentP.toByteArray());
            values[7] = new DerValue(DerValue.tag_Integer, this.primeExponentQ.toByteArray());
            values[8] = new DerValue(DerValue.tag_Integer, this.crtCoefficient.toByteArray());
            DerOutputStream out = new DerOutputStream();
            out.putSequence(values);
            key = out.toByteArray();
            // This runs only after key and algid hold their values.
            encode();
        }
        catch(IOException ioexception)
        {
            throw new InvalidKeyException(messages[1] + ioexception.getMessage());
        }
    }

    public RSAPrivateCrtKey(byte encoded[])
        throws InvalidKeyException
    {
        version = BigInteger.ZERO;
        try
        {
            decode(encoded);
            // This reads modulus and publicExponent, so it must come after decode.
            RSAKeyFactory.checkKeyLengths(modulus.bitLength(), publicExponent, 512, 65536);
        }
        catch(IOException ioexception)
        {
            throw new InvalidKeyException(ioexception.getMessage());
        }
    }

    public BigInteger getModulus()
    {
        return modulus;
    }

    public BigInteger getPrivateExponent()
    {
        return privateExponent;
    }

    public BigInteger getPublicExponent()
    {
        return publicExponent;
    }

    public BigInteger getPrimeP()
    {
        return primeP;
    }

    public BigInteger getPrimeQ()
    {
        return primeQ;
    }

    public BigInteger getPrimeExponentP()
    {
        return primeExponentP;
    }

    public BigInteger getPrimeExponentQ()
    {
        return primeExponentQ;
    }

    public BigInteger getCrtCoefficient()
    {
        return crtCoefficient;
    }

    protected void parseKeyBits()
        throws IOException
    {
        try
        {
            // Each getData().getInteger() call reads the next integer, in the same order the first
            // constructor writes them.
            DerValue dervalue = new DerValue(key);
            version = dervalue.getData().getInteger();
            modulus = dervalue.getData().getInteger();
            publicExponent = dervalue.getData().getInteger();
            privateExponent = dervalue.getData().getInteger();
            primeP = dervalue.getData().getInteger();
            primeQ = dervalue.getData().getInteger();
            primeExponentP = dervalue.getData().getInteger();
            primeExponentQ = dervalue.getData().getInteger();
            crtCoefficient = dervalue.getData().getInteger();
            // Bytes left after the ninth integer are rejected. The catch below wraps even this
            // exception with the messages[2] prefix.
            if(dervalue.getData().available() != 0)
                throw new IOException(messages[3]);
        }
        catch(Exception exception)
        {
            throw new IOException(messages[2] + exception.getMessage());
        }
    }

    /**
     * Works in place on the byte arrays. Null slots are derived from the primes, and the public
     * exponent is needed when d is missing. All eight slots are rewritten as signed big-endian
     * arrays.
     */
    private static void fillMissingComponents(byte bytes[][])
    {
        BigInteger components[] = new BigInteger[8];
        for(int i = 0; i < 8; i++)
            if(bytes[i] != null)
                components[i] = new BigInteger(1, bytes[i]);

        // This makes p the larger prime. The CRT exponents swap with the primes, and qInv is
        // cleared so that it is recomputed for the new order. For example, p=11 and q=13 become
        // p=13 and q=11, and qInv = 11^-1 mod 13 = 6.
        if(components[3].compareTo(components[4]) < 0)
        {
            BigInteger bi = components[3];
            components[3] = components[4];
            components[4] = bi;
            bi = components[5];
            components[5] = components[6];
            components[6] = bi;
            components[7] = null;
        }
        // Continuing the example, an absent modulus becomes 13*11 = 143.
        if(components[7] == null)
            components[7] = components[4].modInverse(components[3]);
        if(components[0] == null)
            components[0] = components[3].multiply(components[4]);
        // d is e^-1 mod (p-1)(q-1). For e=7, that is 7^-1 mod 120 = 103.
        if(components[1] == null)
            components[1] = components[2].modInverse(components[3].subtract(BigInteger.ONE).multiply(components[4].subtract(BigInteger.ONE)));
        // This gives dP = d mod (p-1), which is 103 mod 12 = 7. Likewise dQ is 103 mod 10 = 3.
        if(components[5] == null)
            components[5] = components[1].mod(components[3].subtract(BigInteger.ONE));
        if(components[6] == null)
            components[6] = components[1].mod(components[4].subtract(BigInteger.ONE));
        for(int j = 0; j < 8; j++)
            bytes[j] = components[j].toByteArray();

    }

    // Decodes the static string table; each character is XOR-ed with a rotating five-value key
    static
    {
        String[] encrypted = new String[4];
        encrypted[0] = "";
        encrypted[1] = "";
        encrypted[2] = "";
        encrypted[3] = "";

        String[] result = new String[4];
        
        // Each table entry is processed independently. The key index restarts at zero for every
        // string.
        for (int i = 0; i < encrypted.length; i++) {
            char[] chars = encrypted[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 5) {
                    case 0: key = 101; break;
                    case 1: key = 72; break;
                    case 2: key = 104; break;
                    case 3: key = 29; break;
                    default: key = 83; break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            // Interning lets equal message texts share one instance.
            String decrypted = new String(chars).intern();
            result[i] = decrypted;
        }
        
        // The table is assigned only after every entry is processed, so the constructors and
        // parseKeyBits see the full array.
        messages = result;
    }
}
