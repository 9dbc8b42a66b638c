/*
 * Holds a secret key derived from a password and salt, together with every input that produced it.
 * The constructor copies the password, salt, iteration count, byte key length and function name
 * out of a PKCS5DerivedKeySpec, then picks one of two derivations: three function names go to an
 * iterated message digest, and any other name is used as a Mac algorithm in a block-wise
 * PBKDF2-style loop. getEncodedKey writes the key and its inputs as DER fields in the order
 * PKCS5DerivedKeyFactory reads them back, while getEncoded hands out a copy of the key bytes
 * alone. finalize zeroes the key and password copies.
 */
package com.ibm.crypto.provider;

class PKCS5DerivedKey
implements javax.crypto.SecretKey {

    static final long serialVersionUID = 463050993315590179L;

    /**
     * Provider name tried first when deriveDigestKey looks up the digest.
     */
    private String IBM_PROVIDER = strings[4];

    private byte[] key; // the derived key
    private byte[] pwd; // password

    private String encrFunction; // encryption function           

    private byte[] salt; // salt     
    private int iCount; // iteration count         

    private int keyLen; // key length

    /**
     * PBE key constructor
     * @param keySpec PBE key specification
     */
    public PKCS5DerivedKey (PKCS5DerivedKeySpec keySpec)
    throws java.security.spec.InvalidKeySpecException 
    {
        // The spec's getPassword returns a clone, so filling pwdChar below clears only this copy.
        char[] pwdChar = keySpec.getPassword();

        pwd = new byte[pwdChar.length];
        for (int i=0; i<pwdChar.length; i++) {
            // Only the low seven bits of each char survive, so a char of 0xE9 is stored as 0x69.
            pwd[i] = (byte) (pwdChar[i] & 0x7f);
        }
        // clear out password
        java.util.Arrays.fill(pwdChar, ' ');

        salt = keySpec.getSalt();
        iCount = keySpec.getIterationCount();
        // Already in bytes, because the spec constructor divided the bit size by 8.
        keyLen = keySpec.getKeyLength();
        encrFunction = keySpec.getEncryptionFunction();
        // getAlgorithm therefore reports the digest or Mac name, not a cipher name.
        algorithm = keySpec.getEncryptionFunction();

        // Case-sensitive match; a name differing only in case falls through to the Mac path.
        if (encrFunction.equals(strings[2]) ||
            encrFunction.equals(strings[0]) ||
            encrFunction.equals(strings[3]))
        {
            key = deriveDigestKey();
        } else { // any other function is used as a MAC
            key = derivePbkdf2Key();
        }

        // Only the digest path returns null, when the digest is unavailable or keyLen exceeds its
        // output; the Mac path throws instead.
        if (key == null) {
            throw new java.security.spec.InvalidKeySpecException(strings[1]);
        }
    }

    private byte[] deriveDigestKey() {

        // Digest input is the password bytes immediately followed by the salt.
        byte[] state = new byte [pwd.length + salt.length];
        System.arraycopy(pwd, 0, state, 0, pwd.length);
        System.arraycopy(salt, 0, state, pwd.length, salt.length);

        java.security.MessageDigest md;

        try {
            // If the named provider lacks the digest, the default provider search is tried before
            // giving up.
            md = java.security.MessageDigest.getInstance(encrFunction, IBM_PROVIDER);
        } catch (Exception e) {  // not available from that provider, try the default lookup
            try {
                md = java.security.MessageDigest.getInstance(encrFunction);
            } catch (Exception e2) {
                return null;
            }
        }
            
        md.update(state);
        byte[] digest = md.digest();

        // The first hash counts as one iteration, so iCount 3 gives H(H(H(pwd||salt))).
        for (int i=1; i<iCount; i++) {
            md.update(digest);
            digest = md.digest();
        }

        // clear out state
        java.util.Arrays.fill(state, (byte) 0);

        // For example, a 20-byte digest cannot supply a 24-byte key, so null is returned and the
        // constructor throws.
        if (keyLen > digest.length) {
            return null;
        }

        byte[] keyBytes = new byte [keyLen];

        // The key is the leading keyLen bytes of the final digest; a keyLen of 0 yields an empty
        // key.
        System.arraycopy(digest, 0, keyBytes, 0, keyLen);

        return keyBytes;
    }

    /**
     * Left initialized with the password key after derivation.
     */
    private javax.crypto.Mac prf;

    private byte[] derivePbkdf2Key() throws java.security.spec.InvalidKeySpecException 
    {
        try {
            prf = javax.crypto.Mac.getInstance(encrFunction);
        }
        catch (java.security.NoSuchAlgorithmException ne) {
            java.security.spec.InvalidKeySpecException ike = 
                new java.security.spec.InvalidKeySpecException();
            ike.initCause(ne);
            throw ike;
        }

        byte[] dkEntire = new byte[keyLen];
        int dkRemainingBits = keyLen;

        try {
            int hLen = prf.getMacLength(); // We get the length of the hash output here
            // Ceiling division: keyLen 40 with a 32-byte Mac gives 2 blocks, the second supplying
            // 40 - 32 = 8 bytes.
            int dkBlockCount = (dkRemainingBits + hLen - 1)/hLen;
            int dkUsedBits = (dkBlockCount - 1)*hLen;
            int dkRemainingBytes = (dkRemainingBits - dkUsedBits);

            byte[] U = new byte[hLen];
            byte[] T = new byte[hLen];
            // The password bytes are the Mac key and the salt is the message, as in PBKDF2.
            java.security.Key x = new javax.crypto.spec.SecretKeySpec(pwd, prf.getAlgorithm());
            prf.init(x);
            byte[] c = new byte[4]; // reuse, buffer block counter

            // loop over blocks
            for (int i=1; i<=dkBlockCount; i++) {
                // doFinal resets the Mac but keeps its key, so each block starts fresh with salt
                // followed by the counter.
                prf.update(salt);
                // increment block counter, big endian
                c[3] = (byte) i;
                // The counter is written big-endian; block 258 gives the bytes 00 00 01 02.
                c[2] = (byte) ((i >> 8) & 0xff);
                c[1] = (byte) ((i >> 16) & 0xff);
                c[0] = (byte) ((i >> 24) & 0xff);
                prf.update(c);
                prf.doFinal(U, 0);
                System.arraycopy(U, 0, T, 0, U.length);

                // loop for number of iterations 
                // prf.init(x); must be called before invoking the doFinal() method
                for (int j=2; j<=iCount; j++) { 
                    // Here we must call prf.update(M), prf.doFinal() which resets itself. 
                    prf.update(U);
                    // U is overwritten with each new Mac output, and T keeps the running XOR of
                    // all outputs for this block.
                    prf.doFinal(U, 0);
                    for (int k=0; k<U.length; k++) {
                        T[k] ^= U[k];
                    }
                }

                // copy right # of bytes to dkEntire
                if (i == dkBlockCount) {
                    // Only the last block may be partial, so it copies just the remaining bytes.
                    System.arraycopy(T, 0, dkEntire, (i-1)*hLen, dkRemainingBytes);
                } else {
                    System.arraycopy(T, 0, dkEntire, (i-1)*hLen, hLen);
                }
            }

        } catch (java.security.GeneralSecurityException gse) {
            // Key or Mac failures surface as an unchecked exception rather than
            // InvalidKeySpecException.
            throw new RuntimeException(strings[6]);
        }

	return dkEntire;
    }

    /**
    * Finalizes this key, by clearing out internal state.
    */
    protected void finalize() {

        if (key != null) {
            // Overwrite before dropping the reference, so the secret bytes do not linger in the
            // array.
            java.util.Arrays.fill(key, (byte)0);
            key = null;
        }

        if (pwd != null) {
            java.util.Arrays.fill(pwd, (byte)0);
            pwd = null;
        }

    }

    /**
    * DER encode this key as follows:
    *
    * pbekey ::= SEQUENCE {
    * key OCTETSTRING,
    * pwd OCTETSTRING,
    * saltbytes OCTETSTRING,
    * numIterations INTEGER,
    * keysize INTEGER,
    * encrFunction PRINTABLESTRING
    * }
    */
    public synchronized byte[] getEncodedKey() {

        com.ibm.security.util.DerOutputStream DER;
        DER = new com.ibm.security.util.DerOutputStream();

        try {
            // PKCS5DerivedKeyFactory.engineGetKeySpec reads these fields back in exactly this
            // order and multiplies keyLen by 8.
            DER.putOctetString(key);
            DER.putOctetString(pwd);
            DER.putOctetString(salt);
            DER.putInteger(java.math.BigInteger.valueOf(iCount));
            DER.putInteger(java.math.BigInteger.valueOf(keyLen));
            DER.putPrintableString(encrFunction);
        } catch (java.io.IOException ie) {
            // A DER write failure yields null rather than an exception.
            return null;
        }

        return DER.toByteArray();
    }

    private String algorithm;

    public String getAlgorithm() {
        return algorithm;
    }

    public String getEncryptionFunction() {
        // Returns a new String instance each call.
        return new String(encrFunction);
    }

    /**
    * Returns the key material of this PBE key.
    */
    public synchronized byte[] getEncoded() {
        // A clone, so callers cannot alter the stored key.
        return key.clone();
    }

    /**
    * Returns the encoding format of this PBE key.
    */
    public String getFormat() {
        return strings[5];
    }

    public int hashCode() {
        // Sums each byte times its index over key and salt, then XORs in iCount, keyLen and the
        // lowercased function name's hash.
        int retval = 0;
        for (int i = 1; i < key.length; i++)
            retval += key[i] * i;
        for (int i = 1; i < salt.length; i++)
            retval += salt[i] * i;
        retval ^= iCount ^ keyLen;
        String temp = getEncryptionFunction();
        retval ^= temp.toLowerCase().hashCode();
        return retval;
    }

   public boolean equals(Object obj) {
      if (obj == this)
         return true;

      if(!(obj instanceof javax.crypto.SecretKey))
         return false;

      javax.crypto.SecretKey that = (javax.crypto.SecretKey)obj;
      // A key without encoded bytes is never equal.
      byte[] thatEncoded = that.getEncoded();
      if (thatEncoded == null)
         return false;
      // Only key bytes are compared, so any SecretKey with the same bytes is equal whatever its
      // algorithm.
      boolean answer = java.util.Arrays.equals(getEncoded(), thatEncoded);
      // The other key's copy is zeroed once it has been compared.
      java.util.Arrays.fill(thatEncoded, (byte) 0);

      return answer;
   }


    // masked message and name strings
    private static final String[] strings = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
    };

    // unmask a string by XOR with a repeating five-value key
    private static String decode(String encoded) {
        // The position modulo 5 selects the mask, so index 7 uses the case 2 value; XOR is its own
        // inverse.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 46;
                    break;
                case 1:
                    mask = 89;
                    break;
                case 2:
                    mask = 39;
                    break;
                case 3:
                    mask = 94;
                    break;
                default:
                    mask = 119;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interned, so equal results share one instance.
        return new String(chars).intern();
    }


} // PKCS5DerivedKey
