/*
 * Shared by the ciphers and key agreements as a tag and as the source of the AES key sizes, in
 * bytes.
 */
package com.ibm.crypto.provider;

/**
 * Marker of this provider's ciphers and key agreements; holds the AES key
 * lengths, in bytes, that the key agreements choose a secret key length from.
 */
interface CipherMarker {

    int[] AES_KEYSIZES = { 16, 24, 32 };
}
