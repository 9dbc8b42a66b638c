/*
 * Sets up the shared HMAC key generator by passing one entry of a two-entry static string table
 * and the value 128 to the HmacKeyGenerator constructor. Construction then fails with a
 * SecurityException unless IBMJCE.isVerified accepts this class.
 */
package com.ibm.crypto.provider;

public final class HmacSHA384KeyGenerator
extends HmacKeyGenerator {
    public HmacSHA384KeyGenerator() {
        super(stringTable[1], 128);
        if (!IBMJCE.isVerified(getClass())) {
            throw new SecurityException(stringTable[0]);
        }
    }
    private static final String stringTable[];
    static {
        // Two passes fill the table: the first stores slot 0 and moves STI to 0, and the second
        // stores slot 1 and leaves the loop. Each character is XORed with a value chosen by its
        // position modulo 5.
        String ST[] = new String[2];
        int SI = 0;
        int STI = -1;
Outer:
        while (true) {
            String str;
            int len;
            char dca[];
            String s = "";
            // decode the entry with the table key
            dca = s.toCharArray();
            len = dca.length;
            for (int l=0; l<len; l++) {
                switch (l%5) {
                case 0:
                    dca[l] = (char)(dca[l] ^ 96);
                    break;
                case 1:
                    dca[l] = (char)(dca[l] ^ 99);
                    break;
                case 2:
                    dca[l] = (char)(dca[l] ^ 119);
                    break;
                case 3:
                    dca[l] = (char)(dca[l] ^ 104);
                    break;
                case 4:
                    dca[l] = (char)(dca[l] ^ 33);
                    break;
                }
            }
            s = new String(dca).intern();
            switch (STI) {
                default:
                  str = s;
                  ST[SI] = str;
                  SI = 1;
                  STI = 0;
                  continue;
                case 0:
                  str = s;
                  ST[SI] = str;
                  break Outer;
            }
        }
        stringTable = ST;
    }
}
