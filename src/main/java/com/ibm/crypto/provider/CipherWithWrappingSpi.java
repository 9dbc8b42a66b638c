/*
 * Abstract cipher SPI that implements key wrapping and unwrapping on top of the subclass's
 * engineDoFinal. Wrapping runs the key's encoded form through engineDoFinal. Unwrapping runs the
 * wrapped bytes through it and rebuilds a key from the output according to the requested type:
 * X.509 for public keys, PKCS#8 for private keys and raw bytes for secret keys. Key factories are
 * first requested from the provider named in the string table, then from any installed provider.
 * Both directions rely on whatever state the subclass's cipher was last initialised with.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class CipherWithWrappingSpi extends CipherSpi {
    private static final String[] strings;

    @Override // javax.crypto.CipherSpi
    protected final byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] out = null;
        try {
            // Keys whose getEncoded returns null or an empty array are refused before any cipher
            // work is done.
            byte[] keyBytes = key.getEncoded();
            if (keyBytes == null || keyBytes.length == 0) {
                throw new InvalidKeyException(strings[0]);
            }
            out = engineDoFinal(keyBytes, 0, keyBytes.length);
        } catch (BadPaddingException bpe) {
            // ignored; null is returned
        }
        return out;
    }

    @Override // javax.crypto.CipherSpi
    protected final Key engineUnwrap(byte[] wrappedKey, String algorithm, int type) throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] encoded;
        Key out = null;
        try {
            // Both padding and block-size failures become an InvalidKeyException with no message
            // or cause.
            encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e2) {
            throw new InvalidKeyException();
        }
        // A type other than the three Cipher key-type constants leaves out null, and that null is
        // returned.
        switch (type) {
            case Cipher.PUBLIC_KEY:
                out = makePublicKey(encoded, algorithm);
                break;
            case Cipher.PRIVATE_KEY:
                out = makePrivateKey(encoded, algorithm);
                break;
            case Cipher.SECRET_KEY:
                out = makeSecretKey(encoded, algorithm);
                break;
        }
        return out;
    }

    private final PublicKey makePublicKey(byte[] b, String algorithm) throws InvalidKeyException, NoSuchAlgorithmException {
        PublicKey out = null;
        try {
            // The named provider is tried first. Only NoSuchAlgorithmException or
            // NoSuchProviderException from that attempt trigger the fallback, so an
            // InvalidKeySpecException from the first attempt goes straight to the outer catch
            // without a retry.
            out = KeyFactory.getInstance(algorithm, strings[1]).generatePublic(new X509EncodedKeySpec(b));
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            try {
                out = KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(b));
            } catch (NoSuchAlgorithmException e2) {
                // The message is built from two table strings placed around the algorithm name.
                throw new NoSuchAlgorithmException(strings[2] + algorithm + strings[3]);
            } catch (InvalidKeySpecException e3) {
                throw new InvalidKeyException(e3);
            }
        } catch (InvalidKeySpecException e4) {
            throw new InvalidKeyException(e4);
        }
        return out;
    }

    private final PrivateKey makePrivateKey(byte[] b, String algorithm) throws InvalidKeyException, NoSuchAlgorithmException {
        PrivateKey out = null;
        try {
            // On success the method returns here; out is used only by the fallback path.
            return KeyFactory.getInstance(algorithm, strings[1]).generatePrivate(new PKCS8EncodedKeySpec(b));
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            try {
                out = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(b));
            } catch (NoSuchAlgorithmException e2) {
                throw new NoSuchAlgorithmException(strings[2] + algorithm + strings[3]);
            } catch (InvalidKeySpecException e3) {
                throw new InvalidKeyException(e3);
            }
        } catch (InvalidKeySpecException e4) {
            // An encoding rejected by the named provider's factory is not retried with other
            // providers.
            throw new InvalidKeyException(e4);
        }
        return out;
    }

    private final SecretKey makeSecretKey(byte[] b, String algorithm) {
        // No length check is made here, but SecretKeySpec throws IllegalArgumentException for an
        // empty array. An unwrap that yields no bytes therefore fails in this call.
        return new SecretKeySpec(b, algorithm);
    }

    // Decodes the obfuscated string table
    static {
        String[] table = new String[4];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int step = -1;
        // Each pass XORs the characters with a mask that repeats every five positions and stores
        // the interned string at index. Step 2 fills slot 3 and publishes the table to strings.
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 14;
                        break;
                    case 1:
                        mask = 9;
                        break;
                    case 2:
                        mask = 16;
                        break;
                    case 3:
                        mask = 28;
                        break;
                    default:
                        mask = 38;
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
                    target = table;
                    step = 2;
                    index = 3;
                    encoded = "";
                    continue;
                case 2:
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
