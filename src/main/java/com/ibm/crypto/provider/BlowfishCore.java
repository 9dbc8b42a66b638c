/*
 * Blowfish block core with 8-byte blocks; validKeyLength accepts 4 through 56 bytes, so 3 or 57
 * fail.
 */
package com.ibm.crypto.provider;

/**
 * The Blowfish core (4 to 56-byte key, 8-byte blocks).
 */
public final class BlowfishCore extends JceBlockCore {

    public BlowfishCore() {
        super("Blowfish", 8);
    }

    boolean validKeyLength(int len) {
        return len >= 4 && len <= 56;
    }
}
