/*
 * Produces random secret keys of 16 bytes by default for the 16-byte-block HMAC. engineInit with a
 * SecureRandom or a bit size stores the source and the length that engineGenerateKey later uses.
 * Parameter specs are always rejected.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final public class HmacMD2KeyGenerator
extends KeyGeneratorSpi
{
    private SecureRandom random = null;
    /**
     * This length is in bytes, not bits.
     */
    private int keySize = 16;


    /**
     * Creates a new HMAC-MD2 key generator.
     */
    public HmacMD2KeyGenerator ()
    {
        /*
         * Verify the provider before creating an instance of the class.
         */
        if (!IBMJCE.isVerified(this.getClass())) {
            throw new SecurityException(strings[1]);
        }
    }

    protected void engineInit(SecureRandom random)
    {
        this.random = random;
    }

    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidAlgorithmParameterException
    {
        throw new InvalidAlgorithmParameterException(strings[0]);
    }

    protected void engineInit(int size, SecureRandom random)
    {
        // Bits are rounded up to whole bytes, e.g. 100 bits gives (100 + 7) / 8 = 13 bytes.
        keySize = (size + 7) / 8;
        engineInit(random);
    }

    protected SecretKey engineGenerateKey()
    {
        // Without a prior engineInit, a SecureRandom of the algorithm named in the table is
        // created on first use and kept, and the platform default is used if that algorithm is
        // missing.
        if (random == null) {
            try {
                random = SecureRandom.getInstance(strings[2]);
            }
            catch (NoSuchAlgorithmException e) {
                random = new SecureRandom();
            }
        }
        byte []k = new byte[keySize];
        // The fresh random bytes become the key directly, wrapped with the algorithm name from the
        // table.
        random.nextBytes(k);
        return new SecretKeySpec(k, strings[3]);
    }

    /************************************************
     *           String Storage
     ************************************************/
    final private static String []strings;
    static {
        // Slots 0 to 3 are filled in order, with each character XORed by the cycle 23, 33, 6, 13,
        // 5, and the loop stops after phase 2 writes slot 3.
        int phase = -1, slot = 0;
        String []s1 = new String[4];
        String s0 = "";

        while (true) {
            char []temp = s0.toCharArray();
            int ll = temp.length;
            for (int kk = 0; kk < ll; kk++) {
                int jj;
                switch(kk%5) {
                    case 0: jj = 23; break;
                    case 1: jj = 33; break;
                    case 2: jj = 6; break;
                    case 3: jj = 13; break;
                    default: jj = 5; break;
                }
                temp[kk] = (char)(temp[kk] ^ jj);
            }
            String s2 = (new String(temp)).intern();
            s1[slot] = s2;
            if (phase == 2)
                break;
            s0 = "";
            slot = phase + 2;
            phase++;
        }
        strings = s1;
    }
}
