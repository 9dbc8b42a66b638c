/*
 * A plain holder of one key-ring entry's fields with no behaviour of its own; whoever builds it
 * sets each field directly, and readers must cope with any field left unset.
 */
package com.ibm.crypto.provider;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A key entry of a RACF key ring, as RACFInputStream collects it: the key,
 * protected by KeyProtector, with its certificate chain and RACF key type.
 */
final class HWKeyEntry {

    String alias;
    /** the RACF owner of the certificate */
    String certOwner;
    Date date;
    /** the bytes of KeyProtector.protect */
    byte[] protectedKey;
    X509Certificate[] chain;
    int keyType;
}
