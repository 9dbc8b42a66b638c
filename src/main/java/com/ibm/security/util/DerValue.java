/*
 * Reads one tag-length-value from a stream or byte array, or wraps a tag and contents given
 * directly. Typed getters check the tag and then interpret the contents, and toByteArray
 * re-encodes through DerOutputStream. getData returns a cached stream so that nested fields can be
 * read one after another, while toDerInputStream starts fresh each time.
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * One DER encoded value: a tag and its contents. The contents are read
 * field by field through {@link #getData()}.
 */
public class DerValue
{
    public static final byte tag_Integer = 0x02;
    public static final byte tag_Sequence = 0x30;

    static final byte tag_BitString = 0x03;
    static final byte tag_OctetString = 0x04;
    static final byte tag_ObjectId = 0x06;
    static final byte tag_PrintableString = 0x13;

    private final byte tag;
    private final byte[] value;
    private DerInputStream data;

    /** Reads one value (tag, length, contents) from the stream. */
    public DerValue(InputStream in) throws IOException
    {
        // Reads from the stream's current position and leaves later bytes unread, so several
        // values can be read in turn.
        this(in, false);
    }

    /** Decodes the one value that the array holds. */
    public DerValue(byte[] encoded) throws IOException
    {
        this(new ByteArrayInputStream(encoded), true);
    }

    public DerValue(byte tag, byte[] value)
    {
        this.tag = tag;
        // The contents are copied, so later changes to the caller's array do not reach this value.
        this.value = value.clone();
    }

    private DerValue(InputStream in, boolean whole) throws IOException
    {
        int t = in.read();
        if (t < 0)
            throw new IOException("DER value missing");
        tag = (byte)t;
        int len = in.read();
        if (len < 0)
            throw new IOException("DER length missing");
        // In the long form the low seven bits give how many length bytes follow, at most 3. For
        // example, 82 01 2C gives a length of 300.
        if (len > 0x80) {
            int n = len & 0x7f;
            if (n > 3)
                throw new IOException("DER length too long");
            len = 0;
            for (int i = 0; i < n; i++) {
                int b = in.read();
                if (b < 0)
                    throw new IOException("DER length truncated");
                len = (len << 8) | b;
            }
        } else if (len == 0x80) {
            // A lone 0x80 marks an indefinite length, which DER does not allow.
            throw new IOException("indefinite length is not DER");
        }
        value = new byte[len];
        int off = 0;
        // read may return fewer bytes than requested, so this loops until the contents are
        // complete or the stream ends.
        while (off < len) {
            int n = in.read(value, off, len - off);
            if (n < 0)
                throw new IOException("DER value truncated");
            off += n;
        }
        // Only the byte-array constructor sets whole, and it requires the array to hold exactly
        // one value.
        if (whole && in.read() >= 0)
            throw new IOException("extra data after the DER value");
    }

    public byte getTag()
    {
        return tag;
    }

    /** The contents as a stream; the same stream on every call. */
    public DerInputStream getData()
    {
        // The stream is created on the first call and then kept, so successive getData() reads
        // move through the fields in order. RSAPublicKey and EncryptedPrivateKeyInfo rely on this.
        if (data == null)
            data = new DerInputStream(value);
        return data;
    }

    /** A new stream over the contents. */
    public DerInputStream toDerInputStream()
    {
        return new DerInputStream(value);
    }

    /** The whole encoding: tag, length and contents. */
    public byte[] toByteArray() throws IOException
    {
        // The extra 6 bytes leave room for the tag and the length bytes.
        DerOutputStream out = new DerOutputStream(value.length + 6);
        out.putTagged(tag, value);
        return out.toByteArray();
    }

    public BigInteger getInteger() throws IOException
    {
        check(tag_Integer);
        if (value.length == 0)
            throw new IOException("empty DER integer");
        // BigInteger reads the contents as big-endian two's complement, so FF gives -1.
        return new BigInteger(value);
    }

    public ObjectIdentifier getOID() throws IOException
    {
        check(tag_ObjectId);
        return new ObjectIdentifier(value);
    }

    public String getPrintableString() throws IOException
    {
        check(tag_PrintableString);
        return new String(value, StandardCharsets.US_ASCII);
    }

    byte[] getValue()
    {
        // Returns the stored array itself, not a copy. Callers in this package that hand it out,
        // such as getOctetString, copy it first.
        return value;
    }

    void check(byte expected) throws IOException
    {
        if (tag != expected)
            throw new IOException("DER tag " + tag + " where " + expected + " was expected");
    }
}
