/*
 * Sets up an HMAC key generator by passing an entry from its string table and 64 to the
 * HmacKeyGenerator superclass, then rejects construction if IBMJCE.isVerified does not accept the
 * class.
 */
package com.ibm.crypto.provider;

/**
 * This is an implementation of the HmacSHA224 key generation algorithm.
 *
 */

public final class HmacSHA224KeyGenerator extends HmacKeyGenerator
{

    public HmacSHA224KeyGenerator()
    {
        // The superclass constructor runs before the check; strings is already filled, because the
        // static block runs at class initialization.
        super(strings[1], 64);
        if (!IBMJCE.isVerified(getClass()))
            throw new SecurityException(strings[0]);
    }
    private static final String[] strings;

    // Decodes the XOR-masked string table
    static
    {
        // Each character is XORed with one of five masks picked by its index modulo 5, then
        // interned.
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 36;
                        break;
                    case 1:
                        mask = 62;
                        break;
                    case 2:
                        mask = 6;
                        break;
                    case 3:
                        mask = 103;
                        break;
                    default:
                        mask = 25;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }
}
