/*
 * Holds an EC public key as a point and curve parameters in final fields. SunEC's EC KeyFactory
 * does the format work both ways: the byte constructor has it parse an X.509 SubjectPublicKeyInfo
 * and copies out W and the parameters, and getEncoded rebuilds a SunEC key from them each call and
 * returns that key's encoding.
 */
package com.ibm.crypto.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * An EC public key: the point W and the curve parameters. The X.509
 * encoding is read and written by the JDK's EC provider, which encodes
 * named curves only (getEncoded gives null for other curves).
 */
final class ECPublicKey implements java.security.interfaces.ECPublicKey
{
    private static final long serialVersionUID = 1L;

    private final ECPoint w;
    private final ECParameterSpec params;

    ECPublicKey(byte[] x509) throws InvalidKeyException
    {
        java.security.interfaces.ECPublicKey k;
        try
        {
            k = (java.security.interfaces.ECPublicKey) KeyFactory.getInstance("EC", "SunEC")
                    .generatePublic(new X509EncodedKeySpec(x509));
        }
        catch (GeneralSecurityException | RuntimeException e)
        {
            // Catching RuntimeException too means any parse failure inside SunEC, checked or not,
            // reaches the caller as InvalidKeyException with the cause attached.
            throw new InvalidKeyException("Invalid EC public key encoding", e);
        }
        w = k.getW();
        params = k.getParams();
    }

    ECPublicKey(ECPoint w, ECParameterSpec params) throws InvalidParameterSpecException
    {
        if (w == null || params == null)
            throw new InvalidParameterSpecException("EC public key needs a point and parameters");
        this.w = w;
        this.params = params;
    }

    public ECPoint getW()
    {
        return w;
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
        return "X.509";
    }

    public byte[] getEncoded()
    {
        try
        {
            return KeyFactory.getInstance("EC", "SunEC").generatePublic(new ECPublicKeySpec(w, params)).getEncoded();
        }
        catch (GeneralSecurityException | RuntimeException e)
        {
            // Null signals that SunEC refused the point or parameters, such as a curve it cannot
            // name.
            return null;
        }
    }
}
