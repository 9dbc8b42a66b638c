/*
 * Implements a password-based cipher SPI. It turns a password key and an 8-byte salt into an RC2
 * key and IV by iterated hashing, then hands all data processing to an RC2 delegate. Construction
 * checks the provider's verification and fixes the mode and padding. One of the engineInit
 * overloads must run before any update, final, wrap or unwrap call, because that is where the key
 * is derived and the delegate initialised. The salt and iteration count kept from init are what
 * engineGetParameters reports, so a decrypting side needs those parameters from the encrypting
 * side.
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
 * Each init overwrites the salt and iteration count and re-initialises the delegate, so the most
 * recent successful init decides what engineGetParameters returns.
 */
public final class PBEWithSHA1AndRC2 extends CipherSpi {
   /**
    * Receives every forwarded update, final, size and IV call once engineInit has given it the
    * derived key and IV.
    */
   protected RC2 cipher;
   /**
    * Null until the first init. After a successful init it holds 8 bytes, either random or taken
    * from the caller's PBEParameterSpec.
    */
   protected byte[] salt;
   /**
    * Only a PBEParameterSpec replaces this value; inits that generate their own salt reuse
    * whatever count is already stored.
    */
   protected int iterationCount;
   /**
    * Filled once by the static block at class load and read by fixed index for algorithm names,
    * the provider name and exception messages.
    */
   private static final String[] strings;

   public PBEWithSHA1AndRC2() throws NoSuchAlgorithmException, NoSuchPaddingException {
      this.iterationCount = 1024;
      // Construction fails with a SecurityException when the provider does not verify this class,
      // so no instance exists without that check.
      if (!IBMJCE.isVerified(this.getClass())) {
         throw new SecurityException(strings[2]);
      } else {
         // The delegate's mode and padding are strings[3] and strings[1], the same names
         // engineSetMode and engineSetPadding accept.
         this.cipher = new RC2(strings[3], strings[1]);
      }
   }

   protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
      // A null mode is accepted as no change. Any name other than strings[3], compared
      // case-insensitively, is rejected, so the delegate's mode never changes.
      if (mode != null && !mode.equalsIgnoreCase(strings[3])) {
         throw new NoSuchAlgorithmException(strings[16] + mode);
      }
   }

   protected void engineSetPadding(String padding) throws NoSuchPaddingException {
      if (padding != null && !padding.equalsIgnoreCase(strings[1])) {
         throw new NoSuchPaddingException(strings[0] + padding);
      }
   }

   protected int engineGetBlockSize() {
      return this.cipher.engineGetBlockSize();
   }

   protected int engineGetOutputSize(int inputLen) {
      return this.cipher.engineGetOutputSize(inputLen);
   }

   /**
    * After init this is bytes 8 to 15 of the final digest, as handed to the delegate.
    */
   protected byte[] engineGetIV() {
      return this.cipher.engineGetIV();
   }

   protected AlgorithmParameters engineGetParameters() {
      // Returning null before init tells callers there are no parameters yet.
      if (this.salt == null) {
         return null;
      } else {
         PBEParameterSpec spec = new PBEParameterSpec(this.salt, this.iterationCount);

         try {
            // The checked exceptions are rethrown unchecked because this SPI method declares none.
            AlgorithmParameters params = AlgorithmParameters.getInstance(strings[12], strings[4]);
            params.init(spec);
            return params;
         } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(strings[14]);
         } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(spec.getClass() + strings[13]);
         } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[15]);
         }
      }
   }

   protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      // Decryption needs the encrypting side's salt and count, which this overload cannot receive,
      // so those modes are refused here.
      if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
         throw new InvalidKeyException(strings[10]);
      }

      try {
         // A null spec makes the four-argument overload draw a fresh random salt.
         this.engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
      } catch (InvalidAlgorithmParameterException e) {
         throw new RuntimeException(e.getMessage());
      }

   }

   protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      // Unlike encryption, decrypt and unwrap cannot invent a salt, so parameters are required.
      if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && params == null) {
         throw new InvalidAlgorithmParameterException(strings[10]);
      } else {
         try {
            // Upper-casing first makes the prefix check against strings[6] case-insensitive, and a
            // null key is rejected before getAlgorithm is called.
            if (key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[6])) {
               throw new InvalidKeyException(strings[9]);
            }

            if (params == null) {
               this.salt = new byte[8];
               // random must be non-null on this path, since nextBytes is called on it directly.
               random.nextBytes(this.salt);
            } else {
               if (!(params instanceof PBEParameterSpec)) {
                  throw new InvalidAlgorithmParameterException(strings[7]);
               }

               this.salt = ((PBEParameterSpec)params).getSalt();
               // The salt field is assigned before this check, so a rejected salt still replaces
               // the stored one.
               if (this.salt.length != 8) {
                  throw new InvalidAlgorithmParameterException(strings[8]);
               }

               this.iterationCount = ((PBEParameterSpec)params).getIterationCount();
            }

            byte[] passOrig = key.getEncoded();
            // The buffer is password followed by salt; for example, a 5-byte encoded key gives a
            // 13-byte buffer with the salt at offsets 5 to 12.
            byte[] passToHash = new byte[passOrig.length + this.salt.length];
            System.arraycopy(passOrig, 0, passToHash, 0, passOrig.length);
            // The encoded password is cleared once copied, so the returned encoding no longer
            // holds it.
            Arrays.fill(passOrig, (byte)0);
            System.arraycopy(this.salt, 0, passToHash, passOrig.length, this.salt.length);
            MessageDigest digester = MessageDigest.getInstance(strings[5], strings[4]);
            // digest starts as the same array as passToHash, so the first round hashes password
            // plus salt and every later round hashes the previous digest.
            byte[] digest = passToHash;

            // Repeatedly hash password || salt; the result supplies both the key and the IV
            for(int i = 0; i < this.iterationCount; ++i) {
               // With a count of 3, the first round hashes the 13-byte buffer and the next two
               // hash the prior output. The digest must be at least 16 bytes long for the IV slice
               // below.
               digester.update(digest);
               digest = digester.digest();
            }

            Arrays.fill(passToHash, (byte)0);
            RC2SecretKey rc2Key = new RC2SecretKey(digest);
            // The IV is the 8 bytes at offsets 8 to 15 of the final digest.
            IvParameterSpec spec = new IvParameterSpec(digest, 8, 8);
            // The caller's opmode goes straight through, so this delegate init decides whether
            // later calls encrypt, decrypt, wrap or unwrap.
            this.cipher.engineInit(opmode, rc2Key, spec, random);
         } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
         } catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
         }
      }
   }

   protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      PBEParameterSpec spec = null;
      if (params != null) {
         try {
            // Only a PBEParameterSpec view is accepted; any other parameter encoding becomes
            // InvalidAlgorithmParameterException.
            spec = params.getParameterSpec(PBEParameterSpec.class);
         } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException(strings[11]);
         }
      }

      // Null parameters pass on as a null spec, so decrypt and unwrap without parameters are
      // rejected in the other overload.
      this.engineInit(opmode, key, spec, random);
   }

   protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
      return this.cipher.engineUpdate(input, inputOffset, inputLen);
   }

   protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
      return this.cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
   }

   protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
      return this.cipher.engineDoFinal(input, inputOffset, inputLen);
   }

   protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
      return this.cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
   }

   protected int engineGetKeySize(Key key) throws InvalidKeyException {
      // The same size is reported whatever key is passed.
      return 128;
   }

   protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
      byte[] result = null;

      try {
         byte[] e = key.getEncoded();
         // A key with no encoding cannot be wrapped, so it is rejected before any cipher work.
         if (e == null || e.length == 0) {
            throw new InvalidKeyException(strings[17]);
         }

         // Wrapping is a single engineDoFinal over the encoded key, so the instance must have been
         // initialised in wrap mode.
         result = this.engineDoFinal(e, 0, e.length);
      } catch (BadPaddingException ignored) {
      }

      return result;
   }

   protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int type) throws InvalidKeyException, NoSuchAlgorithmException {
      Key result = null;

      byte[] encodedKey;
      try {
         // Padding and block-size failures become a bare InvalidKeyException, so callers cannot
         // tell which one occurred.
         encodedKey = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
      } catch (BadPaddingException e) {
         throw new InvalidKeyException();
      } catch (IllegalBlockSizeException e) {
         throw new InvalidKeyException();
      }

      // A type matching none of the three cases leaves result null, and that null is returned.
      switch(type) {
      case Cipher.PUBLIC_KEY:
         result = ConstructKeys.makePublicKey(encodedKey, algorithm);
         break;
      case Cipher.PRIVATE_KEY:
         result = ConstructKeys.makePrivateKey(encodedKey, algorithm);
         break;
      case Cipher.SECRET_KEY:
         result = ConstructKeys.makeSecretKey(encodedKey, algorithm);
      }

      return result;
   }

   // Decodes the string table
   static {
      // The table holds 18 entries. Step starts at -1, so the first pass takes the default branch.
      String[] table = new String[18];
      String[] target = table;
      int index = 0;
      String encoded = "";
      int step = -1;

      while(true) {
         int current = step;
         char[] chars = encoded.toCharArray();

         for(int pos = 0; chars.length > pos; ++pos) {
            int mask;
            // The mask cycles through five values by position; position 7, for instance, uses 7 %
            // 5 = 2, giving 48.
            switch(pos % 5) {
            case 0:
               mask = 72;
               break;
            case 1:
               mask = 100;
               break;
            case 2:
               mask = 48;
               break;
            case 3:
               mask = 27;
               break;
            default:
               mask = 87;
            }

            // XOR with the same mask is its own inverse, so each character is restored in place.
            chars[pos] = (char)(chars[pos] ^ mask);
         }

         String decoded = (new String(chars)).intern();
         // The default branch stores index 0 and moves to step 0. Each case k then stores at index
         // k + 1 and advances to step k + 1, until case 16 stores index 17.
         switch(current) {
         case 0:
            target[index] = decoded;
            target = table;
            index = 2;
            encoded = "";
            step = 1;
            continue;
         case 1:
            target[index] = decoded;
            target = table;
            index = 3;
            encoded = "";
            step = 2;
            continue;
         case 2:
            target[index] = decoded;
            target = table;
            index = 4;
            encoded = "";
            step = 3;
            continue;
         case 3:
            target[index] = decoded;
            target = table;
            index = 5;
            encoded = "";
            step = 4;
            continue;
         case 4:
            target[index] = decoded;
            target = table;
            index = 6;
            encoded = "";
            step = 5;
            continue;
         case 5:
            target[index] = decoded;
            target = table;
            index = 7;
            encoded = "";
            step = 6;
            continue;
         case 6:
            target[index] = decoded;
            target = table;
            index = 8;
            encoded = "";
            step = 7;
            continue;
         case 7:
            target[index] = decoded;
            target = table;
            index = 9;
            encoded = "";
            step = 8;
            continue;
         case 8:
            target[index] = decoded;
            target = table;
            index = 10;
            encoded = "";
            step = 9;
            continue;
         case 9:
            target[index] = decoded;
            target = table;
            index = 11;
            encoded = "";
            step = 10;
            continue;
         case 10:
            target[index] = decoded;
            target = table;
            index = 12;
            encoded = "";
            step = 11;
            continue;
         case 11:
            target[index] = decoded;
            target = table;
            index = 13;
            encoded = "";
            step = 12;
            continue;
         case 12:
            target[index] = decoded;
            target = table;
            index = 14;
            encoded = "";
            step = 13;
            continue;
         case 13:
            target[index] = decoded;
            target = table;
            index = 15;
            encoded = "";
            step = 14;
            continue;
         case 14:
            target[index] = decoded;
            target = table;
            index = 16;
            encoded = "";
            step = 15;
            continue;
         case 15:
            target[index] = decoded;
            target = table;
            index = 17;
            encoded = "";
            step = 16;
            continue;
         case 16:
            target[index] = decoded;
            // The final static field is assigned only here, after all 18 entries are filled, and
            // the loop then ends.
            strings = table;
            break;
         default:
            target[index] = decoded;
            target = table;
            index = 1;
            encoded = "";
            step = 0;
            continue;
         }

         break;
      }

   }
}
