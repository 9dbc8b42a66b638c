/*
 * Collects bytes written to it in memory and, on flush, parses them as a password-protected
 * serialized key store image. It then hands the entries to a RACF object as one packed block of
 * records. The constructor checks and stores the target owner and name, so writes may follow.
 * flush reads a header, the replaced and new entry objects and a trailing hash, builds records
 * into a second buffer, and calls putRacfRecords unless the hash check fails. The buffer, the open
 * flag and the password are shared across calls; after close, write and flush both throw, and
 * message and trace texts come from a table built in the static initializer.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Vector;

/**
 * A successful flush resets the buffer, so a later flush with no new writes returns early without
 * calling RACF again.
 */
public class RACFOutputStream extends OutputStream
{
    /**
     * Must equal the int read right after the header tag in flush; any other value makes flush
     * reject the buffer.
     */
    private static final int MAGIC_NUMBER = -825308465;
    /**
     * Assigned once in the static initializer; flush compares the serialized header string against
     * it with equals.
     */
    private static final String HEADER_TAG;
    /**
     * Only this format version is accepted by flush.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * Holds every byte written since construction or the last successful flush; created by the
     * constructor, closed by close and reset by flush.
     */
    ByteArrayOutputStream buffer = null;

    /**
     * Charset used to turn owner, name and record strings into bytes; an unknown charset surfaces
     * as an IOException from the constructor or writeRecord.
     */
    private static String charsetName;
    private static String debugOption;
    /**
     * Every method tests this for null before building trace arguments, so no hex dumps or
     * argument arrays are made when it is null.
     */
    private static Debug debug;
    /**
     * Class name text passed to each trace call.
     */
    private static String sourceClass;

    /**
     * Set true only at the end of a successful constructor and cleared by close; write and flush
     * throw while it is false.
     */
    private boolean open = false;

    private String owner = null;
    private String name = null;
    private byte[] ownerBytes = null;
    private byte[] nameBytes = null;
    /**
     * Private copy of the caller's password, or a table text when none was given; it seeds the
     * digest and decrypts private keys.
     */
    private char[] password = null;

    private static final int DEFAULT_FLAG = 1;
    /**
     * Upper bound on the name's character count, checked in the constructor.
     */
    private static final int MAX_NAME_LENGTH = 237;
    /**
     * Upper bound on the owner's character count, checked after uppercasing.
     */
    private static final int MAX_OWNER_LENGTH = 8;

    /**
     * Table of 47 message, trace and algorithm texts, indexed by number throughout the class.
     */
    private static final String[] strings;

    static
    {
        // Filled by the state machine below, then published as strings.
        String[] a2 = new String[47];
        String headerTag = null;
        String s1 = "";
        int index = 0;
        // Starting state 46 makes the first pass produce the header tag. The default branch then
        // fills index 0, and each numbered state k stores index k+1 and moves to state k+1. States
        // -1 through 45 therefore fill indices 0 through 46 in order before the loop breaks.
        int state = 46;
        String[] a1 = a2;
decode:
        while (true)
        {
            // Each pass decodes one text; which slot it lands in depends only on state, not on the
            // text itself.
            String string = decodeString(prepareChars(s1));
            switch (state)
            {
            case 46:
                headerTag = string;
                s1 = ""; state = -1; break;
            case 45:
                a1[index] = string;
                break decode;
            case 44:
                a1[index] = string;  a1 = a2; index = 46; s1 = ""; state = 45; break;
            case 43:
                a1[index] = string;  a1 = a2; index = 45; s1 = ""; state = 44; break;
            case 42:
                a1[index] = string;  a1 = a2; index = 44; s1 = ""; state = 43; break;
            case 41:
                a1[index] = string;  a1 = a2; index = 43; s1 = ""; state = 42; break;
            case 40:
                a1[index] = string;  a1 = a2; index = 42; s1 = ""; state = 41; break;
            case 39:
                a1[index] = string;  a1 = a2; index = 41; s1 = ""; state = 40; break;
            case 38:
                a1[index] = string;  a1 = a2; index = 40; s1 = ""; state = 39; break;
            case 37:
                a1[index] = string;  a1 = a2; index = 39; s1 = ""; state = 38; break;
            case 36:
                a1[index] = string;  a1 = a2; index = 38; s1 = ""; state = 37; break;
            case 35:
                a1[index] = string;  a1 = a2; index = 37; s1 = ""; state = 36; break;
            case 34:
                a1[index] = string;  a1 = a2; index = 36; s1 = ""; state = 35; break;
            case 33:
                a1[index] = string;  a1 = a2; index = 35; s1 = ""; state = 34; break;
            case 32:
                a1[index] = string;  a1 = a2; index = 34; s1 = ""; state = 33; break;
            case 31:
                a1[index] = string;  a1 = a2; index = 33; s1 = ""; state = 32; break;
            case 30:
                a1[index] = string;  a1 = a2; index = 32; s1 = ""; state = 31; break;
            case 29:
                a1[index] = string;  a1 = a2; index = 31; s1 = ""; state = 30; break;
            case 28:
                a1[index] = string;  a1 = a2; index = 30; s1 = ""; state = 29; break;
            case 27:
                a1[index] = string;  a1 = a2; index = 29; s1 = ""; state = 28; break;
            case 26:
                a1[index] = string;  a1 = a2; index = 28; s1 = ""; state = 27; break;
            case 25:
                a1[index] = string;  a1 = a2; index = 27; s1 = ""; state = 26; break;
            case 24:
                a1[index] = string;  a1 = a2; index = 26; s1 = ""; state = 25; break;
            case 23:
                a1[index] = string;  a1 = a2; index = 25; s1 = ""; state = 24; break;
            case 22:
                a1[index] = string;  a1 = a2; index = 24; s1 = ""; state = 23; break;
            case 21:
                a1[index] = string;  a1 = a2; index = 23; s1 = ""; state = 22; break;
            case 20:
                a1[index] = string;  a1 = a2; index = 22; s1 = ""; state = 21; break;
            case 19:
                a1[index] = string;  a1 = a2; index = 21; s1 = ""; state = 20; break;
            case 18:
                a1[index] = string;  a1 = a2; index = 20; s1 = ""; state = 19; break;
            case 17:
                a1[index] = string;  a1 = a2; index = 19; s1 = ""; state = 18; break;
            case 16:
                a1[index] = string;  a1 = a2; index = 18; s1 = ""; state = 17; break;
            case 15:
                a1[index] = string;  a1 = a2; index = 17; s1 = ""; state = 16; break;
            case 14:
                a1[index] = string;  a1 = a2; index = 16; s1 = ""; state = 15; break;
            case 13:
                a1[index] = string;  a1 = a2; index = 15; s1 = ""; state = 14; break;
            case 12:
                a1[index] = string;  a1 = a2; index = 14; s1 = ""; state = 13; break;
            case 11:
                a1[index] = string;  a1 = a2; index = 13; s1 = ""; state = 12; break;
            case 10:
                a1[index] = string;  a1 = a2; index = 12; s1 = ""; state = 11; break;
            case 9:
                a1[index] = string;  a1 = a2; index = 11; s1 = ""; state = 10; break;
            case 8:
                a1[index] = string;  a1 = a2; index = 10; s1 = ""; state = 9; break;
            case 7:
                a1[index] = string;  a1 = a2; index = 9; s1 = ""; state = 8; break;
            case 6:
                a1[index] = string;  a1 = a2; index = 8; s1 = ""; state = 7; break;
            case 5:
                a1[index] = string;  a1 = a2; index = 7; s1 = ""; state = 6; break;
            case 4:
                a1[index] = string;  a1 = a2; index = 6; s1 = ""; state = 5; break;
            case 3:
                a1[index] = string;  a1 = a2; index = 5; s1 = ""; state = 4; break;
            case 2:
                a1[index] = string;  a1 = a2; index = 4; s1 = ""; state = 3; break;
            case 1:
                a1[index] = string;  a1 = a2; index = 3; s1 = ""; state = 2; break;
            case 0:
                a1[index] = string;  a1 = a2; index = 2; s1 = ""; state = 1; break;
            default:
                a1[index] = string;  a1 = a2; index = 1; s1 = ""; state = 0;
            }
        }
        // Both finals are assigned only after the loop, once every slot is filled.
        HEADER_TAG = headerTag;
        strings = a2;
        s1 = "";
        state = -1;
// A second, smaller state machine: the default branch and states 0, 1 and 2 assign in turn the
// charset name, the debug option, the Debug instance and the source class name.
loop:
        while (true)
        {
            String s0 = decodeString(prepareChars(s1));
            switch (state)
            {
            case 2:
                sourceClass = s0;
                break loop;
            case 1:
                // The trace object is looked up by this decoded text; the resulting debug value
                // gates all tracing in the class.
                debug = Debug.getInstance(s0);
                s1 = ""; state = 2; break;
            case 0:
                debugOption = s0;
                s1 = ""; state = 1; break;
            default:
                charsetName = s0;
                s1 = ""; state = 0; break;
            }
        }
    }

    /**
     * Validates and copies its arguments without touching any external store. The name must be
     * non-null with 1 to 237 characters, and the owner, after uppercasing, at most 8 (null becomes
     * empty). Each rule break is an IllegalArgumentException; an unknown charset becomes an
     * IOException.
     */
    public RACFOutputStream(String owner, String name, char[] password)
        throws java.io.IOException
    {
        if (debug != null)
        {
            // The password is masked in the trace arguments; only whether it was null can be seen.
            Object args[] = {owner, name, password == null ? null : "********"};
            debug.entry(16384L, sourceClass,
                        strings[33], args);
        }
        if (name == null) {
            IllegalArgumentException e =
                new IllegalArgumentException(strings[35]);
            if (debug != null) {
                debug.exception(16384L,
                                sourceClass, strings[33], e);
                debug.exit(16384L,
                           sourceClass, strings[33]);
            }
            throw e;
        }
        // Together with the next check this gives the accepted range 1 to 237 characters.
        if (name.length() < 1) {
            IllegalArgumentException e =
                new IllegalArgumentException(strings[34]);
            if (debug != null) {
                debug.exception(16384L,
                                sourceClass, strings[33], e);
                debug.exit(16384L,
                           sourceClass, strings[33]);
            }
            throw e;
        }
        if (name.length() > MAX_NAME_LENGTH) {
            IllegalArgumentException e =
                new IllegalArgumentException(strings[32]);
            if (debug != null) {
                debug.exception(16384L,
                                sourceClass, strings[33], e);
                debug.exit(16384L,
                           sourceClass, strings[33]);
            }
            throw e;
        }

        this.name = new String(name);

        if (password == null) {
            // Without a password a fixed table text is used instead, so createDigest and
            // KeyProtector always receive a non-null array.
            this.password = strings[31].toCharArray();
        } else {
            // The clone stops a caller who later clears or changes their own array from affecting
            // the digest or key decryption.
            this.password = password.clone();
        }

        if (owner == null) {
            // A null owner becomes the empty string, so ownerBytes is an empty array rather than
            // null when passed to putRecords.
            this.owner = new String("");
        } else {
            // the owner is always stored in uppercase
            this.owner = new String(owner.toUpperCase());
        }

        // Checked on the stored, uppercased form: an 8-character owner passes, a 9-character one
        // fails.
        if (this.owner.length() > MAX_OWNER_LENGTH) {
            IllegalArgumentException e =
                new IllegalArgumentException(strings[30]);
            if (debug != null) {
                debug.exception(16384L,
                                sourceClass, strings[33], e);
                debug.exit(16384L,
                           sourceClass, strings[33]);
            }
            throw e;
        }

        try {
            // Encoded once here and reused by putRacfRecords on every flush.
            ownerBytes = this.owner.getBytes(charsetName);
            nameBytes = this.name.getBytes(charsetName);
        } catch (java.io.UnsupportedEncodingException e) {
            IOException ioe = new IOException(strings[29] +
                                              e.getMessage(),
                                              e);
            if (debug != null) {
                debug.exception(16384L,
                                sourceClass, strings[33], e);
                debug.exception(16384L,
                                sourceClass, strings[33], ioe);
                debug.exit(16384L,
                           sourceClass, strings[33]);
            }
            throw ioe;
        }

        // Only from here on do write calls succeed.
        this.buffer = new ByteArrayOutputStream();
        this.open = true;
        if (debug != null) {
            debug.exit(16384L, sourceClass,
                       strings[33]);
        }
    }

    // override the write methods to write to a byte array
    // buffer.  Note the flush() method must be called in
    // order to generate the output to RACF.
    @Override
    public void write(int b) throws IOException {
        if (debug != null) {
            Object args[] = {b};
            debug.entry(16384L, sourceClass, strings[0], args);
        }
        if (!this.open) {
            IOException e = new IOException(strings[1]);
            if (debug != null) {
                debug.exception(16384L,
                                sourceClass, strings[0], e);
                debug.exit(16384L,
                           sourceClass, strings[0]);
            }
            throw e;
        }

        // ByteArrayOutputStream keeps only the low eight bits, so write(0x141) stores 0x41.
        this.buffer.write(b);
        if (debug != null) {
            debug.exit(16384L, sourceClass,
                       strings[0]);
        }
    }

    /**
     * Same open check as the single-byte form; the trace dumps the whole array as hex, and a null
     * array is traced as empty text.
     */
    @Override
    public void write(byte[] b) throws IOException {
        if (debug != null) {
            HexDumpEncoder hex = new HexDumpEncoder();
            String hs = null == b ? "" : hex.encodeBuffer(b);
            Object args[] = {hs};
            debug.entry(16384L, sourceClass, strings[0], args);
        }

        if (!this.open) {
            IOException e = new IOException(strings[1]);
            if (debug != null) {
                debug.exception(16384L,
                                sourceClass, strings[0], e);
                debug.exit(16384L,
                           sourceClass, strings[0]);
            }
            throw e;
        }

        this.buffer.write(b);
        if (debug != null) {
            debug.exit(16384L, sourceClass,
                       strings[0]);
        }
    }

    /**
     * Appends len bytes starting at off; bounds are checked by the byte array buffer, not here.
     * The trace dump shows the full array regardless of off and len.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (debug != null) {
            HexDumpEncoder hex = new HexDumpEncoder();
            String hs = null == b ? "" : hex.encodeBuffer(b);
            Object args[] = {hs, off, len};
            debug.entry(16384L, sourceClass, strings[0], args);
        }
        if (!this.open) {
            IOException e = new IOException(strings[1]);
            if (debug != null) {
                debug.exception(16384L,
                                sourceClass, strings[0], e);
                debug.exit(16384L,
                           sourceClass, strings[0]);
            }
            throw e;
        }

        this.buffer.write(b, off, len);
        if (debug != null) {
            debug.exit(16384L, sourceClass,
                       strings[0]);
        }
    }

    /**
     * A second call finds open false and only traces. Closing sends nothing anywhere, and since
     * flush then throws, any unflushed bytes can no longer be sent.
     */
    @Override
    public void close() throws IOException {
        if (debug != null) {
            debug.entry(16384L, sourceClass,
                        strings[46]);
        }
        // flush() needs to be called before close()
        if (this.open) {
            this.open = false;
            if (this.buffer != null) {
                this.buffer.close();
            }
        }
        if (debug != null) {
            debug.exit(16384L, sourceClass,
                       strings[46]);
        }
    }

    // override and perform the RACF update action.
    @Override
    public void flush() throws IOException {
        // Does the real work: parses the buffered bytes, rebuilds them as records and sends them
        // in one putRecords call. It throws on a closed stream and returns quietly when nothing
        // was written.
        if (debug != null) {
            debug.entry(16384L, sourceClass,
                        strings[40]);
        }
        if (!this.open) {
            IOException e = new IOException(strings[1]);
            if (debug != null) {
                debug.exception(16384L,
                                sourceClass, strings[40], e);
                debug.exit(16384L,
                           sourceClass, strings[40]);
            }
            throw e;
        }

        if (this.buffer == null) {
            IOException e = new IOException(strings[43]);
            if (debug != null) {
                debug.exception(16384L,
                                sourceClass, strings[40], e);
                debug.exit(16384L,
                           sourceClass, strings[40]);
            }
            throw e;
        }

        // there must be data to write before we perform the update
        if (this.buffer.size() == 0) {
            // no data to write
            if (debug != null) {
                debug.text(16384L,
                           sourceClass, strings[40],
                           strings[36]);
                debug.exit(16384L,
                           sourceClass, strings[40]);
            }
            return;
        }

        // write the buffer itself into an input stream
        ByteArrayInputStream input = 
            new ByteArrayInputStream(this.buffer.toByteArray());

        // we need a message digest to compare to what the user put in
        MessageDigest md = null;
        try {
            // The digest starts seeded with the password and a fixed suffix, so it must be created
            // before any byte of the buffer is read through it.
            md = this.createDigest(this.password);
        } catch (java.security.NoSuchAlgorithmException e) {
            IOException ioe = new IOException(strings[39] +
                                              e.getMessage(),
                                              e);
            if (debug != null) {
                debug.exception(16384L,
                                sourceClass, strings[40], e);
                debug.exception(16384L,
                                sourceClass, strings[40], ioe);
                debug.exit(16384L,
                           sourceClass, strings[40]);
            }
            throw ioe;
        }

        // read in the input stream, computing the digest
        // along the way
        ObjectInputStream in = null;
        // Every byte the object stream consumes passes through the digest; the header, each entry
        // and the trailing hash are all read from this one stream.
        try {
            in = new ObjectInputStream(new DigestInputStream(input, md));
        } catch (Exception e) {
            IOException ioeNew = new IOException(strings[41] +
                                                 e.getMessage(),
                                                 e);
            if (debug != null) {
                debug.exception(16384L,
                                sourceClass, strings[40], e);
                debug.exception(16384L,
                                sourceClass, strings[40], ioeNew);
                debug.exit(16384L,
                           sourceClass, strings[40]);
            }
            throw ioeNew;
        }

        String headerTag = null;
        int magic = 0;
        int version = 0;
        int replacedEntries = 0;
        int entries = 0;

        // Header layout: a serialized String tag, then four ints for magic, version, count of
        // replaced entries and count of new entries. Any read or cast failure becomes a single
        // IOException.
        try {
            headerTag = (String)in.readObject();
            magic = in.readInt();
            version = in.readInt();
            replacedEntries = in.readInt();
            entries = in.readInt();
        } catch (Exception e) {
            IOException ioeNew = new IOException(strings[37] +
                                                 e.getMessage(),
                                                 e);
            if (debug != null) {
                debug.exception(16384L,
                                sourceClass, strings[40], e);
                debug.exception(16384L,
                                sourceClass, strings[40], ioeNew);
                debug.exit(16384L,
                           sourceClass, strings[40]);
            }
            throw ioeNew;
        }

        // Example: 2 replaced and 3 new entries give totalCount 5; objects 0 and 1 go to
        // writeReplacedEntry, objects 2 to 4 go to writeEntryWithChain.
        int totalCount = replacedEntries + entries;

        // All three header checks must pass; otherwise nothing is sent and flush fails with
        // strings[45].
        if (magic == MAGIC_NUMBER &&
            version == FORMAT_VERSION &&
            headerTag.equals(HEADER_TAG))
        {
            // read each entry and write its record
            int i;
            Object obj = null;
            // Records are built in this separate buffer, so the input bytes and the outgoing block
            // never mix.
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bao);

            // writtenCerts holds every certificate already emitted as a record; chainedCerts
            // collects the non-leaf chain certificates of private key entries, to be added later.
            Vector writtenCerts = new Vector();
            Vector chainedCerts = new Vector();

            for (i = 0; i < totalCount; ++i) {
                if (debug != null) {
                    debug.text(16384L,
                               sourceClass, strings[40],
                               strings[38] + i + "");
                }
                try {
                    // Each entry is read as one whole serialized object; a class that cannot be
                    // resolved or a truncated stream stops the flush.
                    obj = in.readObject();
                } catch (Exception e) {
                    IOException ioeNew = new IOException(strings[44] +
                                                         e.getMessage(),
                                                         e);
                    if (debug != null) {
                        debug.exception(16384L,
                                        sourceClass, strings[40], e);
                        debug.exception(16384L,
                                        sourceClass, strings[40], ioeNew);
                        debug.exit(16384L,
                                   sourceClass, strings[40]);
                    }
                    throw ioeNew;
                }

                // Replaced entries come first in the stream, so position alone decides how each
                // object is handled.
                if (i < replacedEntries) {
                    this.writeReplacedEntry(obj, out);
                } else {
                    this.writeEntryWithChain(obj, out, writtenCerts, chainedCerts);
                }
            }

            byte[] hash = null;
            // The password is never null after construction, so the check hinges on totalCount: an
            // image with no entries skips hash verification and still reaches putRacfRecords with
            // zero counts.
            if (this.password != null && totalCount != 0) {
                // The digest covers the bytes pulled through the DigestInputStream so far; the
                // stored hash is then read as exactly hash.length further bytes.
                hash = md.digest();
                byte[] inputHash = new byte[hash.length];
                in.readFully(inputHash);
                // A single differing byte aborts the flush before any record reaches RACF, so a
                // wrong password or an altered image changes nothing.
                for (i = 0; i < hash.length; ++i) {
                    if (hash[i] != inputHash[i]) {
                        IOException ioeNew = new IOException(strings[42]);
                        if (debug != null) {
                            debug.exception(16384L,
                                            sourceClass, strings[40],
                                            ioeNew);
                            debug.exit(16384L,
                                       sourceClass, strings[40]);
                        }
                        throw ioeNew;
                    }
                }
            }

            // discard anything that may be in the buffer
            this.buffer.reset();

            // Chain certificates are handled after all entries, so any certificate already written
            // as an entry leaf, or earlier in this pass, is skipped.
            int newCertCount = this.writeNewCertificates(out, writtenCerts, chainedCerts);
            // Example: 3 new entries whose chains add 2 unseen certificates give addedRecords 5,
            // alongside the replaced count.
            this.putRacfRecords(bao, replacedEntries, entries + newCertCount);
        }
        else {
            IOException ioeNew = new IOException(strings[45]);
            if (debug != null) {
                debug.exception(16384L,
                                sourceClass, strings[40], ioeNew);
                debug.exit(16384L,
                           sourceClass, strings[40]);
            }
            throw ioeNew;
        }

        if (debug != null) {
            debug.exit(16384L, sourceClass,
                       strings[40]);
        }

        return;
    }

    /**
     * A replaced entry is sent as a type 0 record carrying only its owner and alias, with empty
     * certificate and key fields. Any object other than the two entry classes fails with an
     * IOException.
     */
    private void writeReplacedEntry(Object o, DataOutputStream out) throws IOException {
        if (debug != null) {
            Object args[] = {o, out};
            debug.entry(16384L, sourceClass, strings[24], args);
        }
        String owner = null;
        String name = null;

        if (o instanceof TrustedCertEntryRACF) {
            owner = ((TrustedCertEntryRACF)o).certOwner;
            name = ((TrustedCertEntryRACF)o).alias;
        }
        else if (o instanceof PrivateKeyEntryRACF) {
            owner = ((PrivateKeyEntryRACF)o).certOwner;
            name = ((PrivateKeyEntryRACF)o).alias;
        }
        else {
            IOException e =
                new IOException(strings[23]);
            if (debug != null) {
                debug.exception(16384L,
                                sourceClass, strings[24], e);
                debug.exit(16384L, sourceClass, strings[24]);
            }
            throw e;
        }

        this.writeRecord(out, 0, owner, name, null, null);

        if (debug != null) {
            debug.exit(16384L, sourceClass, strings[24]);
        }
    }

    /**
     * Turns one new entry into a record carrying the alias but no owner. A trusted certificate
     * entry becomes type 2 with its certificate bytes; a private key entry becomes type 8 with its
     * first chain certificate plus the decrypted key. The leaf goes into writtenCerts and chain
     * positions 1 onward into chainedCerts for writeNewCertificates.
     */
    private void writeEntryWithChain(Object o,
                                     DataOutputStream out,
                                     Vector writtenCerts,
                                     Vector chainedCerts)
        throws IOException
    {
        if (debug != null) {
            Object args[] = {o, out, writtenCerts, chainedCerts};
            debug.entry(16384L, sourceClass, strings[27], args);
        }

        String alias = null;
        int recordType = 2;
        // These defaults fit a trusted certificate with no chain, so the copy loop below runs only
        // for private key entries.
        int partialChainLen = 1;
        Certificate partialChain[] = null;
        Certificate certToLoad = null;
        byte[] encoded = null;
        byte[] encodedPrivateKey = null;
        PrivateKeyEntryRACF pker = null;

        if (o instanceof TrustedCertEntryRACF) {
            TrustedCertEntryRACF tcer = (TrustedCertEntryRACF)o;
            alias = tcer.alias;
            certToLoad = tcer.cert;
        }
        else if (o instanceof PrivateKeyEntryRACF) {
            pker = (PrivateKeyEntryRACF)o;
            recordType = 8;
            partialChainLen = pker.chain.length;
            alias = pker.alias;
            certToLoad = pker.chain[0];
            partialChain = pker.chain;
            // Decryption happens before anything for this entry is written, so a wrong password
            // fails here with the record block unchanged for this entry.
            encodedPrivateKey = this.decryptPrivateKey(pker.protectedKey);
        }
        else {
            IOException ioeNew = new IOException(strings[23]);
            if (debug != null) {
                debug.exception(16384L,
                                sourceClass, strings[27], ioeNew);
                debug.exit(16384L,
                           sourceClass, strings[27]);
            }
            throw ioeNew;
        }

        try {
            // For a private key entry this is the first certificate of its chain.
            encoded = certToLoad.getEncoded();
        } catch (java.security.cert.CertificateEncodingException cee) {
            IOException ioeNew = new IOException(strings[22] +
                                                 cee.getMessage(),
                                                 cee);
            if (debug != null) {
                debug.exception(16384L,
                                sourceClass, strings[27], cee);
                debug.exception(16384L,
                                sourceClass, strings[27], ioeNew);
                debug.exit(16384L,
                           sourceClass, strings[27]);
            }
            throw ioeNew;
        }
        // Added only after encoding succeeds.
        writtenCerts.add(certToLoad);

        // Starts at 1 because position 0 is written below as the entry's own certificate.
        for (int c=1; c<partialChainLen; ++c) {
            chainedCerts.add(partialChain[c]);
        }

        this.writeRecord(out, recordType, null, alias, encoded, encodedPrivateKey);

        if (debug != null) {
            debug.exit(16384L, sourceClass, strings[28]);
        }
    }

    /**
     * Rebuilds the stored encrypted private key info, recovers the key with the stream's password
     * through KeyProtector, and returns its encoded form, which writeRecord sends as is.
     * Unrecoverable key and unknown algorithm errors become IOExceptions with the cause attached.
     */
    private byte[] decryptPrivateKey(byte[] enc) throws IOException {
        if (debug != null) {
            // Unlike most traces here, the raw encrypted bytes are passed to the trace entry.
            debug.entry(16384L, sourceClass, strings[3], enc);
        }
        Key key = null;
        KeyProtector protector = new KeyProtector(this.password);
        try {
            key = protector.recover(new EncryptedPrivateKeyInfo(enc));
        }
        catch (java.security.UnrecoverableKeyException uke) {
            IOException ioeNew = new IOException(strings[2] +
                                                 uke.getMessage(),
                                                 uke);
            if (debug != null) {
                debug.exception(16384L,
                                sourceClass, strings[3], uke);
                debug.exception(16384L,
                                sourceClass, strings[3], ioeNew);
                debug.exit(16384L, sourceClass, strings[3]);
            }
            throw ioeNew;
        }
        catch (NoSuchAlgorithmException nsae) {
            IOException ioeNew = new IOException(strings[4] +
                                                 nsae.getMessage(),
                                                 nsae);
            if (debug != null) {
                debug.exception(16384L,
                                sourceClass, strings[3], nsae);
                debug.exception(16384L,
                                sourceClass, strings[3], ioeNew);
                debug.exit(16384L, sourceClass, strings[3]);
            }
            throw ioeNew;
        }
        byte[] encoded = key.getEncoded();
        if (debug != null) {
            debug.exit(16384L, sourceClass, strings[3]);
        }
        return encoded;
    }

    /**
     * Emits each chain certificate not yet in writtenCerts as a type 2 record with neither owner
     * nor name, and returns how many it wrote. Duplicates are found with Certificate.equals, which
     * compares encoded forms, so a certificate shared by two chains is written once.
     */
    private int writeNewCertificates(DataOutputStream out, Vector writtenCerts, Vector chainedCerts)
        throws IOException
    {
        if (debug != null) {
            Object[] args = {out, writtenCerts, chainedCerts};
            debug.entry(16384L, sourceClass, strings[21], args);
        }

        int count = 0;

        for (int i=0; i<chainedCerts.size(); ++i) {
            if (!writtenCerts.contains(chainedCerts.elementAt(i))) {
                ++count;
                // Adding it here also stops a later duplicate in chainedCerts from being written
                // twice.
                writtenCerts.add(chainedCerts.elementAt(i));

                Certificate cert = (Certificate)chainedCerts.elementAt(i);
                byte[] encoded = null;
                try {
                    encoded = cert.getEncoded();
            } catch (java.security.cert.CertificateEncodingException cee) {
                IOException ioeNew = new IOException(strings[22] +
                                                     cee.getMessage(),
                                                     cee);
                if (debug != null) {
                    debug.exception(16384L,
                                    sourceClass, strings[21], cee);
                    debug.exception(16384L,
                                    sourceClass, strings[21], ioeNew);
                    debug.exit(16384L, sourceClass, strings[21]);
                }
                throw ioeNew;
            }

                // Type 2 matches the record type used for trusted certificate entries.
                this.writeRecord(out, 2, null, null, encoded, null);
            }
        }

        if (debug != null) {
            debug.exit(16384L, sourceClass, strings[21], count);
        }

        return count;
    }

    /**
     * Record layout: five big-endian ints for type, owner length, name length, certificate length
     * and key length. Then follow the owner bytes, name bytes, certificate and key in that order,
     * each present only when its length is above zero. Example: alias ca1 with a 900-byte
     * certificate gives ints 2, 0, 3, 900, 0 followed by 903 bytes, 923 bytes in all.
     */
    private void writeRecord(DataOutputStream out,
                             int type,
                             String owner,
                             String name,
                             byte[] cert,
                             byte[] privateKey)
        throws IOException
    {
        if (debug != null) {
            Object[] args = {out, type, owner, name, cert,
                             privateKey == null ? null : "********"};
            debug.entry(16384L, sourceClass, strings[7], args);
        }

        // String lengths count characters, and exactly that many bytes are taken from each encoded
        // string below, so the header field and the body agree.
        int ownerLength = owner == null ? 0 : owner.length();
        int nameLength = name == null ? 0 : name.length();
        int certLength = cert == null ? 0 : cert.length;
        int privateKeyLength = privateKey == null ? 0 : privateKey.length;

        if (debug != null) {
            debug.text(16384L,
                       sourceClass, strings[7],
                       strings[9] +
                       name +
                       strings[13] +
                       type +
                       strings[5] +
                       owner +
                       strings[15] +
                       ownerLength +
                       strings[8] +
                       nameLength +
                       strings[14] +
                       certLength +
                       strings[11] +
                       privateKeyLength +
                       "");
        }

        out.writeInt(type);
        out.writeInt(ownerLength);
        out.writeInt(nameLength);
        out.writeInt(certLength);
        out.writeInt(privateKeyLength);
        if (ownerLength > 0) {
            try {
                out.write(owner.getBytes(charsetName), 0, owner.length());
            } catch (java.io.UnsupportedEncodingException e) {
                IOException ioe = new IOException(strings[12] +
                                                  owner +
                                                  strings[6] +
                                                  e.getMessage());
                if (debug != null) {
                    debug.exception(16384L, sourceClass, strings[7], e);
                    debug.exception(16384L, sourceClass, strings[7], ioe);
                    debug.exit(16384L, sourceClass, strings[7]);
                }
                throw ioe;
            }
        }
        if (nameLength > 0) {
            try {
                out.write(name.getBytes(charsetName), 0, name.length());
            } catch (java.io.UnsupportedEncodingException e) {
                IOException ioe = new IOException(strings[10] +
                                                  name +
                                                  strings[6] +
                                                  e.getMessage());
                if (debug != null) {
                    debug.exception(16384L, sourceClass, strings[7], e);
                    debug.exception(16384L, sourceClass, strings[7], ioe);
                    debug.exit(16384L, sourceClass, strings[7]);
                }
                throw ioe;
            }
        }
        if (certLength > 0) {
            out.write(cert, 0, cert.length);
        }
        if (privateKeyLength > 0) {
            out.write(privateKey, 0, privateKeyLength);
        }

        if (debug != null) {
            debug.exit(16384L, sourceClass, strings[7]);
        }
    }

    /**
     * Sends the whole record block in a single RACF.putRecords call, together with the encoded
     * owner and name from the constructor and the two record counts. A new RACF object is made per
     * call and put into debug mode when tracing is on.
     */
    private void putRacfRecords(ByteArrayOutputStream buffer,
                                 int replacedRecords,
                                 int addedRecords) throws IOException
    {
        if (debug != null) {
            Object[] args = {
                buffer,
                replacedRecords,
                addedRecords
            };
            debug.entry(16384L,
                        sourceClass, strings[26], args);
        }

        RACFResults results = new RACFResults();
        RACF racf = new RACF();
        if (debug != null) {
            racf.setDebug(true);
        }

        int rc = 0;
        try {
            racf.putRecords(results,
                         this.ownerBytes,
                         this.nameBytes,
                         replacedRecords,
                         addedRecords,
                         buffer.toByteArray());
        } catch (Exception e) {
            // Any exception from putRecords is wrapped, keeping it as the cause.
            IOException ioe =
                new IOException(strings[25] + e.getMessage(), e);
            if (debug != null) {
                debug.exception(16384L,
                                sourceClass, strings[26], e);
                debug.exception(16384L,
                                sourceClass, strings[26], ioe);
                debug.exit(16384L,
                           sourceClass, strings[26]);
            }
            throw ioe;
        }

        // Reached only when putRecords returned normally; the outcome it stored in results is
        // handled by RACFResults.checkResults.
        results.checkResults();
        if (debug != null)
            debug.exit(16384L,
                       sourceClass, strings[26]);
    }

    // we create our own message digest for the certificate file
    private MessageDigest createDigest(char[] password)
        throws java.security.NoSuchAlgorithmException,
               java.io.UnsupportedEncodingException
    {
        // Seeds the digest with the password and then a fixed table text, so the hash over the
        // image matches only when the same password and text were used to produce it.
        if (debug != null) {
            debug.entry(16384L, sourceClass, strings[16]);
        }
        MessageDigest md = null;
        try {
            // The algorithm is requested from a named provider first and, if that provider is
            // absent, from any installed one; a missing algorithm propagates to flush as
            // NoSuchAlgorithmException.
            md = MessageDigest.getInstance(strings[18], strings[17]);
        } catch (java.security.NoSuchProviderException nspe) {
            md = MessageDigest.getInstance(strings[18]);
        }

        // convert each password char into two big-endian bytes
        byte[] byteArray = new byte[2 * password.length];
        int i, b;
        // Example: the password Ab gives the bytes 0x00 0x41 0x00 0x62.
        for (i=0, b=0; i<password.length; ++i) {
            byteArray[b++] = (byte)(password[i] >> 8);
            byteArray[b++] = (byte)(password[i]);
        }
        md.update(byteArray);
        for (i=0; i<byteArray.length; ++i) {
            byteArray[i] = 0; // destroy the password
        }
        // The suffix is encoded with a charset named in the table; an unknown charset propagates
        // out of flush as UnsupportedEncodingException, which is an IOException.
        md.update(strings[20].getBytes(strings[19]));
        if (debug != null) {
            debug.exit(16384L, sourceClass, strings[16], md);
        }
        return md;
    }

    /**
     * Copies the text into a new char array; a text shorter than two characters also has its first
     * char XORed with 5 before decodeString sees it.
     */
    private static char[] prepareChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) c[0] ^= 5;
        return c;
    }

    /**
     * XORs each char in place with a five-entry table, cycling by index, and returns the interned
     * String, so repeated texts share one instance.
     */
    private static String decodeString(char[] c) {
        for (int i = 0, len = c.length; len > i; i++) {
            c[i] ^= (new byte[]
                     {0x17, 0x5a, 0x7, 0x56, 0x5})
                 [i%5];
        }
        return new String(c).intern();
    }
}
