/*
 * Implements an HMAC engine for the JCE Mac API on top of a MessageDigest that is fetched by
 * algorithm and provider names taken from a static string table. engineInit expands the secret key
 * into 128-byte inner and outer pads. The update methods push the inner pad into the digest just
 * before the first message bytes, and engineDoFinal finishes the inner hash and then hashes the
 * outer pad and that result. The innerPadPending flag links these calls, and the pads hold zeros
 * until engineInit runs.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

public final class HmacSHA512 extends MacSpi implements Cloneable {

    private MessageDigest digest;
    private byte[] innerPad;
    private byte[] outerPad;
    /**
     * Set while the current message has not yet had the inner pad fed; the updates clear it, and
     * engineDoFinal and engineReset set it again.
     */
    private boolean innerPadPending = true;
    private static final int blockSize = 128;

    public HmacSHA512() throws NoSuchAlgorithmException {
        try {
            // Entries 3 and 5 of the table give the algorithm and provider; a lookup failure is
            // rethrown as a RuntimeException that keeps only the message.
            digest = MessageDigest.getInstance(stringTable[3], stringTable[5]);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }
        innerPad = new byte[blockSize];
        outerPad = new byte[blockSize];

        // Let the provider verify this class
        if(!IBMJCE.isVerified(getClass())) {
            throw new SecurityException(stringTable[4]);
        }
    }

    protected int engineGetMacLength() {
        return digest.getDigestLength();
    }

    protected void engineInit(Key key, AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null)
            throw new InvalidAlgorithmParameterException(stringTable[2]);
        if (key == null || !(key instanceof SecretKey))
            throw new InvalidKeyException(stringTable[1]);

        byte[] keyValue = key.getEncoded();

        if ((keyValue == null) || (keyValue.length == 0))
            throw new InvalidKeyException(stringTable[0]);
        // Clears any partly fed message so that re-initialising mid-stream begins a new MAC with
        // the new key.
        engineReset();
        // Example: a 300-byte key is first hashed, and that hash is then zero-filled to 128 bytes;
        // digest() also resets the digest.
        if (keyValue.length > blockSize)
            keyValue = digest.digest(keyValue);

        byte[] tmp;
        // A 128-byte key is used directly; any shorter one is copied into a zeroed 128-byte
        // buffer, e.g. a 32-byte key leaves bytes 32 to 127 zero.
        if (keyValue.length == blockSize) {
            tmp = keyValue;
        } else {
            tmp = new byte[blockSize];
            System.arraycopy(keyValue, 0, tmp, 0, keyValue.length);
            for (int i=keyValue.length; i<blockSize; i++) tmp[i] = 0;
        }

        // Inner pad bytes are key XOR 0x36 and outer pad bytes are key XOR 0x5C, so the zero tail
        // turns into runs of 0x36 and 0x5C.
        for (int i=0; i<blockSize; i++) {
            innerPad[i] = (byte)(tmp[i] ^ 0x36);
            outerPad[i] = (byte)(tmp[i] ^ 0x5C);
        }

        // zero out the key material
        for (int i=0; i< keyValue.length; i++)
            keyValue[i] = 0;
        // A distinct tmp buffer holds its own key copy and is zeroed here; an aliased one was
        // already cleared with keyValue.
        if (tmp != keyValue) {
            for  (int i=0; i< tmp.length; i++)
                tmp[i] = 0;
        }
        tmp = null;
        keyValue = null;
    }

    protected void engineUpdate(byte b) {
        // Deferring the inner pad to the first byte lets reset and doFinal restart a message just
        // by setting the flag.
        if (innerPadPending) {
            digest.update(innerPad);
            innerPadPending = false;
        }
        digest.update(b);
    }

    protected void engineUpdate(byte[] b, int offset, int len) {
        if (innerPadPending) {
            digest.update(innerPad);
            innerPadPending = false;
        }
        digest.update(b, offset, len);
    }

    protected byte[] engineDoFinal() {
        // An empty message reaches here with the pad still pending, so it is fed now; otherwise
        // the flag is set for the next message.
        if (innerPadPending)
            digest.update(innerPad);
        else
            innerPadPending = true;
        byte[] result = digest.digest();
        digest.update(outerPad);
        // Computes H(outer pad || H(inner pad || message)); since digest() resets each time, the
        // engine is ready for a new message under the same key.
        return digest.digest(result);
    }

    protected void engineReset() {
        // The key-derived pads survive the reset, so no new engineInit is needed before the next
        // message.
        digest.reset();
        innerPadPending = true;
    }

    public Object clone() {
        HmacSHA512 that = null;
        try {
            that = (HmacSHA512) super.clone();
            // The digest state and both pads are cloned so that the clone and the original can
            // continue separately.
            that.digest = (MessageDigest) digest.clone();
            that.innerPad = innerPad.clone();
            that.outerPad = outerPad.clone();
            that.innerPadPending = innerPadPending;
        } catch (CloneNotSupportedException e) { }
        return that;
    }
    private static final String stringTable[];
    static {
        // On each pass every character is XORed with one of five values picked by position modulo
        // 5, then interned and stored at SI. STI chooses the branch that moves SI forward, and the
        // final branch breaks out, so the six slots fill from 0 to 5.
        String ST[] = new String[6];
        int SI = 0;
        int STI = -1;
Outer:
        while (true) {
            String str;
            int len;
            char dca[];
            String s = "";
            // decode the entry with the table key
            dca = s.toCharArray();
            len = dca.length;
            for (int l=0; l<len; l++) {
                switch (l%5) {
                case 0:
                    dca[l] = (char)(dca[l] ^ 108);
                    break;
                case 1:
                    dca[l] = (char)(dca[l] ^ 122);
                    break;
                case 2:
                    dca[l] = (char)(dca[l] ^ 61);
                    break;
                case 3:
                    dca[l] = (char)(dca[l] ^ 82);
                    break;
                case 4:
                    dca[l] = (char)(dca[l] ^ 36);
                    break;
                }
            }
            s = new String(dca).intern();
            switch (STI) {
                default:
                  str = s;
                  ST[SI] = str;
                  SI = 1;
                  STI = 0;
                  continue;
                case 0:
                  str = s;
                  ST[SI] = str;
                  SI = 2;
                  STI = 1;
                  continue;
                case 1:
                  str = s;
                  ST[SI] = str;
                  SI = 3;
                  STI = 2;
                  continue;
                case 2:
                  str = s;
                  ST[SI] = str;
                  SI = 4;
                  STI = 3;
                  continue;
                case 3:
                  str = s;
                  ST[SI] = str;
                  SI = 5;
                  STI = 4;
                  continue;
                case 4:
                  str = s;
                  ST[SI] = str;
                  break Outer;
            }
        }
        stringTable = ST;
    }
}
