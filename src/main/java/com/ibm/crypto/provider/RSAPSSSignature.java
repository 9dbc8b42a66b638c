/*
 * Implements RSA-PSS signing and verification as a SignatureSpi. Bytes passed to the engineUpdate
 * overloads build up in a message digest, and engineSign or engineVerify finishes that digest and
 * wraps the PSS encoding or check around a raw RSA operation. An init call must come first. It
 * stores the key, derives the encoded-message sizes emBits and emLen from the modulus, and builds
 * the padding object. engineSign then uses the private key and random source it stored, and
 * engineVerify uses the public key. The active PSSParameterSpec chooses the message digest, the
 * MGF1 digest and the salt length.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

public class RSAPSSSignature extends SignatureSpi {
    /**
     * Built once when the class loads. It supplies exception messages, algorithm names and the hex
     * digit table by index.
     */
    private static final String[] strings = decodeStrings();
    
    /**
     * The constructor always overwrites this initial value. It stays non-null unless a caller
     * passes null.
     */
    PSSParameterSpec paramSpec = PSSParameterSpec.DEFAULT;
    /**
     * Creates the message digest named by the spec right away. An unknown digest name therefore
     * fails at construction with a ProviderException, not later at init.
     */
    RSAPSSSignature(PSSParameterSpec paramSpec){
        super();
        this.paramSpec = paramSpec;
        try {
            digest = MessageDigest.getInstance(paramSpec.getDigestAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            throw new ProviderException(e);
        }
        this.needsReset = true;
    }
    
    /**
     * Default parameters use MGF1 with SHA-1 for the mask, a 20-byte salt and trailer field 1.
     */
    public RSAPSSSignature(){
        this(new PSSParameterSpec(strings[15], strings[14], MGF1ParameterSpec.SHA1, 20, 1));
    }
    
    /**
     * Verification needs only the public key, so any private key from an earlier init is cleared.
     * emBits is one less than the modulus bit length, and emLen is that many bits rounded up to
     * bytes. For example, a 2048-bit modulus gives emBits 2047 and emLen 256.
     */
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        RSAPublicKey rsaKey = (RSAPublicKey) RSAKeyFactory.toRSAKey(key);
        this.privateKey = null;
        this.publicKey = rsaKey;
        this.secureRandom = JCAUtil.getSecureRandom();
        this.modulusBits = rsaKey.getModulus().bitLength();
        this.emBits = this.modulusBits - 1.0d;
        this.emLen = (int) Math.ceil(this.emBits / 8.0d);
        initPadding(rsaKey, this.secureRandom);
    }
    
    /**
     * Delegates to the two-argument overload with the JCAUtil random source. That source later
     * generates the salt.
     */
    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        this.secureRandom = JCAUtil.getSecureRandom();
        engineInitSign(key, this.secureRandom);
    }
    
    /**
     * Mirrors engineInitVerify but keeps the private key and the caller's random source. The
     * random source is used for the salt in encodeSignature. emLen must be large enough for the
     * hash, the salt and two extra bytes, or signing fails later.
     */
    protected void engineInitSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
        RSAPrivateKey rsaKey = (RSAPrivateKey) RSAKeyFactory.toRSAKey(key);
        this.modulusBits = rsaKey.getModulus().bitLength();
        this.emBits = this.modulusBits - 1.0d;
        this.emLen = (int) Math.ceil(this.emBits / 8.0d);
        this.privateKey = rsaKey;
        this.publicKey = null;
        this.secureRandom = random;
        initPadding(rsaKey, random);
    }
    
    /**
     * Builds a padding object sized to the key's byte length. A parameter failure is reported as
     * InvalidKeyException. It also resets the digest, so data fed before init is discarded.
     */
    private void initPadding(RSAKey rsaKey, SecureRandom random) throws InvalidKeyException {
        try {
            this.padding = RSAPadding.getInstance(5, RSACore.getByteLength(rsaKey), random);
            resetDigest();
        } catch (InvalidAlgorithmParameterException iape) {
            throw new InvalidKeyException(iape.getMessage());
        }
    }
    
    private void resetDigest() {
        this.digest.reset();
        this.needsReset = true;
    }
    
    /**
     * digest() returns the hash and also resets the digest, so the next signature starts from
     * empty input.
     */
    private byte[] finishDigest() {
        this.needsReset = true;
        return this.digest.digest();
    }
    
    protected void engineUpdate(byte b) throws SignatureException {
        this.digest.update(b);
        this.needsReset = false;
    }
    
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        this.digest.update(b, off, len);
        this.needsReset = false;
    }
    
    protected void engineUpdate(ByteBuffer byteBuffer) {
        this.digest.update(byteBuffer);
        this.needsReset = false;
    }
    
    /**
     * The signature must be exactly the modulus byte length; both checks compare against that
     * length.
     */
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        if (sigBytes.length != RSACore.getByteLength(this.publicKey)) {
            throw new SignatureException(strings[1] + sigBytes.length + strings[2] + RSACore.getByteLength(this.publicKey));
        } else if (sigBytes.length != ((((int) this.modulusBits) + 7) / 8)) {
            throw new SignatureException(strings[1] + sigBytes.length + strings[2] + RSACore.getByteLength(this.publicKey));
        } else {
            // The digest is finished before the RSA step. Every exit path, including rejection,
            // therefore leaves the digest reset for the next message.
            byte[] msgHash = finishDigest();
            try {
                // The raw public-key RSA result is unpadded and then normalised to exactly emLen
                // bytes. If it is longer, the signature is rejected. If it is shorter, it is
                // right-aligned in a zero-filled array.
                byte[] em = RSACore.rsa(sigBytes, this.publicKey);
                byte[] unpaddedEm = this.padding.unpad(em);
                if (unpaddedEm.length > this.emLen) {
                    return false;
                }
                if (unpaddedEm.length < this.emLen) {
                    byte[] tmpEm = new byte[this.emLen];
                    System.arraycopy(unpaddedEm, 0, tmpEm, this.emLen - unpaddedEm.length, unpaddedEm.length);
                    unpaddedEm = tmpEm;
                }
                return decodeSignature(unpaddedEm, msgHash);
            } catch (BadPaddingException bpe) {
                return false;
            } catch (InvalidKeyException ike) {
                return false;
            } catch (InvalidAlgorithmParameterException iape) {
                throw new SignatureException(iape.getMessage(), iape);
            } catch (IOException ioe) {
                throw new SignatureException(strings[0], ioe);
            }
        }
    }
    
    /**
     * The hash of all updated data is PSS-encoded and then raised to the private exponent. Any
     * GeneralSecurityException from either step becomes a SignatureException.
     */
    protected byte[] engineSign() throws SignatureException {
        byte[] mHash = finishDigest();
        try {
            byte[] encodedSig = encodeSignature(mHash);
            byte[] signature = RSACore.rsa(encodedSig, this.privateKey);
            return signature;
        } catch (GeneralSecurityException e) {
            throw new SignatureException(strings[4], e);
        }
    }
    
    @Override
	@Deprecated
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        throw new UnsupportedOperationException(strings[16]);
    }
    
    /**
     * Replaces the parameters. A new MessageDigest is created only when the digest name differs,
     * ignoring case. In that case any data already fed is lost, while the same name keeps the
     * current digest state. Any value that is not a PSSParameterSpec, including null, is rejected.
     */
    protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (params instanceof PSSParameterSpec) {
            if (!((PSSParameterSpec) params).getDigestAlgorithm().equalsIgnoreCase(digest.getAlgorithm())) {
                try {
                    digest = MessageDigest.getInstance(((PSSParameterSpec) params).getDigestAlgorithm());
                } catch (NoSuchAlgorithmException e) {
                    throw new InvalidAlgorithmParameterException(e);
                }
            }
            this.paramSpec = (PSSParameterSpec) params;
            return;
        }
        throw new InvalidAlgorithmParameterException();
    }
    
    /**
     * MGF1 mask generation. The seed is hashed together with a 4-byte big-endian counter, and the
     * outputs are concatenated until maskLen bytes exist. The mask digest comes from the MGF1
     * parameters, or from the main digest if none are set. Any MGF name other than the one
     * supported is rejected.
     */
    private byte[] mgf1(byte[] seed, int maskLen) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException {
        String dAlg = this.paramSpec.getDigestAlgorithm();
        String mgfAlg = this.paramSpec.getMGFAlgorithm();
        if (!mgfAlg.equalsIgnoreCase(strings[14])) {
            throw new InvalidAlgorithmParameterException(strings[18] + mgfAlg);
        } else {
            String mgfDigestAlg = null;
            if (this.paramSpec.getMGFParameters() == null) {
                mgfDigestAlg = dAlg;
            } else {
                mgfDigestAlg = ((MGF1ParameterSpec) this.paramSpec.getMGFParameters()).getDigestAlgorithm();
            }
            try {
                this.mgfDigest = MessageDigest.getInstance(mgfDigestAlg);
                byte[] t = new byte[maskLen];
                int digestLen = this.mgfDigest.getDigestLength();
                // Rounds up so a partial last block is produced. For example, maskLen 223 with a
                // 20-byte SHA-1 output gives 11 full blocks plus 1 more, so 12 iterations. The
                // last iteration copies only 3 bytes.
                int iterations = maskLen / digestLen;
                if (maskLen % digestLen > 0) {
                    iterations++;
                }
                byte[] counter = new byte[4];
                byte[] dtmp = new byte[digestLen];
                for (int i = 0; i < iterations; i++) {
                    counter[0] = (byte) (i >>> 24);
                    counter[1] = (byte) (i >>> 16);
                    counter[2] = (byte) (i >>> 8);
                    counter[3] = (byte) i;
                    this.mgfDigest.update(seed, 0, seed.length);
                    this.mgfDigest.update(counter);
                    try {
                        this.mgfDigest.digest(dtmp, 0, dtmp.length);
                        int j = 0;
                        while (j < dtmp.length && (i * digestLen) + j < maskLen) {
                            t[(i * digestLen) + j] = dtmp[j];
                            j++;
                        }
                    } catch (DigestException e) {
                        throw new BadPaddingException(e.toString());
                    }
                }
                return t;
            } catch (NoSuchAlgorithmException nsae) {
                throw new InvalidKeyException(strings[17] + dAlg + strings[19], nsae);
            }
        }
    }
    
    /**
     * Builds the encoded message: maskedDB, then the hash H, then a trailer byte. DB is zero
     * padding, a 0x01 separator and the salt. H is the hash of eight zero bytes, mHash and the
     * salt. emLen must be at least hash length plus salt length plus 2.
     */
    public byte[] encodeSignature(byte[] mHash) throws InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException {
        if (this.emLen < mHash.length + this.paramSpec.getSaltLength() + 2) {
            throw new SecurityException(strings[3]);
        }
        byte[] salt = new byte[this.paramSpec.getSaltLength()];
        this.secureRandom.nextBytes(salt);
        byte[] padding = {0, 0, 0, 0, 0, 0, 0, 0};
        // The first eight bytes of m_prime are left at their zero default, which forms the fixed
        // zero prefix.
        byte[] m_prime = new byte[((padding.length + mHash.length) + salt.length)];
        System.arraycopy(mHash, 0, m_prime, padding.length, mHash.length);
        System.arraycopy(salt, 0, m_prime, padding.length + mHash.length, salt.length);
        this.digest.reset();
        this.digest.update(m_prime);
        byte[] h = this.digest.digest();
        // Worked example with emLen 256, a 32-byte hash and a 32-byte salt. psLen is 256-32-32-2 =
        // 190. DB is 223 bytes: 190 zeros, a 0x01 byte, then 32 salt bytes.
        int psLen = (this.emLen - h.length) - salt.length;
        psLen -= 2;
        byte[] ps = new byte[psLen];
        int i = 0;
        while (i < psLen) {
            ps[i] = (byte) 0;
            i++;
        }
        byte[] db = new byte[(this.emLen - h.length) - 1];
        if (psLen > 0) {
            System.arraycopy(ps, 0, db, 0, ps.length);
        }
        i = psLen + 1;
        db[psLen] = (byte) 1;
        System.arraycopy(salt, 0, db, i, salt.length);
        // The mask length equals the DB length, psLen+1+saltLen. Each DB byte is XORed with one
        // mask byte.
        byte[] dbMask = mgf1(h, new byte[(psLen + 1) + salt.length].length);
        byte[] maskedDb = new byte[(psLen + 1) + salt.length];
        int j = 0;
        int i2 = 0;
        while (true) {
            int length = dbMask.length;
            while (i2 < length) {
                maskedDb[i2] = (byte) (dbMask[i2] ^ db[j]);
                j++;
                i2++;
            }
            // Clears the high bits of the first byte that fall outside emBits. This keeps the
            // encoded integer below the modulus. For a 2048-bit key, emLen*8-emBits is 1, so the
            // byte is masked with 0x7F.
            i = (this.emLen * 8) - ((int) this.emBits);
            if (i > 0) {
                maskedDb[0] = (byte) (maskedDb[0] & (255 >>> i));
            }
            byte[] em = new byte[this.emLen];
            System.arraycopy(maskedDb, 0, em, 0, maskedDb.length);
            System.arraycopy(h, 0, em, maskedDb.length, h.length);
            // -68 is 0xBC, the PSS trailer byte. It fills the last position, emLen-1, after 223+32
            // bytes in the worked example.
            em[maskedDb.length + h.length] = (byte) -68;
            return em;
        }
    }
    
    /**
     * Reverses encodeSignature. It checks the 0xBC trailer, splits off maskedDB and H, and unmasks
     * DB with MGF1 seeded by H. It then requires zero padding followed by 0x01 and compares H with
     * a hash recomputed from the recovered salt. A layout mismatch returns false.
     */
    public boolean decodeSignature(byte[] em, byte[] mHash) throws IOException, SignatureException, InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException {
        if (this.emLen < (mHash.length + 2) + this.paramSpec.getSaltLength()) {
            throw new SecurityException(strings[5]);
        } else if (em[this.emLen - 1] != (byte) 0xbc) {
            return false;
        } else {
            // maskedDB is the first emLen-hLen-1 bytes. H is the hLen bytes that follow, up to the
            // trailer.
            byte[] maskedDb = Arrays.copyOfRange(em, 0, (this.emLen - mHash.length) - 1);
            byte[] h = Arrays.copyOfRange(em, maskedDb.length, this.emLen - 1);
            // leftBits counts the usable bits in the first byte. For a 2048-bit key it is 7, so
            // the mask is 0x80. A set top bit then throws a SignatureException instead of
            // returning false.
            int leftBits = 8 - ((this.emLen * 8) - ((int) this.emBits));
            if (leftBits <= 0 || (maskedDb[0] & ((byte) (255 << leftBits))) == 0) {
                byte[] dbMask = mgf1(h, new byte[(this.emLen - h.length) - 1].length);
                byte[] db = new byte[dbMask.length];
                int j = 0;
                int length = dbMask.length;
                for (int i = 0; i < length; i++) {
                    db[j] = (byte) (dbMask[i] ^ maskedDb[j]);
                    j++;
                }
                int leftBits2 = (this.emLen * 8) - ((int) this.emBits);
                if (leftBits2 > 0) {
                    db[0] = (byte) (db[0] & (255 >>> leftBits2));
                }
                // psLen comes from the configured salt length, not from scanning DB. A signature
                // made with a different salt length fails the 0x01 check.
                int psLen = (this.emLen - h.length) - this.paramSpec.getSaltLength();
                psLen -= 2;
                if (psLen > 0) {
                    for (int i2 = 0; i2 < psLen; i2++) {
                        if (db[i2] != (byte) 0) {
                            return false;
                        }
                    }
                }
                if (db[psLen] != (byte) 1) {
                    return false;
                }
                // The salt is everything after the separator, so its length is DB length minus
                // psLen minus 1.
                byte[] salt = Arrays.copyOfRange(db, psLen + 1, db.length);
                byte[] padding = {0, 0, 0, 0, 0, 0, 0, 0};
                byte[] m_prime = new byte[((padding.length + mHash.length) + salt.length)];
                System.arraycopy(padding, 0, m_prime, 0, padding.length);
                System.arraycopy(mHash, 0, m_prime, padding.length, mHash.length);
                System.arraycopy(salt, 0, m_prime, padding.length + mHash.length, salt.length);
                this.digest.reset();
                this.digest.update(m_prime);
                return Arrays.equals(h, this.digest.digest());
            }
            throw new SignatureException(strings[6]);
        }
    }
    
    /**
     * Wraps the current PSSParameterSpec in an AlgorithmParameters object from a specific named
     * provider. Lookup or init failures become unchecked RuntimeExceptions.
     */
    protected AlgorithmParameters engineGetParameters() throws InvalidParameterException {
        AlgorithmParameters params = null;
        if (this.paramSpec == null) {
            return null;
        }
        try {
            params = AlgorithmParameters.getInstance(strings[11], strings[9]);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new RuntimeException(strings[10] + e.getMessage());
        } catch (NoSuchProviderException e2) {
            throw new RuntimeException(strings[8]);
        }
        try {
            params.init(this.paramSpec);
            return params;
        } catch (InvalidParameterSpecException exc) {
            exc.printStackTrace();
            throw new RuntimeException(strings[7] + exc.getMessage());
        }
    }
    
    @Override
	@Deprecated
    protected Object engineGetParameter(String s) throws InvalidParameterException {
        throw new UnsupportedOperationException(strings[13]);
    }
    
    /**
     * The modulus bit length, set by each init. engineVerify converts it to bytes with (bits+7)/8.
     */
    double modulusBits = 0.0d;
    protected SecureRandom secureRandom;
    private MessageDigest digest;
    private MessageDigest mgfDigest;
    private boolean needsReset;
    private RSAPublicKey publicKey;
    private RSAPrivateKey privateKey;
    private RSAPadding padding;
    /**
     * One less than the modulus bit length. encodeSignature and decodeSignature use it to find how
     * many top bits of the first encoded byte must be zero.
     */
    private double emBits;
    /**
     * The byte length of the encoded message, ceil(emBits/8). It can be one byte shorter than the
     * modulus when the bit length is 1 more than a multiple of 8.
     */
    private int emLen;
    /**
     * Emits two characters per byte, high nibble first. Each character is taken from the digit
     * table at an index from 0 to 15.
     */
    String toHex(byte[] out) {
        String digits = strings[12];
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < out.length; i++) {
            int n = out[i] & 255;
            buf.append(digits.charAt(n >> 4));
            buf.append(digits.charAt(n & 15));
        }
        return buf.toString();
    }
    
    // Decodes the string table: each character is XORed with a key chosen by its position modulo 5.
    private static String[] decodeStrings() {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        String[] result = new String[20];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 120;
                        break;
                    case 1:
                        key = 95;
                        break;
                    case 2:
                        key = 79;
                        break;
                    case 3:
                        key = 68;
                        break;
                    default:
                        key = 103;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // Each decoded string is interned, so equal texts share one instance.
            result[n] = new String(chars).intern();
        }
        return result;
    }
}
