/*
 * Immutable holder of a protocol version (major and minor) and an optional encoded secret, for
 * code that creates a TLS RSA premaster secret. The secret array is cloned on the way in and again
 * on every read, so neither the caller nor a reader can change the stored bytes. A null secret
 * stays null.
 */
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters of the TLS RSA premaster secret: the protocol version that the
 * secret starts with, and an encoded secret to use instead of a new one
 * (or null).
 */
public class TlsRsaPremasterSecretParameterSpec implements AlgorithmParameterSpec
{
    private final int majorVersion;
    private final int minorVersion;
    private final byte[] encodedSecret;

    public TlsRsaPremasterSecretParameterSpec(int majorVersion, int minorVersion, byte[] encodedSecret)
    {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.encodedSecret = encodedSecret == null ? null : encodedSecret.clone();
    }

    public int getMajorVersion()
    {
        return majorVersion;
    }

    public int getMinorVersion()
    {
        return minorVersion;
    }

    /** The secret given, or null. */
    public byte[] getEncodedSecret()
    {
        return encodedSecret == null ? null : encodedSecret.clone();
    }
}
