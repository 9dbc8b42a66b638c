/*
 * Stores the two values exactly as given, without copying or checking them, and always reports the
 * algorithm as RSA.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;

/**
 * An RSA private key without the CRT parts: the modulus and the private
 * exponent. It has no encoding, so JceRACFKeyStore, which names it, cannot
 * protect it.
 */
final class RSAPrivateKey implements java.security.interfaces.RSAPrivateKey {

    private static final long serialVersionUID = 1L;

    private final BigInteger modulus;
    private final BigInteger privateExponent;

    RSAPrivateKey(BigInteger modulus, BigInteger privateExponent) {
        this.modulus = modulus;
        this.privateExponent = privateExponent;
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getPrivateExponent() {
        return privateExponent;
    }

    public String getAlgorithm() {
        return "RSA";
    }

    /**
     * A null format together with a null encoding means the key has no external form, so code that
     * needs its bytes must handle a null result from getEncoded.
     */
    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }
}
