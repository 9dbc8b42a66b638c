/*
 * As a PrivilegedAction, run can be passed to AccessController.doPrivileged, so the property read
 * uses this code's permissions.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the Kerberos debug configuration (the system property
 * com.ibm.security.krb5.Krb5Debug) for Krb5Debug; null when it is unset.
 */
class GetDebugConfigAction implements PrivilegedAction<String> {

    public String run() {
        return System.getProperty("com.ibm.security.krb5.Krb5Debug");
    }
}
