/*
 * Tests this provider's EC key factory and ECDH. It moves keys between specs and X.509/PKCS#8
 * encodings, checks two-party agreement against SunEC's, agrees on a binary curve, and expects bad
 * points, mismatched curves and malformed encodings to be refused. Curve parameters come from
 * ECNamedCurve. Points on the binary curve are computed with ECUtils.scalarMultiply.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

import org.junit.jupiter.api.Test;

class EcTest {

    private final KeyFactory factory = KeyFactory.getInstance("EC", KeyGeneratorTest.PROVIDER);

    /**
     * Empty, but it must declare the checked exception that the factory field's initializer can
     * throw.
     */
    EcTest() throws Exception {
    }

    // a key pair of the JDK's EC provider, turned into this provider's keys through specs
    private KeyPair jdkPair(ECParameterSpec params, KeyPair[] jdk) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "SunEC");
        g.initialize(params);
        // The SunEC pair is handed back through jdk[0] so the test can also run SunEC's own ECDH
        // on it.
        jdk[0] = g.generateKeyPair();
        return new KeyPair(
                factory.generatePublic(new ECPublicKeySpec(((ECPublicKey) jdk[0].getPublic()).getW(), params)),
                factory.generatePrivate(new ECPrivateKeySpec(((ECPrivateKey) jdk[0].getPrivate()).getS(), params)));
    }

    private byte[] agree(PrivateKey priv, Object params, PublicKey pub) throws Exception {
        KeyAgreement ka = KeyAgreement.getInstance("ECDH", KeyGeneratorTest.PROVIDER);
        // The type of params picks the init overload: either an explicit curve spec or a curve
        // given by name.
        if (params instanceof ECParameterSpec)
            ka.init(priv, (ECParameterSpec) params);
        else
            ka.init(priv, (ECGenParameterSpec) params);
        ka.doPhase(pub, true);
        return ka.generateSecret();
    }

    @Test
    void keysRoundTripAndTwoPartiesAgree() throws Exception {
        ECParameterSpec p256 = ECNamedCurve.getECParameterSpec("secp256r1");
        KeyPair[] jdkA = new KeyPair[1], jdkB = new KeyPair[1];
        KeyPair a = jdkPair(p256, jdkA), b = jdkPair(p256, jdkB);

        // Reading the encodings back must give the same point, private value and curve.
        ECPublicKey pub = (ECPublicKey) factory.generatePublic(new X509EncodedKeySpec(a.getPublic().getEncoded()));
        ECPrivateKey priv = (ECPrivateKey) factory.generatePrivate(new PKCS8EncodedKeySpec(a.getPrivate().getEncoded()));
        assertEquals(((ECPublicKey) a.getPublic()).getW(), pub.getW());
        assertEquals(((ECPrivateKey) a.getPrivate()).getS(), priv.getS());
        assertEquals(p256.getCurve(), pub.getParams().getCurve());

        // named curve: both sides agree, and agree with the JDK's ECDH
        byte[] secret = agree(a.getPrivate(), new ECGenParameterSpec("secp256r1"), b.getPublic());
        assertArrayEquals(secret, agree(b.getPrivate(), new ECGenParameterSpec("secp256r1"), a.getPublic()));
        KeyAgreement jdk = KeyAgreement.getInstance("ECDH", "SunEC");
        jdk.init(jdkA[0].getPrivate());
        jdk.doPhase(jdkB[0].getPublic(), true);
        // SunEC's secret from the original pairs must equal the one agreed through this provider's
        // copies of them.
        assertArrayEquals(jdk.generateSecret(), secret);

        // a binary curve given as a spec; the public points are made here
        ECParameterSpec k163 = ECNamedCurve.getECParameterSpec("sect163k1");
        // The private values are fixed and the public points are those multiples of the generator,
        // so no key generator is needed for this curve.
        BigInteger sa = new BigInteger("1234567890123456789012345678901234567");
        BigInteger sb = new BigInteger("9876543210987654321098765432109876543");
        PrivateKey pa = factory.generatePrivate(new ECPrivateKeySpec(sa, k163));
        PrivateKey pb = factory.generatePrivate(new ECPrivateKeySpec(sb, k163));
        PublicKey qa = factory.generatePublic(new ECPublicKeySpec(
                ECUtils.scalarMultiply(sa, k163.getGenerator(), k163.getCurve()), k163));
        PublicKey qb = factory.generatePublic(new ECPublicKeySpec(
                ECUtils.scalarMultiply(sb, k163.getGenerator(), k163.getCurve()), k163));
        assertArrayEquals(agree(pa, k163, qb), agree(pb, k163, qa));
        // sect163k1 field elements are 163 bits, so the secret is (163 + 7) / 8 = 21 bytes.
        assertEquals(21, agree(pa, k163, qb).length);
    }

    @Test
    void refusesBadPointsCurvesAndEncodings() throws Exception {
        ECParameterSpec p256 = ECNamedCurve.getECParameterSpec("secp256r1");
        ECParameterSpec p384 = ECNamedCurve.getECParameterSpec("secp384r1");
        // A private value of 10 is enough, since only doPhase's checks on the public key are
        // tested.
        PrivateKey priv = factory.generatePrivate(new ECPrivateKeySpec(BigInteger.TEN, p256));
        KeyAgreement ka = KeyAgreement.getInstance("ECDH", KeyGeneratorTest.PROVIDER);
        ka.init(priv);

        ECPoint g = p256.getGenerator();
        // Adding 1 to the generator's y takes the point off the curve. The factory still builds
        // the key, and doPhase must refuse it.
        PublicKey offCurve = factory.generatePublic(
                new ECPublicKeySpec(new ECPoint(g.getAffineX(), g.getAffineY().add(BigInteger.ONE)), p256));
        assertThrows(InvalidKeyException.class, () -> ka.doPhase(offCurve, true));

        // A valid P-384 point must be refused against a P-256 private key.
        PublicKey otherCurve = factory.generatePublic(new ECPublicKeySpec(p384.getGenerator(), p384));
        assertThrows(InvalidKeyException.class, () -> ka.doPhase(otherCurve, true));

        // A five-byte array is too short to hold a full key encoding and must be refused.
        assertThrows(InvalidKeySpecException.class,
                () -> factory.generatePublic(new X509EncodedKeySpec(new byte[] { 0x30, 0x03, 1, 2, 3 })));
    }
}
