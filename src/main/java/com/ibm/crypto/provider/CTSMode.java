/*
 * Extends CBC so a final part of any length above one block keeps its length: all but the last two
 * blocks go through plain CBC, and the last full and short block are handled by hand.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Cipher block chaining with ciphertext stealing (the last two blocks always
 * swapped). Updates take whole blocks as CBC; the final part takes one block
 * or more of any length, so the caller holds back more than a block.
 */
public final class CTSMode extends CBCMode {

    public CTSMode(CipherMode core) {
        setEmbeddedCipher(core);
    }

    public void encryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        int bs = getBlockSize();
        // A part of one block or less is plain CBC: a shorter nonzero part fails in checkBlocks,
        // and zero bytes give nothing.
        if (len <= bs) {
            encrypt(in, inOff, len, out, outOff);
            return;
        }
        // With bs 16 and len 40, tail is 8 and head 16; len 32 gives tail 16 and head 0, so two
        // whole blocks still swap.
        int tail = len % bs == 0 ? bs : len % bs;
        int head = len - bs - tail;
        byte[] last = new byte[bs + tail];
        // Copied before any output is written, because in place, the C(n) write covers these input
        // bytes.
        System.arraycopy(in, inOff + head, last, 0, bs + tail);
        encrypt(in, inOff, head, out, outOff);
        encrypt(last, 0, bs, last, 0);             // E(n-1), now in register
        byte[] x = new byte[bs];
        System.arraycopy(last, bs, x, 0, tail);    // P(n) padded with zeros
        encrypt(x, 0, bs, out, outOff + head);     // C(n) = E(P(n) ^ E(n-1))
        System.arraycopy(last, 0, out, outOff + head + bs, tail);
    }

    public void decryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        int bs = getBlockSize();
        if (len <= bs) {
            decrypt(in, inOff, len, out, outOff);
            return;
        }
        int tail = len % bs == 0 ? bs : len % bs;
        int head = len - bs - tail;
        byte[] last = new byte[bs + tail];
        System.arraycopy(in, inOff + head, last, 0, bs + tail);
        // Leaves the register at head's last ciphertext block, which the final decrypt of E(n-1)
        // chains with; the direct decryptBlock below does not touch the register.
        decrypt(in, inOff, head, out, outOff);
        byte[] x = new byte[bs];
        decryptBlock(last, 0, x, 0);               // P(n) ^ E(n-1)
        byte[] e = new byte[bs];                   // E(n-1), its head stolen
        System.arraycopy(last, bs, e, 0, tail);
        // x's bytes past tail are E(n-1)'s own, since P(n) was zero-padded there before
        // encryption.
        System.arraycopy(x, tail, e, tail, bs - tail);
        byte[] pn = new byte[tail];
        xor(x, 0, e, 0, tail, pn, 0);
        decrypt(e, 0, bs, out, outOff + head);
        System.arraycopy(pn, 0, out, outOff + head + bs, tail);
    }
}
