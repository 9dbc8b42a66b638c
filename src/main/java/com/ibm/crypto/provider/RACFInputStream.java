/*
 * Builds a complete keystore image from the certificates and keys of a RACF key ring when the
 * stream is constructed, then serves that image as a read-only byte stream. The constructor calls
 * collectEntries, which asks RACF for the ring's records, turns each record into a key entry or a
 * trusted certificate entry through getEntry, and rebuilds each key entry's certificate chain from
 * the certificates found in the same ring. The entries are then serialized through a
 * DataOutputStream that feeds a byte buffer and a password-keyed digest made by createDigest, and
 * the digest is appended last. The read methods only copy from the finished data array and advance
 * the shared current offset; mark and reset are not supported.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The stream's whole content is built in the constructor; after that only current changes, so
 * reads never go back to RACF.
 */
public class RACFInputStream extends InputStream {
    /**
     * First int written to the image; together with VERSION_2 and the entry count it forms the
     * 12-byte header in front of the first entry.
     */
    private static final int JCERACFKS_MAGIC = 0xCECECACF;
    private static final int VERSION_2 = 2;
    /**
     * Entries returned by collectEntries, in the order they are written; each one is an HWKeyEntry
     * or a TrustedCertEntryRACF.
     */
    Vector entries = null;
    /**
     * Buffer that receives the serialized image; data is a snapshot of it, taken after the digest
     * has been written.
     */
    ByteArrayOutputStream baos = null;
    /**
     * Writes big-endian primitives into baos, through a DigestOutputStream when a password is
     * present, so every header and entry byte is also hashed.
     */
    DataOutputStream dos = null;
    /**
     * Finished image served by the read methods; it stays null when no ring name is given, and the
     * constructor then throws.
     */
    byte[] data = null;
    /**
     * Index of the next byte of data to return; only the read methods advance it, and nothing
     * moves it back.
     */
    int current = 0;
    /**
     * RACF accessor created by the constructor, with tracing switched on when debug is set;
     * collectEntries uses its own local instance instead.
     */
    RACF racf = null;
    /**
     * Set by the constructor before collectEntries runs; getEntry parses each record's certificate
     * with it, so getEntry needs this field set first.
     */
    CertificateFactory cf = null;
    /**
     * Set once by the static initializer's second decoding loop; every trace call below runs only
     * when it is non-null.
     */
    private static Debug debug;
    private static String className;
    /**
     * Table of 61 decoded strings used as trace method names, messages, and algorithm, provider
     * and charset names; each index is fixed by the order in which the static initializer decodes
     * them.
     */
    private static final String[] encodedStrings;
    static {
        // Slot i receives the i-th string decoded by the loop below, for i from 0 to 60.
        String[] tempObjectARRAY = new String[61];
        String strName = new String("");
        int count = -1;
        boolean doContinue = true;
        // Each pass decodes the current string, stores it in the slot chosen by count and resets
        // strName for the next one; the pass with count 59 fills slot 60 and then runs the second
        // loop.
        while (doContinue) {
            char[] temp = strName.toCharArray();

            // Decode string
            if (temp.length < 2)
                temp[0] ^= 'G';
            // Each character is XORed with a key character chosen by its index modulo 5, so the
            // key repeats every five characters, and applying the same XOR again restores the
            // input.
            int length = temp.length, idx;
            for (idx = 0; idx < length; idx++)
                temp[idx] ^= idx % 5 == 0 ? '-'
                        : (idx % 5 == 1 ? 'i' : (idx % 5 == 2 ? '5'
                                : (idx % 5 == 3 ? '+' : 'G')));
            // Interning makes equal decoded strings share one instance.
            strName = new String(temp).intern();

            // Update String arrays with decoded Strings
            switch (count) {
            // count starts at -1, so the first decoded string reaches the default branch and goes
            // into slot 0; each case then stores into slot count+1 and advances count.
            default:
                tempObjectARRAY[0] = strName;
                strName = "";
                count = 0;
                break;
            case 0:
                tempObjectARRAY[1] = strName;
                strName = "";
                count = 1;
                break;
            case 1:
                tempObjectARRAY[2] = strName;
                strName = "";
                count = 2;
                break;
            case 2:
                tempObjectARRAY[3] = strName;
                strName = "";
                count = 3;
                break;
            case 3:
                tempObjectARRAY[4] = strName;
                strName = "";
                count = 4;
                break;
            case 4:
                tempObjectARRAY[5] = strName;
                strName = "";
                count = 5;
                break;
            case 5:
                tempObjectARRAY[6] = strName;
                strName = "";
                count = 6;
                break;
            case 6:
                tempObjectARRAY[7] = strName;
                strName = "";
                count = 7;
                break;
            case 7:
                tempObjectARRAY[8] = strName;
                strName = "";
                count = 8;
                break;
            case 8:
                tempObjectARRAY[9] = strName;
                strName = "";
                count = 9;
                break;
            case 9:
                tempObjectARRAY[10] = strName;
                strName = "";
                count = 10;
                break;
            case 10:
                tempObjectARRAY[11] = strName;
                strName = "";
                count = 11;
                break;
            case 11:
                tempObjectARRAY[12] = strName;
                strName = "";
                count = 12;
                break;
            case 12:
                tempObjectARRAY[13] = strName;
                strName = "";
                count = 13;
                break;
            case 13:
                tempObjectARRAY[14] = strName;
                strName = "";
                count = 14;
                break;
            case 14:
                tempObjectARRAY[15] = strName;
                strName = "";
                count = 15;
                break;
            case 15:
                tempObjectARRAY[16] = strName;
                strName = "";
                count = 16;
                break;
            case 16:
                tempObjectARRAY[17] = strName;
                strName = "";
                count = 17;
                break;
            case 17:
                tempObjectARRAY[18] = strName;
                strName = "";
                count = 18;
                break;
            case 18:
                tempObjectARRAY[19] = strName;
                strName = "";
                count = 19;
                break;
            case 19:
                tempObjectARRAY[20] = strName;
                strName = "";
                count = 20;
                break;
            case 20:
                tempObjectARRAY[21] = strName;
                strName = "";
                count = 21;
                break;
            case 21:
                tempObjectARRAY[22] = strName;
                strName = "";
                count = 22;
                break;
            case 22:
                tempObjectARRAY[23] = strName;
                strName = "";
                count = 23;
                break;
            case 23:
                tempObjectARRAY[24] = strName;
                strName = "";
                count = 24;
                break;
            case 24:
                tempObjectARRAY[25] = strName;
                strName = "";
                count = 25;
                break;
            case 25:
                tempObjectARRAY[26] = strName;
                strName = "";
                count = 26;
                break;
            case 26:
                tempObjectARRAY[27] = strName;
                strName = "";
                count = 27;
                break;
            case 27:
                tempObjectARRAY[28] = strName;
                strName = "";
                count = 28;
                break;
            case 28:
                tempObjectARRAY[29] = strName;
                strName = "";
                count = 29;
                break;
            case 29:
                tempObjectARRAY[30] = strName;
                strName = "";
                count = 30;
                break;
            case 30:
                tempObjectARRAY[31] = strName;
                strName = "";
                count = 31;
                break;
            case 31:
                tempObjectARRAY[32] = strName;
                strName = "";
                count = 32;
                break;
            case 32:
                tempObjectARRAY[33] = strName;
                strName = "";
                count = 33;
                break;
            case 33:
                tempObjectARRAY[34] = strName;
                strName = "";
                count = 34;
                break;
            case 34:
                tempObjectARRAY[35] = strName;
                strName = "";
                count = 35;
                break;
            case 35:
                tempObjectARRAY[36] = strName;
                strName = "";
                count = 36;
                break;
            case 36:
                tempObjectARRAY[37] = strName;
                strName = "";
                count = 37;
                break;
            case 37:
                tempObjectARRAY[38] = strName;
                strName = "";
                count = 38;
                break;
            case 38:
                tempObjectARRAY[39] = strName;
                strName = "";
                count = 39;
                break;
            case 39:
                tempObjectARRAY[40] = strName;
                strName = "";
                count = 40;
                break;
            case 40:
                tempObjectARRAY[41] = strName;
                strName = "";
                count = 41;
                break;
            case 41:
                tempObjectARRAY[42] = strName;
                strName = "";
                count = 42;
                break;
            case 42:
                tempObjectARRAY[43] = strName;
                strName = "";
                count = 43;
                break;
            case 43:
                tempObjectARRAY[44] = strName;
                strName = "";
                count = 44;
                break;
            case 44:
                tempObjectARRAY[45] = strName;
                strName = "";
                count = 45;
                break;
            case 45:
                tempObjectARRAY[46] = strName;
                strName = "";
                count = 46;
                break;
            case 46:
                tempObjectARRAY[47] = strName;
                strName = "";
                count = 47;
                break;
            case 47:
                tempObjectARRAY[48] = strName;
                strName = "";
                count = 48;
                break;
            case 48:
                tempObjectARRAY[49] = strName;
                strName = "";
                count = 49;
                break;
            case 49:
                tempObjectARRAY[50] = strName;
                strName = "";
                count = 50;
                break;
            case 50:
                tempObjectARRAY[51] = strName;
                strName = "";
                count = 51;
                break;
            case 51:
                tempObjectARRAY[52] = strName;
                strName = "";
                count = 52;
                break;
            case 52:
                tempObjectARRAY[53] = strName;
                strName = "";
                count = 53;
                break;
            case 53:
                tempObjectARRAY[54] = strName;
                strName = "";
                count = 54;
                break;
            case 54:
                tempObjectARRAY[55] = strName;
                strName = "";
                count = 55;
                break;
            case 55:
                tempObjectARRAY[56] = strName;
                strName = "";
                count = 56;
                break;
            case 56:
                tempObjectARRAY[57] = strName;
                strName = "";
                count = 57;
                break;
            case 57:
                tempObjectARRAY[58] = strName;
                strName = "";
                count = 58;
                break;
            case 58:
                tempObjectARRAY[59] = strName;
                strName = "";
                count = 59;
                break;
            case 59:
                tempObjectARRAY[60] = strName;
                doContinue = false;
                char[] temp1;

                // Decode the debug component name and the class name
                strName = new String("");
                // A second loop with the same XOR scheme decodes two more strings: the first names
                // the debug component and the second becomes className.
                count = -1;
                doContinue = true;
                while (doContinue) {
                    temp1 = strName.toCharArray();

                    // Decode string
                    if (temp1.length < 2)
                        temp1[0] ^= 'G';
                    length = temp1.length;

                    for (idx = 0; idx < length; idx++)
                        temp1[idx] ^= idx % 5 == 0 ? '-'
                                : (idx % 5 == 1 ? 'i' : (idx % 5 == 2 ? '5'
                                        : (idx % 5 == 3 ? '+' : 'G')));
                    strName = new String(temp1).intern();
                    switch (count) {
                    default:
                        // Whatever Debug.getInstance returns for the decoded name is kept; all
                        // tracing below depends on whether it is null.
                        debug = Debug.getInstance(strName);
                        strName = "";
                        count = 0;
                        break;
                    case 0:
                        className = strName;
                        // Both loops share doContinue, so clearing it here ends the inner loop and
                        // then the outer one, which was reset to true at 374.
                        doContinue = false;
                    }
                }
            }
        }
        // Assigned only after every slot is filled, so the final field is set exactly once.
        encodedStrings = tempObjectARRAY;
    }

    /**
     * Construct the RACF keystore.
     */
    public RACFInputStream(String userID, String ringName, char passwd[])
            throws IOException {
        if (debug != null) {
            final Object[] parameters = { userID, ringName, passwd };
            debug.entry(16384L, className, encodedStrings[20], parameters);
        }


        // A null password is replaced by a fixed default from the table and a supplied one is
        // cloned, so from here on password is non-null and the caller's array is never modified.
        char password[] = null;
        if (passwd == null) {
            password = encodedStrings[18].toCharArray();
        }
        else {
            password = passwd.clone();
        }
        MessageDigest md = null;
        String user = null;

        if (userID != null) {
            // toUpperCase uses the default locale; a null userID is passed to collectEntries as
            // null.
            user = userID.toUpperCase();
        }

        // Without a ring name nothing is built, data stays null and the check at the end throws.
        if (ringName != null) {
            baos = new ByteArrayOutputStream();
            if (password != null) {
                try {
                    // Failures in creating the digest, such as an unknown algorithm or charset,
                    // are rethrown as IOException with the original as cause.
                    md = createDigest(password);
                }
                catch (Exception e) {
                    if (debug != null) {
                        debug.exception(16384L, className, encodedStrings[20], e);
                    }
                    throw (IOException) new IOException(e.getMessage()).initCause(e);
                }
            }

            try {
                // The certificate type and provider names come from the table; any failure here,
                // such as a missing provider, becomes an IOException.
                cf = CertificateFactory.getInstance(encodedStrings[23], encodedStrings[4]);
            }
            catch (Exception e) {
                if (debug != null) {
                    debug.exception(16384L, className, encodedStrings[20], e);
                }
                throw (IOException) new IOException(e.getMessage()).initCause(e);
            }

            if (password != null) {
                // The digest sees exactly the bytes written to baos from this point on, added
                // after the password and fixed string already fed in by createDigest.
                dos = new DataOutputStream(new DigestOutputStream(baos, md));
            }
            else {
                dos = new DataOutputStream(baos);
            }
            racf = new RACF();
            if (debug != null) {
                racf.setDebug(true);
            }
            // Entries are collected before any header byte is written, so the count written just
            // below matches what the loop writes.
            entries = collectEntries(user, ringName, password);
            // Header: magic, version 2 and entry count, each a 4-byte big-endian int, 12 bytes in
            // all; with one trusted entry the count is 1 and that entry's tag follows directly.
            dos.writeInt(JCERACFKS_MAGIC);
            dos.writeInt(VERSION_2);
            dos.writeInt(entries.size());
            try {
                for (int i = 0; i < entries.size(); i++) {
                    Object o = entries.elementAt(i);
                    if (o instanceof HWKeyEntry) {
                        HWKeyEntry e = (HWKeyEntry) o;
                        String alias = e.alias;
                        String certOwner = e.certOwner;

                        // Write the tag
                        dos.writeInt(1);
                        // After tag 1: alias and owner in modified UTF-8, the creation time in
                        // milliseconds, the length-prefixed protected key, then the chain count
                        // and each certificate's type, length and encoded bytes.
                        dos.writeUTF(alias);
                        dos.writeUTF(certOwner);
                        dos.writeLong(e.date.getTime());
                        dos.writeInt(e.protectedKey.length);
                        dos.write(e.protectedKey);
                        int chain_len = 0;
                        // A null chain is written as a count of zero with no certificates after
                        // it.
                        if (e.chain == null) {
                            chain_len = 0;
                        }
                        else {
                            chain_len = e.chain.length;
                        }
                        dos.writeInt(chain_len);
                        for (int j = 0; j < chain_len; j++) {
                            byte[] cert = e.chain[j].getEncoded();
                            dos.writeUTF(e.chain[j].getType());
                            dos.writeInt(cert.length);
                            dos.write(cert);
                        }
                    }
                    else if (o instanceof TrustedCertEntryRACF) {
                        // Trusted certificate entry
                        TrustedCertEntryRACF e = (TrustedCertEntryRACF) o;
                        String alias = e.alias;
                        String certOwner = e.certOwner;

                        // Write the tag
                        dos.writeInt(2);

                        // After tag 2: alias, owner and time, then exactly one certificate's type,
                        // length and bytes, with no count in front of it.
                        dos.writeUTF(alias);
                        dos.writeUTF(certOwner);
                        dos.writeLong(e.date.getTime());

                        byte[] b = (e.cert).getEncoded();
                        dos.writeUTF((e.cert).getType());
                        dos.writeInt(b.length);
                        dos.write(b);
                    }
                }

                // The digest covers the header and all entries and is appended without a length
                // prefix, so its size is the output size of the digest algorithm.
                if (password != null) {
                    byte digest[] = md.digest();
                    dos.write(digest);
                }
                // Flush before taking the snapshot so that every byte has passed through the
                // stream chain into baos.
                dos.flush();

                data = baos.toByteArray();
            }
            catch (Exception e) {
                // Any failure while serializing, including certificate encoding or writeUTF on a
                // string longer than 65535 encoded bytes, is printed and rethrown as IOException
                // with its cause.
                e.printStackTrace();
                if (debug != null) {
                    debug.text(16384L, className, encodedStrings[20], encodedStrings[19] + e.toString() + encodedStrings[22]);
                }
                throw new IOException(e.toString(), e);
            }
        }

        // data is null here only when ringName was null, because every failure while building it
        // throws earlier.
        if (data == null) {
            if (debug != null) {
                debug.text(16384L, className, encodedStrings[20], encodedStrings[21]);
            }
            throw new IOException(encodedStrings[21]);
        }
        if (debug != null) {
            debug.exit(16384L, className, encodedStrings[20]);
        }
    }

    public int read(byte[] result) throws IOException {
        if (debug != null) {
            final Object[] parameters = { result };
            debug.entry(16384L, className, encodedStrings[1], parameters);
        }

        // Delegates to the three-argument form with the whole array; a null array throws
        // NullPointerException when its length is read.
        return read(result, 0, result.length);
    }

    public int read(byte[] result, int offset, int maxLength)
            throws IOException {
        if (debug != null) {
            final Object[] parameters = { result, new Integer(offset), new Integer(maxLength) };
            debug.entry(16384L, className, encodedStrings[1], parameters);
        }

        // Returns -1 only after every byte has been handed out; before that, a request for zero
        // bytes returns 0.
        if (data.length <= current) {
            return -1;
        }
        // Limits the copy to what remains: with 100 bytes of data, current at 90 and maxLength 32,
        // 10 bytes are copied, current becomes 100 and the next call returns -1.
        maxLength = Math.min(maxLength, data.length - current);

        // offset and maxLength are not checked against result, so an out-of-range or negative
        // request fails in System.arraycopy with IndexOutOfBoundsException and leaves current
        // unchanged.
        System.arraycopy(data, current, result, offset, maxLength);
        current += maxLength;

        if (debug != null) {
            debug.exit(16384L, className, encodedStrings[1], maxLength);
        }
        return maxLength;
    }

    // Returns -1 once all bytes have been read.
    public int read() throws IOException {
        if (debug != null) {
            debug.entry(16384L, className, encodedStrings[1]);
        }

        if (data.length <= current) {
            return -1;
        }
        // Masking with 0xFF turns a stored byte such as -1 into 255, so values stay in 0..255 and
        // never collide with the -1 end marker.
        int i = data[current] & 0xFF;
        current++;

        if (debug != null) {
            debug.exit(16384L, className, encodedStrings[1], i);
        }
        return i;
    }

    public int available() {
        // Exact count of unread bytes, because the whole image is already in memory; it is 0 at
        // the end.
        return data.length - current;
    }

    public boolean markSupported() {
        return false;
    }

    public void close() throws IOException {
        // Closing the buffer does not release data, so reads still work after close.
        baos.close();
    }

    /**
     * Does nothing, consistent with markSupported returning false.
     */
    public synchronized void mark(int readLimit) {
    }

    public synchronized void reset() throws IOException {
        // Always throws, because no mark position is ever recorded and the stream cannot be
        // rewound.
        throw new IOException(encodedStrings[0]);
    }

    // / Private methods
    private Vector collectEntries(String userID, String ringName, char[] password)
            throws IOException {

        // items holds every entry built from the records; results holds the same entries again
        // after key entries have had their chains rebuilt.
        Vector items = new Vector();
        Vector results = new Vector();

        if (debug != null) {
            final Object[] parameters = { userID, ringName };
            debug.entry(16384L, className, encodedStrings[6], parameters);
        }

        // Uses a fresh RACF instance rather than the racf field, so the records read here come
        // only from this call.
        RACF racf = new RACF();

        int retCount = 0;

        try {
            // Reads the ring's records for the user, with a fixed string from the table as the
            // second argument; any failure becomes an IOException that keeps the cause.
            retCount = racf.getRecords(userID, encodedStrings[16], ringName);
        }
        catch (Exception ex) {
            if (debug != null) {
                debug.exception(16384L, className, encodedStrings[6], ex);
            }
            throw (IOException) new IOException(ex.getMessage()).initCause(ex);
        }

        // A return count above 8 is treated as no usable records: items stays empty and an entry
        // count of 0 is written.
        if (retCount <= 0x8) {
            Hashtable records = racf.getRACFHashtable();
            // Hashtable key order is unspecified, so the order of entries in the stream follows no
            // fixed rule.
            Enumeration labels = records.keys();

            while (labels.hasMoreElements()) {
                String label = (String) labels.nextElement();
                if (debug != null) {
                    debug.text(16384L, className, encodedStrings[6], encodedStrings[10] + label);
                }

                // getEntry returns null for records without a certificate and for skipped key
                // types; those labels are only traced and are not written.
                Object item = getEntry(records, label, password);
                if (item != null) {
                    items.addElement(item);
                }
                else {
                    if (debug != null) {
                        debug.text(16384L, className, encodedStrings[6], encodedStrings[17] + label + encodedStrings[9]);
                    }
                }
            }
        }
        /*
         * Build the certificate chain of each key entry and collect the results.
         */
        try {
            // First pass: pool collects each key entry's own certificate and every trusted
            // certificate as candidates the chain builder can link to, and anchors receives the
            // trusted certificates wrapped as trust anchors.
            ArrayList pool = new ArrayList();
            HashSet anchors = new HashSet();

            Enumeration elements = items.elements();
            while (elements.hasMoreElements()) {
                Object item = elements.nextElement();
                if (item instanceof HWKeyEntry) {
                    if (debug != null) {
                        debug.text(16384L, className, encodedStrings[6], encodedStrings[8] + ((HWKeyEntry) item).chain[0].getClass().getName());
                        debug.text(16384L, className, encodedStrings[6], encodedStrings[15] + ((HWKeyEntry) item).alias);
                    }

                    // chain[0] is the single certificate that getEntry set for this key.
                    pool.add(((HWKeyEntry) item).chain[0]);
                }
                else if (item instanceof TrustedCertEntryRACF) {
                    if (debug != null) {
                        debug.text(16384L, className, encodedStrings[6], encodedStrings[8] + ((TrustedCertEntryRACF) item).cert.getClass().getName());
                        debug.text(16384L, className, encodedStrings[6], encodedStrings[15] + ((TrustedCertEntryRACF) item).alias);
                    }

                    // Trusted entries get their certificates from getEntry's X.509 parse, so the
                    // cast holds for entries built there.
                    anchors.add(new TrustAnchor((X509Certificate) ((TrustedCertEntryRACF) item).cert, null));
                    pool.add(((TrustedCertEntryRACF) item).cert);
                }
            }

            // Second pass, in the same order as the first, so results keeps the order of items.
            elements = items.elements();
            while (elements.hasMoreElements()) {
                Object item = elements.nextElement();
                if (item instanceof HWKeyEntry) {
                    if (debug != null) {
                        debug.text(16384L, className, encodedStrings[6], encodedStrings[7] + ((HWKeyEntry) item).alias);
                    }

                    try {
                        X509Certificate current = ((HWKeyEntry) item).chain[0];
                        CertificateChainBuilder chainBuilder = new CertificateChainBuilder();

                        // Builds a path from the key's certificate using only the certificates
                        // found in this ring.
                        chainBuilder.build(current, pool);
                        if (chainBuilder != null) {
                            if (item instanceof HWKeyEntry) {
                                // The chain is replaced by the builder's intermediates in list
                                // order followed by its root; with two intermediates, for example,
                                // the chain has length 3 and the root is at index 2.
                                List intermediates = chainBuilder.getIntermediates();
                                int x = 0;

                                ((HWKeyEntry) item).chain = new X509Certificate[intermediates.size() + 1];
                                for (Iterator it = intermediates.iterator(); it.hasNext();) {
                                    ((HWKeyEntry) item).chain[x++] = (X509Certificate) it.next();
                                }
                                ((HWKeyEntry) item).chain[x] = chainBuilder.getRoot();

                            }

                            if (debug != null) {
                                debug.text(16384L, className, encodedStrings[6], encodedStrings[12] + ((HWKeyEntry) item).alias);
                            }

                            results.addElement(item);
                        }
                        else {
                            /*
                             * Chain wasn't built for some reason. Ignore this
                             * and add this item.
                             */
                            if (debug != null) {
                                debug.text(16384L, className, encodedStrings[6], encodedStrings[12] + ((HWKeyEntry) item).alias);
                            }

                            results.addElement(item);
                        }

                    }
                    catch (CertificateException ce) {
                        if (debug != null) {
                            debug.exception(16384L, className, encodedStrings[6], ce);

                            debug.text(16384L, className, encodedStrings[6], encodedStrings[11] + ce.getMessage());
                        }
                        if (debug != null) {
                            /*
                             * Chain wasn't built for some reason. Ignore this
                             * and add this item.
                             */
                            debug.text(16384L, className, encodedStrings[6], encodedStrings[12] + ((HWKeyEntry) item).alias);

                        }
                        // A CertificateException while building the chain does not drop the entry;
                        // the entry is still added to results.
                        results.addElement(item);
                    }
                }
                else if (item instanceof TrustedCertEntryRACF) {
                    if (debug != null) {
                        debug.text(16384L, className, encodedStrings[6], encodedStrings[14] + ((TrustedCertEntryRACF) item).alias);
                    }

                    // Trusted certificate entries pass through unchanged.
                    results.addElement(item);
                }
            }
        }
        catch (InvalidAlgorithmParameterException ia) {
            if (debug != null) {
                debug.exception(16384L, className, encodedStrings[6], ia);
                debug.text(16384L, className, encodedStrings[6], encodedStrings[13]);
            }
            // An InvalidAlgorithmParameterException from either pass aborts the whole collection
            // with a fixed message from the table; any other exception is wrapped with its own
            // message.
            throw new IOException(encodedStrings[13], ia);
        }

        catch (Exception ex) {
            if (debug != null) {
                debug.exception(16384L, className, encodedStrings[6], ex);
                debug.text(16384L, className, encodedStrings[6], ex.getMessage());
            }
            throw (IOException) new IOException(ex.getMessage()).initCause(ex);
        }

        if (debug != null) {
            debug.exit(16384L, className, encodedStrings[6], results);
        }
        return results;
    } // End of collectEntries

    /**
     * Formats bits as lines of 16 bytes: two lowercase hex digits per byte and a space after each
     * group of four, then the same bytes decoded as text in the charset named in the table; the
     * header gives the byte count.
     */
    public String hexDump(byte[] bits) {

        StringBuffer output = new StringBuffer(100 + bits.length);
        String spaces = encodedStrings[28];
        output.append(encodedStrings[27] + bits.length + encodedStrings[30] + encodedStrings[29]);

        // An empty array produces only the header.
        for (int i = 0; i < bits.length; i++) {

            int addVal = bits[i] & 0xff;

            // Values below 16 get a leading zero so every byte takes two digits; for example, 10
            // becomes 0a.
            if (addVal < 16) {
                output.append("0");
            }
            output.append(Integer.toHexString(addVal));
            try {
                // At the 16th byte of a line, the text form of bytes i-15 to i ends the line; for
                // bytes 16 to 31 that happens at i = 31.
                if (i % 16 == 15) {
                    output.append(encodedStrings[24] + new String(bits, i - 15, 16, encodedStrings[26]) + encodedStrings[29]);

                }
                else if ((i + 1) == bits.length) {
                    // On a short final line, the padding starts at an offset that grows by two per
                    // byte and by one per finished group of four; a last byte at position 4 in its
                    // line gives 4*2+4/4 = 9. The text then covers only that line's bytes.
                    output.append(spaces.substring((i % 16) * 2 + (i % 16) / 4));
                    output.append(new String(bits, i - (i % 16), (i % 16) + 1, encodedStrings[26]) + encodedStrings[29]);
                }
                else if (i % 4 == 3) {
                    output.append(" ");
                }
            }
            catch (Exception e) {
                // A failure in the text rendering or the padding is traced and the dump continues;
                // the hex digits already appended stay in the output.
                if (debug != null) {
                    debug.exception(16384L, className, encodedStrings[25], e);
                }

            }
        }
        return output.toString();
    }

    /**
     * Public, but it parses certificates with the cf field, so it only works once the constructor
     * has set that field.
     */
    public Object getEntry(final Hashtable records, final String label, char[] password) throws IOException {

        HWKeyEntry item = null;
        X509Certificate certs[] = null;
        TrustedCertEntryRACF trustedEntry = null;

        if (debug != null) {
            debug.entry(16384L, className, encodedStrings[55], records, label);
        }
        // Same default as the constructor, so a null password protects keys with that default.
        if (password == null) {
            password = encodedStrings[18].toCharArray();
        }
        // Get the entry and private key
        RACFObject racfObject = ((RACFObject) records.get(label));

        // If entry is not found return null
        if (racfObject == null) {
            if (debug != null) {
                debug.text(16384L, className, encodedStrings[55], encodedStrings[38] + label);
                debug.exit(16384L, className, encodedStrings[60], null);
            }
            return null;
        }

        // If entry does not have an X509 cert return null.
        if (racfObject.getCert() == null) {
            if (debug != null) {
                debug.text(16384L, className, encodedStrings[55], encodedStrings[46] + label);
                debug.exit(16384L, className, encodedStrings[47], null);
            }

            return null;
        }

        // Get the certificate if available.
        try {

            certs = new X509Certificate[1];
            // Only the record's one certificate is parsed, so chain holds a single certificate
            // until collectEntries rebuilds it; a parse error aborts with an IOException instead
            // of skipping the label.
            certs[0] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(racfObject.getCert()));

        }
        catch (Exception e) {

            if (debug != null) {
                debug.text(16384L, className, encodedStrings[55], encodedStrings[43] + e.toString() + encodedStrings[52]);
                debug.exception(16384L, className, encodedStrings[55], e);
            }

            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }

        // The usage value decides the result: 2 gives a trusted certificate entry, 8 gives a key
        // entry, and any other value throws an IOException.
        if (debug != null) {
            debug.text(16384L, className, encodedStrings[55], encodedStrings[17] + label + encodedStrings[44]);
            debug.text(16384L, className, encodedStrings[55], encodedStrings[17] + label + encodedStrings[39] + String.valueOf(racfObject.getUsage()));
        }
        // Check the cert's usage and determine if a trusted certificate
        // (truster)
        if (racfObject.getUsage() == 2) {
            if (debug != null) {
                debug.text(16384L, className, encodedStrings[55], encodedStrings[17] + label + encodedStrings[34]);
            }
            /*
             * This is meant for a truster certificate
             */
            trustedEntry = new TrustedCertEntryRACF();
            // Usage 2 carries a certificate only, with no key; the creation date is the time of
            // this call, not a date taken from RACF.
            trustedEntry.alias = new String(label);
            trustedEntry.certOwner = racfObject.getCertOwner();
            trustedEntry.date = new Date();
            trustedEntry.cert = certs[0];

            if (debug != null) {
                debug.exit(16384L, className, encodedStrings[53], trustedEntry);
            }

            return trustedEntry;
        }
        else if (racfObject.getUsage() == 8) {
            // Get the private key
            if (racfObject.getKeyLength() == 0) {

                if (debug != null) {
                    debug.text(16384L, className, encodedStrings[55], encodedStrings[51] + label + encodedStrings[33]);
                }

                // A usage 8 record with no key bytes fails the whole load rather than being
                // skipped.
                throw new IOException(encodedStrings[51] + label + encodedStrings[33]);
            }

            if (debug != null) {
                debug.text(16384L, className, encodedStrings[55], encodedStrings[17] + label + encodedStrings[57]);
            }

            // Key types 2, 3 and 9 leave item null, so null is returned and the caller skips the
            // label without failing.
            if (racfObject.getKeyType() == 2 || racfObject.getKeyType() == 3 || racfObject.getKeyType() == 9) {

                // These key types are skipped; no entry is returned for them.
                if (debug != null) {
                    debug.text(16384L, className, encodedStrings[55], encodedStrings[17] + label + encodedStrings[32] + String.valueOf(racfObject.getKeyType()) + encodedStrings[59]);

                    debug.text(16384L, className, encodedStrings[55], encodedStrings[56] + label);
                }
            }
            else if (racfObject.getKeyType() == 1) {
                // Key type 1: decode the PKCS#8 bytes with a KeyFactory for the table's algorithm
                // name, then store the key in protected form using the password.
                if (debug != null) {

                    debug.text(16384L, className, encodedStrings[55], encodedStrings[17] + label + encodedStrings[35]);
                }
                try {

                    item = new HWKeyEntry();
                    item.date = new Date();
                    item.alias = new String(label);
                    item.certOwner = racfObject.getCertOwner();
                    item.chain = certs;
                    item.keyType = racfObject.getKeyType();
                    // KeyProtector turns the decoded private key into the protectedKey bytes, and
                    // the constructor writes only those bytes, never the plain key, into the
                    // stream.
                    KeyProtector protector = new KeyProtector(password);
                    PKCS8EncodedKeySpec kspec = new PKCS8EncodedKeySpec(racfObject.getKey());
                    // The provider name is the same table entry used for the certificate factory
                    // and the digest.
                    final KeyFactory kf = KeyFactory.getInstance(encodedStrings[31], encodedStrings[4]);
                    PrivateKey key = kf.generatePrivate(kspec);

                    item.protectedKey = protector.protect(key);
                }
                catch (Exception e) {
                    if (debug != null) {
                        debug.text(16384L, className, encodedStrings[55], encodedStrings[43] + e.toString() + encodedStrings[52]);

                        debug.exception(16384L, className, encodedStrings[55], e);

                    }
                    throw (IOException) new IOException(e.getMessage()).initCause(e);
                }
            }
            else if (racfObject.getKeyType() != 7) {
                // Every key type other than 1, 2, 3, 7 and 9 throws: types 4 and 6 with one
                // message, types 11, 13 and 14 with another, and all others with a third.
                if (racfObject.getKeyType() != 4 && racfObject.getKeyType() != 6) {
                    if (racfObject.getKeyType() == 14 || racfObject.getKeyType() == 11 || racfObject.getKeyType() == 13) {
                        IOException io = new IOException(encodedStrings[51] + label + encodedStrings[48] + encodedStrings[41]);

                        if (debug != null) {
                            debug.exception(16384L, className, encodedStrings[55], io);
                            debug.exit(16384L, className, encodedStrings[55]);

                        }
                        throw io;
                    }
                    else {
                        if (debug != null) {
                            debug.text(16384L, className, encodedStrings[55], encodedStrings[51] + label + encodedStrings[40]);

                        }
                        throw new IOException(encodedStrings[51] + label + encodedStrings[36]);
                    }
                }
                else {
                    IOException io = new IOException(encodedStrings[51] + label + encodedStrings[45] + encodedStrings[49]);

                    if (debug != null) {
                        debug.exception(16384L, className, encodedStrings[55], io);

                        debug.exit(16384L, className, encodedStrings[55]);

                    }

                    throw io;
                }

            }
            else {
                if (debug != null) {

                    debug.text(16384L, className, encodedStrings[55], encodedStrings[17] + label + encodedStrings[42]);

                }
                // Key type 7 follows the same steps as type 1 but uses a different KeyFactory
                // algorithm name from the table.
                try {
                    item = new HWKeyEntry();
                    item.date = new Date();
                    item.alias = new String(label);
                    item.certOwner = racfObject.getCertOwner();
                    item.chain = certs;
                    item.keyType = racfObject.getKeyType();
                    KeyProtector protector = new KeyProtector(password);
                    PKCS8EncodedKeySpec kspec = new PKCS8EncodedKeySpec(racfObject.getKey());
                    final KeyFactory kf = KeyFactory.getInstance(encodedStrings[54], encodedStrings[4]);
                    PrivateKey key = kf.generatePrivate(kspec);

                    item.protectedKey = protector.protect(key);
                }
                catch (Exception e) {

                    // The wrapped IOException is built before tracing so the trace can log both it
                    // and its cause.
                    IOException ioe = (IOException) new IOException(e.getMessage()).initCause(e);
                    if (debug != null) {

                        debug.text(16384L, className, encodedStrings[55], encodedStrings[43] + e.toString() + encodedStrings[50]);

                        debug.exception(16384L, className, encodedStrings[55], e);

                        debug.exception(16384L, className, encodedStrings[55], ioe);

                        debug.exit(16384L, className, encodedStrings[55]);

                    }
                    throw ioe;

                }

            }
        } // end else
        else {

            if (debug != null) {

                debug.text(16384L, className, encodedStrings[55], encodedStrings[58] + label + encodedStrings[37]);

            }
            // An unknown usage value fails the whole load rather than being skipped.
            throw new IOException(encodedStrings[58] + label + encodedStrings[37]);
        }
        if (debug != null) {

            debug.exit(16384L, className, encodedStrings[55], item);

        }

        // Non-null only for key types 1 and 7; null for types 2, 3 and 9.
        return item;
    } // end getEntry

    /**
     * Creates the keyed digest by hashing the password and then a fixed string from the table, so
     * the final digest over the stream depends on the password, that string and every stream byte.
     */
    private MessageDigest createDigest(char[] password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = null;
        try {
            // Prefers the provider named in the table and falls back to any installed provider
            // only if that one is missing; if the provider exists but lacks the algorithm,
            // NoSuchAlgorithmException propagates.
            md = MessageDigest.getInstance(encodedStrings[2], encodedStrings[4]);
        }
        catch (NoSuchProviderException nspe) {
            md = MessageDigest.getInstance(encodedStrings[2]);
        }

        // Each char becomes two bytes, high byte first: 'A' (0x0041) gives 0x00 0x41, so a 5-char
        // password yields 10 bytes.
        byte[] passwdBytes = new byte[password.length * 2];
        int j = 0;
        for (int i = 0; i < password.length; i++) {
            passwdBytes[j++] = (byte) (password[i] >> 8);
            passwdBytes[j++] = (byte) password[i];
        }
        md.update(passwdBytes);
        // The byte copy is zeroed once it has been hashed; the char array itself is left to the
        // caller.
        for (int i = 0; i < passwdBytes.length; i++) {
            passwdBytes[i] = 0;
        }
        // The fixed string's bytes, in the charset named in the table, follow the password and
        // come before any stream data.
        md.update(encodedStrings[5].getBytes(encodedStrings[3]));
        return md;
    }
}
