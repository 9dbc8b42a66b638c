package com.ibm.crypto.provider;

/**
 * A block padding scheme.
 */
public interface Padding {

    /** The number of pad bytes to add to len bytes of data (1 to a block). */
    int padLength(int len);

    /** Writes len pad bytes into in at off. */
    void padWithLen(byte[] in, int off, int len);

    /**
     * Returns the length of the data in the len padded bytes of in at off, or
     * a value below 0 if the padding is bad.
     */
    int unpad(byte[] in, int off, int len);
}
