/*
 * Implements a password-based cipher that turns a password key, a salt and an iteration count into
 * a triple-DES key and IV, then hands all encryption work to an inner DESedeCipher. The three init
 * methods all end in the AlgorithmParameterSpec variant, which derives the key and IV and
 * initializes the inner cipher. Wrap and unwrap go through engineDoFinal. The salt and iteration
 * count are kept in fields so engineGetParameters can report them, and mode and padding are fixed
 * when the object is built.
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
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHAAnd2KeyTripleDESCipher extends CipherSpi
{  
  /**
   * Inner cipher that does every block operation; this class only derives its key and IV.
   */
  protected DESedeCipher cipher;
  /**
   * Stays null until an init call sets it, and engineGetParameters returns null while it is null.
   */
  protected byte[] salt;  
  /**
   * Starts at 1024 and is replaced only by a PBEParameterSpec, so an init without parameters keeps
   * the count from the previous init.
   */
  protected int iterationCount = 1024;
  private static final String[] strings;

  // decode the message strings by xoring each char with a rotating key
  static
  {
    String[] encodedStrings = {
      "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", ""
    };
    String[] decoded = new String[encodedStrings.length];
    for (int index = 0; index < encodedStrings.length; index++)
    {
      char[] chars = encodedStrings[index].toCharArray();
      for (int pos = 0; pos < chars.length; pos++)
      {
        int mask;
        // The mask depends only on pos % 5, so positions 0, 5 and 10 share one mask, positions 1,
        // 6 and 11 share the next, and so on.
        switch (pos % 5)
        {
          case 0:
            mask = 127;
            break;
          case 1:
            mask = 94;
            break;
          case 2:
            mask = 41;
            break;
          case 3:
            mask = 32;
            break;
          default:
            mask = 104;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ mask);
      }
      // Interned results are kept in the static table, which the rest of the class reads by index
      // for its messages and fixed names.
      decoded[index] = new String(chars).intern();
    }
    strings = decoded;
  }
  
/* ================= Constructor ======================================== */

  public PBEWithSHAAnd2KeyTripleDESCipher()
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    // The provider's verification check runs before any cipher state is built.
    if (!IBMJCE.isVerified(getClass())) throw new SecurityException(strings[16]);
    cipher = new DESedeCipher();
    // Uses the same table entries that engineSetMode and engineSetPadding accept, so those calls
    // succeed only for the settings already applied here.
    cipher.engineSetMode(strings[8]);
    cipher.engineSetPadding(strings[10]);
  }

/* ======================================================================== */

/* ====================== Instance Methods ================================ */

   protected void engineSetMode(String mode)
   throws NoSuchAlgorithmException
   {
     // A null mode is accepted without change; any other value must match the fixed mode, ignoring
     // case.
     if ((mode != null) && !mode.equalsIgnoreCase(strings[8]))
       throw new NoSuchAlgorithmException(strings[7]+mode);
   }

   protected void engineSetPadding(String padding)
   throws NoSuchPaddingException
   {
     if ((padding != null) && !padding.equalsIgnoreCase(strings[10]))
       throw new NoSuchPaddingException(strings[9]+padding);
   }

   protected int engineGetBlockSize()
   {
     return cipher.engineGetBlockSize();
   }

   protected int engineGetOutputSize(int inputLength)
   {
     return cipher.engineGetOutputSize(inputLength);
   }

   protected byte[] engineGetIV()
   {
     return cipher.engineGetIV();
   }

   protected java.security.AlgorithmParameters engineGetParameters()
   {
     AlgorithmParameters result = null;     
     // The parameters can't be built before an init has set the salt.
     if (salt == null)
         return null;
     PBEParameterSpec spec = new PBEParameterSpec(salt, iterationCount);
     try
     {
       result = AlgorithmParameters.getInstance(strings[2],strings[4]);
       result.init(spec);
     }
     catch (NoSuchAlgorithmException nsae)
       { throw new RuntimeException(strings[5]); }
     catch (InvalidParameterSpecException ipse)
     { throw new RuntimeException(spec.getClass()+strings[6]); }
     catch (NoSuchProviderException exc)
     { throw new RuntimeException(strings[3]); }
     return result;
   }

   protected void engineInit(int opmode, Key key, SecureRandom random)
     throws InvalidKeyException
   {
     // Decrypting needs the salt used when encrypting, and this variant would pick a random one,
     // so those modes are refused.
     if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
       throw new InvalidKeyException(strings[0]);
     try{ engineInit(opmode, key, (AlgorithmParameterSpec)null, random);}
     catch (InvalidAlgorithmParameterException iape)
     { throw new RuntimeException(iape.getMessage()); } //should never occur
   }
   
   protected void engineInit(int opmode, Key key,
       AlgorithmParameterSpec params, SecureRandom random)
   throws InvalidKeyException, InvalidAlgorithmParameterException
   {
     // Decrypt and unwrap need parameters because the salt and count must match the ones used to
     // encrypt.
     if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && params == null)
       throw new InvalidAlgorithmParameterException(strings[0]);
     try
     {
       if (key == null) throw new InvalidKeyException(strings[15]);

       String keyAlg = key.getAlgorithm();
       // The key's algorithm name, uppercased, must start with a fixed prefix from the table, or
       // the key is rejected.
       if (!keyAlg.toUpperCase().startsWith(strings[13]))
          throw new InvalidKeyException(strings[15]);
       
       byte[] encoded = key.getEncoded();
       if (params == null)
       {
         // create random salt
         salt = new byte[20];
         random.nextBytes(salt);      
       }
       else
       {
         // Only a PBEParameterSpec is accepted, and both its salt and its iteration count replace
         // the stored ones.
         if (!(params instanceof PBEParameterSpec))
           throw new InvalidAlgorithmParameterException(strings[12]);
         salt = ((PBEParameterSpec)params).getSalt();
         iterationCount = ((PBEParameterSpec)params).getIterationCount();
       }
       byte purpose = 1;
       String alg = strings[14];

       // keep only the low seven bits of each password byte

       char[] pw = new char[encoded.length];
       for (int i = 0; i < pw.length; i++)
         pw[i] = (char) (encoded[i] & 127);
       // The encoded bytes are cleared as soon as they are copied into pw.
       java.util.Arrays.fill(encoded, (byte)0);
       // Purpose 1 asks for 16 key bytes. Purpose 2 below asks for 8 IV bytes from the same
       // password, salt and count.
       byte[] keyBytes = PBEKeyDerivation.deriveKey(purpose, alg, pw, salt,
           iterationCount, 16);
       byte[] newKey = new byte[24];
       System.arraycopy(keyBytes, 0, newKey, 0, 16);
       // The first 8 derived bytes are copied again at the end. Derived bytes k0..k15 become
       // k0..k15 followed by k0..k7, so the third DES key equals the first.
       System.arraycopy(keyBytes, 0, newKey, 16, 8);
       
       key = new DESedeKey(newKey);
       purpose = 2;
       byte[] iv = PBEKeyDerivation.deriveKey(purpose, alg, pw, salt, 
       iterationCount, 8);

       // pw is cleared only after both derivations, since the IV needs it too.
       java.util.Arrays.fill(pw, ' ');
       params = new IvParameterSpec(iv, 0, 8);
       // The derived key and IV replace the caller's key and params before the inner cipher is
       // initialized.
       cipher.engineInit(opmode, key, params, random);
     }
     catch (NoSuchAlgorithmException exc)
     {
       // A missing algorithm from key derivation or the inner cipher is reported as a key problem.
       throw new InvalidKeyException(exc.toString());
     }
   }

   protected void engineInit(int opmode, Key key,
                    AlgorithmParameters params, SecureRandom random)
     throws InvalidKeyException, InvalidAlgorithmParameterException
   {
     PBEParameterSpec spec = null;
     // Null parameters become a null spec, so the spec variant then applies its own decrypt and
     // unwrap check.
     if (params != null)
     try { spec = params.getParameterSpec(PBEParameterSpec.class); }
     catch (InvalidParameterSpecException e)
     { throw new InvalidAlgorithmParameterException(strings[1]); }
     engineInit(opmode, key, spec, random);
   }

   /**
    * The update and doFinal methods pass straight through to the inner cipher, which must already
    * have been initialized by an engineInit call.
    */
   protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
   {
     return cipher.engineUpdate(input, inputOffset, inputLen);
   }

   protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
       byte[] output, int outputOffset)
     throws ShortBufferException
   {
     return cipher.engineUpdate(input, inputOffset, inputLen, output,
         outputOffset);
   }
   
   protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
     throws IllegalBlockSizeException, BadPaddingException
   {
     return cipher.engineDoFinal(input, inputOffset, inputLen);
   }

   protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
     byte[] output, int outputOffset)
     throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
   {
     return cipher.engineDoFinal(input, inputOffset, inputLen, output,
         outputOffset);
   }

   protected int engineGetKeySize(Key key)
   throws InvalidKeyException
   {
     // Returns 168 for every key without looking at it.
     return 168;
   }

   protected byte[] engineWrap(Key key)
     throws IllegalBlockSizeException, InvalidKeyException
   {
     byte[] out = null;
     try
     { 
       byte[] rawkey = key.getEncoded();
       // A key with no encoding can't be wrapped.
       if (rawkey == null || rawkey.length == 0)
         throw new InvalidKeyException(strings[11]);
       // Wrapping encrypts the key's raw encoding with the already-initialized cipher.
       out = engineDoFinal(rawkey, 0, rawkey.length);
     }
     catch (BadPaddingException e) { }
     return out; 
   }

   protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int type)
   throws InvalidKeyException, NoSuchAlgorithmException
   {
     Key key = null;
     byte[] plainKey = null;
     try
     {
       // Padding or block-size failures while decrypting are reported as InvalidKeyException.
       plainKey = engineDoFinal(wrappedKey, 0, wrappedKey.length); 
     }
     catch (BadPaddingException e)
     { throw new InvalidKeyException(); }
     catch (IllegalBlockSizeException ibse)
     { throw new InvalidKeyException(); }
     // The type constant picks the key builder. Any other type leaves key null.
     switch (type)
     {
       case Cipher.PUBLIC_KEY :     
         key = ConstructKeys.makePublicKey(plainKey, algorithm);
         break;
       case Cipher.PRIVATE_KEY :
         key = ConstructKeys.makePrivateKey(plainKey, algorithm);
         break;
       case Cipher.SECRET_KEY :
         key = ConstructKeys.makeSecretKey(plainKey, algorithm);
         break;
     }
     return key;
   }
    
}
