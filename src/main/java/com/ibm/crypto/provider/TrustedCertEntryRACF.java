/*
 * A plain serializable record with package-visible, unchecked fields, filled and read by the key
 * store code.
 */
package com.ibm.crypto.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A trusted certificate entry of JceRACFKeyStore.
 */
final class TrustedCertEntryRACF implements Serializable {

    private static final long serialVersionUID = 1L;

    String alias;
    /** the RACF owner of the certificate; null for an entry made here */
    String certOwner;
    Date date;
    Certificate cert;
}
