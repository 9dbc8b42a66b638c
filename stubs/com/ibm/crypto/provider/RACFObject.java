package com.ibm.crypto.provider;

/**
 * Stand-in for one entry of a RACF key ring, as the RACF stand-in would hand
 * it on; that stand-in holds no rings, so none is made.
 */
final class RACFObject {

    private byte[] cert;
    private int usage;
    private int keyLength;
    private int keyType;
    private byte[] key;
    private String certOwner;

    /** The DER encoding of the certificate. */
    byte[] getCert() {
        return cert;
    }

    /** 2 for a trusted certificate, 8 for a certificate with its private key. */
    int getUsage() {
        return usage;
    }

    int getKeyLength() {
        return keyLength;
    }

    int getKeyType() {
        return keyType;
    }

    /** The PKCS#8 encoding of the private key. */
    byte[] getKey() {
        return key;
    }

    String getCertOwner() {
        return certOwner;
    }
}
