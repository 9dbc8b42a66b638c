/*
 * Builds PBKDF2 secret keys from PBEKeySpec by constructing PBKDF2KeyImpl with an algorithm name
 * from the message table. It can also turn a PBEKey back into a PBEKeySpec and translate outside
 * PBE keys. Both paths read the key's password, salt, iteration count and encoded length.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEKeySpec;

public final class PBKDF2HmacSHA1Factory extends SecretKeyFactorySpi
{
	/**
	 * Message table filled by the static block; entries serve as error texts and as algorithm and
	 * format names.
	 */
	private static final String strings[];

	// Decodes the obfuscated message strings.
	static 
	{
		String as[] = new String[7];
		String as1[] = as;
		int j = 0;
		String s = "";
		// The same slot machine: the default branch fills slot 0, cases 0 to 4 fill slots 1 to 5,
		// and case 5 fills slot 6 and publishes the table.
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
					l1 = 70;
					break;

				case 1:
					l1 = 98;
					break;

				case 2:
					l1 = 108;
					break;

				case 3:
					l1 = 64;
					break;

				default:
					l1 = 96;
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

	public PBKDF2HmacSHA1Factory()
	{
		// Creating the object fails if the class fails the provider's verification check.
		if(!IBMJCE.isVerified(getClass()))
			throw new SecurityException(strings[0]);
		else
			return;
	}

	protected SecretKey engineGenerateSecret(KeySpec keySpec)
		throws InvalidKeySpecException
	{
		// Only PBEKeySpec input is accepted; any other spec type, or null, is rejected.
		if(!(keySpec instanceof PBEKeySpec))
		{
			throw new InvalidKeySpecException(strings[2]);
		} else
		{
			PBEKeySpec pbeKeySpec = (PBEKeySpec)keySpec;
			return new PBKDF2KeyImpl(pbeKeySpec, strings[1]);
		}
	}

	protected KeySpec engineGetKeySpec(SecretKey key, Class keySpecClass)
		throws InvalidKeySpecException
	{
		if(!(key instanceof PBEKey))
			throw new InvalidKeySpecException(strings[3]);
		// A null or unrelated class is rejected with the same message as a wrong spec type.
		if(keySpecClass != null && PBEKeySpec.class.isAssignableFrom(keySpecClass))
		{
			PBEKey pbeKey = (PBEKey)key;
			// The key length in bits is the encoded length times 8, so a 20-byte key gives 160.
			return new PBEKeySpec(pbeKey.getPassword(), pbeKey.getSalt(), pbeKey.getIterationCount(), pbeKey.getEncoded().length * 8);
		} else
		{
			throw new InvalidKeySpecException(strings[2]);
		}
	}

	protected SecretKey engineTranslateKey(SecretKey key)
		throws InvalidKeyException
	{
		// A null key, or one whose algorithm or format name does not match the table, is rejected
		// before any cast.
		if(key == null || !key.getAlgorithm().equalsIgnoreCase(strings[5]) || !key.getFormat().equalsIgnoreCase(strings[4]))
		{
			throw new InvalidKeyException(strings[3]);
		} else
		{
			// A key already of this implementation is returned as is, with no new derivation.
			if(key instanceof PBKDF2KeyImpl)
				return key;
			if(key instanceof PBEKey)
			{
				PBEKey pbeKey = (PBEKey)key;
				try
				{
					// Any other PBEKey is rebuilt from its password, salt, count and bit length; a
					// spec failure is rethrown as InvalidKeyException with the original error as
					// its cause.
					PBEKeySpec pbeKeySpec = new PBEKeySpec(pbeKey.getPassword(), pbeKey.getSalt(), pbeKey.getIterationCount(), pbeKey.getEncoded().length * 8);
					return new PBKDF2KeyImpl(pbeKeySpec, strings[1]);
				}
				catch(InvalidKeySpecException e)
				{
					InvalidKeyException ike = new InvalidKeyException(strings[6]);
					ike.initCause(e);
					throw ike;
				}
			} else
			{
				throw new InvalidKeyException(strings[3]);
			}
		}
	}
}
