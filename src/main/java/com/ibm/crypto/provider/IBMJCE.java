/*
 * Declares this package's JCA provider: the constructor registers each service as a
 * "Type.Algorithm" property mapped to a class name, which the JCA framework loads and instantiates
 * when getInstance asks this provider for that algorithm. Class names are not checked here, so a
 * wrong entry shows up only at lookup. isVerified compares a class's code source with the
 * provider's own.
 */
package com.ibm.crypto.provider;

import java.security.CodeSource;
import java.security.Provider;

/**
 * The provider: registers this package's services under their standard
 * names. Add it with {@code Security.addProvider(new IBMJCE())}.
 */
public final class IBMJCE extends Provider
{
    private static final long serialVersionUID = 1L;

    /**
     * Prefix for every class name below; the services must live in this package for the names to
     * resolve.
     */
    private static final String PACKAGE = "com.ibm.crypto.provider.";

    public IBMJCE()
    {
        super("IBMJCE", "1.0", "JCA provider: ciphers, MACs, key generators and factories, signatures, "
                + "key agreement, parameters and a key store");

        // Mac services: each class is created when Mac.getInstance asks this provider for that
        // name.
        put("Mac.HmacMD2", PACKAGE + "HmacMD2");
        put("Mac.HmacSHA1", PACKAGE + "HmacSHA1");
        put("Mac.HmacSHA224", PACKAGE + "HmacSHA224");
        put("Mac.HmacSHA256", PACKAGE + "HmacSHA256");
        put("Mac.HmacSHA384", PACKAGE + "HmacSHA384");
        put("Mac.HmacSHA512", PACKAGE + "HmacSHA512");

        // KeyGenerator.getInstance looks these up by the part after the dot, so that part is the
        // algorithm name callers pass.
        put("KeyGenerator.HmacMD2", PACKAGE + "HmacMD2KeyGenerator");
        put("KeyGenerator.HmacMD5", PACKAGE + "HmacMD5KeyGenerator");
        put("KeyGenerator.HmacSHA1", PACKAGE + "HmacSHA1KeyGenerator");
        put("KeyGenerator.HmacSHA224", PACKAGE + "HmacSHA224KeyGenerator");
        put("KeyGenerator.HmacSHA256", PACKAGE + "HmacSHA256KeyGenerator");
        put("KeyGenerator.HmacSHA384", PACKAGE + "HmacSHA384KeyGenerator");
        put("KeyGenerator.HmacSHA512", PACKAGE + "HmacSHA512KeyGenerator");
        put("KeyGenerator.Blowfish", PACKAGE + "BlowfishKeyGenerator");
        put("KeyGenerator.ARCFOUR", PACKAGE + "ARCFOURKeyGenerator");
        put("KeyGenerator.SEAL", PACKAGE + "SealKeyGenerator");
        put("KeyGenerator.DESede", PACKAGE + "DESedeKeyGenerator");
        put("KeyGenerator.TlsRsaPremasterSecret", PACKAGE + "TlsRsaPremasterSecretGenerator");

        // Cipher entries name only the algorithm; with no mode or padding attributes registered, a
        // transformation such as "AES/CBC/PKCS5Padding" falls back to the plain "AES" entry and
        // the cipher class is then asked to set the mode and padding itself.
        put("Cipher.SEAL", PACKAGE + "Seal");
        put("Cipher.AES", PACKAGE + "AESCipher");
        put("Cipher.AESWrap", PACKAGE + "AESWrapCipher");
        put("Cipher.DES", PACKAGE + "DESCipher");
        put("Cipher.DESede", PACKAGE + "DESedeCipher");
        put("Cipher.Blowfish", PACKAGE + "BlowfishCipher");
        put("Cipher.PBEWithMD5AndTripleDES", PACKAGE + "PBEWithMD5AndTripleDESCipher");
        put("Cipher.PBEWithMD2AndDES", PACKAGE + "PBEWithMD2AndDESCipher");
        put("Cipher.PBEWithMD5AndDES", PACKAGE + "PBEWithMD5AndDESCipher");
        put("Cipher.PBEWithSHA1AndDES", PACKAGE + "PBEWithSHA1AndDESCipher");
        put("Cipher.PBEWithMD2AndTripleDES", PACKAGE + "PBEWithMD2AndTripleDESCipher");
        put("Cipher.PBEWithSHA1AndTripleDES", PACKAGE + "PBEWithSHA1AndTripleDESCipher");
        put("Cipher.MARS", PACKAGE + "Mars");
        put("Cipher.ElGamal", PACKAGE + "ELGamalCipher");

        put("AlgorithmParameterGenerator.DH", PACKAGE + "DHParameterGenerator");
        put("AlgorithmParameterGenerator.DSA", PACKAGE + "DSAParameterGenerator");

        put("AlgorithmParameters.Blowfish", PACKAGE + "BlowfishParameters");
        put("AlgorithmParameters.DESede", PACKAGE + "DESedeParameters");
        put("AlgorithmParameters.DSA", PACKAGE + "DSAParameters");
        put("AlgorithmParameters.PBM", PACKAGE + "PBMParameters");

        put("SecretKeyFactory.PKCS5DerivedKey", PACKAGE + "PKCS5DerivedKeyFactory");

        // No aliases or object identifiers are registered, so only these names, compared without
        // regard to case, resolve.
        put("KeyFactory.DSA", PACKAGE + "DSAKeyFactory");
        put("KeyFactory.DH", PACKAGE + "DHKeyFactory");
        put("KeyFactory.EC", PACKAGE + "ECKeyFactory");

        put("KeyPairGenerator.DH", PACKAGE + "DHKeyPairGenerator");
        put("KeyPairGenerator.RSA", PACKAGE + "RSAKeyPairGenerator");

        put("KeyAgreement.DH", PACKAGE + "DHKeyAgreement");
        put("KeyAgreement.ECDH", PACKAGE + "ECDHKeyAgreement");

        put("Signature.NONEwithDSA", PACKAGE + "DatawithDSA");
        put("Signature.SHA1withDSA", PACKAGE + "SHA1withDSA");
        put("Signature.SHA1withECDSA", PACKAGE + "SHA1withECDSA");
        put("Signature.SHA3withECDSA", PACKAGE + "SHA3withECDSA");
        put("Signature.SHA5withECDSA", PACKAGE + "SHA5withECDSA");

        // The key store type callers pass to KeyStore.getInstance.
        put("KeyStore.JCERACFKS", PACKAGE + "JceRACFKeyStore");
    }

    /**
     * The check that every service makes when it is created: true only for a
     * class that this provider's own code source loaded.
     */
    static boolean isVerified(Class<?> c)
    {
        // Both code sources must be present and equal, so a class with no code source, or a
        // provider loaded without one, is never verified.
        CodeSource own = IBMJCE.class.getProtectionDomain().getCodeSource();
        return own != null && c != null && own.equals(c.getProtectionDomain().getCodeSource());
    }
}
