/*
 * Converts Diffie-Hellman keys between this package's DHPublicKey and DHPrivateKey classes and key
 * specs, both the value form (DHPublicKeySpec, DHPrivateKeySpec) and the encoded form
 * (X509EncodedKeySpec, PKCS8EncodedKeySpec). The generate methods build provider keys from a spec,
 * and engineGetKeySpec goes the other way. engineTranslateKey chains the two: it pulls a value
 * spec out of a key from another implementation and rebuilds it as a provider key. Every message
 * text and class name the methods use is read from the static strings table, which the class
 * initializer fills before any method can run.
 */
package com.ibm.crypto.provider;

import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * This class implements Diffie-Hellman key factory.
 */
public final class DHKeyFactory extends KeyFactorySpi {
    /**
     * Lookup table of message texts and class names, indexed directly by the methods below;
     * written once by the static initializer and only read afterwards.
     */
    private static final String[] strings;

    static {
        // Builds each table entry by XOR-ing every character of a piece with a position-dependent
        // key, interning the result and storing it in the slot that the state counter n selects.
        String[] strs = new String[9];
        int i = 0, n = -1;
        String s = "";
        for(;;) {
            char[] data = s.toCharArray();
            for(int k = 0, N = (data.length); k<N; k++) {
                char c = data[k];
                int key;
                // The key cycles with period five by character position, so position 6 reuses the
                // key of position 1 (6 % 5 == 1), which is 59.
                switch (k % 5) {
                    case 0:
                        key = 102;
                        break;
                    case 1:
                        key = 59;
                        break;
                    case 2:
                        key = 110;
                        break;
                    case 3:
                        key = 76;
                        break;
                    default:
                        key = 13;
                        break;
                }
                c ^= key;
                data[k] = c;
            }
            s = (new String(data)).intern();
            // n starts at -1, so the default branch fills slot 0 and sets n to 0. Each case then
            // fills slot i and advances both i and n by one, until case 7 fills slot 8 and leaves
            // the loop, so all nine slots are written once, in index order.
            switch(n) {
                case 0:
                    strs[i] = s;
                    i = 2;
                    s = "";
                    n=1;
                    continue;
                case 1:
                    strs[i] = s;
                    i = 3;
                    s = "";
                    n=2;
                    continue;
                case 2:
                    strs[i] = s;
                    i = 4;
                    s = "";
                    n=3;
                    continue;
                case 3:
                    strs[i] = s;
                    i = 5;
                    s = "";
                    n=4;
                    continue;
                case 4:
                    strs[i] = s;
                    i = 6;
                    s = "";
                    n = 5;
                    continue;
                case 5:
                    strs[i] = s;
                    i = 7;
                    s = "";
                    n = 6;
                    continue;
                case 6:
                    strs[i] = s;
                    i = 8;
                    s = "";
                    n = 7;
                    continue;
                case 7:
                    strs[i] = s;
                    break;
                default:
                    strs[i] = s;
                    i = 1;
                    s = "";
                    n = 0;
                    continue;
            }
            // Reached only after case 7; every other branch continues the loop.
            break;
        }
        strings=strs;
    }

    /**
     * Public no-argument constructor, which the JCA framework needs to instantiate the SPI by
     * reflection.
     */
    public DHKeyFactory() {
    }

    /**
     * A DHPublicKeySpec supplies y, p and g directly, while an X509EncodedKeySpec hands its bytes
     * to DHPublicKey's parsing constructor. Any other spec type, and any InvalidKeyException
     * raised while building the key, is reported as InvalidKeySpecException with the same
     * strings[0] text, so callers cannot tell the two cases apart.
     */
    @Override
    protected PublicKey engineGeneratePublic(java.security.spec.KeySpec keySpec) throws java.security.spec.InvalidKeySpecException {
        try {
            if (keySpec instanceof DHPublicKeySpec) {
                DHPublicKeySpec ks = (DHPublicKeySpec) keySpec;
                return new DHPublicKey(ks.getY(), ks.getP(), ks.getG());
            } else if (keySpec instanceof X509EncodedKeySpec) {
                return new DHPublicKey(((X509EncodedKeySpec) keySpec).
                        getEncoded());
            } else throw new InvalidKeySpecException(strings[0]);
        } catch (java.security.InvalidKeyException e) {
            throw new InvalidKeySpecException(strings[0]);
        }
    }

    /**
     * Mirrors engineGeneratePublic for private keys: a DHPrivateKeySpec gives x, p and g, and a
     * PKCS8EncodedKeySpec is parsed from bytes. Unsupported spec types and InvalidKeyException
     * both end as InvalidKeySpecException with strings[0].
     */
    @Override
    protected PrivateKey engineGeneratePrivate(java.security.spec.KeySpec keySpec) throws java.security.spec.InvalidKeySpecException {
        try {
            if (keySpec instanceof DHPrivateKeySpec) {
                DHPrivateKeySpec ks = (DHPrivateKeySpec) keySpec;
                return new DHPrivateKey(ks.getX(), ks.getP(), ks.getG());
            } else if (keySpec instanceof PKCS8EncodedKeySpec) {
                return new DHPrivateKey(((PKCS8EncodedKeySpec) keySpec).
                        getEncoded());
            } else throw new InvalidKeySpecException(strings[0]);
        } catch (java.security.InvalidKeyException e) {
            throw new InvalidKeySpecException(strings[0]);
        }
    }

    /**
     * Dispatches first on the key's DH interface and then on the requested class. The check
     * keySpecX.isAssignableFrom(keySpec) matches a request for the target spec class itself or any
     * subclass of it, and in both cases the result is a base-class instance.
     */
    @Override
    protected java.security.spec.KeySpec engineGetKeySpec(java.security.Key key,
                                                          @SuppressWarnings("rawtypes") Class keySpec) throws InvalidKeySpecException {
        try {
            if (key instanceof javax.crypto.interfaces.DHPublicKey) {
                // The spec classes are resolved by name at each call. Their ClassNotFoundException
                // is handled by the catch at the end of this method.
                final Class<?> keySpecDH = Class.forName(strings[1]);
                final Class<?> keySpecX509 = Class.forName(strings[2]);
                if (keySpecDH.isAssignableFrom(keySpec)) {
                    javax.crypto.interfaces.DHPublicKey dhvk =
                            (javax.crypto.interfaces.DHPublicKey) key;
                    // p and g come from the key's DHParameterSpec, and y from the key itself.
                    DHParameterSpec params = dhvk.getParams();
                    return new DHPublicKeySpec(dhvk.getY(), params.getP(),
                            params.getG());
                } else if (keySpecX509.isAssignableFrom(keySpec))
                    return new X509EncodedKeySpec(key.getEncoded());
                else
                    throw new InvalidKeySpecException(strings[0]);
            } else if (key instanceof javax.crypto.interfaces.DHPrivateKey) {
                // For private keys the table slots are in the opposite order from the public
                // branch: slot 4 names the value spec and slot 3 the encoded one.
                final Class<?> keySpecDH = Class.forName(strings[4]);
                final Class<?> keySpecPKCS8 = Class.forName(strings[3]);
                if (keySpecDH.isAssignableFrom(keySpec)) {
                    javax.crypto.interfaces.DHPrivateKey dhsk =
                            (javax.crypto.interfaces.DHPrivateKey) key;
                    DHParameterSpec params = dhsk.getParams();
                    return new DHPrivateKeySpec(dhsk.getX(), params.getP(),
                            params.getG());
                } else if (keySpecPKCS8.isAssignableFrom(keySpec))
                    return new PKCS8EncodedKeySpec(key.getEncoded());
                else
                    throw new InvalidKeySpecException(strings[0]);
            } else
                throw new InvalidKeySpecException(strings[6]);
        } catch (ClassNotFoundException e) {
            // A failed class lookup is turned into InvalidKeySpecException, with the lookup's
            // message appended to strings[5].
            throw new InvalidKeySpecException(strings[5] + e.getMessage());
        }
    }

    /**
     * Keys already of this provider's classes are returned unchanged. Keys from another DH
     * implementation go through engineGetKeySpec to get a value spec, then through
     * engineGeneratePublic or engineGeneratePrivate to be rebuilt. Any InvalidKeySpecException on
     * that path becomes InvalidKeyException(strings[7]). A key that is neither a DH public nor a
     * DH private key gets strings[8] instead, and that exception is not caught below.
     */
    @Override
    protected java.security.Key engineTranslateKey(java.security.Key key) throws java.security.InvalidKeyException {
        java.security.Key translated;
        try {
            if (key instanceof javax.crypto.interfaces.DHPublicKey) {
                // The unqualified DHPublicKey here is this package's class, not the
                // javax.crypto.interfaces type tested on the line above.
                if (key instanceof DHPublicKey)
                    translated = key;
                else
                    translated = engineGeneratePublic(
                            (DHPublicKeySpec) engineGetKeySpec(key, DHPublicKeySpec.class));
            } else if (key instanceof javax.crypto.interfaces.DHPrivateKey) {
                if (key instanceof DHPrivateKey)
                    translated = key;
                else
                    translated = engineGeneratePrivate(
                            (DHPrivateKeySpec) engineGetKeySpec(key, DHPrivateKeySpec.class));
            } else
                throw new java.security.InvalidKeyException(strings[8]);
            return translated;
        } catch (InvalidKeySpecException e) {
            throw new java.security.InvalidKeyException(strings[7]);
        }
    }
}
