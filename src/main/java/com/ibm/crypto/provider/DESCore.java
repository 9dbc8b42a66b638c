/*
 * Triple-DES core with 8-byte blocks; validKeyLength accepts exactly 24 bytes, so a 16-byte key
 * fails.
 */
package com.ibm.crypto.provider;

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
}
