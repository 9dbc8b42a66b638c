package com.ibm.crypto.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11SecretKey;

import ibm.security.internal.interfaces.TlsMasterSecret;
import ibm.security.internal.spec.TlsMasterSecretParameterSpec;

import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class TlsMasterSecretGenerator extends KeyGeneratorSpi {
	private static final String initMessage;
	private TlsMasterSecretParameterSpec spec;
	private int protocolVersion;
	private boolean premasterExtracted = false;
	private final static String[] strings = new String[10];

	static {
		char[] initChars = "".toCharArray();
		for (int index = 0, length = initChars.length; index < length; index++) {
			char c = initChars[index];
			c ^= "'a,:S".charAt(index % 5);
			initChars[index] = c;
		}
		String string = new String(initChars).intern();
		initMessage = string;
		char[] chars0 = "".toCharArray();
		for (int index = 0, length = chars0.length; index < length; index++) {
			char c = chars0[index];
			c ^= "'a,:S".charAt(index % 5);
			chars0[index] = c;
		}
		string = new String(chars0).intern();
		strings[0] = string;
		char[] chars1 = "".toCharArray();
		for (int index = 0, length = chars1.length; index < length; index++) {
			char c = chars1[index];
			c ^= "'a,:S".charAt(index % 5);
			chars1[index] = c;
		}
		string = new String(chars1).intern();
		strings[1] = string;
		char[] chars2 = "".toCharArray();
		for (int index = 0, length = chars2.length; index < length; index++) {
			char c = chars2[index];
			c ^= "'a,:S".charAt(index % 5);
			chars2[index] = c;
		}
		string = new String(chars2).intern();
		strings[2] = string;
		char[] chars3 = "".toCharArray();
		for (int index = 0, length = chars3.length; index < length; index++) {
			char c = chars3[index];
			c ^= "'a,:S".charAt(index % 5);
			chars3[index] = c;
		}
		string = new String(chars3).intern();
		strings[3] = string;
		char[] chars4 = "".toCharArray();
		for (int index = 0, length = chars4.length; index < length; index++) {
			char c = chars4[index];
			c ^= "'a,:S".charAt(index % 5);
			chars4[index] = c;
		}
		string = new String(chars4).intern();
		strings[4] = string;
		char[] chars5 = "".toCharArray();
		for (int index = 0, length = chars5.length; index < length; index++) {
			char c = chars5[index];
			c ^= "'a,:S".charAt(index % 5);
			chars5[index] = c;
		}
		string = new String(chars5).intern();
		strings[5] = string;
		char[] chars6 = "".toCharArray();
		for (int index = 0, length = chars6.length; index < length; index++) {
			char c = chars6[index];
			c ^= "'a,:S".charAt(index % 5);
			chars6[index] = c;
		}
		string = new String(chars6).intern();
		strings[6] = string;
		char[] chars7 = "".toCharArray();
		for (int index = 0, length = chars7.length; index < length; index++) {
			char c = chars7[index];
			c ^= "'a,:S".charAt(index % 5);
			chars7[index] = c;
		}
		string = new String(chars7).intern();
		strings[7] = string;
		char[] chars8 = "".toCharArray();
		for (int index = 0, length = chars8.length; index < length; index++) {
			char c = chars8[index];
			c ^= "'a,:S".charAt(index % 5);
			chars8[index] = c;
		}
		string = new String(chars8).intern();
		strings[8] = string;
		char[] chars9 = "".toCharArray();
		for (int index = 0, length = chars9.length; index < length; index++) {
			char c = chars9[index];
			c ^= "'a,:S".charAt(index % 5);
			chars9[index] = c;
		}
		string = new String(chars9).intern();
		strings[9] = string;
	}

	public TlsMasterSecretGenerator() {
		if (!IBMJCE.isVerified(getClass()))
			throw new SecurityException(strings[9]);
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
			  instanceof TlsMasterSecretParameterSpec)) {
			throw new InvalidAlgorithmParameterException(initMessage);
		}
		spec = (TlsMasterSecretParameterSpec) params;
		if (!strings[2].equals((spec.getPremasterSecret().getFormat()))) {
			SecretKey premaster = spec.getPremasterSecret();
			if (!(premaster instanceof PKCS11SecretKey))
				throw (new InvalidAlgorithmParameterException(strings[0]));
			try {
				SecretKey extractedKey
					= new SecretKeySpec(premaster.getEncoded(),
							    premaster.getAlgorithm());
				if (!strings[2].equals
					(extractedKey.getFormat())) {
					throw
						(new InvalidAlgorithmParameterException
						 (strings[0]));
				}
				premasterExtracted = true;
			} catch (Exception exception) {
				throw
					(new InvalidAlgorithmParameterException
					 (strings[0]));
			}
		}
		protocolVersion
			= ((spec.getMajorVersion()) << 8) | spec.getMinorVersion();
		if (protocolVersion < 768 || protocolVersion > 771)
			throw new InvalidAlgorithmParameterException(strings[1]);
	}

	@Override
	protected void engineInit(int keySize, SecureRandom random) {
		throw new InvalidParameterException(initMessage);
	}

	@Override
	protected SecretKey engineGenerateKey() {
		if (spec == null) throw new IllegalStateException(strings[5]);
		SecretKey premaster = spec.getPremasterSecret();
		if (premasterExtracted
		    && premaster instanceof PKCS11SecretKey) {
			try {
				premaster
					= new SecretKeySpec((premaster.getEncoded
							     ()),
							    (premaster
							     .getAlgorithm
							     ()));
			} catch (Exception exception) {
				// keep the original key if its bytes cannot be extracted
			}
		}
		int majorVersion = -1;
		int minorVersion = -1;
		byte[] encoded = premaster.getEncoded();
		if ((premaster.getAlgorithm()).equals(strings[6])) {
			majorVersion = encoded[0] & 0xff;
			minorVersion = encoded[1] & 0xff;
		}
		try {
			byte[] clientRandom = spec.getClientRandom();
			byte[] serverRandom = spec.getServerRandom();
			String cipherName = spec.getCipherName();
			byte[] masterSecret;
			if ((protocolVersion < 769)
			    && !cipherName.toString()
				    .equals(strings[3])
			    && !cipherName.toString()
				    .equals(strings[8])) {
				masterSecret = new byte[48];
				MessageDigest outerDigest
					= MessageDigest
						  .getInstance
						  (strings[4]);
				MessageDigest innerDigest
					= MessageDigest
						  .getInstance
						  (strings[7]);
				byte[] innerHash = new byte[20];
				for (int round = 0; round < 3; round++) {
					byte[] pad = TlsPrf.pads[round];
					innerDigest.update(pad);
					innerDigest.update(encoded);
					innerDigest.update(clientRandom);
					innerDigest.update(serverRandom);
					innerDigest
						.digest(innerHash, 0, 20);
					outerDigest.update(encoded);
					outerDigest.update(innerHash);
					outerDigest.digest(masterSecret,
							     round << 4, 16);
				}
			} else {
				byte[] seed
					= TlsPrf.seedOf(clientRandom, serverRandom);
				if (protocolVersion >= 771) {
					masterSecret
						= TlsPrf.prf(encoded,
							     TlsPrf.masterSecretLabel,
							     seed, 48,
							     spec.getPRFHashAlg(),
							     spec.getPRFHashLength(),
							     spec.getPRFBlockSize());
				} else {
					masterSecret
						= TlsPrf.prf(encoded,
							     TlsPrf.masterSecretLabel,
							     seed, 48);
				}
			}
			return new TlsMasterSecretKey(masterSecret, majorVersion, minorVersion);
		} catch (NoSuchAlgorithmException noSuchAlgorithmException) {
			throw new ProviderException(noSuchAlgorithmException);
		} catch (DigestException e) {
			throw new ProviderException(e);
		}
	}

	static final class TlsMasterSecretKey
		implements TlsMasterSecret {
		private byte[] key;
		private final int majorVersion;
		private final int minorVersion;
		private final static String[] strings = new String[2];

		static {
			char[] chars0 = "".toCharArray();
			for (int index = 0, length = chars0.length; index < length; index++) {
				char c = chars0[index];
				c ^= "#(\u0007Fa".charAt(index % 5);
				chars0[index] = c;
			}
			String string = new String(chars0).intern();
			strings[0] = string;
			char[] chars1 = "".toCharArray();
			for (int index = 0, length = chars1.length; index < length; index++) {
				char c = chars1[index];
				c ^= "#(\u0007Fa".charAt(index % 5);
				chars1[index] = c;
			}
			string = new String(chars1).intern();
			strings[1] = string;
		}

		TlsMasterSecretKey
		    (byte[] key, int majorVersion, int minorVersion) {
			this.key = key;
			this.majorVersion = majorVersion;
			this.minorVersion = minorVersion;
		}

		public int getMajorVersion() {
			return majorVersion;
		}

		public int getMinorVersion() {
			return minorVersion;
		}

		@Override
		public String getAlgorithm() {
			return strings[1];
		}

		@Override
		public String getFormat() {
			return strings[0];
		}

		@Override
		public byte[] getEncoded() {
			return key.clone();
		}
	}
}
