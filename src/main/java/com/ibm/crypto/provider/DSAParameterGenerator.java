/*
 * Generates DSA domain parameters (primes p and q plus a generator g) and wraps them in an
 * AlgorithmParameters object. The parameters come from one of two paths: engineInit with a spec
 * copies caller-supplied values through initParameters, while engineInit with a size only records
 * the size and randomness source. In the second case, engineGenerateParameters builds p, q and g
 * on its first call. Text used for algorithm, provider and message names lives in stringTable,
 * which is filled once when the class loads.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAParameterGenerator extends AlgorithmParameterGeneratorSpi
{
    /**
     * Bit length of p; engineInit(int, SecureRandom) keeps it a multiple of 64 from 512 to 2048.
     */
    private int keySize = 2048;
    /**
     * Stays null until a spec is accepted or parameters are generated, and is cleared when a new
     * size is set, so engineGenerateParameters knows when to generate.
     */
    private AlgorithmParameters params;
    /**
     * May be null; generateParameters then substitutes a new SecureRandom before use.
     */
    private SecureRandom random;

    static final BigInteger hexConstantD;
    static final BigInteger hexConstantE;
    static final BigInteger hexConstantF;
    static final BigInteger hexConstantG;
    static final BigInteger hexConstantH;
    static final BigInteger hexConstantI;
    static final BigInteger hexConstantJ;
    static final BigInteger hexConstantK;
    static final BigInteger hexConstantL;
    static final BigInteger hexConstantM;
    static final BigInteger hexConstantN;
    static final BigInteger hexConstantO;
    private static final String[] stringTable;

    static
    {
        /* Encoded strings, decoded by decode() */
        String[] encoded = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        // Every entry is decoded once at class load, so later lookups index plain text directly.
        String[] decoded = new String[encoded.length];
        for (int idx = 0; idx < encoded.length; idx++) {
            decoded[idx] = decode(encoded[idx]);
        }
        stringTable = decoded;

        // Each constant is parsed as base 16 from a table entry; the entries are not taken in
        // index order.
        hexConstantD = new BigInteger(stringTable[16], 16);
        hexConstantE = new BigInteger(stringTable[6], 16);
        hexConstantF = new BigInteger(stringTable[15], 16);
        hexConstantG = new BigInteger(stringTable[9], 16);
        hexConstantH = new BigInteger(stringTable[13], 16);
        hexConstantI = new BigInteger(stringTable[14], 16);
        hexConstantJ = new BigInteger(stringTable[12], 16);
        hexConstantK = new BigInteger(stringTable[7], 16);
        hexConstantL = new BigInteger(stringTable[8], 16);
        hexConstantM = new BigInteger(stringTable[10], 16);
        hexConstantN = new BigInteger(stringTable[11], 16);
        hexConstantO = new BigInteger(stringTable[5], 16);
    }

    /* XORs each character with a repeating five-value key */
    private static String decode(String s)
    {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            // The key cycles with the position: for example, character 7 gives 7 % 5 = 2 and is
            // XORed with 27. Applying the same XOR twice restores the input.
            switch (i % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 77;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        // Interning returns the canonical String instance for equal decoded text.
        return new String(cs).intern();
    }

    @Override
    protected AlgorithmParameters engineGenerateParameters()
    {
        // Generation is lazy, so repeated calls return the same object until engineInit(int, ...)
        // clears it.
        if (params == null)
            generateParameters();
        return params;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec genParamSpec,
                              SecureRandom random)
    throws InvalidAlgorithmParameterException
    {
        this.random = random;
        initParameters(genParamSpec);
    }

    private void initParameters(AlgorithmParameterSpec params)
    throws InvalidAlgorithmParameterException
    {
        AlgorithmParameters p;
        try {
            // The algorithm and provider names come from the table. A missing algorithm leaves
            // params null and returns without error, while a missing provider is rethrown
            // unchecked.
            p = AlgorithmParameters.getInstance(stringTable[0], stringTable[1]);
        } catch (NoSuchAlgorithmException e) {
            this.params = null;
            return;
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }
        try {
            p.init(params);
        } catch (InvalidParameterSpecException e) {
            // The spec's failure message is not carried into the new exception.
            throw new InvalidAlgorithmParameterException();
        }
        this.params = p;
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random)
    {
        /* Make sure keySize is in the range 512, 576, 640, ... 2048 */
        if ((keySize < 512) || (keySize > 2048) || (keySize % 64 != 0)) {
            throw new InvalidParameterException(stringTable[2]);
        }
        this.keySize = keySize;
        this.random = random;
        // Dropping earlier parameters forces the next engineGenerateParameters call to generate at
        // the new size.
        this.params = null;
    }

    /* Given the parameters p, q, pick a random h value and form g
       according to g = h^((p-1)/q) mod p and g != 1
     */
    private BigInteger computeGenerator(BigInteger p, BigInteger q)
    {
        BigInteger h, g, e;
        e = p.subtract (BigInteger.ONE);
        // The division is exact for generated p, because p is built so that p - 1 is a multiple of
        // 2q.
        e = e.divide (q);

        for (;;) {
            for (;;) {
                // Rejection sampling draws bitLength-sized values until one lies strictly between
                // 1 and p.
                h = new BigInteger (p.bitLength(), random);
                if ((h.compareTo (p) >= 0) || (h.compareTo (BigInteger.ONE) <= 0))
                    continue;
                break;
            }

            // g^q = h^(p-1) = 1 mod p, so g's order divides q; since q is prime, any g other than
            // 1 has order exactly q.
            g = h.modPow (e, p);
            if (g.compareTo (BigInteger.ONE) != 0)
                return g;
        }
    }

    private void initWithValues(BigInteger p, BigInteger q, BigInteger g)
    {
        try {
            // This path is used only for internally generated values, so a rejection becomes an
            // unchecked exception.
            initParameters(new DSAParameterSpec(p, q, g));
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e.toString());
        }
    }

    private byte[] xorBytes(byte[] b1, byte[] b2)
    {
        // The result takes b1's length, so b2 must be at least that long; here both are digests
        // from the same algorithm.
        byte[] rc = new byte[b1.length];
        for (int i = 0; i < rc.length; i++) {
            rc[i] = (byte) (b1[i] ^ b2[i]);
        }
        return rc;
    }

    /* Generates the primes p and q from a random seed, then a generator g */
    private void generateParameters()
    {
        // The seed and q sizes in bits: 160 by default and 256 when p has 2048 bits.
        int outLen = 20*8;

        if (random == null)
            random = new SecureRandom();

        if (keySize == 2048)
            outLen = 32*8;

        /* 2^outLen */
        BigInteger twoToTheOutLen = BigInteger.valueOf (2).pow (outLen);

        String SHAAlgorithm;

        if (keySize == 2048)
            SHAAlgorithm = stringTable[4];
        else
            SHAAlgorithm = stringTable[3];

        /* Compute (n-1) DIV outLen */
        int dividend = (keySize - 1) / outLen;
        /* Compute (n-1) MOD outLen */
        int remainder = (keySize - 1) - (outLen * dividend);

        /* Compute 2^(n-1) */
        BigInteger twoToTheN_minus_1 = BigInteger.valueOf (2).pow (keySize-1);
        /* Compute 2^((n-1) MOD outLen) */
        BigInteger twoToTheRemainder = BigInteger.valueOf (2).pow (remainder);

        BigInteger qSeedSource, qSeed, W, X, q, p, z, c, offset;
        BigInteger[] V;
        MessageDigest sha;
        int restart;

        // Each pass picks a new seed and q, then tries up to 4096 values of p before starting
        // over.
        while (true) {
            /* Step 1:
                           Generate a random string "SEED" so that
                           outLen == length(SEED).
                Comment:   SEED will be the seed for making q.
            */
            do {
                // The seed is outLen/8 bytes: 20, or 32 when keySize is 2048.
                byte[] seed = new byte[outLen/8];

                random.nextBytes (seed);

                // The sign argument 1 reads the seed as unsigned, so the increment and offsets
                // below stay non-negative.
                qSeedSource = new BigInteger(1, seed);

                /* Step 2:
                              Compute U = SHA[SEED] XOR
                              SHA[(SEED + 1) mod 2^outLen].
                    Comment:  Construct q from U by setting the most
                              significant and the least significant bits.
                */

                try {
                    // The instance created for the last seed is reused by the p search after the
                    // loop.
                    sha = MessageDigest.getInstance (SHAAlgorithm, stringTable[1]);
                } catch (NoSuchAlgorithmException e3) {
                    throw new RuntimeException(e3.getMessage());
                } catch (NoSuchProviderException e4) {
                    throw new RuntimeException(e4.getMessage());
                }
                sha.update (seed, 0, seed.length);
                byte[] dig1 = sha.digest ();

                qSeed = qSeedSource.add (BigInteger.ONE);
                qSeed = qSeed.mod (twoToTheOutLen);

                sha.reset ();
                // toByteArray yields the minimal two's-complement form, which can differ in length
                // from the seed, so these exact bytes are what get hashed.
                byte t[] = qSeed.toByteArray ();
                sha.update (t, 0, t.length);
                byte[] dig2 = xorBytes (dig1, sha.digest ());

                // The XOR fits in outLen bits. Setting bit 0 makes q odd, and setting bit outLen-1
                // gives it exactly outLen bits.
                q = new BigInteger (1, dig2).setBit (0);
                q = q.setBit (outLen - 1);

                /* Step 3: Test to see if q is prime. If q is not prime, go to step 1 */
            } while (!q.isProbablePrime (80));

            /* z = 2 */
            z = BigInteger.valueOf (2);
            // The offset starts at 2 and grows by dividend + 1 per candidate, so counter values
            // hashed for different candidates never overlap.
            offset = z;

            /* Try up to 4096 candidates for p with this q, then start over */
            for (restart = 0; restart < 4096; restart++) {
                V = new BigInteger[dividend+1];
                BigInteger base = qSeedSource.add (offset);
                for (int j=0; j <= dividend; j++) {
                    byte v[] = base.add (BigInteger.valueOf (j)).mod (twoToTheOutLen).toByteArray ();
                    sha.reset ();
                    sha.update (v, 0, v.length);
                    V[j] = new BigInteger (1, sha.digest ());
                }

                /* W = V0 + V1 * 2^outLen + ... + (Vn mod 2^remainder) * 2^(n * outLen) */
                W = V[0];
                // Full blocks are shifted into place; the last block is added separately and
                // truncated to remainder bits.
                for (int j=1; j < dividend; j++) {
                    W = W.add (V[j].shiftLeft(outLen*j));
                }

                // W now has at most dividend*outLen + remainder = keySize - 1 bits; for 1024 that
                // is 6*160 + 63 = 1023.
                W = W.add (V[dividend].mod (twoToTheRemainder).shiftLeft (outLen * dividend));

                // Adding 2^(n-1) places X in [2^(n-1), 2^n).
                X = W.add (twoToTheN_minus_1);

                /* Compute c = X MOD 2q and p = X-(c-1). */
                c = X.mod (z.multiply (q));
                c = c.subtract (BigInteger.ONE);
                // p = X - (X mod 2q) + 1, so p ≡ 1 mod 2q. This makes p odd and lets q divide p -
                // 1.
                p = X.subtract (c);

                // The subtraction can push p below 2^(n-1), so such a candidate is rejected even
                // if it is prime.
                if (p.compareTo(twoToTheN_minus_1) >= 0 && p.isProbablePrime(80)) {
                    initWithValues (p, q, computeGenerator(p, q));
                    return;
                }

                // Advancing past the dividend + 1 counters just used gives the next candidate
                // fresh hash inputs.
                offset = offset.add (BigInteger.valueOf (dividend)).add (BigInteger.ONE);
            }
        }
    }
}
