/*
 * Adds an IV and a feedback register to CipherMode for feedback modes. Both init methods key the
 * core, then reset copies the IV into the register, which the mode's encrypt and decrypt advance
 * in place through shiftIn and xor.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.spec.IvParameterSpec;

/**
 * A mode with an IV and a feedback register that starts from the IV.
 */
public abstract class FeedbackCipher extends CipherMode {

    /** The IV given at init. */
    protected byte[] iv;
    /** The feedback register. */
    protected byte[] register;

    public void init(Key key) throws InvalidKeyException {
        core.init(key);
        iv = new byte[getBlockSize()];
        reset();
    }

    public void initWithIv(Key key, IvParameterSpec ivSpec)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        byte[] v = ivSpec.getIV();
        // The length is checked before core.init, so a refused IV leaves the previous key and IV
        // in place.
        if (v.length != getBlockSize())
            throw new InvalidAlgorithmParameterException("IV must be "
                + getBlockSize() + " bytes long");
        core.init(key);
        iv = v;
        reset();
    }

    /** Returns a copy of the IV, or null before init. */
    public byte[] getIV() {
        return iv == null ? null : iv.clone();
    }

    /** Puts the feedback register back to the IV, to start a new operation. */
    public void reset() {
        // A copy, because modes overwrite register through shiftIn and iv must stay intact for the
        // next reset.
        register = iv.clone();
    }

    /** Xors len bytes of a and b into out. */
    static void xor(byte[] a, int aOff, byte[] b, int bOff, int len, byte[] out, int outOff) {
        for (int i = 0; i < len; i++)
            out[outOff + i] = (byte) (a[aOff + i] ^ b[bOff + i]);
    }

    /** Shifts the register left by n bytes and appends n bytes of src. */
    void shiftIn(byte[] src, int off, int n) {
        // Overlapping arraycopy is allowed: with an 8-byte register and n = 3, bytes 3..7 move to
        // 0..4 and src fills 5..7.
        System.arraycopy(register, n, register, 0, register.length - n);
        System.arraycopy(src, off, register, register.length - n, n);
    }
}
