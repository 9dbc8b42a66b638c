/*
 * Checks that Debug prints a message only when its category is set. The helper captures System.out
 * while a job runs. A Debug made from an empty BitSet starts silent, and the no-argument
 * constructor shows the application category but not the wrap category.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.BitSet;

import org.junit.jupiter.api.Test;

class DebugTest {

    /**
     * System.out is put back in finally, so a job that throws cannot leave output redirected.
     */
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
        Debug debug = new Debug(new BitSet());
        assertEquals("", printed(() -> debug.out(Debug.OPTS_CAT_CONTEXT, "context established")));
        debug.set(Debug.OPTS_CAT_CONTEXT);
        assertTrue(printed(() -> debug.out(Debug.OPTS_CAT_CONTEXT, "context established"))
                .contains("context established"));
        assertEquals("", printed(() -> debug.out(Debug.OPTS_CAT_MIC, "mic computed")));
    }

    @Test
    void showsApplicationMessagesWhenNoOptionsAreGiven() {
        // With no options, only application messages print; wrap messages stay silent.
        Debug debug = new Debug();
        assertTrue(printed(() -> debug.out(Debug.OPTS_CAT_APPLICATION, "hello")).contains("hello"));
        assertEquals("", printed(() -> debug.out(Debug.OPTS_CAT_WRAP, "wrapped")));
    }
}
