/*
 * Keeps the encoding in encodedKey. decode stores a copy of the bytes it was given, while encode
 * builds the encoding from algid and key with version 0. getEncoded builds it on first need and
 * hands out copies. equals and hashCode compare those encodings, so any PrivateKey with the same
 * bytes counts as equal.
 */
package com.ibm.security.pkcs8;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.util.Arrays;

/**
 * A private key in its PKCS#8 form, PrivateKeyInfo:
 * SEQUENCE { INTEGER 0, AlgorithmIdentifier, OCTET STRING key }.
 * Subclasses set algid and key and call encode(), or call decode() and read
 * their fields from key in parseKeyBits().
 */
public abstract class PrivateKeyInfo implements PrivateKey
{
    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    protected byte[] key;
    private byte[] encodedKey;

    /** Reads the subclass's fields from key. */
    protected abstract void parseKeyBits() throws IOException;

    /** Builds the encoding from algid and key. */
    protected void encode() throws IOException
    {
        DerOutputStream tmp = new DerOutputStream();
        tmp.putInteger(BigInteger.ZERO);
        algid.encode(tmp);
        tmp.putOctetString(key);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, tmp);
        // encodedKey is never rebuilt once set, so a subclass must finish algid and key before the
        // first call to encode or getEncoded.
        encodedKey = out.toByteArray();
    }

    /** Reads algid and key from an encoding, then calls parseKeyBits(). */
    protected void decode(byte[] encoded) throws IOException
    {
        DerValue val = new DerValue(encoded);
        if (val.getTag() != DerValue.tag_Sequence)
            throw new IOException("PKCS#8 key is not a sequence");
        // Only version 0 is accepted. Any other value, or a non-INTEGER here, ends decoding with
        // IOException.
        if (val.getData().getInteger().signum() != 0)
            throw new IOException("unknown PKCS#8 version");
        algid = AlgorithmId.parse(val.getData().getDerValue());
        key = val.getData().getOctetString();
        // optional attributes that may follow are not read
        encodedKey = encoded.clone();
        // parseKeyBits runs last, when algid and key already hold the decoded values.
        parseKeyBits();
    }

    public String getAlgorithm()
    {
        return algid.getName();
    }

    public String getFormat()
    {
        return "PKCS#8";
    }

    public byte[] getEncoded()
    {
        if (encodedKey == null) {
            try {
                encode();
            } catch (IOException e) {
                // An encoding failure makes getEncoded return null instead of throwing, which
                // equals and hashCode then pass to Arrays.
                return null;
            }
        }
        return encodedKey.clone();
    }

    public boolean equals(Object o)
    {
        return o == this || (o instanceof PrivateKey && Arrays.equals(getEncoded(), ((PrivateKey)o).getEncoded()));
    }

    public int hashCode()
    {
        return Arrays.hashCode(getEncoded());
    }
}
