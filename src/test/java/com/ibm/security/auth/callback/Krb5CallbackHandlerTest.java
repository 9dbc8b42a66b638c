/*
 * Drives Krb5CallbackHandler with System.in and System.out replaced, and restores them after each
 * test. Names, passwords and text are each read from their own input, one line at a time. Text
 * output callbacks are printed to System.out. A callback of unknown type fails the whole handle
 * call.
 */
package com.ibm.security.auth.callback;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class Krb5CallbackHandlerTest {

    /**
     * The original streams are kept here so that restore can put them back after each test.
     */
    private final InputStream in = System.in;
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    private final Krb5CallbackHandler handler = new Krb5CallbackHandler();

    @AfterEach
    void restore() {
        System.setIn(in);
        System.setOut(out);
        System.setErr(err);
    }

    // each callback reads System.in through its own reader, so each gets its own input here
    private void handle(String input, Callback... callbacks) throws Exception {
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        // Anything the handler writes to System.err goes into a buffer that is discarded.
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        handler.handle(callbacks);
    }

    @Test
    void fillsNamePasswordAndText() throws Exception {
        NameCallback name = new NameCallback("name: ");
        PasswordCallback password = new PasswordCallback("password: ", false);
        TextInputCallback text = new TextInputCallback("realm: ");
        handle("alice\n", name);
        // The CRLF ending is removed, and "rest" on the next line is not read into the password.
        handle("s3cret\r\nrest\n", password);
        handle("EXAMPLE.COM\n", text);
        assertEquals("alice", name.getName());
        assertArrayEquals("s3cret".toCharArray(), password.getPassword());
        assertEquals("EXAMPLE.COM", text.getText());
    }

    @Test
    void leavesPasswordUnsetAtEndOfInput() throws Exception {
        PasswordCallback password = new PasswordCallback("password: ", false);
        handle("", password);
        // With no line to read, the password is left null rather than set to empty.
        assertNull(password.getPassword());
    }

    @Test
    void printsTextOutput() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        handle("", new TextOutputCallback(TextOutputCallback.WARNING, "ticket expires soon"));
        assertTrue(printed.toString().contains("ticket expires soon"));
    }

    @Test
    void refusesAnUnknownCallback() {
        Callback unknown = new Callback() { };
        // The name callback comes before the unknown one, yet the call as a whole still throws.
        assertThrows(UnsupportedCallbackException.class,
                () -> handle("alice\n", new NameCallback("name: "), unknown));
    }
}
