/*
 * Holds an EC private key as a scalar and curve parameters in final fields. SunEC's EC KeyFactory
 * does the encoding work both ways: the byte constructor has it parse PKCS#8 and copies out S and
 * the parameters, and getEncoded rebuilds a SunEC key from them on every call to obtain its
 * encoding.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * An EC private key: the scalar S and the curve parameters. The PKCS#8
 * encoding is read and written by the JDK's EC provider, which encodes
 * named curves only (getEncoded gives null for other curves).
 */
final class ECPrivateKey implements java.security.interfaces.ECPrivateKey
{
    private static final long serialVersionUID = 1L;

    private final BigInteger s;
    private final ECParameterSpec params;

    ECPrivateKey(byte[] pkcs8) throws InvalidKeyException
    {
        java.security.interfaces.ECPrivateKey k;
        try
        {
            k = (java.security.interfaces.ECPrivateKey) KeyFactory.getInstance("EC", "SunEC")
                    .generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        }
        catch (GeneralSecurityException | RuntimeException e)
        {
            // RuntimeException is caught as well, so malformed bytes that make SunEC throw an
            // unchecked exception still reach the caller as the one checked InvalidKeyException,
            // with the cause attached.
            throw new InvalidKeyException("Invalid EC private key encoding", e);
        }
        s = k.getS();
        params = k.getParams();
    }

    ECPrivateKey(BigInteger s, ECParameterSpec params) throws InvalidParameterSpecException
    {
        if (s == null || params == null)
            throw new InvalidParameterSpecException("EC private key needs a value and parameters");
        this.s = s;
        this.params = params;
    }

    public BigInteger getS()
    {
        return s;
    }

    public ECParameterSpec getParams()
    {
        return params;
    }

    public String getAlgorithm()
    {
        return "EC";
    }

    public String getFormat()
    {
        return "PKCS#8";
    }

    public byte[] getEncoded()
    {
        try
        {
            return KeyFactory.getInstance("EC", "SunEC").generatePrivate(new ECPrivateKeySpec(s, params)).getEncoded();
        }
        catch (GeneralSecurityException | RuntimeException e)
        {
            // Null means SunEC could not build or encode the key, for example when params is not
            // one of its named curves.
            return null;
        }
    }
}
