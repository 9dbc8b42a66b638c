/*
 * Every default method here forwards to the core field, so a mode and its core form a chain of
 * delegation that ends in the class doing the transform. The default encrypt and decrypt loop over
 * whole blocks through this.encryptBlock and this.decryptBlock, which gives ECB in a mode and in a
 * core alike. A core leaves the core field null, so it has to override getBlockSize, init,
 * encryptBlock and decryptBlock, since the defaults would dereference null; for the same reason, a
 * mode needs setEmbeddedCipher before anything else.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * The base of the block cipher modes and of the block cipher cores.
 * <p>
 * A mode is given its core by {@link #setEmbeddedCipher(CipherMode)} (or by its
 * constructor) before any other call. A core is a CipherMode subclass that
 * overrides these four members and nothing else that a mode uses:
 * <ul>
 * <li>{@link #getBlockSize()}: its block size in bytes; a mode answers its core's.</li>
 * <li>{@link #init(Key)}: takes the key (InvalidKeyException for a key it cannot
 * use); a mode's init(Key) and initWithIv hand the key to the core's init(Key).</li>
 * <li>{@link #encryptBlock(byte[], int, byte[], int)} and
 * {@link #decryptBlock(byte[], int, byte[], int)}: transform exactly one block
 * from in[inOff] to out[outOff]; in and out may be the same array at the same offset.</li>
 * </ul>
 * The encrypt and decrypt methods of this class run whole blocks one by one
 * through encryptBlock/decryptBlock (ECB), which for a mode are its core's;
 * the feedback modes override them. So a core used directly works as ECB too.
 * encrypt/decrypt take whole blocks (or whole segments); encryptFinal/decryptFinal
 * end an operation and take what the mode allows. In-place use
 * (in == out, inOff == outOff) works in every mode.
 */
public abstract class CipherMode {

    /** The core that runs the block transform; null in a core itself. */
    protected CipherMode core;

    /** Sets the core whose block transform this mode uses. */
    public void setEmbeddedCipher(CipherMode core) {
        // Replaces any earlier core; nothing checks for null.
        this.core = core;
    }

    /** The block size in bytes (the core's). Cores override. */
    public int getBlockSize() {
        // A mode stores no size of its own; it asks the core each time.
        return core.getBlockSize();
    }

    /** Initializes with a key; feedback modes start from an all-zero IV. Cores override. */
    public void init(Key key) throws InvalidKeyException {
        core.init(key);
    }

    /** Initializes with a key and an IV; a mode without an IV ignores it. */
    public void initWithIv(Key key, IvParameterSpec iv)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        // The IV is dropped here, and only init(key), or its override, runs.
        init(key);
    }

    /** Encrypts one block (the core's transform). Cores override. */
    protected void encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        core.encryptBlock(in, inOff, out, outOff);
    }

    /** Decrypts one block (the core's inverse transform). Cores override. */
    protected void decryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        core.decryptBlock(in, inOff, out, outOff);
    }

    /** Encrypts len bytes, a whole number of blocks. */
    public void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        // The length is checked first, so nothing is written when it is wrong; a zero length
        // passes and runs no block.
        int bs = checkBlocks(len);
        for (int i = 0; i < len; i += bs)
            encryptBlock(in, inOff + i, out, outOff + i);
    }

    /** Decrypts len bytes, a whole number of blocks. */
    public void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        int bs = checkBlocks(len);
        for (int i = 0; i < len; i += bs)
            decryptBlock(in, inOff + i, out, outOff + i);
    }

    /** Encrypts the last part of the data. */
    public void encryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        // By default the final part follows the same whole-block rule as an update.
        encrypt(in, inOff, len, out, outOff);
    }

    /** Decrypts the last part of the data. */
    public void decryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        decrypt(in, inOff, len, out, outOff);
    }

    /** Returns the block size after checking that len is a whole number of blocks. */
    int checkBlocks(int len) throws IllegalBlockSizeException {
        int bs = getBlockSize();
        // bs 8 and len 20 leave 4 over, giving "Input length 20 is not a multiple of 8 bytes".
        if (len % bs != 0)
            throw new IllegalBlockSizeException("Input length " + len
                + " is not a multiple of " + bs + " bytes");
        return bs;
    }
}
