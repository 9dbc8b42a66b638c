/*
 * Single-DES core with 8-byte blocks; validKeyLength accepts only an 8-byte key.
 */
package com.ibm.crypto.provider;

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
}
