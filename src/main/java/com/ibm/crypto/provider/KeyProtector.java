/*
 * Wraps and unwraps key-store private keys under a password. protect appends the SHA-256 digest of
 * the PKCS#8 encoding, encrypts that with SunJCE's PBEWithHmacSHA256AndAES_128 under a fresh salt
 * and IV, and DER-encodes an EncryptedPrivateKeyInfo whose AlgorithmId carries the cipher's
 * parameters; recover reverses this, checks the digest and rebuilds an RSA or EC key.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Protects private keys of the key store with a password: the PKCS#8
 * encoding followed by its SHA-256 digest is encrypted with PBES2
 * (PBKDF2 with HMAC-SHA256, AES-128 in CBC mode, done by SunJCE) and kept
 * as an EncryptedPrivateKeyInfo. The digest tells a wrong password.
 */
final class KeyProtector {

    private static final String PBE = "PBEWithHmacSHA256AndAES_128";
    private static final ObjectIdentifier PBES2_oid =
            new ObjectIdentifier(new int[] {1, 2, 840, 113549, 1, 5, 13});
    /**
     * Used for new entries only; recover takes the iteration count from the stored parameters.
     */
    private static final int ITERATIONS = 10000;
    private static final int DIGEST_LENGTH = 32;

    private final char[] password;

    KeyProtector(char[] password) {
        // Kept as a private copy, so the caller may clear or reuse its array afterwards.
        this.password = password.clone();
    }

    /** Returns the DER encoding of the EncryptedPrivateKeyInfo of the key. */
    byte[] protect(PrivateKey key) throws GeneralSecurityException, IOException {
        byte[] encoded = key.getEncoded();
        if (encoded == null)
            throw new InvalidKeyException("the key has no encoding");
        // Plaintext is the encoding followed by its digest: a 138-byte encoding gives 170 bytes,
        // the digest at 138..169.
        byte[] plain = Arrays.copyOf(encoded, encoded.length + DIGEST_LENGTH);
        System.arraycopy(digest(encoded), 0, plain, encoded.length, DIGEST_LENGTH);
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[16];
        byte[] iv = new byte[16];
        random.nextBytes(salt);
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(PBE, "SunJCE");
        cipher.init(Cipher.ENCRYPT_MODE, passwordKey(),
                new PBEParameterSpec(salt, ITERATIONS, new IvParameterSpec(iv)));
        byte[] data = cipher.doFinal(plain);
        Arrays.fill(plain, (byte) 0);
        Arrays.fill(encoded, (byte) 0);
        // The cipher's own encoded parameters go into the AlgorithmId, so the salt, iteration
        // count and IV travel with the entry and recover can re-init from them.
        AlgorithmId algid = new AlgorithmId(PBES2_oid, new DerValue(cipher.getParameters().getEncoded()));
        return new EncryptedPrivateKeyInfo(algid, data).getEncoded();
    }

    /** Decrypts the key; a wrong password gives UnrecoverableKeyException. */
    Key recover(EncryptedPrivateKeyInfo info) throws UnrecoverableKeyException, NoSuchAlgorithmException {
        AlgorithmId algid = info.getAlgorithm();
        AlgorithmParameters params = algid.getAlgParameters();
        // Anything other than a PBES2 entry with parameters is reported as an unsupported
        // algorithm, not as a wrong password.
        if (!PBES2_oid.toString().equals(algid.getName()) || params == null)
            throw new NoSuchAlgorithmException("unknown key protection " + algid.getName());
        byte[] plain;
        try {
            Cipher cipher = Cipher.getInstance(PBE, "SunJCE");
            cipher.init(Cipher.DECRYPT_MODE, passwordKey(), params);
            plain = cipher.doFinal(info.getEncryptedData());
        } catch (NoSuchPaddingException | NoSuchProviderException e) {
            throw new NoSuchAlgorithmException(PBE, e);
        } catch (NoSuchAlgorithmException e) {
            // NoSuchAlgorithmException is a GeneralSecurityException too; passing it on here keeps
            // a missing algorithm from being reported as a wrong password.
            throw e;
        } catch (GeneralSecurityException e) {
            // A wrong password usually makes the padding check fail during doFinal, which lands
            // here.
            throw new UnrecoverableKeyException("wrong password or damaged key");
        }
        // n is negative when the plaintext is shorter than a digest; the copy then has length 0
        // and intact is false, so no out-of-range read happens.
        int n = plain.length - DIGEST_LENGTH;
        byte[] encoded = Arrays.copyOf(plain, Math.max(n, 0));
        // MessageDigest.isEqual compares every byte rather than stopping at the first difference.
        boolean intact = n >= 0 && MessageDigest.isEqual(digest(encoded),
                Arrays.copyOfRange(plain, n, plain.length));
        Arrays.fill(plain, (byte) 0);
        if (!intact)
            throw new UnrecoverableKeyException("wrong password or damaged key");
        try {
            DerValue pkcs8 = new DerValue(encoded);
            // Skips the PrivateKeyInfo version so the next element read is the algorithm
            // identifier that picks the key class.
            pkcs8.getData().getInteger();
            String algorithm = AlgorithmId.parse(pkcs8.getData().getDerValue()).getName();
            if (algorithm.equals("RSA"))
                return new RSAPrivateCrtKey(encoded);
            if (algorithm.equals("EC"))
                return new ECPrivateKey(encoded);
            throw new NoSuchAlgorithmException("unknown key algorithm " + algorithm);
        } catch (IOException | InvalidKeyException e) {
            throw new UnrecoverableKeyException("damaged key: " + e.getMessage());
        } finally {
            Arrays.fill(encoded, (byte) 0);
        }
    }

    private SecretKey passwordKey() throws GeneralSecurityException {
        // Only the password goes into this key; salt, iterations and IV come from the parameters
        // passed to each cipher init.
        return SecretKeyFactory.getInstance(PBE, "SunJCE").generateSecret(new PBEKeySpec(password));
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256", "SUN").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
