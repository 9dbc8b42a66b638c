package com.ibm.crypto.provider;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Stand-in for the interface to RACF, the z/OS security server, which this
 * machine lacks. It holds no key rings: every ring is missing, and nothing
 * can be written to one.
 */
final class RACF {

    /** The return code of a ring that is not found (RACFInputStream reads a code above 8 as no entries). */
    static final int RING_NOT_FOUND = 12;

    void setDebug(boolean debug) {
    }

    /** Reads the records of a ring into the table of getRACFHashtable; answers every ring as missing. */
    int getRecords(String owner, String type, String ring) {
        return RING_NOT_FOUND;
    }

    /** The entries of the ring last read, by label: none. */
    Hashtable getRACFHashtable() {
        return new Hashtable();
    }

    void putRecords(RACFResults results, byte[] owner, byte[] ring, int replacedRecords, int addedRecords, byte[] records)
            throws IOException {
        throw new IOException("no RACF host is present to store the key ring");
    }
}
