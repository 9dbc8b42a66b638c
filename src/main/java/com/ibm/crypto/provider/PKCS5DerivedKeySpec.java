package com.ibm.crypto.provider;

public class PKCS5DerivedKeySpec
implements java.security.spec.KeySpec {

    private char[] password;
    private byte[] salt;
    private int iterationCount;
    private int keyLength;
    private String encryptionFunction;

    /**
     * Constructs a PKCS5DerivedKeySpec from itemized data.
     *
     * @param pwd the password used in deriving the key
     * @param salt the salt value
     * @param iCount the iteration count
     * @param keysize the size(in bits) of the key to be derived
     * @param encrFunction the encryption function
     *
     * @exception IllegalArgumentException if:
     * <OL TYPE=1>
     * <LI> the pwd is null or the length is 0
     * <LI> the encrFunction is null or the length is 0
     * <LI> the salt is null or has the wrong length for the encryption function
     * <LI> iteration count <= 0
     * <LI> keysize is too large for the encryption function
     * </OL>
     */
    public PKCS5DerivedKeySpec (char[] pwd,
    byte[] salt,
    int iCount,
    int keysize,
    String encrFunction)
    {
        if (pwd == null || pwd.length == 0) {
            throw new IllegalArgumentException(strings[8]);
        }
        this.password = pwd.clone();

        if (encrFunction == null || encrFunction.length() == 0) {
            throw new IllegalArgumentException(strings[2]);
        }
        this.encryptionFunction = new String(encrFunction);

        if (salt == null) {
            throw new IllegalArgumentException(strings[0]);
        } else {
            if ( this.encryptionFunction.equals(strings[5]) ||
                 this.encryptionFunction.equals(strings[6]) ||
                 this.encryptionFunction.equals(strings[4]))
            { 
                if (salt.length != 8) {
                    throw new IllegalArgumentException(strings[1]);
                }
            } else {
                if (salt.length < 8) {
                    throw new IllegalArgumentException(strings[3]);
                }
            }
            this.salt = salt;
        }

        if (iCount < 1) {
            throw new IllegalArgumentException(strings[9]);
        } else {
            this.iterationCount = iCount;
        }

        if (keysize>128 && (this.encryptionFunction.equals(strings[5]) || this.encryptionFunction.equals(strings[6])) ) {
            throw new IllegalArgumentException(strings[7]+keysize+strings[10]+this.encryptionFunction + "");
        } else if (keysize>160 && this.encryptionFunction.equals(strings[4])) {
            throw new IllegalArgumentException(strings[7]+keysize+strings[10]+this.encryptionFunction + "");
        }
        // keysize is in bits, convert to bytes
        keysize /= 8;
        this.keyLength = keysize;
    }

    /**
	  * Get the password.  Callers should arrange for the password to be 
	  * destroyed once they are done with it.
	  *
	  * @return the password in char[].
	  */
    public final synchronized char[] getPassword() {
        return password.clone();
    }

    /**
        * Returns the salt.
        *
        * @return the salt in byte[].
        */
    public final byte[] getSalt() {
        return salt.clone();
    }

    /**
     * Gets the iteration count.
     * 
     * @return the iteration count.
     */
    public final int getIterationCount() {
        return iterationCount;
    }

    /**
     * Returns the key length 
     *
     * @return the key length in bytes
     */
    public final int getKeyLength() {
        return keyLength;
    }

    /**
     * Returns the algorithm name; this spec keeps none.
     *
     * @return null.
     */
    public final String getAlgorithm() {
        return null;
    }

    public final String getEncryptionFunction() {
        return new String(encryptionFunction);
    }

    /**
     * Clear out the password.
     */
    protected void finalize() {
        if (password != null) {
             java.util.Arrays.fill(password, ' '); // overwrite the password with spaces
             password = null;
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
                    mask = 88;
                    break;
                case 1:
                    mask = 62;
                    break;
                case 2:
                    mask = 61;
                    break;
                case 3:
                    mask = 43;
                    break;
                default:
                    mask = 90;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }


} //PKCS5 derived key spec
