/*
 * Exposes MD5 as a MessageDigestSpi by forwarding every update, digest and reset to a SUN
 * MessageDigest held for the object's lifetime, so all state lives in that delegate.
 */
package com.ibm.crypto.provider;

import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;

/**
 * MD5, handed to the JDK's own MD5 (provider SUN).
 */
public final class MD5 extends MessageDigestSpi {

    private final MessageDigest md;

    public MD5() {
        try {
            md = MessageDigest.getInstance("MD5", "SUN");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            // Wrapped as an unchecked ProviderException so the constructor declares no checked
            // exception.
            throw new ProviderException(e);
        }
    }

    protected void engineUpdate(byte input) {
        md.update(input);
    }

    protected void engineUpdate(byte[] input, int offset, int len) {
        md.update(input, offset, len);
    }

    /** Returns the digest and resets for the next one. */
    protected byte[] engineDigest() {
        return md.digest();
    }

    protected void engineReset() {
        md.reset();
    }
}
