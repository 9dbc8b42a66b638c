/*
 * Registers the provider, makes a SEAL key with its own key generator, encrypts a UTF-8 string and
 * decrypts it again with the same Cipher object, then prints the ciphertext in hex beside the
 * recovered text.
 */
import java.security.Provider;
import java.security.Security;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/** Adds the provider, as the JDK's host code does, and runs one service: the SEAL stream cipher. */
public class Example {
    public static void main(String[] args) throws Exception {
        Provider provider = new com.ibm.crypto.provider.IBMJCE();
        Security.addProvider(provider);

        // a 20-byte SEAL key from the provider's own generator
        SecretKey key = KeyGenerator.getInstance("SEAL", provider).generateKey();
        Cipher seal = Cipher.getInstance("SEAL", provider);
        seal.init(Cipher.ENCRYPT_MODE, key);
        byte[] secret = seal.doFinal("Hello, provider".getBytes("UTF-8"));
        // Initializing again in decrypt mode under the same key restarts the cipher, so doFinal on
        // the ciphertext gives back the original bytes.
        seal.init(Cipher.DECRYPT_MODE, key);
        System.out.println(HexFormat.of().formatHex(secret) + " -> " + new String(seal.doFinal(secret), "UTF-8"));
    }
}
