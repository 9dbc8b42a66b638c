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
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHAAnd40BitRC4 extends CipherSpi
{
	protected RC4 cipher;
	protected byte[] salt;
	protected int iterationCount;
	private static final String strings[];

	// Decodes the obfuscated message strings.
	static 
	{
		String as[] = new String[15];
		String as1[] = as;
		int j = 0;
		String s = "";
		int k = -1;
		while(true)
		{
			int i = k;
			char ac[] = s.toCharArray();
			int i1 = ac.length;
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
		if(!IBMJCE.isVerified(getClass()))
		{
			throw new SecurityException(strings[5]);
		} else
		{
			cipher = new RC4();
			return;
		}
	}

	protected void engineSetMode(String s)
		throws NoSuchAlgorithmException
	{
		throw new NoSuchAlgorithmException(strings[13]);
	}

	protected void engineSetPadding(String s)
		throws NoSuchPaddingException
	{
		throw new NoSuchPaddingException(strings[6]);
	}

	protected int engineGetBlockSize()
	{
		return cipher.engineGetBlockSize();
	}

	protected int engineGetOutputSize(int i)
	{
		return cipher.engineGetOutputSize(i);
	}

	protected byte[] engineGetIV()
	{
		return cipher.engineGetIV();
	}

	protected AlgorithmParameters engineGetParameters()
	{
		if(salt == null)
			return null;
		PBEParameterSpec pbeparameterspec = new PBEParameterSpec(salt, iterationCount);
		AlgorithmParameters algorithmparameters = null;
		try
		{
			algorithmparameters = AlgorithmParameters.getInstance(strings[12], strings[9]);
			algorithmparameters.init(pbeparameterspec);
		}
		catch(NoSuchAlgorithmException exception)
		{
			throw new RuntimeException(strings[8]);
		}
		catch(InvalidParameterSpecException exception1)
		{
			throw new RuntimeException(pbeparameterspec.getClass() + strings[10]);
		}
		catch(NoSuchProviderException exception2)
		{
			throw new RuntimeException(strings[11]);
		}
		return algorithmparameters;
	}

	protected void engineInit(int i, Key key, SecureRandom securerandom)
		throws InvalidKeyException
	{
		if(i == 2 || i == 4)
			throw new InvalidKeyException(strings[0]);
		try
		{
			engineInit(i, key, ((AlgorithmParameterSpec) (null)), securerandom);
		}
		catch(InvalidAlgorithmParameterException invalidalgorithmparameterexception)
		{
			throw new RuntimeException(invalidalgorithmparameterexception.getMessage());
		}
	}

	protected void engineInit(int i, Key key, AlgorithmParameterSpec algorithmparameterspec, SecureRandom securerandom)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if(i == 2 && algorithmparameterspec == null)
			throw new InvalidAlgorithmParameterException(strings[0]);
		try
		{
			if(key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[4]))
				throw new InvalidKeyException(strings[2]);
			if(algorithmparameterspec == null)
			{
				salt = new byte[8];
				securerandom.nextBytes(salt);
			} else
			if(algorithmparameterspec instanceof PBEParameterSpec)
			{
				salt = ((PBEParameterSpec)algorithmparameterspec).getSalt();
				iterationCount = ((PBEParameterSpec)algorithmparameterspec).getIterationCount();
			} else
			{
				throw new InvalidAlgorithmParameterException(strings[3]);
			}
			byte abyte0[] = key.getEncoded();
			char ac[] = new char[abyte0.length];
			String s = strings[1];
			for(int j = 0; j < ac.length; j++)
				ac[j] = (char)(abyte0[j] & 0x7f);

			Arrays.fill(abyte0, (byte)0);
			byte abyte1[] = PBEKeyDerivation.deriveKey((byte)1, s, ac, salt, iterationCount, 5);
			Arrays.fill(ac, ' ');
			RC4SecretKey rc4secretkey = new RC4SecretKey(abyte1);
			cipher.engineInit(i, rc4secretkey, securerandom);
		}
		catch(NoSuchAlgorithmException nosuchalgorithmexception)
		{
			throw new InvalidKeyException(nosuchalgorithmexception.toString());
		}
	}

	protected void engineInit(int i, Key key, AlgorithmParameters algorithmparameters, SecureRandom securerandom)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		PBEParameterSpec pbeparameterspec = null;
		try
		{
			if(algorithmparameters != null)
				pbeparameterspec = algorithmparameters.getParameterSpec(PBEParameterSpec.class);
		}
		catch(InvalidParameterSpecException invalidparameterspecexception)
		{
			throw new InvalidAlgorithmParameterException(strings[14]);
		}
		engineInit(i, key, pbeparameterspec, securerandom);
	}

	protected byte[] engineUpdate(byte abyte0[], int i, int j)
	{
		return cipher.engineUpdate(abyte0, i, j);
	}

	protected int engineUpdate(byte abyte0[], int i, int j, byte abyte1[], int k)
		throws ShortBufferException
	{
		return cipher.engineUpdate(abyte0, i, j, abyte1, k);
	}

	protected byte[] engineDoFinal(byte abyte0[], int i, int j)
		throws IllegalBlockSizeException, BadPaddingException
	{
		return cipher.engineDoFinal(abyte0, i, j);
	}

	protected int engineDoFinal(byte abyte0[], int i, int j, byte abyte1[], int k)
		throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		return cipher.engineDoFinal(abyte0, i, j, abyte1, k);
	}

	protected int engineGetKeySize(Key key)
		throws InvalidKeyException
	{
		return 40;
	}

	protected byte[] engineWrap(Key key)
		throws IllegalBlockSizeException, InvalidKeyException
	{
		byte abyte1[] = null;
		try
		{
			byte abyte0[] = key.getEncoded();
			if(abyte0 == null || abyte0.length == 0)
				throw new InvalidKeyException(strings[7]);
			abyte1 = engineDoFinal(abyte0, 0, abyte0.length);
		}
		catch(BadPaddingException _ex) { }
		return abyte1;
	}

	protected Key engineUnwrap(byte abyte0[], String s, int i)
		throws InvalidKeyException, NoSuchAlgorithmException
	{
		Key key = null;
		byte abyte1[] = null;
		try
		{
			abyte1 = engineDoFinal(abyte0, 0, abyte0.length);
		}
		catch(BadPaddingException _ex)
		{
			throw new InvalidKeyException();
		}
		catch(IllegalBlockSizeException _ex)
		{
			throw new InvalidKeyException();
		}
		switch(i)
		{
		case 1: // '\001'
			key = ConstructKeys.makePublicKey(abyte1, s);
			break;

		case 2: // '\002'
			key = ConstructKeys.makePrivateKey(abyte1, s);
			break;

		case 3: // '\003'
			key = ConstructKeys.makeSecretKey(abyte1, s);
			break;
		}
		return key;
	}
}
