package com.ibm.crypto.provider;

import java.security.NoSuchAlgorithmException;

/**
 * Electronic codebook mode: each block goes through the core on its own.
 */
public final class ECBMode extends CipherMode {

    /** Builds the mode; the callers catch NoSuchAlgorithmException from it. */
    public ECBMode() throws NoSuchAlgorithmException {
    }
}
