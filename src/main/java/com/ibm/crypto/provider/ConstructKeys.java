/*
 * Static helpers that rebuild a key object from encoded bytes, chosen by a Cipher key-type
 * constant. Public keys are rebuilt from X.509 encoding and private keys from PKCS#8, both through
 * KeyFactory. The factory is first requested from the provider named by strings[2], then from any
 * installed provider. Secret keys wrap the raw bytes directly. Lookup failures surface as
 * NoSuchAlgorithmException and encoding failures as InvalidKeyException.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class ConstructKeys {
    private static final String[] strings;

    static final PublicKey makePublicKey(byte[] b, String algorithm) throws InvalidKeyException, NoSuchAlgorithmException {
        PublicKey out = null;
        try {
            // The fallback to any provider happens only when the named provider or algorithm is
            // unavailable. An invalid encoding reported by the named provider is not retried.
            out = KeyFactory.getInstance(algorithm, strings[2]).generatePublic(new X509EncodedKeySpec(b));
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            try {
                // On the fallback path the key is returned directly, so out stays null and is only
                // returned after the first attempt succeeds.
                return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(b));
            } catch (NoSuchAlgorithmException e2) {
                // The message places the algorithm name between two table strings.
                throw new NoSuchAlgorithmException(strings[0] + algorithm + strings[1]);
            } catch (InvalidKeySpecException e3) {
                throw new InvalidKeyException(e3);
            }
        } catch (InvalidKeySpecException e4) {
            throw new InvalidKeyException(e4);
        }
        return out;
    }

    static final PrivateKey makePrivateKey(byte[] b, String algorithm) throws InvalidKeyException, NoSuchAlgorithmException {
        PrivateKey out = null;
        try {
            // Success returns here straight away; out is assigned only when the fallback factory
            // produces the key.
            return KeyFactory.getInstance(algorithm, strings[2]).generatePrivate(new PKCS8EncodedKeySpec(b));
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            try {
                out = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(b));
            } catch (NoSuchAlgorithmException e2) {
                throw new NoSuchAlgorithmException(strings[0] + algorithm + strings[1]);
            } catch (InvalidKeySpecException e3) {
                throw new InvalidKeyException(e3);
            }
        } catch (InvalidKeySpecException e4) {
            // An InvalidKeySpecException from either attempt is wrapped as the cause of an
            // InvalidKeyException, so the original detail is kept.
            throw new InvalidKeyException(e4);
        }
        return out;
    }

    /**
     * SecretKeySpec throws IllegalArgumentException for a null or empty array, so an empty input
     * fails here rather than producing a zero-length key.
     */
    static final SecretKey makeSecretKey(byte[] b, String algorithm) {
        return new SecretKeySpec(b, algorithm);
    }

    /**
     * The type is one of Cipher.PUBLIC_KEY, PRIVATE_KEY or SECRET_KEY. Any other value, such as 0,
     * matches no case and returns null instead of throwing.
     */
    static final Key makeKey(byte[] b, String algorithm, int type) throws InvalidKeyException, NoSuchAlgorithmException {
        Key out = null;
        switch (type) {
            case Cipher.PUBLIC_KEY:
                out = makePublicKey(b, algorithm);
                break;
            case Cipher.PRIVATE_KEY:
                out = makePrivateKey(b, algorithm);
                break;
            case Cipher.SECRET_KEY:
                out = makeSecretKey(b, algorithm);
                break;
        }
        return out;
    }

    // Decodes the obfuscated string table
    static {
        String[] table = new String[3];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int step = -1;
        // Each pass XORs the characters with a mask that repeats every five positions and stores
        // the interned string at index. Step 1 fills slot 2 and assigns the table to strings.
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 100;
                        break;
                    case 1:
                        mask = 11;
                        break;
                    case 2:
                        mask = 17;
                        break;
                    case 3:
                        mask = 35;
                        break;
                    default:
                        mask = 60;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            String decoded = new String(chars).intern();
            switch (step) {
                case 0:
                    target[index] = decoded;
                    target = table;
                    step = 1;
                    index = 2;
                    encoded = "";
                    continue;
                case 1:
                    target[index] = decoded;
                    strings = table;
                    break;
                default:
                    target[index] = decoded;
                    target = table;
                    step = 0;
                    index = 1;
                    encoded = "";
                    continue;
            }
            break;
        }
    }
}
