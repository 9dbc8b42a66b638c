/*
 * Keeps a private copy of the bytes and a read position. Each get method decodes the value at the
 * position and moves past it, and reset returns to the start. Typed reads check the tag through
 * DerValue and throw IOException on a mismatch.
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads DER values one after the other from a byte array.
 */
public class DerInputStream
{
    private final byte[] buf;
    private int pos;

    public DerInputStream(byte[] data)
    {
        buf = data.clone();
    }

    /** Reads the next value. */
    public DerValue getDerValue() throws IOException
    {
        ByteArrayInputStream in = new ByteArrayInputStream(buf, pos, buf.length - pos);
        DerValue v = new DerValue(in);
        // The value used buf.length - pos - in.available() bytes. With 10 bytes at pos 0 and a
        // 4-byte value, available() is 6, so pos becomes 4. A failed read throws before this line
        // and leaves pos unchanged.
        pos = buf.length - in.available();
        return v;
    }

    public ObjectIdentifier getOID() throws IOException
    {
        return getDerValue().getOID();
    }

    public BigInteger getInteger() throws IOException
    {
        return getDerValue().getInteger();
    }

    /** The bits of a BIT STRING, as whole bytes. */
    public byte[] getBitString() throws IOException
    {
        DerValue v = getDerValue();
        v.check(DerValue.tag_BitString);
        byte[] b = v.getValue();
        // The first content byte counts the unused bits, and only 0 is accepted, so contents 00 AB
        // CD give AB CD.
        if (b.length == 0 || b[0] != 0)
            throw new IOException("DER bit string is not whole bytes");
        byte[] bits = new byte[b.length - 1];
        System.arraycopy(b, 1, bits, 0, bits.length);
        return bits;
    }

    public byte[] getOctetString() throws IOException
    {
        DerValue v = getDerValue();
        v.check(DerValue.tag_OctetString);
        return v.getValue().clone();
    }

    /** The values inside the next SEQUENCE; startLen is the number expected. */
    public DerValue[] getSequence(int startLen) throws IOException
    {
        DerValue seq = getDerValue();
        seq.check(DerValue.tag_Sequence);
        // The whole sequence has already been consumed from this stream, and its members are read
        // from a separate stream over its contents.
        DerInputStream in = seq.toDerInputStream();
        // startLen only sets the list's initial size. The number of values read is not checked
        // against it.
        List<DerValue> values = new ArrayList<DerValue>(startLen);
        while (in.available() > 0)
            values.add(in.getDerValue());
        return values.toArray(new DerValue[values.size()]);
    }

    /** The number of bytes not yet read. */
    public int available()
    {
        return buf.length - pos;
    }

    /** Goes back to the first value. */
    public void reset()
    {
        pos = 0;
    }
}
