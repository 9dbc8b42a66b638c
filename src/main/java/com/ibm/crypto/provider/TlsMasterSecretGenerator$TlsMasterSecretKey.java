package com.ibm.crypto.provider;

import ibm.security.internal.interfaces.TlsMasterSecret;

final class TlsMasterSecretGenerator$TlsMasterSecretKey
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

	TlsMasterSecretGenerator$TlsMasterSecretKey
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
		return (byte[]) key.clone();
	}
}
