/*
 * Keeps x, p, g and l both as fields and in the inherited PKCS#8 form: the value constructor
 * builds algid and key from them and encodes, and parseKeyBits reads them back from algid and key.
 * An l of 0 means no private value length, so it is left out of the encoding and out of getParams.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.spec.DHParameterSpec;

/**
 * A Diffie-Hellman private key x, in PKCS#8 form with the parameters
 * SEQUENCE { p, g [, l] }.
 */
final class DHPrivateKey extends PrivateKeyInfo implements javax.crypto.interfaces.DHPrivateKey
{
    private static final long serialVersionUID = 1L;

    private BigInteger x;
    private BigInteger p;
    private BigInteger g;
    private int l;

    DHPrivateKey(BigInteger x, BigInteger p, BigInteger g) throws InvalidKeyException
    {
        this(x, p, g, 0);
    }

    DHPrivateKey(BigInteger x, BigInteger p, BigInteger g, int l) throws InvalidKeyException
    {
        this.x = x;
        this.p = p;
        this.g = g;
        this.l = l;
        try {
            DerOutputStream params = new DerOutputStream();
            params.putInteger(p);
            params.putInteger(g);
            // Zero marks l as absent, so a key with l 0 and one with no l encode the same.
            if (l != 0)
                params.putInteger(BigInteger.valueOf(l));
            algid = new AlgorithmId(AlgorithmId.DH_oid, new DerValue(DerValue.tag_Sequence, params.toByteArray()));
            // toByteArray gives two's-complement big-endian bytes, the content a DER INTEGER
            // needs.
            key = new DerValue(DerValue.tag_Integer, x.toByteArray()).toByteArray();
            encode();
        } catch (IOException e) {
            throw new InvalidKeyException("cannot encode the DH private key: " + e.getMessage());
        }
    }

    DHPrivateKey(byte[] encoded) throws InvalidKeyException
    {
        try {
            decode(encoded);
        } catch (IOException e) {
            throw new InvalidKeyException("invalid DH private key: " + e.getMessage());
        }
    }

    protected void parseKeyBits() throws IOException
    {
        DerOutputStream out = new DerOutputStream();
        algid.encode(out);
        // algid is re-encoded and parsed as SEQUENCE { OID, parameters } to reach the OID and then
        // p, g and l.
        DerInputStream seq = new DerValue(out.toByteArray()).getData();
        // A non-DH OID, or no parameters after it, is refused with IOException.
        if (!AlgorithmId.DH_oid.equals(seq.getOID()) || seq.available() == 0)
            throw new IOException("not a DH key with parameters");
        DerInputStream params = seq.getDerValue().toDerInputStream();
        p = params.getInteger();
        g = params.getInteger();
        // An l present in the encoding is read; when it is absent, l is 0.
        l = params.available() != 0 ? params.getInteger().intValue() : 0;
        x = new DerValue(key).getInteger();
    }

    public BigInteger getX()
    {
        return x;
    }

    public DHParameterSpec getParams()
    {
        return l != 0 ? new DHParameterSpec(p, g, l) : new DHParameterSpec(p, g);
    }
}
