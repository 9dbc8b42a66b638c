/*
 * Implements a password-based cipher that derives a 40-bit RC2 key and an 8-byte IV and delegates
 * all cipher work to an internal RC2 instance. engineInit checks the key and takes or generates
 * the salt, then converts the key encoding into a 7-bit password. It derives 5 key bytes and the
 * IV with PBEKeyDerivation and initialises the delegate with an RC2ParameterSpec. Data, size and
 * IV calls are forwarded unchanged. The salt and iteration count stay in fields for
 * engineGetParameters, and wrap and unwrap reuse engineDoFinal.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * Password-based cipher that derives a 40-bit RC2 key and IV from the
 * password, salt and iteration count and delegates to an RC2 cipher.
 */
public final class PBEWithSHAAnd40BitRC2 extends CipherSpi {

    /**
     * Used when engineInit gets no spec. A PBEParameterSpec replaces it, and the replacement
     * persists for later inits that pass no spec.
     */
    protected int iterationCount = 1024;

    /**
     * Filled by engineInit, either from the caller's spec or at random. engineGetParameters
     * returns null while it is null.
     */
    protected byte[] salt;

    /**
     * Length of the random salt drawn when no spec is supplied; 20 is well above the 8-byte
     * minimum enforced for supplied salts.
     */
    private static final int saltLength = 20;

    /**
     * Built in the constructor with fixed mode and padding entries. It receives every data, size
     * and IV call.
     */
    protected RC2 rc2Cipher;

    /**
     * Constant table indexed throughout the class. It is decoded once at class load by the block
     * below.
     */
    private static final String[] strings;
    static {
        // each constant is stored XOR-masked with a repeating five-value key
        String[] encoded = {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int string_index = 0; string_index < encoded.length; string_index++) {
            char[] decoding = encoded[string_index].toCharArray();
            for (int i = 0; i < decoding.length; i++) {
                int mask;
                // Picks the mask from the position modulo 5, so the same masks cycle along each
                // entry.
                switch (i % 5) {
                    case 0 :
                        mask = 69;
                        break;
                    case 1 :
                        mask = 55;
                        break;
                    case 2 :
                        mask = 52;
                        break;
                    case 3 :
                        mask = 20;
                        break;
                    default :
                        mask = 69;
                        break;
                }
                decoding[i] = (char) (decoding[i] ^ mask);
            }
            // Interning lets equal decoded constants share one String instance.
            decoded[string_index] = new String(decoding).intern();
        }
        strings = decoded;
    }

    public PBEWithSHAAnd40BitRC2() throws NoSuchAlgorithmException,
            NoSuchPaddingException {
        // The delegate is never created unless IBMJCE.isVerified accepts this class.
        if (!IBMJCE.isVerified(getClass())) {
            throw new SecurityException(strings[15]);
        }

        // Entries 2 and 16 fix the delegate's mode and padding. The setters below accept only
        // these same entries, so they cannot change it.
        rc2Cipher = new RC2(strings[2], strings[16]);
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Null or a case-insensitive match with entry 2 is a no-op. Any other mode throws with the
        // name appended.
        if ((mode != null) && (!mode.equalsIgnoreCase(strings[2]))) {
            throw new NoSuchAlgorithmException(strings[1] + mode);
        }
    }

    @Override
    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException {
        // Null or a case-insensitive match with entry 16 is a no-op. Any other padding throws with
        // the name appended.
        if ((padding != null) && (!padding.equalsIgnoreCase(strings[16]))) {
            throw new NoSuchPaddingException(strings[17] + padding);
        }
    }

    @Override
    protected int engineGetBlockSize() {
        return rc2Cipher.engineGetBlockSize();
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        return rc2Cipher.engineGetOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
        return rc2Cipher.engineGetIV();
    }

    /**
     * Returns the stored salt and count as provider parameters, so an encrypting caller can pass
     * them on to decryption. Provider or spec problems are rethrown as RuntimeException.
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;

        if (salt == null) {
            return null;
        }

        PBEParameterSpec spec = new PBEParameterSpec(salt, iterationCount);
        try {
            params = AlgorithmParameters.getInstance(strings[10],
                    strings[13]);
            params.init(spec);
        } catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException(strings[12]);
        } catch (InvalidParameterSpecException ipse) {
            throw new RuntimeException(spec.getClass() + strings[11]);
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(strings[9]);
        }

        return params;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
        // Decrypt and unwrap need the original salt and count, so a call without parameters is
        // refused. Other modes continue with a null spec and get a random salt.
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            throw new InvalidKeyException(strings[3]);
        } else {
            try {
                engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
            } catch (InvalidAlgorithmParameterException iape) {
                throw new RuntimeException(iape.getMessage());
            }
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // A null spec cannot reproduce the encrypting side's key, so decrypt and unwrap require
        // one.
        if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
                && params == null) {
            throw new InvalidAlgorithmParameterException(strings[3]);
        }

        try {
            // A non-null key is required whose upper-cased algorithm name starts with entry 8.
            // Otherwise InvalidKeyException is thrown.
            if (key != null
                    && key.getAlgorithm().toUpperCase().startsWith(strings[8])) {
            } else {
                throw new InvalidKeyException(strings[6]);
            }

            if (params == null) {
                // generate a random salt
                salt = new byte[saltLength];
                // The iteration count is left untouched here, so it keeps its default or the last
                // value set by a spec.
                random.nextBytes(salt);
            } else if (params instanceof PBEParameterSpec) {
                salt = ((PBEParameterSpec) params).getSalt();
                // Supplied salts shorter than 8 bytes are rejected before the iteration count is
                // read. A 7-byte salt fails here, while the generated salt is 20 bytes.
                if(salt.length < 8) throw new InvalidAlgorithmParameterException(strings[5]);
                iterationCount = ((PBEParameterSpec) params)
                        .getIterationCount();
            } else {
                // Spec types other than PBEParameterSpec are rejected.
                throw new InvalidAlgorithmParameterException(strings[4]);
            }

            byte[] keyRep = key.getEncoded();
            String digestAlg = strings[7];
            // 40 bits gives 40 / 8 = 5 key bytes in the derivation below. The same value becomes
            // the effective key size in the RC2ParameterSpec.
            int keySizeInBits = 40;

            char[] password = new char[keyRep.length];

            // Keeps the low 7 bits of each encoded byte as one password char; for example, 0xC1
            // gives 0x41.
            for (int i = 0; i < password.length; ++i) {
                password[i] = (char) (keyRep[i] & 0x7f);
            }

            // The key encoding is zeroed right after copying. The password is blanked only after
            // both derivations, which both read it.
            Arrays.fill(keyRep, (byte) 0);
            byte[] keyMaterial = PBEKeyDerivation.deriveKey((byte) 1, digestAlg,
                    password, salt, iterationCount, keySizeInBits / 8);
            RC2SecretKey secretKey = new RC2SecretKey(keyMaterial);
            // Same inputs as the key derivation except the first argument (2 instead of 1), giving
            // 8 IV bytes for the 8-byte RC2 block.
            byte[] iv = PBEKeyDerivation.deriveKey((byte) 2, digestAlg, password, salt,
                    iterationCount, 8);
            Arrays.fill(password, ' ');
            // The local params is reused for the delegate's spec, so from here on it no longer
            // refers to the caller's PBEParameterSpec.
            params = new RC2ParameterSpec(keySizeInBits, iv);

            // A NoSuchAlgorithmException from derivation is reported as InvalidKeyException.
            rc2Cipher.engineInit(opmode, secretKey, params, random);
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeyException(e.toString());
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Converts the parameters to a PBEParameterSpec. Null stays null, so the decrypt check in
        // the spec overload still applies.
        PBEParameterSpec pps = null;

        if (params != null) {
            try {
                pps = params
                        .getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException ipse) {
                throw new InvalidAlgorithmParameterException(strings[0]);
            }
        }
        engineInit(opmode, key, pps, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return (rc2Cipher.engineUpdate(input, inputOffset, inputLen));
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException {
        return (rc2Cipher.engineUpdate(input, inputOffset, inputLen, output,
                outputOffset));
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        return (rc2Cipher.engineDoFinal(input, inputOffset, inputLen));
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException,
            IllegalBlockSizeException, BadPaddingException {
        return (rc2Cipher.engineDoFinal(input, inputOffset, inputLen, output,
                outputOffset));
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // Always 40, matching the derived key size, whatever key is given.
        return 40;
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
            InvalidKeyException {
        byte[] encoded = null;
        byte[] wrapped;
        try {
            encoded = key.getEncoded();
            // A null or empty key encoding is rejected. Otherwise the full encoding is encrypted
            // in a single final call.
            if (encoded == null || encoded.length == 0)
                throw new InvalidKeyException(strings[14]);
            wrapped = engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException e) {
            wrapped = null;
        }
        return wrapped;
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int type)
            throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] bytes;
        Key key = null;

        try {
            // The wrapped bytes are decrypted in one final call. Padding and block-size errors
            // become a message-less InvalidKeyException.
            bytes = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }

        // The type chooses the ConstructKeys factory for the decrypted bytes. Unlisted type values
        // leave key null, and null is returned.
        switch (type) {
        case Cipher.SECRET_KEY:
            key = ConstructKeys.makeSecretKey(bytes, algorithm);
            break;
        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.makePrivateKey(bytes, algorithm);
            break;
        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.makePublicKey(bytes, algorithm);
            break;
        }

        return key;
    }
}
