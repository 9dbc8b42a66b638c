/*
 * Generates RSA key pairs for the JCA key pair generator service. The initialize overloads check
 * and store the key size, public exponent and random source. generateKeyPair reads that shared
 * state and falls back to 2048 bits, F4 and a fresh SecureRandom when no initialize call has
 * supplied them. It draws prime pairs until they fit, then builds a public key and a CRT private
 * key. Exception messages and the random algorithm name come from the strings array, which is
 * filled once by the static initializer.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.RSAKeyGenParameterSpec;

public final class RSAKeyPairGenerator extends KeyPairGeneratorSpi {

	private int keySize
			= 2048;
	/**
	 * Null until an initialize call; generateKeyPair then uses F4.
	 */
	private BigInteger publicExponent;
	java.security.SecureRandom random = null;

	public void initialize(java.security.spec.AlgorithmParameterSpec params,
			java.security.SecureRandom random)
			throws java.security.InvalidAlgorithmParameterException {

		if (!(params instanceof RSAKeyGenParameterSpec))
			throw new InvalidAlgorithmParameterException(strings[3]);

		RSAKeyGenParameterSpec spec = (RSAKeyGenParameterSpec) params;
		int tmpKeySize = spec.getKeysize();
		BigInteger tmpExponent = spec.getPublicExponent();
		// Assigned before validation, so a rejected spec still replaces the stored random source.
		this.random = random;

		// The size must be a whole number of bytes: 1020 is rejected, 1024 passes.
		if ((tmpKeySize % 8) != 0) {
			throw new java.security.InvalidAlgorithmParameterException(strings[2]);
		}
		try {
			// RSAKeyFactory checks the size and exponent, with 512 and 65536 passed as the bounds.
			RSAKeyFactory.checkKeyLengths(tmpKeySize, tmpExponent, 512,
					65536);
		} catch (InvalidKeyException e) {
			throw new InvalidAlgorithmParameterException(strings[0], e);
		}
		keySize = tmpKeySize;

		if (tmpExponent == null) {
			tmpExponent = RSAKeyGenParameterSpec.F4;
		} else {
			// Rejects exponents below F0 (3) and even ones, so 4 fails testBit(0).
			if (tmpExponent
					.compareTo(RSAKeyGenParameterSpec.F0) < 0 || !tmpExponent.testBit(0)) {
				throw new InvalidAlgorithmParameterException(strings[4]);
			}
			// The exponent may not have more bits than the modulus.
			if (tmpExponent.bitLength() > keySize) {
				throw new InvalidAlgorithmParameterException(strings[5]);
			}
		}
		publicExponent = tmpExponent;
	}

	/**
	 * Every check runs before any field is assigned, so a failure leaves the earlier state intact.
	 */
	public void initialize(int keysize, java.security.SecureRandom random) {
		if ((keysize % 8) != 0) {
			throw new java.security.InvalidParameterException(strings[2]);
		}
		
		try {
			RSAKeyFactory.checkKeyLengths(keysize, RSAKeyGenParameterSpec.F4,
					512, 65536);
		} catch (InvalidKeyException e) {
			throw new InvalidParameterException(e.getMessage());
		}
		keySize = keysize;
		this.random = random;

		publicExponent = RSAKeyGenParameterSpec.F4;
	}

	public void initialize(int keysize) {
		if ((keysize % 8) != 0) {
			throw new java.security.InvalidParameterException(strings[2]);
		}
		// Stored before checkKeyLengths runs, so a size that fails that check stays stored after
		// the exception.
		keySize = keysize;
		try {
			random = java.security.SecureRandom.getInstance(strings[1]);
		} catch (NoSuchAlgorithmException e) {
			random = new java.security.SecureRandom();
		}

		publicExponent = RSAKeyGenParameterSpec.F4;
		try {
			RSAKeyFactory.checkKeyLengths(keySize, publicExponent, 512,
					65536);
		} catch (InvalidKeyException e) {
			throw new InvalidParameterException(strings[0]);
		}
	}

	public java.security.KeyPair generateKeyPair() {

		// Created lazily when no initialize call supplied a random source.
		if (random == null) {
			try {
				random = java.security.SecureRandom.getInstance(strings[1]);
			} catch (NoSuchAlgorithmException e) {
				random = new java.security.SecureRandom();
			}
		}

		BigInteger PE;
		if (publicExponent != null)
			PE = publicExponent;
		else {
			PE = RSAKeyGenParameterSpec.F4;
		}

		while (true) {
			// Each factor is a probable prime with exactly keySize/2 bits at certainty 10.
			BigInteger p = new BigInteger(keySize / 2, 10, random);
			BigInteger q = new BigInteger(keySize / 2, 10, random);

			BigInteger n = p.multiply(q);

			// Two 1024-bit primes give a 2047- or 2048-bit product, so the 2047-bit case is drawn
			// again.
			if (n.bitLength() != keySize) {
				continue;
			}

			BigInteger p_1 = p.subtract(BigInteger.ONE);
			BigInteger q_1 = q.subtract(BigInteger.ONE);
			BigInteger fN = p_1.multiply(q_1);

			// modInverse needs the exponent to be coprime to (p-1)(q-1), otherwise it throws
			// ArithmeticException.
			if (!PE.gcd(fN).equals(BigInteger.ONE)) {
				continue;
			}

			BigInteger d = PE.modInverse(fN);
			// CRT values reduce d modulo p-1 and q-1, and qInv is q inverted mod p.
			BigInteger dP = d.mod(p_1);
			BigInteger dQ = d.mod(q_1);
			BigInteger qInv = q.modInverse(p);
			try {
				RSAPublicKey publicKey = new RSAPublicKey(n, PE);
				RSAPrivateCrtKey privateKey = new RSAPrivateCrtKey(n, d, PE, p,
						q, dP, dQ, qInv);

				return new java.security.KeyPair(publicKey, privateKey);
			}
			catch (InvalidKeyException e) {
				// Key constructor failures surface as an unchecked ProviderException.
				throw new ProviderException(e.getMessage());
			}
		}
	}
	private static final String[] strings;
	// decodes the encoded message strings
	static{
		String[] temp=new String[6];
		int index=0;
		String part="";
		int caseIndex=-1;
		// Each pass transforms part, stores the result in temp[index], then sets up the next slot.
		while(true){
			char[] string=part.toCharArray();
			for(int pos=0;pos<string.length;pos++){
				int key;
				// The XOR key cycles through five values by position modulo 5.
				switch(pos%5)
				{
					case 0:
						key=107;
						break;
					case 1:
						key=36;
						break;
					case 2:
						key=123;
						break;
					case 3:
						key=123;
						break;
					default:
						key=32;
						break;
				}
				string[pos]=(char)(string[pos]^key);
			}
			String decoded=new String(string).intern();
			// caseIndex starts at -1, so the default branch fills slot 0. Cases 0 to 3 each fill a
			// slot and advance, and case 4 fills slot 5 and leaves the loop.
			switch(caseIndex)
			{
				case 0:
					temp[index]=decoded;
					index=2;
					part="";
					caseIndex=1;
					continue;
				case 1:
					temp[index]=decoded;
					index=3;
					part="";
					caseIndex=2;
					continue;
				case 2:
					temp[index]=decoded;
					index=4;
					part="";
					caseIndex=3;
					continue;
				case 3:
					temp[index]=decoded;
					index=5;
					part="";
					caseIndex=4;
					continue;
				case 4:
					temp[index]=decoded;
					break;
				default:
					temp[index]=decoded;
					index=1;
					part="";
					caseIndex=0;
					continue;
			}
			break;
		}
		strings=temp;
	}
}
