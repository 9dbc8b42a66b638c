/*
 * Implements a password-based cipher that turns a password key, a salt and an iteration count into
 * a 5-byte RC4 key, then hands all data work to an RC4 instance. Every engineInit overload ends in
 * the AlgorithmParameterSpec form, which picks or reads the salt and count, derives the key bytes
 * and keys the RC4 cipher. The salt and iterationCount fields are shared between that init path
 * and engineGetParameters, which can only report them after an init. Wrap and unwrap run the
 * encoded key bytes through engineDoFinal.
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

public final class PBEWithSHAAnd40BitRC4 extends CipherSpi
{
	/**
	 * Created in the constructor but keyed only in engineInit; block size, IV, output size, update
	 * and doFinal all pass straight through to it.
	 */
	protected RC4 cipher;
	/**
	 * Stays null until the first engineInit, and engineGetParameters returns null while it is
	 * null.
	 */
	protected byte[] salt;
	/**
	 * Starts at 1024 in the constructor and changes only when a PBEParameterSpec is given, so a
	 * later init without parameters keeps the last count used.
	 */
	protected int iterationCount;
	/**
	 * Message table filled by the static block and indexed at each exception site.
	 */
	private static final String strings[];

	// Decodes the obfuscated message strings.
	static 
	{
		String as[] = new String[15];
		String as1[] = as;
		int j = 0;
		String s = "";
		// k picks the slot to fill. It starts at -1, so the default branch stores into slot 0 and
		// sets k to 0. Each case i then stores into slot i+1 and advances k, until case 13 stores
		// slot 14 and publishes all 15 entries.
		int k = -1;
		while(true)
		{
			int i = k;
			char ac[] = s.toCharArray();
			int i1 = ac.length;
			// Each character is XORed with one of five values, chosen by its position mod 5.
			for(int j1 = 0; i1 > j1; j1++)
			{
				char c = ac[j1];
				int l1;
				switch(j1 % 5)
				{
				case 0:
					l1 = 5;
					break;

				case 1:
					l1 = 41;
					break;

				case 2:
					l1 = 69;
					break;

				case 3:
					l1 = 55;
					break;

				default:
					l1 = 12;
					break;
				}
				ac[j1] = (char)(c ^ l1);
			}

			String s1 = (new String(ac)).intern();
			switch(i)
			{
			case 0: // '\0'
				as1[j] = s1;
				as1 = as;
				j = 2;
				s = "";
				k = 1;
				continue;

			case 1: // '\001'
				as1[j] = s1;
				as1 = as;
				j = 3;
				s = "";
				k = 2;
				continue;

			case 2: // '\002'
				as1[j] = s1;
				as1 = as;
				j = 4;
				s = "";
				k = 3;
				continue;

			case 3: // '\003'
				as1[j] = s1;
				as1 = as;
				j = 5;
				s = "";
				k = 4;
				continue;

			case 4: // '\004'
				as1[j] = s1;
				as1 = as;
				j = 6;
				s = "";
				k = 5;
				continue;

			case 5: // '\005'
				as1[j] = s1;
				as1 = as;
				j = 7;
				s = "";
				k = 6;
				continue;

			case 6: // '\006'
				as1[j] = s1;
				as1 = as;
				j = 8;
				s = "";
				k = 7;
				continue;

			case 7: // '\007'
				as1[j] = s1;
				as1 = as;
				j = 9;
				s = "";
				k = 8;
				continue;

			case 8: // '\b'
				as1[j] = s1;
				as1 = as;
				j = 10;
				s = "";
				k = 9;
				continue;

			case 9: // '\t'
				as1[j] = s1;
				as1 = as;
				j = 11;
				s = "";
				k = 10;
				continue;

			case 10: // '\n'
				as1[j] = s1;
				as1 = as;
				j = 12;
				s = "";
				k = 11;
				continue;

			case 11: // '\013'
				as1[j] = s1;
				as1 = as;
				j = 13;
				s = "";
				k = 12;
				continue;

			case 12: // '\f'
				as1[j] = s1;
				as1 = as;
				j = 14;
				s = "";
				k = 13;
				continue;

			case 13: // '\r'
				as1[j] = s1;
				strings = as;
				break;

			default:
				as1[j] = s1;
				as1 = as;
				j = 1;
				s = "";
				k = 0;
				continue;
			}
			break;
		}
	}

	public PBEWithSHAAnd40BitRC4()
		throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		iterationCount = 1024;
		// Creating the object fails with SecurityException if the class fails the provider's
		// verification check.
		if(!IBMJCE.isVerified(getClass()))
		{
			throw new SecurityException(strings[5]);
		} else
		{
			cipher = new RC4();
			return;
		}
	}

	/**
	 * Mode and padding are fixed, so any request to set them is rejected.
	 */
	protected void engineSetMode(String mode)
		throws NoSuchAlgorithmException
	{
		throw new NoSuchAlgorithmException(strings[13]);
	}

	protected void engineSetPadding(String padding)
		throws NoSuchPaddingException
	{
		throw new NoSuchPaddingException(strings[6]);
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
		if(salt == null)
			return null;
		PBEParameterSpec spec = new PBEParameterSpec(salt, iterationCount);
		AlgorithmParameters params = null;
		try
		{
			// Builds the parameters object from a named algorithm and provider. The three checked
			// lookup errors become RuntimeException, because engineGetParameters declares none.
			params = AlgorithmParameters.getInstance(strings[12], strings[9]);
			params.init(spec);
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new RuntimeException(strings[8]);
		}
		catch(InvalidParameterSpecException e)
		{
			throw new RuntimeException(spec.getClass() + strings[10]);
		}
		catch(NoSuchProviderException e)
		{
			throw new RuntimeException(strings[11]);
		}
		return params;
	}

	protected void engineInit(int opmode, Key key, SecureRandom random)
		throws InvalidKeyException
	{
		// The key-only form rejects decrypt and unwrap, because those modes need the salt and
		// count used when encrypting. Other modes go on with a null spec, so a fresh salt is
		// generated.
		if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
			throw new InvalidKeyException(strings[0]);
		try
		{
			engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
		}
		catch(InvalidAlgorithmParameterException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if(opmode == Cipher.DECRYPT_MODE && params == null)
			throw new InvalidAlgorithmParameterException(strings[0]);
		try
		{
			// The key's upper-cased algorithm name must start with the table prefix; a null key
			// fails the same way.
			if(key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[4]))
				throw new InvalidKeyException(strings[2]);
			if(params == null)
			{
				// With no parameters, 8 salt bytes come from the supplied SecureRandom, and
				// iterationCount stays at its current value.
				salt = new byte[8];
				random.nextBytes(salt);
			} else
			if(params instanceof PBEParameterSpec)
			{
				salt = ((PBEParameterSpec)params).getSalt();
				iterationCount = ((PBEParameterSpec)params).getIterationCount();
			} else
			{
				throw new InvalidAlgorithmParameterException(strings[3]);
			}
			byte encoded[] = key.getEncoded();
			// Each encoded byte becomes one char holding only its low 7 bits, so 0xC1 becomes
			// 0x41.
			char password[] = new char[encoded.length];
			String digestAlg = strings[1];
			for(int j = 0; j < password.length; j++)
				password[j] = (char)(encoded[j] & 0x7f);

			// The encoded bytes and then the password chars are overwritten once they are used, so
			// the copies do not linger.
			Arrays.fill(encoded, (byte)0);
			// Derivation uses id byte 1 and asks for 5 bytes, which is 40 bits and matches
			// engineGetKeySize.
			byte keyBytes[] = PBEKeyDerivation.deriveKey((byte)1, digestAlg, password, salt, iterationCount, 5);
			Arrays.fill(password, ' ');
			RC4SecretKey secretKey = new RC4SecretKey(keyBytes);
			cipher.engineInit(opmode, secretKey, random);
		}
		catch(NoSuchAlgorithmException e)
		{
			// If the digest named in the table is unavailable, the caller sees
			// InvalidKeyException.
			throw new InvalidKeyException(e.toString());
		}
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// When params is null the spec stays null, so the null rules of the spec overload apply:
		// decrypt is refused and other modes get a random salt.
		PBEParameterSpec spec = null;
		try
		{
			if(params != null)
				spec = params.getParameterSpec(PBEParameterSpec.class);
		}
		catch(InvalidParameterSpecException e)
		{
			// Parameters that cannot yield a PBEParameterSpec are reported as an invalid algorithm
			// parameter.
			throw new InvalidAlgorithmParameterException(strings[14]);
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
		// Returns 40 whatever key is passed, matching the 5-byte derived key.
		return 40;
	}

	protected byte[] engineWrap(Key key)
		throws IllegalBlockSizeException, InvalidKeyException
	{
		byte wrapped[] = null;
		try
		{
			byte encoded[] = key.getEncoded();
			// A key with no encoded form, or an empty one, cannot be wrapped.
			if(encoded == null || encoded.length == 0)
				throw new InvalidKeyException(strings[7]);
			wrapped = engineDoFinal(encoded, 0, encoded.length);
		}
		catch(BadPaddingException e) { }
		return wrapped;
	}

	protected Key engineUnwrap(byte wrappedKey[], String algorithm, int keyType)
		throws InvalidKeyException, NoSuchAlgorithmException
	{
		Key key = null;
		byte encoded[] = null;
		try
		{
			// Decrypts the wrapped bytes with the current RC4 state; any padding or block-size
			// error is rethrown as InvalidKeyException with no message.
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
		// keyType picks the ConstructKeys factory; any other value leaves key null, and null is
		// returned.
		switch(keyType)
		{
		case Cipher.PUBLIC_KEY:
			key = ConstructKeys.makePublicKey(encoded, algorithm);
			break;

		case Cipher.PRIVATE_KEY:
			key = ConstructKeys.makePrivateKey(encoded, algorithm);
			break;

		case Cipher.SECRET_KEY:
			key = ConstructKeys.makeSecretKey(encoded, algorithm);
			break;
		}
		return key;
	}
}
