/*
 * Puts a readiness flag in front of the shared block core for AES: init(Key) clears it, and only
 * markInitialized or reset set it again, so encryptBlock and decryptBlock throw
 * IllegalStateException until the owning cipher has finished its own setup.
 */
package com.ibm.crypto.provider;

/**
 * The AES engine. The cipher that owns it marks it initialized once its own
 * init is done (or resets it after keying); until then it runs no block.
 */
public final class AESKeyState extends JceBlockCore {

    private boolean initialized;

    public AESKeyState() {
        super("AES", 16);
    }

    /** Whether len bytes is an AES key length (16, 24 or 32). */
    public static boolean isValidKeyLength(int len) {
        return len == 16 || len == 24 || len == 32;
    }

    boolean validKeyLength(int len) {
        return isValidKeyLength(len);
    }

    public void init(java.security.Key key) throws java.security.InvalidKeyException {
        // Cleared before keying, so if super.init throws, the flag stays false and every block is
        // refused.
        initialized = false;
        super.init(key);
    }

    /** Marks the engine ready for blocks under the key it was given. */
    public void markInitialized() {
        initialized = true;
    }

    /** Returns the engine to a fresh start under its key, ready for blocks. */
    public void reset() {
        // rekey runs before the flag is set, so blocks only run once it has returned.
        rekey();
        initialized = true;
    }

    protected void encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        checkInitialized();
        super.encryptBlock(in, inOff, out, outOff);
    }

    protected void decryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        checkInitialized();
        super.decryptBlock(in, inOff, out, outOff);
    }

    private void checkInitialized() {
        if (!initialized)
            throw new IllegalStateException("AES engine not initialized");
    }
}
