package com.ibm.crypto.provider;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class TlsRsaPremasterSecretGenerator extends KeyGeneratorSpi {
	private static final String initMessage;
	private TlsRsaPremasterSecretParameterSpec spec;
	private SecureRandom random;
	private final static String[] strings = new String[3];

	static {
		char[] initChars = "".toCharArray();
		for (int index = 0, length = initChars.length; index < length; index++) {
			char c = initChars[index];
			c ^= "#\"\u0005'o".charAt(index % 5);
			initChars[index] = c;
		}
		String string = new String(initChars).intern();
		initMessage = string;
		char[] chars0 = "".toCharArray();
		for (int index = 0, length = chars0.length; index < length; index++) {
			char c = chars0[index];
			c ^= "#\"\u0005'o".charAt(index % 5);
			chars0[index] = c;
		}
		string = new String(chars0).intern();
		strings[0] = string;
		char[] chars1 = "".toCharArray();
		for (int index = 0, length = chars1.length; index < length; index++) {
			char c = chars1[index];
			c ^= "#\"\u0005'o".charAt(index % 5);
			chars1[index] = c;
		}
		string = new String(chars1).intern();
		strings[1] = string;
		char[] chars2 = "".toCharArray();
		for (int index = 0, length = chars2.length; index < length; index++) {
			char c = chars2[index];
			c ^= "#\"\u0005'o".charAt(index % 5);
			chars2[index] = c;
		}
		string = new String(chars2).intern();
		strings[2] = string;
	}

	public TlsRsaPremasterSecretGenerator() {
		if (!IBMJCE.isVerified(getClass()))
			throw new SecurityException(strings[0]);
	}

	@Override
	protected void engineInit(SecureRandom secureRandom) {
		throw new InvalidParameterException(initMessage);
	}

	@Override
	protected void engineInit
		(AlgorithmParameterSpec params,
		 SecureRandom random) throws InvalidAlgorithmParameterException {
		if (!(params
		      instanceof TlsRsaPremasterSecretParameterSpec)) {
			throw new InvalidAlgorithmParameterException(initMessage);
		}
		spec = (TlsRsaPremasterSecretParameterSpec) params;
		this.random = random;
	}

	@Override
	protected void engineInit(int keySize, SecureRandom random) {
		throw new InvalidParameterException(initMessage);
	}

	@Override
	protected SecretKey engineGenerateKey() {
		if (spec == null) throw new IllegalStateException(strings[2]);
		byte[] secret = spec.getEncodedSecret();
		if (secret == null) {
			if (random == null) random = new SecureRandom();
			secret = new byte[48];
			random.nextBytes(secret);
			secret[0] = (byte) (spec.getMajorVersion());
			secret[1] = (byte) (spec.getMinorVersion());
		}
		return new SecretKeySpec(secret, strings[1]);
	}
}
