/*
 * Checks that Krb5Debug prints only the categories that are set, for both text and byte arrays.
 * Every category is cleared before the checks and again afterwards, so the outcome does not depend
 * on what the constructor enabled.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class Krb5DebugTest {

    private static String printed(Runnable job) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            job.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    void printsOnlyTheCategoriesSet() {
        Krb5Debug debug = new Krb5Debug("test");
        // Starts from no categories, whatever the constructor enabled.
        debug.unset(Krb5Debug.ALL);
        try {
            assertEquals("", printed(() -> debug.out(Krb5Debug.KDC, "ticket granted")));
            debug.set(Krb5Debug.KDC);
            assertTrue(printed(() -> debug.out(Krb5Debug.KDC, "ticket granted")).contains("ticket granted"));
            // Bytes are printed as two-digit hex separated by spaces, so {1, 2, 3} gives "01 02
            // 03".
            assertTrue(printed(() -> debug.out(Krb5Debug.KDC, new byte[] { 1, 2, 3 })).contains("01 02 03"));
            assertEquals("", printed(() -> debug.out(Krb5Debug.CRYPTO, "key used")));
        } finally {
            // Leaves no category set, even if an assertion failed.
            debug.unset(Krb5Debug.ALL);
        }
    }
}
