/*
 * A plain serializable record whose fields are package-visible and unchecked, so any field may be
 * null unless the code that builds the entry sets it.
 */
package com.ibm.crypto.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A private key entry of JceRACFKeyStore: the key, protected by
 * KeyProtector, with its certificate chain.
 */
final class PrivateKeyEntryRACF implements Serializable {

    private static final long serialVersionUID = 1L;

    String alias;
    /** the RACF owner of the certificate; null for an entry made here */
    String certOwner;
    Date date;
    /** the DER encoding of the EncryptedPrivateKeyInfo */
    byte[] protectedKey;
    Certificate[] chain;
}
