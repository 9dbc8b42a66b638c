/*
 * Enciphers and deciphers whole blocks in propagating chaining mode. The register carries the
 * chaining value from one block to the next and from one call to the next. Each input block is
 * copied first, so in and out may be the same region.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Propagating cipher block chaining mode: the register after each block is
 * the plaintext xor the ciphertext of that block.
 */
public final class PCBCMode extends FeedbackCipher {

    public void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        int bs = checkBlocks(len);
        byte[] p = new byte[bs];
        for (int i = 0; i < len; i += bs) {
            System.arraycopy(in, inOff + i, p, 0, bs);
            // The register becomes the old chaining value xor this plaintext, and that is what
            // gets enciphered. Afterwards it becomes plaintext xor ciphertext, ready for the next
            // block.
            xor(register, 0, p, 0, bs, register, 0);
            encryptBlock(register, 0, out, outOff + i);
            xor(p, 0, out, outOff + i, bs, register, 0);
        }
    }

    public void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        int bs = checkBlocks(len);
        byte[] c = new byte[bs];
        for (int i = 0; i < len; i += bs) {
            System.arraycopy(in, inOff + i, c, 0, bs);
            decryptBlock(c, 0, out, outOff + i);
            // The plaintext is the deciphered block xor the register, and then the register
            // becomes plaintext xor ciphertext, which mirrors encrypt.
            xor(out, outOff + i, register, 0, bs, out, outOff + i);
            xor(out, outOff + i, c, 0, bs, register, 0);
        }
    }
}
