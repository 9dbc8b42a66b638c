/*
 * Holds the components as an int array that is copied on construction. The byte-array constructor
 * decodes DER contents and getEncodedValue produces them, which lets DerValue and DerOutputStream
 * convert between this class and tagged values. equals and hashCode compare the components.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * An ASN.1 object identifier, as its list of components.
 */
public final class ObjectIdentifier
{
    private final int[] components;

    public ObjectIdentifier(int[] components)
    {
        this.components = components.clone();
    }

    /** Decodes the contents of a DER OBJECT IDENTIFIER. */
    ObjectIdentifier(byte[] encoded)
    {
        // Each byte ends at most one value, and the first value yields two components, so length +
        // 1 slots are enough. The array is trimmed to n afterwards.
        int[] c = new int[encoded.length + 1];
        int n = 0;
        long v = 0;
        for (int i = 0; i < encoded.length; i++) {
            // Seven bits come from each byte, and the high bit stays set while more bytes follow,
            // so 86 48 gives 6 * 128 + 72 = 840.
            v = (v << 7) | (encoded[i] & 0x7f);
            if ((encoded[i] & 0x80) == 0) {
                if (n == 0) {
                    // The first value packs the first two components. 42 gives 1 and 2, while 80
                    // or more means the first is 2, so 100 gives 2 and 20.
                    int first = v < 80 ? (int)(v / 40) : 2;
                    c[n++] = first;
                    c[n++] = (int)(v - 40 * first);
                } else {
                    c[n++] = (int)v;
                }
                v = 0;
            }
        }
        components = Arrays.copyOf(c, n);
    }

    /** The contents of the DER OBJECT IDENTIFIER. */
    byte[] getEncodedValue()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < components.length; i++) {
            long v = components[i];
            if (i == 0) {
                // the first two components share one value
                v = 40L * v + (components.length > 1 ? components[++i] : 0);
            }
            int shift = 0;
            // shift lands on the highest nonzero seven-bit group. 113549 has groups 6, 119 and 13,
            // written as 86 F7 0D with the continuation bit on all but the last byte.
            while ((v >>> (shift + 7)) != 0)
                shift += 7;
            for (; shift > 0; shift -= 7)
                out.write((int)(0x80 | ((v >>> shift) & 0x7f)));
            out.write((int)(v & 0x7f));
        }
        return out.toByteArray();
    }

    public boolean equals(Object o)
    {
        return o instanceof ObjectIdentifier && Arrays.equals(components, ((ObjectIdentifier)o).components);
    }

    public int hashCode()
    {
        return Arrays.hashCode(components);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < components.length; i++)
            sb.append(i == 0 ? "" : ".").append(components[i]);
        return sb.toString();
    }
}
