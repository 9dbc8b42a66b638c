/*
 * Checks the provider's RSA key pair generator at 512 and 1024 bits. A small number is encrypted
 * with the public exponent and decrypted with the private one. The encodings are then read back by
 * the JDK's SunRsaSign key factory, which checks them independently of this provider. A second
 * test checks that bad sizes and exponents are refused and that the generator still works
 * afterwards.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class RsaKeyPairGeneratorTest {

    @Test
    void privateKeyUndoesThePublicExponent() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", KeyGeneratorTest.PROVIDER);
        KeyFactory jdk = KeyFactory.getInstance("RSA", "SunRsaSign");
        // The value is far smaller than a 512-bit modulus, so (m^e)^d mod n must give back exactly
        // m.
        BigInteger m = new BigInteger("123456789abcdef0123456789abcdef", 16);
        for (int bits : new int[] { 512, 1024 }) {
            generator.initialize(bits);
            KeyPair pair = generator.generateKeyPair();
            RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
            RSAPrivateCrtKey priv = (RSAPrivateCrtKey) pair.getPrivate();
            // The modulus must have exactly the requested number of bits, not just fewer than
            // that.
            assertEquals(bits, pub.getModulus().bitLength());
            BigInteger c = m.modPow(pub.getPublicExponent(), pub.getModulus());
            assertEquals(m, c.modPow(priv.getPrivateExponent(), priv.getModulus()));
            // the encodings are standard X.509 and PKCS#8
            assertEquals(pub, jdk.generatePublic(new X509EncodedKeySpec(pub.getEncoded())));
            // Only the first prime is compared; matching it shows the PKCS#8 encoding carries the
            // CRT fields.
            assertEquals(priv.getPrimeP(),
                    ((RSAPrivateCrtKey) jdk.generatePrivate(new PKCS8EncodedKeySpec(priv.getEncoded()))).getPrimeP());
        }
    }

    @Test
    void refusesBadSizesAndExponents() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", KeyGeneratorTest.PROVIDER);
        // 256 and 1020 bits are both refused sizes, reported as InvalidParameterException.
        assertThrows(InvalidParameterException.class, () -> generator.initialize(256));
        assertThrows(InvalidParameterException.class, () -> generator.initialize(1020));
        // Two even exponents, 2 and 65538, and one of 66 bits, 2^65 + 1, are all refused.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> generator.initialize(new RSAKeyGenParameterSpec(1024, BigInteger.TWO)));
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> generator.initialize(new RSAKeyGenParameterSpec(4096, BigInteger.ONE.shiftLeft(65).add(BigInteger.ONE))));
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> generator.initialize(new RSAKeyGenParameterSpec(1024, BigInteger.valueOf(65538))));
        // a refused exponent is not kept: generation still ends
        assertTimeoutPreemptively(Duration.ofSeconds(30), generator::generateKeyPair);
    }
}
