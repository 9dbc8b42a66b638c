/*
 * Carries the Kerberos code in a final field that only the constructor sets, alongside the usual
 * exception message and cause handling inherited from Exception.
 */
package com.ibm.security.krb5;

/**
 * The base exception for Kerberos errors: a message and the Kerberos
 * error code that goes with it.
 */
public class KrbException extends Exception {

    private static final long serialVersionUID = 1L;

    /** the Kerberos error code */
    private final int errorCode;

    /**
     * Constructs a KrbException with a message and an error code.
     * @param message the detail message.
     * @param errorCode the Kerberos error code.
     */
    public KrbException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
}
