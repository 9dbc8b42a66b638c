package com.ibm.crypto.provider;

/**
 * The triple-DES (EDE) core (24-byte key, 8-byte blocks).
 */
public final class DESedeCore extends JceBlockCore {

    public DESedeCore() {
        super("DESede", 8);
    }

    boolean validKeyLength(int len) {
        return len == 24;
    }
}
