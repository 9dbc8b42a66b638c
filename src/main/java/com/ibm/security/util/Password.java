/*
 * Collects raw bytes up to the line end and only then decodes them, so a multi-byte character is
 * never split.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads a password from an input stream.
 */
public class Password {

    /**
     * Reads one line of characters (in the platform charset), without its
     * line end. Reads byte by byte so that nothing after the line is taken
     * from the stream.
     *
     * @return the characters, or null when the input ends before any
     */
    public static char[] readPassword(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            line.write(c);
        // An empty line returns an empty array, and null is returned only when input ends before
        // any byte is read.
        if (c == -1 && line.size() == 0)
            return null;
        byte[] bytes = line.toByteArray();
        int n = bytes.length;
        // A trailing carriage return is dropped, so "pw\r\n" and "pw\n" give the same password.
        if (n > 0 && bytes[n - 1] == '\r')
            n--;
        CharBuffer cb = Charset.defaultCharset().decode(ByteBuffer.wrap(bytes, 0, n));
        char[] password = Arrays.copyOfRange(cb.array(), cb.position(), cb.limit());
        // The byte array and the decoder's char array are overwritten once the characters have
        // been copied out.
        Arrays.fill(bytes, (byte) 0);
        Arrays.fill(cb.array(), ' ');
        return password;
    }
}
