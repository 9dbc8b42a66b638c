/*
 * Implements a password-based block cipher as a JCE CipherSpi that turns a password key, an 8-byte
 * salt and an iteration count into a 24-byte key and an IV by repeated message digests. It then
 * passes all data processing to a DESedeCipher instance. The constructor fixes that delegate's
 * mode and padding, and the engineInit overloads all lead to the AlgorithmParameterSpec version,
 * which derives the key. It stores the salt and iteration count that engineGetParameters later
 * reports, so encryption must be initialised before parameters exist, and decryption needs them
 * supplied. Messages, algorithm and provider names come from a string table built once in the
 * static initialiser.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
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
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Holds one delegate cipher plus the PBE state (salt, iteration count), which each engineInit call
 * rewrites, so an instance reflects only its most recent initialisation.
 */
public final class PBEWithMD2AndTripleDESCipher extends CipherSpi {
    /**
     * Created and configured in the constructor and re-keyed on every engineInit; update, doFinal,
     * block size, output size and IV calls all pass straight through to it.
     */
    protected DESedeCipher cipher;
    /**
     * Used as-is when engineInit gets no PBEParameterSpec, so a fresh instance encrypts with 1024
     * rounds unless a spec sets another count.
     */
    protected int iterationCount = 1024;
    /**
     * Stays null until engineInit runs, and engineGetParameters returns null while it is null.
     */
    protected byte[] salt;
    private static final String strings[];

    static {
        // The static initialiser fills an 18-slot table. Each pass XORs the characters of one
        // encoded entry with a mask that repeats every five positions, interns the result and
        // stores it in the current slot.
        String table[] = new String[18];
        String target[] = table;
        int index = 0;
        String encoded = "";
        byte next = -1;
        while(true)
        {
            byte current = next;
            char chars[] = encoded.toCharArray();
            int length = chars.length;
            char work[] = chars;
            for(int j = 0; length > j; j++)
            {
                char buffer[] = work;
                int pos = j;
                char ch = buffer[pos];
                char mask;
                switch(j % 5)
                {
                case 0: 
                    mask = 'D';
                    break;

                case 1: 
                    mask = '\037';
                    break;

                case 2: 
                    mask = 'H';
                    break;

                case 3: 
                    mask = 'Y';
                    break;

                default:
                    mask = '2';
                    break;
                }
                buffer[pos] = (char)(ch ^ mask);
            }

            String value = (new String(work)).intern();
            // The step counter picks the slot. It starts at -1, so the default case fills slot 0
            // and sets the counter to 0, and each case after that fills the next slot. Case 16
            // fills slot 17, publishes the table to strings and leaves the loop.
            switch(current)
            {
            default:
                target[index] = value;
                target = table;
                index = 1;
                encoded = "";
                next = 0;
                continue;

            case 0: 
                target[index] = value;
                target = table;
                index = 2;
                encoded = "";
                next = 1;
                continue;

            case 1: 
                target[index] = value;
                target = table;
                index = 3;
                encoded = "";
                next = 2;
                continue;

            case 2: 
                target[index] = value;
                target = table;
                index = 4;
                encoded = "";
                next = 3;
                continue;

            case 3: 
                target[index] = value;
                target = table;
                index = 5;
                encoded = "";
                next = 4;
                continue;

            case 4: 
                target[index] = value;
                target = table;
                index = 6;
                encoded = "";
                next = 5;
                continue;

            case 5: 
                target[index] = value;
                target = table;
                index = 7;
                encoded = "";
                next = 6;
                continue;

            case 6: 
                target[index] = value;
                target = table;
                index = 8;
                encoded = "";
                next = 7;
                continue;

            case 7: 
                target[index] = value;
                target = table;
                index = 9;
                encoded = "";
                next = 8;
                continue;

            case 8: 
                target[index] = value;
                target = table;
                index = 10;
                encoded = "";
                next = 9;
                continue;

            case 9: 
                target[index] = value;
                target = table;
                index = 11;
                encoded = "";
                next = 10;
                continue;

            case 10: 
                target[index] = value;
                target = table;
                index = 12;
                encoded = "";
                next = 11;
                continue;

            case 11: 
                target[index] = value;
                target = table;
                index = 13;
                encoded = "";
                next = 12;
                continue;

            case 12: 
                target[index] = value;
                target = table;
                index = 14;
                encoded = "";
                next = 13;
                continue;

            case 13: 
                target[index] = value;
                target = table;
                index = 15;
                encoded = "";
                next = 14;
                continue;

            case 14: 
                target[index] = value;
                target = table;
                index = 16;
                encoded = "";
                next = 15;
                continue;

            case 15: 
                target[index] = value;
                target = table;
                index = 17;
                encoded = "";
                next = 16;
                continue;

            case 16: 
                target[index] = value;
                strings = table;
                break;
            }
            break;
        }
    }

    public PBEWithMD2AndTripleDESCipher()
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        // The class must pass IBMJCE's verification check before any cipher state is built;
        // otherwise construction fails with a SecurityException.
        if(!IBMJCE.isVerified(getClass()))
            throw new SecurityException(strings[17]);
        cipher = new DESedeCipher();
        // Mode and padding are set once here. The engineSetMode and engineSetPadding overrides
        // below only validate, so the delegate keeps this configuration.
        cipher.engineSetMode(strings[10]);
        cipher.engineSetPadding(strings[3]);
    }

    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
        // A null mode is accepted as a no-op. Only the same mode the constructor set, compared
        // case-insensitively, is allowed; anything else throws.
        if(mode != null && !mode.equalsIgnoreCase(strings[10]))
            throw new NoSuchAlgorithmException(strings[9] + mode);
        else
            return;
    }

    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException
    {
        // Like engineSetMode, this accepts null or the one padding name the delegate already uses,
        // and rejects any other name.
        if(padding != null && !padding.equalsIgnoreCase(strings[3]))
            throw new NoSuchPaddingException(strings[2] + padding);
        else
            return;
    }

    protected int engineGetBlockSize()
    {
        return cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen)
    {
        return cipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV()
    {
        return cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters()
    {
        AlgorithmParameters params = null;
        if(salt == null)
            return null;
        // The reported salt and count are whatever the last engineInit stored, including a
        // randomly generated salt, so an encrypting caller can hand these parameters to the
        // decrypting side.
        PBEParameterSpec spec = new PBEParameterSpec(salt, iterationCount);
        try
        {
            // The parameters object is looked up by an explicit algorithm and provider name, and
            // each checked failure is rethrown unchecked.
            params = AlgorithmParameters.getInstance(strings[4], strings[5]);
            params.init(spec);
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new RuntimeException(strings[8]);
        }
        catch(InvalidParameterSpecException e)
        {
            throw new RuntimeException(spec.getClass() + strings[6]);
        }
        catch(NoSuchProviderException e)
        {
            throw new RuntimeException(strings[7]);
        }
        return params;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException
    {
        // Decryption or unwrapping cannot rebuild the key without the encryptor's salt, so these
        // modes are refused when no parameters can be passed.
        if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
            throw new InvalidKeyException(strings[11]);
        try
        {
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        }
        catch(InvalidAlgorithmParameterException e)
        {
            // The checked parameter exception is turned into an unchecked one, because this
            // overload may only declare InvalidKeyException.
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // With no parameters, encryption generates a fresh salt below, but decryption would have
        // no salt to match, so it is rejected here.
        if((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && params == null)
            throw new InvalidAlgorithmParameterException(strings[11]);
        try
        {
            // The key is accepted only if its upper-cased algorithm name starts with the expected
            // prefix; its encoded bytes serve as the password.
            if(key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[14]))
                throw new InvalidKeyException(strings[13]);
            byte password[] = key.getEncoded();
            if(params == null)
            {
                // With no spec, a new random 8-byte salt is drawn and the stored iteration count
                // is kept.
                salt = new byte[8];
                random.nextBytes(salt);
            } else
            if(params instanceof PBEParameterSpec)
            {
                salt = ((PBEParameterSpec)params).getSalt();
                // Key and IV derivation splits the salt into two 4-byte halves, so any other
                // length is refused.
                if(salt.length != 8)
                    throw new InvalidAlgorithmParameterException(strings[12]);
                iterationCount = ((PBEParameterSpec)params).getIterationCount();
            } else
            {
                throw new InvalidAlgorithmParameterException(strings[15]);
            }
            // Each md.digest() call below also resets the digest, so every round and each salt
            // half starts from a clean state.
            MessageDigest md = MessageDigest.getInstance(strings[16], strings[5]);
            int k;
            // The loop stops at the first position where the halves differ, so k reaches 4 only
            // when bytes 0-3 equal bytes 4-7.
            for(k = 0; k < 4 && salt[k] == salt[k + 4]; k++);
            // Both salt halves are equal: reverse the first half
            if(k == 4)
            {
                // Swapping 0 with 3 and 1 with 2 reverses the first half, so the two halves hash
                // differently; salt 01 02 03 04 01 02 03 04 becomes 04 03 02 01 01 02 03 04. The
                // swap is made in the stored salt field, so engineGetParameters reports the
                // swapped salt.
                for(int i = 0; i < 2; i++)
                {
                    byte tmp = salt[i];
                    salt[i] = salt[3 - i];
                    salt[3 - i] = tmp;
                }

            }
            byte keyBytes[] = null;
            IvParameterSpec ivSpec = null;
            // Each salt half is hashed with the password; the results give the key and the IV
            for(int j = 0; j < 2; j++)
            {
                byte derived[] = new byte[salt.length / 2];
                System.arraycopy(salt, j * (salt.length / 2), derived, 0, derived.length);
                // Each round hashes the previous output followed by the password. The first round
                // starts from the 4-byte salt half, and later rounds start from a full digest.
                for(int round = 0; round < iterationCount; round++)
                {
                    md.update(derived);
                    md.update(password);
                    derived = md.digest();
                }

                if(j == 0)
                {
                    keyBytes = new byte[24];
                    // For a 16-byte digest, the first half's result fills key bytes 0-15.
                    System.arraycopy(derived, 0, keyBytes, 0, derived.length);
                } else
                {
                    // Continuing that 16-byte case, the first 8 bytes of the second half's result
                    // fill key bytes 16-23, and its last 8 bytes become the IV.
                    System.arraycopy(derived, 0, keyBytes, derived.length, derived.length / 2);
                    ivSpec = new IvParameterSpec(derived, derived.length / 2, derived.length / 2);
                }
            }

            // The password bytes taken from the key are zeroed once both derivations are finished.
            Arrays.fill(password, (byte)0);
            DESedeKey desedeKey = new DESedeKey(keyBytes);
            // The derived key and IV go to the delegate along with the caller's mode and random
            // source.
            cipher.engineInit(opmode, desedeKey, ivSpec, random);
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e.getMessage());
        }
        catch(NoSuchProviderException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        PBEParameterSpec spec = null;
        if(params != null)
            try
            {
                // Only a PBEParameterSpec is extracted. Null params pass a null spec on, which
                // means a random salt for encryption and rejection for decryption.
                spec = params.getParameterSpec(PBEParameterSpec.class);
            }
            catch(InvalidParameterSpecException e)
            {
                throw new InvalidAlgorithmParameterException(strings[0]);
            }
        engineInit(opmode, key, spec, random);
    }

    protected byte[] engineUpdate(byte input[], int inputOffset, int inputLen)
    {
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
        throws ShortBufferException
    {
        return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte input[], int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    protected int engineGetKeySize(Key key)
        throws InvalidKeyException
    {
        // A fixed 168 is reported for any key; the key argument is never examined.
        return 168;
    }

    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        byte wrapped[] = null;
        try
        {
            byte encoded[] = key.getEncoded();
            if(encoded == null || encoded.length == 0)
                throw new InvalidKeyException(strings[1]);
            // Wrapping is a plain encryption of the key's encoded form, so the cipher must be
            // initialised for it first. A BadPaddingException leaves wrapped null, and that null
            // is returned.
            wrapped = engineDoFinal(encoded, 0, encoded.length);
        }
        catch(BadPaddingException e) { }
        return wrapped;
    }

    protected Key engineUnwrap(byte wrappedKey[], String wrappedKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        Key key = null;
        byte encoded[];
        try
        {
            // Padding or block-size failures during decryption both surface as an
            // InvalidKeyException with no message.
            encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch(BadPaddingException e)
        {
            throw new InvalidKeyException();
        }
        catch(IllegalBlockSizeException e)
        {
            throw new InvalidKeyException();
        }
        // The key type selects which ConstructKeys factory rebuilds the key from the decrypted
        // bytes. Any type other than these three leaves key null, and null is returned.
        switch(wrappedKeyType)
        {
        case Cipher.SECRET_KEY:
            key = ConstructKeys.makeSecretKey(encoded, wrappedKeyAlgorithm);
            break;

        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.makePrivateKey(encoded, wrappedKeyAlgorithm);
            break;

        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.makePublicKey(encoded, wrappedKeyAlgorithm);
            break;
        }
        return key;
    }

}
