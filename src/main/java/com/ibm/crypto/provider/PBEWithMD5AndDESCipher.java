/*
 * Implements a password-based cipher provider: it turns a password key plus an 8-byte salt into a
 * DES key and IV by repeated hashing, then passes all data processing to an inner DESCipher.
 * Message texts and the algorithm, mode, padding and provider names come from the STRINGS table,
 * which the static block fills once. The engineInit variants derive the key and initialise the
 * inner cipher, which the update, doFinal, wrap and unwrap methods then use. The salt and
 * iteration count are kept in fields that engineGetParameters reports afterwards, and only the
 * encrypting modes may start without parameters.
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

final public class PBEWithMD5AndDESCipher extends CipherSpi {

    /**
     * Salt from the last init, null until then; engineGetParameters returns null while it is null.
     */
    protected byte[] salt;
    /**
     * Number of hash rounds for key derivation; 1024 until a PBEParameterSpec supplies another
     * value, and that value stays for later inits that give no parameters.
     */
    protected int iterationCount = 1024;
    /**
     * Inner cipher that receives the derived key and IV and does all encryption and decryption.
     */
    protected DESCipher  cipher;
    /**
     * Table of 18 decoded strings that the methods pick by index.
     */
    private static final String STRINGS[];
    // Decodes the string table; each character is XORed with a repeating 5-value key.
    static {
    // The loop is a small state machine. State starts at -1, so the default branch stores the
    // first decoded string at index 0 and moves to state 0. Each state k then stores at index k+1
    // and advances, until state 16 stores index 17 and leaves through the labelled break.
    String table[] = new String[18];
    int index = 0;
    String encoded = "";
    int state = -1;
     int length;
     decode:
     do
     {
        String current = encoded;
        int step = state;
        char chars[] = current.toCharArray();
         length = chars.length;
         char buffer[] = chars;
        // Characters are rewritten in place; toCharArray returns a new array, so the source string
        // is left untouched.
        for(int pos = 0; length > pos; pos++)
        {
           char work[] = buffer;
           int at = pos;
           char ch = work[at];
          int mask;
          switch(pos % 5)
          {
         case 0: // '\0'
          mask = 108;
          break;

         case 1: // '\001'
          mask = 115;
          break;

         case 2: // '\002'
          mask = 59;
          break;

         case 3: // '\003'
          mask = 56;
          break;

         default:
           mask = 20;
           break;
          } 
           char plain = (char)(ch ^ mask);
          work[at] = plain;
        } 
         // Interning makes equal decoded strings share one instance.
         String decoded = (new String(buffer)).intern();
       switch(step)
       {
        case 0: // '\0'
          table[index] = decoded;
          index = 2;
           encoded = "";
           state = 1;
           break;

       case 1: // '\001'
          table[index] = decoded;
          index = 3;
           encoded = "";
           state = 2;
           break;

         case 2: // '\002'
         table[index] = decoded;
         index = 4;
         encoded = "";
         state = 3;
          break;

          case 3: // '\003'
          table[index] = decoded;
          index = 5;
           encoded = "";
           state = 4;
           break;

         case 4: // '\004'
           table[index] = decoded;
          index = 6;
           encoded = "";
           state = 5;
           break;

        case 5: // '\005'
          table[index] = decoded;
          index = 7;
           encoded = "";
           state = 6;
           break;

       case 6: // '\006'
         table[index] = decoded;
         index = 8;
         encoded = "";
          state = 7;
         break;

       case 7: // '\007'
          table[index] = decoded;
          index = 9;
          encoded = "";
          state = 8;
         break;

         case 8: // '\b'
           table[index] = decoded;
          index = 10;
          encoded = "";
          state = 9;
           break;

         case 9: // '\t'
          table[index] = decoded;
          index = 11;
         encoded = "";
           state = 10;
          break;

         case 10: // '\n'
           table[index] = decoded;
          index = 12;
         encoded = "";
            state = 11;
             break;

          case 11: // '\013'
             table[index] = decoded;
             index = 13;
            encoded = "";
             state = 12;
             break;

         case 12: // '\f'
             table[index] = decoded;
             index = 14;
             encoded = "";
             state = 13;
            break;

          case 13: // '\r'
              table[index] = decoded;
            index = 15;
           encoded = "";
              state = 14;
              break;

            case 14: // '\016'
            table[index] = decoded;
             index = 16;
            encoded = "";
             state = 15;
              break;

         case 15: // '\017'
           table[index] = decoded;
            index = 17;
             encoded = "";
             state = 16;
           break;

           case 16: // '\020'
              table[index] = decoded;
              break decode;

          default:
              table[index] = decoded;
              index = 1;
              encoded = "";
              state = 0;
              break;
         }
        } while(true);
     STRINGS = table;
    }


    public PBEWithMD5AndDESCipher()
            throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        // Construction is refused with a SecurityException when IBMJCE.isVerified reports false
        // for this class.
        if(!IBMJCE.isVerified(getClass()))
            throw new SecurityException(STRINGS[9]);
        // The inner cipher is built with mode STRINGS[10] and padding STRINGS[1], the same strings
        // that engineSetMode and engineSetPadding accept.
        cipher = new DESCipher(STRINGS[10], STRINGS[1]);
    }

    protected void engineSetMode(String mode)
            throws NoSuchAlgorithmException
    {
        // Only null or the inner cipher's own mode, compared ignoring case, is accepted; nothing
        // is stored either way, because the mode is fixed.
        if(mode != null && !mode.equalsIgnoreCase(STRINGS[10]))
            throw new NoSuchAlgorithmException(STRINGS[12] + mode);
        else
            return;
    }

    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException
    {
        // As with the mode, only null or the fixed padding name is accepted, and nothing changes.
        if(padding != null && !padding.equalsIgnoreCase(STRINGS[1]))
            throw new NoSuchPaddingException(STRINGS[0] + padding);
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

    /**
     * After init this returns the IV sliced from the final digest, because the inner cipher was
     * initialised with it.
     */
    protected byte[] engineGetIV()
    {
        return cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters()
    {
        AlgorithmParameters params = null;
        // Before any init there is no salt, so no parameters are reported.
        if(salt == null)
            return null;
        PBEParameterSpec spec = new PBEParameterSpec(salt, iterationCount);
        try
        {
            // Each checked failure becomes a RuntimeException, because this method cannot throw
            // checked exceptions.
            params = AlgorithmParameters.getInstance(STRINGS[15], STRINGS[4]);
            params.init(spec);
        }
        catch(NoSuchAlgorithmException e) {
            throw new RuntimeException(STRINGS[13]);
        } catch(InvalidParameterSpecException e) {
            throw new RuntimeException(spec.getClass() + STRINGS[16]);
        } catch(NoSuchProviderException e) {
            throw new RuntimeException(STRINGS[14]);
        }
        return params;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException
    {
        // Decryption and unwrapping need the original salt and count, so this variant without
        // parameters refuses them. The other modes go on with a null spec, which leads to a random
        // salt.
        if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
            throw new InvalidKeyException(STRINGS[7]);
        try {
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        } catch(InvalidAlgorithmParameterException e) {
            // The signature does not allow a parameter exception through, so one raised on the
            // null-spec path is wrapped as unchecked.
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec paramSpec, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && paramSpec == null)
            throw new InvalidAlgorithmParameterException(STRINGS[7]);
        try
        {
            // The key's algorithm name, upper-cased, must begin with STRINGS[3]; a null key fails
            // the same check.
            if(key == null || !key.getAlgorithm().toUpperCase().startsWith(STRINGS[3]))
                throw new InvalidKeyException(STRINGS[6]);
            if(paramSpec == null) {
                // A fresh 8-byte salt comes from the caller's random source, and the iteration
                // count keeps its current value.
                salt = new byte[8];
                random.nextBytes(salt);
            } else {
                if(!(paramSpec instanceof PBEParameterSpec))
                    throw new InvalidAlgorithmParameterException(STRINGS[8]);
                salt = ((PBEParameterSpec)paramSpec).getSalt();
                // Exactly 8 salt bytes are required, so a 16-byte salt is rejected here.
                if(salt.length != 8)
                    throw new InvalidAlgorithmParameterException(STRINGS[5]);
                iterationCount = ((PBEParameterSpec)paramSpec).getIterationCount();
            }
            // The derivation input is the key bytes followed by the salt: a 10-byte encoded
            // password and an 8-byte salt give an 18-byte array.
            byte keyBytes[] = key.getEncoded();
            byte saltedKey[] = new byte[keyBytes.length + salt.length];
            System.arraycopy(keyBytes, 0, saltedKey, 0, keyBytes.length);
            // The key's encoding is wiped as soon as it is copied, so it does not linger in this
            // array.
            Arrays.fill(keyBytes, (byte)0);
            System.arraycopy(salt, 0, saltedKey, keyBytes.length, salt.length);
            MessageDigest messagedigest = MessageDigest.getInstance(STRINGS[2], STRINGS[4]);
            keyBytes = saltedKey;
            // Round 0 hashes the salted key and each later round hashes the previous digest, so
            // with the default of 1024 the key material is the 1024th digest.
            for(int round = 0; round < iterationCount; round++) {
                messagedigest.update(keyBytes);
                keyBytes = messagedigest.digest();
            }

            Arrays.fill(saltedKey, (byte)0);
            // DESKey receives the final digest, and the IV is its bytes 8 through 15, so the
            // digest must be at least 16 bytes long.
            DESKey desKey = new DESKey(keyBytes);
            IvParameterSpec ivparameterspec = new IvParameterSpec(keyBytes, 8, 8);
            // The mode and the random source pass through unchanged to the inner cipher.
            cipher.engineInit(opmode, desKey, ivparameterspec, random);
        } catch(NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        } catch(NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        PBEParameterSpec spec = null;
        // Null parameters pass a null spec on, which gives the same random-salt or
        // decrypt-rejection behaviour as the spec variant.
        if(params != null)
            try {
                spec = params.getParameterSpec(PBEParameterSpec.class);
            } catch(InvalidParameterSpecException e) {
                // Raised when the parameters cannot be expressed as a PBEParameterSpec.
                throw new InvalidAlgorithmParameterException(STRINGS[17]);
            }
        engineInit(opmode, key, spec, random);
    }

    protected byte[] engineUpdate(byte input[], int inputOffset, int inputLen)
    {
        // Data goes straight to the inner cipher, which must already be initialised through one of
        // the engineInit variants.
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

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // The result is fixed and does not depend on the key passed in.
        return 56;
    }

    protected byte[] engineWrap(Key key)
            throws IllegalBlockSizeException, InvalidKeyException
    {
        byte wrapped[] = null;
        try {
            // Wrapping encrypts the key's encoding in one doFinal call using the current cipher
            // state; a key with no encoding is rejected.
            byte encoded[] = key.getEncoded();
            if(encoded == null || encoded.length == 0)
                throw new InvalidKeyException(STRINGS[11]);
            wrapped = engineDoFinal(encoded, 0, encoded.length);
        } catch(BadPaddingException e) { }
        return wrapped;
    }

    protected Key engineUnwrap(byte wrappedKey[], String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException
    {
        Key key = null;
        byte encoded[];
        try
        {
            // The whole wrapped array is decrypted in one step, and padding or block-size failures
            // are reported as an InvalidKeyException with no message.
            encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch(BadPaddingException e) {
            throw new InvalidKeyException();
        } catch(IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }
        // ConstructKeys rebuilds the decrypted bytes according to the requested type; any type
        // other than the three Cipher constants leaves the result null.
        switch(wrappedKeyType) {
            case Cipher.PUBLIC_KEY:
                key = ConstructKeys.makePublicKey(encoded, wrappedKeyAlgorithm);
                break;

            case Cipher.PRIVATE_KEY:
                key = ConstructKeys.makePrivateKey(encoded, wrappedKeyAlgorithm);
                break;

            case Cipher.SECRET_KEY:
                key = ConstructKeys.makeSecretKey(encoded, wrappedKeyAlgorithm);
                  break;
        }
        return key;
    }

}
