/*
 * As a PrivilegedAction, run can be passed to AccessController.doPrivileged, so the property read
 * uses this code's permissions.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the GSS debug options (the system property com.ibm.security.jgss.debug)
 * for Debug; null when it is unset.
 */
class GetDebugOptionsAction implements PrivilegedAction<String> {

    public String run() {
        return System.getProperty("com.ibm.security.jgss.debug");
    }
}
