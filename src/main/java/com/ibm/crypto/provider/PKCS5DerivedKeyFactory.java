package com.ibm.crypto.provider;

/**
 *
 * PKCS5DerivedKeyFactory factory for keys derived from password and salt using
 * PKCS#5 key derivation algorithms.
 *
 */

public final class PKCS5DerivedKeyFactory 
extends javax.crypto.SecretKeyFactorySpi {

    /**
     * Constructor checks with IBMJCE that this class may be used.
     */
    public PKCS5DerivedKeyFactory() {
        if (!IBMJCE.isVerified(this.getClass())) {
            throw new SecurityException(strings[6]);
        }
    }

    /**
     * Generates a key from the given key specification.
     * 
     * @param keySpec key specification
     */
    protected javax.crypto.SecretKey engineGenerateSecret(
        java.security.spec.KeySpec keySpec)
    throws java.security.spec.InvalidKeySpecException {

        if (keySpec == null || !(keySpec instanceof PKCS5DerivedKeySpec) ) {
            throw new java.security.spec.InvalidKeySpecException(strings[0]);    
        }

        return new PKCS5DerivedKey((PKCS5DerivedKeySpec)keySpec);
    }

    /**
     * Returns a specification (key material) of the given key object
     * in the requested format.
     *
     * @param key the key
     * @param keySpecCls	Key Spec Class
     *
     * @return the underlying key specification (key material) in the
     * requested format
     * @exception InvalidKeySpecException if the requested key specification
     * is inappropriate for the given key, or the given key cannot be
     * dealt with (e.g., the given key has an algorithm or format
     * not supported by this secret-key factory).
     */
    protected java.security.spec.KeySpec engineGetKeySpec(
        javax.crypto.SecretKey key,
        Class keySpecCls)
    throws java.security.spec.InvalidKeySpecException {

        try {
            if (key == null || 
                !(key instanceof javax.crypto.SecretKey) || 
                !(key.getFormat().equalsIgnoreCase(strings[2])) )
            {
                throw new java.security.spec.InvalidKeySpecException(strings[4]);
            }

            Class cl = Class.forName(strings[3]);

            if (keySpecCls != null && cl.isAssignableFrom(keySpecCls) ) {
                byte[] encoded = (key instanceof PKCS5DerivedKey) ?
                    ((PKCS5DerivedKey) key).getEncodedKey() : key.getEncoded();

                com.ibm.security.util.DerInputStream DER;

                //key
                try {
                    DER = new com.ibm.security.util.DerInputStream(encoded);
                    DER.getOctetString();
                } catch (java.io.IOException ie) {
                    throw new java.security.spec.InvalidKeySpecException(strings[5]);
                }

                // pwd
                byte[] pwdBytes;
                try {
                    pwdBytes = DER.getOctetString();
                } catch (java.io.IOException ie) {
                    throw new java.security.spec.InvalidKeySpecException(strings[5]);
                }

                char[] pwd = new char[pwdBytes.length];
                for (int i=0; i<pwd.length; i++) {
                    pwd[i] = (char)(pwdBytes[i] & 0x7f);
                }

                // salt
                byte[] salt;
                try {
                    salt = DER.getOctetString();
                } catch (java.io.IOException ie) {
                    throw new java.security.spec.InvalidKeySpecException(strings[5]);
                }

                // iterations
                int iCount;
                try {
                    iCount = DER.getInteger().intValue();
                } catch (java.io.IOException ie) {
                    throw new java.security.spec.InvalidKeySpecException(strings[5]);
                }

                // keysize
                int keySize;
                try {
                    keySize = DER.getInteger().intValue() * 8; // stored in bytes, the spec takes bits
                } catch (java.io.IOException ie) {
                    throw new java.security.spec.InvalidKeySpecException(strings[5]);
                }

                // encrFunction
                String encrFunction;
                try {
                    encrFunction = DER.getDerValue().getPrintableString();
                } catch (java.io.IOException ie) {
                    throw new java.security.spec.InvalidKeySpecException(strings[5]);
                }
                PKCS5DerivedKeySpec ret = new PKCS5DerivedKeySpec(pwd, salt, iCount,
                    keySize, encrFunction);
                // clear out both copies of the password
                java.util.Arrays.fill(pwd, ' ');
                java.util.Arrays.fill(pwdBytes, (byte)0);
                return ret;
            } else {
                throw new java.security.spec.InvalidKeySpecException(strings[0]);
            }
        } catch (java.lang.ClassNotFoundException e) {
            throw new java.security.spec.InvalidKeySpecException( strings[1] + e.getMessage() );
        }
    }

    /**
    * Translates a secret-key object, which is initialized with key material,
    * from an underlying crypto implementation (or key generator) into a
    * secret-key object corresponding to this secret-key factory. 
    * For example, suppose there is a 
    * cryptographic service provider whose <code>SecretKeyFactory</code>
    * accepts keys which are instances of the <code>SecretKeySpec</code>
    * class (regardless of the underlying algorithm).
    * Suppose one wants to provide a <code>SecretKeyFactory</code> 
    * for a different cryptographic service provider which accepts DES keys, handled by
    * its <code>DESEdeSecretKeyFactory</code>.
    * The implementor of the latter
    * could either implement the factory from scratch, or, alternatively,
    * could choose to make use of an existing
    * <code>DESedeSecretKeyFactory</code> implementation.
    * In the latter case, the <code>engineTranslateKey</code> method may be
    * implemented as follows:
    * <pre>
    * protected Key engineTranslateKey(Key key)
    * throws InvalidKeyException
    * {
    *    try {
    *       KeySpec spec = engineGetKeySpec(key, DESedeKeySpec.class);
    *       return engineGenerateSecret(spec);
    *    } catch (InvalidKeySpecException e)
    *       throw new InvalidKeyException(e.getMessage());
    *    }
    * }
    * </pre>
    * @param key the unknown-provenance <code>SecretKey</code>
    * to be translated
    *
    * @return the translated <code>SecretKey</code> to comform this factory
    *
    * @exception InvalidKeyException if the given key cannot be treated
    * by this secret-key factory.
    */
    protected javax.crypto.SecretKey engineTranslateKey(
        javax.crypto.SecretKey key)
    throws java.security.InvalidKeyException {

        try {
            if (key == null) {
                throw new java.security.InvalidKeyException(strings[4]);
            }
            if (key instanceof PKCS5DerivedKey) {
                return key;
            }

            PKCS5DerivedKeySpec spec = (PKCS5DerivedKeySpec) engineGetKeySpec(
                key, PKCS5DerivedKeySpec.class);

            return engineGenerateSecret(spec);
        } catch (java.security.spec.InvalidKeySpecException e) {
            throw new java.security.InvalidKeyException(strings[7] + e.getMessage());
        }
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
        decode(""),
    };

    // unmask a string by XOR with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 59;
                    break;
                case 1:
                    mask = 124;
                    break;
                case 2:
                    mask = 67;
                    break;
                case 3:
                    mask = 61;
                    break;
                default:
                    mask = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }


} // PKCS5DerivedKeyFactory
