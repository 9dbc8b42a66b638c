/*
 * Encrypts the register into one keystream block per input block and XORs it in; a short last
 * block uses only the leading keystream bytes.
 */
package com.ibm.crypto.provider;

/**
 * Counter mode: the IV is the first counter block, counted up as one
 * big-endian number; the last block of an operation may be short.
 * Decryption is encryption.
 */
public final class CTRMode extends FeedbackCipher {

    public void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff) {
        int bs = getBlockSize();
        byte[] k = new byte[bs];
        for (int i = 0; i < len; i += bs) {
            encryptBlock(register, 0, k, 0);
            xor(k, 0, in, inOff + i, Math.min(bs, len - i), out, outOff + i);
            // Carries while a byte wraps to zero, so ...00 ff becomes ...01 00; the counter also
            // steps after a short last block.
            for (int j = bs - 1; j >= 0 && ++register[j] == 0; j--)
                ;
        }
    }

    public void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff) {
        encrypt(in, inOff, len, out, outOff);
    }
}
