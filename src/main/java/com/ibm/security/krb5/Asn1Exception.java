/*
 * Exception type for ASN.1 errors that carries an integer error code together with a single
 * message string. The static initializer builds that string once, when the class loads, by
 * XOR-masking a character array position by position, and every instance passes that same string
 * to KrbException.
 */
package com.ibm.security.krb5;

/**
 * The exception for ASN1 errors.
 *
 */

public class Asn1Exception extends KrbException {

    /**
     * Fixed serialization version for this exception type.
     */
    private static final long serialVersionUID = -1976048972908891791L;
    /**
     * One string shared by every instance, assigned exactly once by the static initializer below.
     */
    private static final String message;
    static {
        {
            // decode the obfuscated message text
            char ac[] = "".toCharArray();
            int j = ac.length;
            // j does two jobs: it is the loop bound and also a scratch value inside each case.
            for(int i = 0; j > i;)
            {
                // The mask byte is chosen by position modulo 5, so the five keys repeat across the
                // array; for example, index 6 gives 6 % 5 = 1 and is masked with 67.
                switch(i % 5)
                {
                case 0:
                    j = ac[i];
                    byte byte0 = 12;
					ac[i] = (char)(j ^ byte0);
                    break;

                case 1:
                    j = ac[i];
                    byte byte1 = 67;
					ac[i] = (char)(j ^ byte1);
                    break;

                case 2:
                    j = ac[i];
                    byte byte2 = 76;
					ac[i] = (char)(j ^ byte2);
                    break;

                case 3:
                    j = ac[i];
                    byte byte3 = 62;
					ac[i] = (char)(j ^ byte3);
                    break;

                default:
                    j = ac[i];
                    byte byte4 = 83;
					ac[i] = (char)(j ^ byte4);
                    break;
                }
                i++;
                // Each case overwrote j with a character code, so j must be reset to the length
                // here, or the next loop test would compare i against that code.
                j = ac.length;
            }

            // Interning makes the stored message the pooled canonical String instance.
            String s = new String(ac).intern();
            message = s;
        }
    }

    /**
     * Constructs an Asn1Exception with the specified error code.
     * @param ec the error code.
     */
    public Asn1Exception(int ec) {
        // Every instance gets the same shared message; only the error code differs between
        // instances.
        super(Asn1Exception.message, ec);
    }
}
