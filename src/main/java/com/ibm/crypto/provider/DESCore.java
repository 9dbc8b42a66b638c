package com.ibm.crypto.provider;

import javax.crypto.Cipher;

/**
 * The triple-DES (EDE) core (24-byte key, 8-byte blocks).
 */
public final class DESCore extends JceBlockCore {

    public DESCore() {
        super("DESede", 8);
    }

    boolean validKeyLength(int len) {
        return len == 24;
    }

    /** Keys the transform for the direction the cipher will mostly run. */
    public void setEncrypting(boolean encrypting) {
        keyFor(encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
    }
}
