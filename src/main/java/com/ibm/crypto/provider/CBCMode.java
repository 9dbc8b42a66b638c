/*
 * CBC over the inherited register; each call continues the same chain, since the register always
 * ends holding the last ciphertext block.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Cipher block chaining mode.
 */
public class CBCMode extends FeedbackCipher {

    public void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        int bs = checkBlocks(len);
        for (int i = 0; i < len; i += bs) {
            // The register becomes plaintext XOR the previous ciphertext, is encrypted in place,
            // and so holds this ciphertext block for the next one.
            xor(register, 0, in, inOff + i, bs, register, 0);
            encryptBlock(register, 0, register, 0);
            System.arraycopy(register, 0, out, outOff + i, bs);
        }
    }

    public void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        int bs = checkBlocks(len);
        byte[] c = new byte[bs];
        for (int i = 0; i < len; i += bs) {
            // Saved before decryptBlock writes to out, since in-place use would overwrite the
            // ciphertext needed as the next chaining value.
            System.arraycopy(in, inOff + i, c, 0, bs);
            decryptBlock(c, 0, out, outOff + i);
            xor(out, outOff + i, register, 0, bs, out, outOff + i);
            System.arraycopy(c, 0, register, 0, bs);
        }
    }
}
