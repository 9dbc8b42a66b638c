/*
 * Checks the TLS RSA premaster secret generator. The secret must be 48 bytes long, with the given
 * major and minor version in its first two bytes. The generator must be initialised with its own
 * spec before it is used.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidParameterException;

import javax.crypto.KeyGenerator;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import org.junit.jupiter.api.Test;

class TlsRsaPremasterSecretTest {

    @Test
    void secretIs48BytesStartingWithTheVersion() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("TlsRsaPremasterSecret", KeyGeneratorTest.PROVIDER);
        generator.init(new TlsRsaPremasterSecretParameterSpec(3, 1, null));
        byte[] secret = generator.generateKey().getEncoded();
        assertEquals(48, secret.length);
        // The major and minor versions passed to the spec, 3 and 1, appear as the first two bytes.
        assertEquals(3, secret[0]);
        assertEquals(1, secret[1]);
    }

    @Test
    void needsItsSpec() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("TlsRsaPremasterSecret", KeyGeneratorTest.PROVIDER);
        // Generating a key before any init is an IllegalStateException, and init by size alone is
        // refused.
        assertThrows(IllegalStateException.class, generator::generateKey);
        assertThrows(InvalidParameterException.class, () -> generator.init(128));
    }
}
