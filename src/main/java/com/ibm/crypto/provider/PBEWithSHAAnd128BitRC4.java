/*
 * Implements a password-based stream cipher provider on top of RC4. The encoded bytes of a PBE key
 * become a password. With a salt and iteration count, PBEKeyDerivation turns that password into a
 * 16-byte RC4 key for the held RC4 engine. No IV is derived, and mode and padding cannot be set.
 * The salt and iterationCount fields link init to engineGetParameters, so parameters exist only
 * after init. Data processing, wrap and unwrap all go to the RC4 engine, and the constructor first
 * requires IBMJCE verification.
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

public final class PBEWithSHAAnd128BitRC4 extends CipherSpi {

    /**
     * RC4 engine created in the constructor; init gives it the derived key.
     */
    protected RC4 cipher;
    /**
     * Null until the first init; engineGetParameters treats null as meaning that no parameters
     * exist yet.
     */
    protected byte[] salt;
    /**
     * Replaced only when init receives a PBEParameterSpec; otherwise it keeps its current value,
     * which starts at 1024.
     */
    protected int iterationCount = 1024;
    /**
     * Messages and algorithm names for this class, indexed 0 to 14 and filled once by the static
     * initialiser.
     */
    private static final String[] STRINGS;

    // Decodes the XOR-masked message strings into STRINGS.
    static {
        // Fifteen entries are stored in order. The default branch (step -1) stores entry 0, each
        // case k stores entry k+1, and case 13 stores entry 14 and exits the loop.
        String strings[] = new String[15];
        String target[] = strings;
        int index = 0;
        String s = "";
        int step = -1;
        do {
            char chars[] = s.toCharArray();
            int length = chars.length;
            int pos = 0;
            // The XOR value comes from one of five constants chosen by the character position
            // modulo 5.
            do {
                if(length <= pos)
                    break;
                char c = chars[pos];
                switch(pos % 5) {
                default:
                    chars[pos] = (char)(c ^ 7);
                    break;

                case 0:
                    chars[pos] = (char)(c ^ 0x36);
                    break;

                case 1:
                    chars[pos] = (char)(c ^ 0xc);
                    break;

                case 2:
                    chars[pos] = (char)(c ^ 0x3d);
                    break;

                case 3:
                    chars[pos] = (char)(c ^ 0x5b);
                    break;
                }
                pos++;
            } while(true);
            s = (new String(chars)).intern();
            switch(step) {
            case 0:
                target[index] = s;
                target = strings;
                index = 2;
                s = "";
                step = 1;
                continue;

            case 1:
                target[index] = s;
                target = strings;
                index = 3;
                s = "";
                step = 2;
                continue;

            case 2:
                target[index] = s;
                target = strings;
                index = 4;
                s = "";
                step = 3;
                continue;

            case 3:
                target[index] = s;
                target = strings;
                index = 5;
                s = "";
                step = 4;
                continue;

            case 4:
                target[index] = s;
                target = strings;
                index = 6;
                s = "";
                step = 5;
                continue;

            case 5:
                target[index] = s;
                target = strings;
                index = 7;
                s = "";
                step = 6;
                continue;

            case 6:
                target[index] = s;
                target = strings;
                index = 8;
                s = "";
                step = 7;
                continue;

            case 7:
                target[index] = s;
                target = strings;
                index = 9;
                s = "";
                step = 8;
                continue;

            case 8:
                target[index] = s;
                target = strings;
                index = 10;
                s = "";
                step = 9;
                continue;

            case 9:
                target[index] = s;
                target = strings;
                index = 11;
                s = "";
                step = 10;
                continue;

            case 10:
                target[index] = s;
                target = strings;
                index = 12;
                s = "";
                step = 11;
                continue;

            case 11:
                target[index] = s;
                target = strings;
                index = 13;
                s = "";
                step = 12;
                continue;

            case 12:
                target[index] = s;
                target = strings;
                index = 14;
                s = "";
                step = 13;
                continue;

            case 13:
                target[index] = s;
                break;

            default:
                target[index] = s;
                target = strings;
                index = 1;
                s = "";
                step = 0;
                continue;
            }
            break;
        } while(true);
        STRINGS = strings;
    }

    /**
     * Fails with SecurityException unless IBMJCE.isVerified accepts this class, then creates the
     * RC4 engine.
     */
    public PBEWithSHAAnd128BitRC4() throws NoSuchAlgorithmException, NoSuchPaddingException {
        if(!IBMJCE.isVerified(getClass()))
            throw new SecurityException(STRINGS[0]);
        cipher = new RC4();
    }

    /**
     * Throws for every value, including null, since RC4 is a stream cipher with no modes.
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException(STRINGS[7]);
    }

    /**
     * Throws for every value, including null; the stream cipher takes no padding.
     */
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        throw new NoSuchPaddingException(STRINGS[8]);
    }

    /**
     * Block size, output size and IV all come from the RC4 engine; init here never passes it an
     * IV.
     */
    protected int engineGetBlockSize() {
        return cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen) {
        return cipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV() {
        return cipher.engineGetIV();
    }

    /**
     * Builds a new AlgorithmParameters on each call from the current salt and count, using
     * algorithm STRINGS[13] from provider STRINGS[14]. Returns null before init. Lookup or init
     * failures become RuntimeException.
     */
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;
        if(salt == null)
            return null;
        PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount);
        try {
            params = AlgorithmParameters.getInstance(STRINGS[13], STRINGS[14]);
            params.init(pbeSpec);
        } catch(NoSuchAlgorithmException e) {
            throw new RuntimeException(STRINGS[12]);
        } catch(InvalidParameterSpecException e) {
            throw new RuntimeException(pbeSpec.getClass() + STRINGS[11]);
        } catch(NoSuchProviderException e) {
            throw new RuntimeException(STRINGS[10]);
        }
        return params;
    }

    /**
     * Decrypt and unwrap are refused without parameters because the salt and count used to encrypt
     * are needed. The delegate's checked exception is rethrown unchecked.
     */
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
            throw new InvalidKeyException(STRINGS[2]);
        try {
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        } catch(InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Core initialiser reached by both other overloads. Without a spec, only encrypt and wrap
     * proceed, and they use a fresh random 8-byte salt.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec paramSpec, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && paramSpec == null)
            throw new InvalidAlgorithmParameterException(STRINGS[2]);
        try {
            // The key's upper-cased algorithm name must start with STRINGS[3]; a null key fails
            // the same check.
            if(key == null || !key.getAlgorithm().toUpperCase().startsWith(STRINGS[3]))
                throw new InvalidKeyException(STRINGS[4]);
            if(paramSpec == null) {
                salt = new byte[8];
                random.nextBytes(salt);
            } else {
                if(!(paramSpec instanceof PBEParameterSpec))
                    throw new InvalidAlgorithmParameterException(STRINGS[6]);
                salt = ((PBEParameterSpec)paramSpec).getSalt();
                iterationCount = ((PBEParameterSpec)paramSpec).getIterationCount();
            }
            // The password keeps the low seven bits of each encoded byte (for example 0xC1 becomes
            // 0x41), and the encoded copy is zeroed right after.
            byte encoded[] = key.getEncoded();
            char password[] = new char[encoded.length];
            for(int j = 0; j < password.length; j++)
                password[j] = (char)(encoded[j] & 0x7f);

            Arrays.fill(encoded, (byte)0);
            // Derivation id 1 with digest STRINGS[5] yields 16 bytes, a 128-bit RC4 key. The
            // password is blanked right after, because nothing else is derived from it.
            byte keyBytes[] = PBEKeyDerivation.deriveKey((byte)1, STRINGS[5], password, salt, iterationCount, 16);
            Arrays.fill(password, ' ');
            RC4SecretKey secretKey = new RC4SecretKey(keyBytes);
            // No parameter spec is passed; only the key and the random source reach the RC4
            // engine.
            cipher.engineInit(opmode, secretKey, random);
        } catch(NoSuchAlgorithmException e) {
            // A digest that cannot be found during derivation surfaces as an invalid key.
            throw new InvalidKeyException(e.toString());
        }
    }

    /**
     * Extracts a PBEParameterSpec from params and forwards it. Null params pass through as a null
     * spec, so the decrypt-without-parameters check still applies.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        PBEParameterSpec pbeSpec = null;
        if(params != null)
            try {
                pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
            } catch(InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(STRINGS[1]);
            }
        engineInit(opmode, key, pbeSpec, random);
    }

    /**
     * Update and doFinal forward unchanged to the RC4 engine, which does the keystream work.
     */
    protected byte[] engineUpdate(byte input[], int inputOffset, int inputLen) {
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset) throws ShortBufferException {
        return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte input[], int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    /**
     * Returns 128 for any key, matching the 16 derived key bytes.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return 128;
    }

    /**
     * Encrypts the key's encoded form in one doFinal call and rejects a key with no encoding. If
     * BadPaddingException is raised, null is returned.
     */
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte wrapped[] = null;
        try {
            byte encoded[] = key.getEncoded();
            if(encoded == null || encoded.length == 0)
                throw new InvalidKeyException(STRINGS[9]);
            wrapped = engineDoFinal(encoded, 0, encoded.length);
        } catch(BadPaddingException e) { }
        return wrapped;
    }

    /**
     * Decrypts with one doFinal call, mapping padding or block-size failures to
     * InvalidKeyException, then builds the key through ConstructKeys. Any keyType other than the
     * three Cipher constants yields null.
     */
    protected Key engineUnwrap(byte wrappedKey[], String algorithm, int keyType) throws InvalidKeyException, NoSuchAlgorithmException {
        Key key = null;
        byte encoded[];
        try {
            encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch(BadPaddingException e) {
            throw new InvalidKeyException();
        } catch(IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }
        switch(keyType) {
        case Cipher.SECRET_KEY:
            key = ConstructKeys.makeSecretKey(encoded, algorithm);
            break;

        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.makePrivateKey(encoded, algorithm);
            break;

        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.makePublicKey(encoded, algorithm);
            break;
        }
        return key;
    }
}
