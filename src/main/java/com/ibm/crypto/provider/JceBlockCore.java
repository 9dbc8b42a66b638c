/*
 * Implements a block cipher core by running each single block through a SunJCE Cipher in ECB mode
 * without padding. init only checks and stores the key; keyFor creates and keys the Cipher lazily
 * and re-inits it only when the wanted direction differs from keyedFor, so a run of blocks in one
 * direction reuses it while alternating directions rekeys each time. Subclasses supply the
 * key-length rule.
 */
package com.ibm.crypto.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.ProviderException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A block cipher core that hands its block transform to the JDK's own
 * provider of the algorithm (SunJCE, "name/ECB/NoPadding"), keyed for one
 * direction at a time.
 */
abstract class JceBlockCore extends CipherMode {

    private final String algorithm;
    private final int blockSize;
    private SecretKeySpec key;
    private Cipher cipher;
    private int keyedFor; // Cipher.ENCRYPT_MODE or DECRYPT_MODE; 0 when not keyed

    JceBlockCore(String algorithm, int blockSize) {
        this.algorithm = algorithm;
        this.blockSize = blockSize;
    }

    /** Whether the algorithm takes a key of len bytes. */
    abstract boolean validKeyLength(int len);

    public int getBlockSize() {
        return blockSize;
    }

    public void init(Key key) throws InvalidKeyException {
        byte[] k = key.getEncoded();
        if (k == null || !validKeyLength(k.length))
            throw new InvalidKeyException("Invalid " + algorithm + " key length: "
                + (k == null ? 0 : k.length) + " bytes");
        this.key = new SecretKeySpec(k, algorithm);
        // Clearing the marker forces the next block to re-init the Cipher with the new key; a
        // Cipher already keyed for that direction would otherwise keep the old one.
        keyedFor = 0;
    }

    protected void encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        run(Cipher.ENCRYPT_MODE, in, inOff, out, outOff);
    }

    protected void decryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        run(Cipher.DECRYPT_MODE, in, inOff, out, outOff);
    }

    /** Keys the transform for the direction the cipher will mostly run. */
    public void setEncrypting(boolean encrypting) {
        keyFor(encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
    }

    /** Keys the JDK transform for a direction, unless it already is. */
    private void keyFor(int direction) {
        if (key == null)
            throw new IllegalStateException(algorithm + " core has no key");
        if (keyedFor == direction)
            return;
        try {
            if (cipher == null)
                cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding", "SunJCE");
            cipher.init(direction, key);
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
        keyedFor = direction;
    }

    /** Drops the keyed JDK transform; the next block keys it afresh. */
    void rekey() {
        // Only the direction marker is cleared; the stored key stays, and the next block re-inits
        // the same Cipher object with it.
        keyedFor = 0;
    }

    private void run(int direction, byte[] in, int inOff, byte[] out, int outOff) {
        keyFor(direction);
        try {
            // Exactly one block per call; with ECB and no padding a whole block comes straight out
            // and nothing stays buffered in the Cipher.
            cipher.update(in, inOff, blockSize, out, outOff);
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }
}
