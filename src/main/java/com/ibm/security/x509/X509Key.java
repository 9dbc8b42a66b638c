/*
 * Holds a public key as its DER SubjectPublicKeyInfo and converts between that encoding and the
 * pair of algorithm identifier and key bits. A subclass either fills algid and key and calls
 * encode(), or passes an encoding to decode(), which sets both fields, keeps a copy of the
 * encoding and only then calls the subclass's parseKeyBits(). getEncoded() builds the encoding on
 * first use when none is cached yet. equals and hashCode both work on those encoded bytes.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.Arrays;

/**
 * A public key in its X.509 form, SubjectPublicKeyInfo:
 * SEQUENCE { AlgorithmIdentifier, BIT STRING key }.
 * Subclasses set algid and key and call encode(), or call decode() and read
 * their fields from key in parseKeyBits().
 */
public abstract class X509Key implements PublicKey
{
    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    protected byte[] key;
    /**
     * Cached DER encoding. It stays null until encode() or decode() succeeds and is handed out
     * only as a clone, so callers cannot change it.
     */
    private byte[] encodedKey;

    /** Reads the subclass's fields from key. */
    protected abstract void parseKeyBits() throws IOException, InvalidKeyException;

    /** Builds the encoding from algid and key. */
    protected void encode() throws InvalidKeyException
    {
        try {
            // The identifier and the bit string go to tmp first, so the outer SEQUENCE can be
            // written with their combined length.
            DerOutputStream tmp = new DerOutputStream();
            algid.encode(tmp);
            tmp.putBitString(key);
            DerOutputStream out = new DerOutputStream();
            out.write(DerValue.tag_Sequence, tmp);
            encodedKey = out.toByteArray();
        } catch (IOException e) {
            // A writer failure is rethrown as InvalidKeyException and leaves encodedKey unchanged.
            throw new InvalidKeyException("cannot encode the key: " + e.getMessage());
        }
    }

    /** Reads algid and key from an encoding, then calls parseKeyBits(). */
    protected void decode(byte[] encoded) throws InvalidKeyException
    {
        try {
            DerValue val = new DerValue(encoded);
            if (val.getTag() != DerValue.tag_Sequence)
                throw new InvalidKeyException("X.509 key is not a sequence");
            // algid and then key are read in that order from the sequence's contents. Any bytes
            // left after them are refused below.
            algid = AlgorithmId.parse(val.getData().getDerValue());
            key = val.getData().getBitString();
            if (val.getData().available() != 0)
                throw new InvalidKeyException("extra data in the X.509 key");
            // Cloned so that later changes to the caller's array cannot alter the cached form.
            // parseKeyBits() runs last, once algid and key are both set.
            encodedKey = encoded.clone();
            parseKeyBits();
        } catch (IOException e) {
            throw new InvalidKeyException("invalid X.509 key: " + e.getMessage());
        }
    }

    public String getAlgorithm()
    {
        return algid.getName();
    }

    public String getFormat()
    {
        return "X.509";
    }

    public byte[] getEncoded()
    {
        // With no cached encoding, one is built from algid and key. If building fails, null is
        // returned instead of an exception.
        if (encodedKey == null) {
            try {
                encode();
            } catch (InvalidKeyException e) {
                return null;
            }
        }
        return encodedKey.clone();
    }

    public boolean equals(Object o)
    {
        // Any PublicKey, not only an X509Key, compares equal when its getEncoded() bytes match.
        return o == this || (o instanceof PublicKey && Arrays.equals(getEncoded(), ((PublicKey)o).getEncoded()));
    }

    public int hashCode()
    {
        // Hashes the same encoded bytes that equals compares, so equal keys hash alike.
        return Arrays.hashCode(getEncoded());
    }
}
