/*
 * Builds the X.509 form from the two integers, or reads them back through parseKeyBits from key
 * bits that X509Key has decoded. The constructor fills algid and key before it calls encode(), so
 * both are set when the encoding is built. Fields are not final because parseKeyBits assigns them
 * after construction.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * An RSA public key in X.509 form; its key bits are
 * SEQUENCE { INTEGER modulus, INTEGER publicExponent }.
 */
final class RSAPublicKey extends X509Key implements java.security.interfaces.RSAPublicKey
{
    private static final long serialVersionUID = 1L;

    private BigInteger modulus;
    private BigInteger publicExponent;

    RSAPublicKey(BigInteger modulus, BigInteger publicExponent) throws InvalidKeyException
    {
        this.modulus = modulus;
        this.publicExponent = publicExponent;
        algid = new AlgIdRSA();
        try
        {
            DerOutputStream out = new DerOutputStream();
            out.putInteger(modulus);
            out.putInteger(publicExponent);
            key = new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
        }
        catch (IOException e)
        {
            // Any failure to encode the integers is reported as InvalidKeyException, keeping the
            // original message.
            throw new InvalidKeyException("cannot encode the RSA key: " + e.getMessage());
        }
        encode();
    }

    protected void parseKeyBits() throws IOException
    {
        DerValue val = new DerValue(key);
        // Both reads use the same getData() stream, so the first takes the modulus and the second
        // continues with the exponent. Any bytes left after that are rejected.
        modulus = val.getData().getInteger();
        publicExponent = val.getData().getInteger();
        if (val.getData().available() != 0)
            throw new IOException("extra data in the RSA key");
    }

    public BigInteger getModulus()
    {
        return modulus;
    }

    public BigInteger getPublicExponent()
    {
        return publicExponent;
    }
}
