/*
 * Collects encoded values in the inherited byte array. Each put method turns its argument into
 * contents and hands it to putTagged, which writes tag, length and contents. Nested values are
 * built in a separate stream and then written as one value with write(tag, stream).
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Writes DER values one after the other.
 */
public class DerOutputStream extends ByteArrayOutputStream
{
    public DerOutputStream()
    {
        super();
    }

    public DerOutputStream(int size)
    {
        super(size);
    }

    public void putOID(ObjectIdentifier oid) throws IOException
    {
        putTagged(DerValue.tag_ObjectId, oid.getEncodedValue());
    }

    public void putInteger(BigInteger i) throws IOException
    {
        // toByteArray gives the minimal two's-complement form that a DER INTEGER needs; for
        // example, 128 becomes 00 80.
        putTagged(DerValue.tag_Integer, i.toByteArray());
    }

    public void putDerValue(DerValue v) throws IOException
    {
        write(v.toByteArray());
    }

    /** Writes whole bytes as a BIT STRING. */
    public void putBitString(byte[] bits) throws IOException
    {
        // The leading zero byte says that no bits of the last byte are unused.
        byte[] b = new byte[bits.length + 1];
        System.arraycopy(bits, 0, b, 1, bits.length);
        putTagged(DerValue.tag_BitString, b);
    }

    public void putOctetString(byte[] octets) throws IOException
    {
        putTagged(DerValue.tag_OctetString, octets);
    }

    public void putPrintableString(String s) throws IOException
    {
        putTagged(DerValue.tag_PrintableString, s.getBytes(StandardCharsets.US_ASCII));
    }

    public void putSequence(DerValue[] values) throws IOException
    {
        DerOutputStream seq = new DerOutputStream();
        for (int i = 0; i < values.length; i++)
            seq.putDerValue(values[i]);
        write(DerValue.tag_Sequence, seq);
    }

    /** Writes what the other stream holds as the contents of one value. */
    public void write(byte tag, DerOutputStream contents) throws IOException
    {
        putTagged(tag, contents.toByteArray());
    }

    void putTagged(byte tag, byte[] contents)
    {
        write(tag);
        int len = contents.length;
        if (len < 0x80) {
            write(len);
        } else {
            // n is the fewest bytes that can hold len. For example, 200 gives 81 C8, and 300
            // (0x12C) gives 82 01 2C.
            int n = len > 0xffff ? (len > 0xffffff ? 4 : 3) : (len > 0xff ? 2 : 1);
            write(0x80 | n);
            // write(int) keeps only the low eight bits, so each shift yields one length byte, high
            // byte first.
            for (int i = n - 1; i >= 0; i--)
                write(len >>> (8 * i));
        }
        write(contents, 0, len);
    }
}
