package com.ibm.crypto.provider;

import javax.crypto.Cipher;

/**
 * The DES core (8-byte key, 8-byte blocks).
 */
public final class DesCore extends JceBlockCore {

    public DesCore() {
        super("DES", 8);
    }

    boolean validKeyLength(int len) {
        return len == 8;
    }

    /** Keys the transform for the direction the cipher will mostly run. */
    public void setEncrypting(boolean encrypting) {
        keyFor(encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
    }
}
