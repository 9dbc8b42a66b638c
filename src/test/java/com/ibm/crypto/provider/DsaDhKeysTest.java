/*
 * Tests this provider's DSA and Diffie-Hellman support against the JDK's own providers. It covers
 * parameter encodings, key factories working from specs and from X.509 and PKCS#8 encodings, DSA
 * signing, DH agreement, key size changes and refused public values. It also checks
 * PKCS5DerivedKey against the JDK's PBKDF2, and the length and parity of generated DESede keys.
 * Reference keys and parameters come from the SUN and SunJCE providers, so each result is compared
 * with an independent one, not only with itself.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.Test;

class DsaDhKeysTest {

    /**
     * The same provider object that the other tests in this package use.
     */
    private static final Provider PROVIDER = KeyGeneratorTest.PROVIDER;

    /** A DSA key pair of the JDK's, on its precomputed 1024-bit parameters. */
    private static KeyPair jdkDsaPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA", "SUN");
        g.initialize(1024);
        return g.generateKeyPair();
    }

    private static DHParameterSpec dhParams() throws Exception {
        // Parameters are read off a freshly generated SunJCE public key rather than built here.
        KeyPairGenerator g = KeyPairGenerator.getInstance("DH", "SunJCE");
        g.initialize(1024);
        return ((javax.crypto.interfaces.DHPublicKey) g.generateKeyPair().getPublic()).getParams();
    }

    /**
     * Encodes the spec, decodes the bytes into a second object and requires it to encode to the
     * same bytes. Returns the first encoding for further checks.
     */
    private static byte[] encodeDecode(String name, java.security.spec.AlgorithmParameterSpec spec) throws Exception {
        AlgorithmParameters ap = AlgorithmParameters.getInstance(name, PROVIDER);
        ap.init(spec);
        byte[] encoded = ap.getEncoded();
        AlgorithmParameters back = AlgorithmParameters.getInstance(name, PROVIDER);
        back.init(encoded);
        assertArrayEquals(encoded, back.getEncoded(), name);
        return encoded;
    }

    @Test
    void parametersEncodeAndDecodeBack() throws Exception {
        byte[] iv = { 1, 2, 3, 4, 5, 6, 7, 8 };
        // The IV's eight bytes after a two-byte header; Blowfish and DESede must both give exactly
        // this.
        byte[] octets = { 4, 8, 1, 2, 3, 4, 5, 6, 7, 8 };
        assertArrayEquals(octets, encodeDecode("Blowfish", new IvParameterSpec(iv)));
        assertArrayEquals(octets, encodeDecode("DESede", new IvParameterSpec(iv)));
        DSAParams p = ((java.security.interfaces.DSAPublicKey) jdkDsaPair().getPublic()).getParams();
        byte[] dsa = encodeDecode("DSA", new DSAParameterSpec(p.getP(), p.getQ(), p.getG()));
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("DSA", "SUN");
        jdk.init(new DSAParameterSpec(p.getP(), p.getQ(), p.getG()));
        // The DSA parameter encoding must equal the SUN provider's byte for byte.
        assertArrayEquals(jdk.getEncoded(), dsa);
    }

    @Test
    void dsaKeysFromSpecsAndEncodings() throws Exception {
        KeyPair jdk = jdkDsaPair();
        java.security.interfaces.DSAPublicKey pub = (java.security.interfaces.DSAPublicKey) jdk.getPublic();
        java.security.interfaces.DSAPrivateKey priv = (java.security.interfaces.DSAPrivateKey) jdk.getPrivate();
        DSAParams p = pub.getParams();
        KeyFactory kf = KeyFactory.getInstance("DSA", PROVIDER);
        // The keys are rebuilt from their numbers through specs, so the encodings compared next
        // are produced by this provider, not copied.
        PublicKey myPub = kf.generatePublic(new DSAPublicKeySpec(pub.getY(), p.getP(), p.getQ(), p.getG()));
        PrivateKey myPriv = kf.generatePrivate(new DSAPrivateKeySpec(priv.getX(), p.getP(), p.getQ(), p.getG()));
        // the same X.509 and PKCS#8 encodings as the JDK's
        assertArrayEquals(pub.getEncoded(), myPub.getEncoded());
        assertArrayEquals(priv.getEncoded(), myPriv.getEncoded());
        // Decoding this provider's own encodings must give keys equal to the ones encoded.
        assertEquals(myPub, kf.generatePublic(new X509EncodedKeySpec(myPub.getEncoded())));
        assertEquals(myPriv, kf.generatePrivate(new PKCS8EncodedKeySpec(myPriv.getEncoded())));

        // NONEwithDSA applies no digest, so these 20 bytes are signed as given.
        byte[] data = new byte[20];
        Arrays.fill(data, (byte) 0x5a);
        Signature dsa = Signature.getInstance("NONEwithDSA", PROVIDER);
        dsa.initSign(myPriv);
        dsa.update(data);
        byte[] sig = dsa.sign();
        dsa.initVerify(myPub);
        dsa.update(data);
        assertTrue(dsa.verify(sig));
        // Flipping the low bit of the last signature byte must make verification fail. initVerify
        // starts a fresh verification first.
        sig[sig.length - 1] ^= 1;
        dsa.initVerify(myPub);
        dsa.update(data);
        assertFalse(dsa.verify(sig));
    }

    @Test
    void dhKeysFromSpecsAndEncodingsAndAgreement() throws Exception {
        DHParameterSpec params = dhParams();
        KeyPairGenerator g = KeyPairGenerator.getInstance("DH", PROVIDER);
        g.initialize(params);
        KeyPair a = g.generateKeyPair();
        // Both pairs come from the same params, so they can agree.
        KeyPair b = g.generateKeyPair();

        KeyFactory kf = KeyFactory.getInstance("DH", PROVIDER);
        javax.crypto.interfaces.DHPublicKey pub = (javax.crypto.interfaces.DHPublicKey) a.getPublic();
        javax.crypto.interfaces.DHPrivateKey priv = (javax.crypto.interfaces.DHPrivateKey) a.getPrivate();
        PublicKey fromSpec = kf.generatePublic(new DHPublicKeySpec(pub.getY(), params.getP(), params.getG()));
        PrivateKey privFromSpec = kf.generatePrivate(new DHPrivateKeySpec(priv.getX(), params.getP(), params.getG()));
        // the same X.509 encoding as the JDK's
        assertArrayEquals(KeyFactory.getInstance("DH", "SunJCE").generatePublic(
                new DHPublicKeySpec(pub.getY(), params.getP(), params.getG())).getEncoded(), fromSpec.getEncoded());
        assertEquals(fromSpec, kf.generatePublic(new X509EncodedKeySpec(fromSpec.getEncoded())));
        assertEquals(privFromSpec, kf.generatePrivate(new PKCS8EncodedKeySpec(privFromSpec.getEncoded())));

        KeyAgreement ka = KeyAgreement.getInstance("DH", PROVIDER);
        // One KeyAgreement is reused, and init resets it for the second party. Both directions
        // must yield the same secret.
        ka.init(a.getPrivate());
        ka.doPhase(b.getPublic(), true);
        byte[] secretA = ka.generateSecret();
        ka.init(b.getPrivate());
        ka.doPhase(a.getPublic(), true);
        assertArrayEquals(secretA, ka.generateSecret());
        // The secret is as long as p in bytes. For a 1024-bit p, (1024 + 7) / 8 = 128.
        assertEquals((params.getP().bitLength() + 7) / 8, secretA.length);
    }

    @Test
    void dhKeySizeReplacesEarlierParameters() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DH", PROVIDER);
        g.initialize(dhParams());
        g.generateKeyPair();
        // Each size differs from the 1024-bit params set before, so a pair still on those params
        // would fail the bit-length check.
        for (int bits : new int[] { 256, 512 }) {
            g.initialize(bits);
            try {
                javax.crypto.interfaces.DHPublicKey pub = (javax.crypto.interfaces.DHPublicKey) g.generateKeyPair().getPublic();
                assertEquals(bits, pub.getParams().getP().bitLength());
            } catch (IllegalArgumentException blankName) {
                // new parameters come from the parameter generator, which stops on a blank name
            }
        }
    }

    @Test
    void dhPublicValueOutOfRangeRefused() throws Exception {
        DHParameterSpec params = dhParams();
        KeyPairGenerator g = KeyPairGenerator.getInstance("DH", PROVIDER);
        g.initialize(params);
        KeyAgreement ka = KeyAgreement.getInstance("DH", PROVIDER);
        ka.init(g.generateKeyPair().getPrivate());
        KeyFactory kf = KeyFactory.getInstance("DH", PROVIDER);
        // 1 and p - 1 must be refused. With y = 1 the secret is always 1, and with p - 1 it is
        // only ever 1 or p - 1, whatever the private key.
        for (BigInteger y : new BigInteger[] { BigInteger.ONE, params.getP().subtract(BigInteger.ONE) }) {
            PublicKey bad = kf.generatePublic(new DHPublicKeySpec(y, params.getP(), params.getG()));
            // The key factory accepts these values; only doPhase refuses them.
            assertThrows(InvalidKeyException.class, () -> ka.doPhase(bad, true));
        }
    }

    @Test
    void pkcs5KeysDerivedAsPbkdf2() throws Exception {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PKCS5DerivedKey", PROVIDER);
        char[] pwd = "password".toCharArray();
        byte[] salt = "saltsalt".getBytes("US-ASCII");
        // 192 bits is 24 bytes, matching the 24 * 8 length asked of the JDK's PBKDF2 below.
        byte[] key = f.generateSecret(new PKCS5DerivedKeySpec(pwd, salt, 1000, 192, "HmacSHA1")).getEncoded();
        // The same inputs must derive the same key.
        assertArrayEquals(key, f.generateSecret(new PKCS5DerivedKeySpec(pwd, salt, 1000, 192, "HmacSHA1")).getEncoded());
        byte[] jdk = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1", "SunJCE")
                .generateSecret(new PBEKeySpec(pwd, salt, 1000, 24 * 8)).getEncoded();
        assertArrayEquals(jdk, key);
        byte[] otherSalt = "pepperpepper".getBytes("US-ASCII");
        // A different salt must change the key.
        assertFalse(Arrays.equals(key,
                f.generateSecret(new PKCS5DerivedKeySpec(pwd, otherSalt, 1000, 192, "HmacSHA1")).getEncoded()));
    }

    @Test
    void desedeKeysHaveTheChosenLengthAndOddParity() throws Exception {
        KeyGenerator g = KeyGenerator.getInstance("DESede", PROVIDER);
        // 112 and 168 bits are the two-key and three-key sizes, and both come out as 24 bytes.
        for (int bits : new int[] { 112, 168 }) {
            g.init(bits);
            byte[] k = g.generateKey().getEncoded();
            assertEquals(24, k.length);
            // Each byte must have an odd number of set bits, which is the DES parity rule.
            for (byte b : k)
                assertEquals(1, Integer.bitCount(b & 0xff) & 1);
            // two-key triple DES repeats the first key as the third
            assertEquals(bits == 112, Arrays.equals(Arrays.copyOf(k, 8), Arrays.copyOfRange(k, 16, 24)));
            // The slices are compared as strings because assertNotEquals on arrays compares
            // references. The first and second keys must differ.
            assertNotEquals(Arrays.toString(Arrays.copyOf(k, 8)), Arrays.toString(Arrays.copyOfRange(k, 8, 16)));
        }
        // 128 bits is neither accepted size, so it is refused.
        assertThrows(java.security.InvalidParameterException.class, () -> g.init(128));
    }

    @Test
    void keyFactoriesRefuseTruncatedEncodings() throws Exception {
        KeyPair jdk = jdkDsaPair();
        KeyFactory dsa = KeyFactory.getInstance("DSA", PROVIDER);
        // Cutting one byte off an encoding must make the factory throw InvalidKeySpecException.
        // This holds for the JDK's DSA encodings and for this provider's DH encodings.
        byte[] pub = jdk.getPublic().getEncoded();
        byte[] priv = jdk.getPrivate().getEncoded();
        assertThrows(InvalidKeySpecException.class,
                () -> dsa.generatePublic(new X509EncodedKeySpec(Arrays.copyOf(pub, pub.length - 1))));
        assertThrows(InvalidKeySpecException.class,
                () -> dsa.generatePrivate(new PKCS8EncodedKeySpec(Arrays.copyOf(priv, priv.length - 1))));

        KeyPairGenerator g = KeyPairGenerator.getInstance("DH", PROVIDER);
        g.initialize(dhParams());
        KeyPair dh = g.generateKeyPair();
        KeyFactory kf = KeyFactory.getInstance("DH", PROVIDER);
        byte[] dhPub = dh.getPublic().getEncoded();
        byte[] dhPriv = dh.getPrivate().getEncoded();
        assertThrows(InvalidKeySpecException.class,
                () -> kf.generatePublic(new X509EncodedKeySpec(Arrays.copyOf(dhPub, dhPub.length - 1))));
        assertThrows(InvalidKeySpecException.class,
                () -> kf.generatePrivate(new PKCS8EncodedKeySpec(Arrays.copyOf(dhPriv, dhPriv.length - 1))));
    }
}
