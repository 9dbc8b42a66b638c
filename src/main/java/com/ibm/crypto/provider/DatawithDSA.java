/*
 * Signs and verifies with DSA without hashing anything. Update calls append bytes to a growing
 * buffer, and engineSign and engineVerify take at most the first 20 of them as the message value
 * m. engineInitSign or engineInitVerify must run first: each copies p, q, g and the key value from
 * the key, sets state, and empties the buffer. engineSign always empties the buffer, and
 * engineVerify does so once it reaches the data. Signatures are DER SEQUENCEs of the INTEGERs r
 * and s.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;

public class DatawithDSA
extends SignatureSpi
{
    /**
     * Copied from the key's parameters at init and read by sign, verify and toString.
     */
    private BigInteger prime;
    private BigInteger subprime;
    private BigInteger generator;
    /**
     * Set only by engineInitVerify; privateValue is set only by engineInitSign.
     */
    private BigInteger publicValue;
    private BigInteger privateValue;
    private DSAParams params;
    /**
     * These values also index stateNames in toString, so they must stay 0, 1, 2 in step with that
     * table.
     */
    private static final int STATE_NONE = 0,
                             STATE_SIGN = 1,
                             STATE_VERIFY = 2;
    private int state = STATE_NONE;
    // buffered input data
    private static final int BUFFER_SIZE = 256;
    /**
     * Count of valid bytes at the front of buffer; the array itself may be longer.
     */
    private int bufferedLength = 0;
    private byte[] buffer = new byte[BUFFER_SIZE];
	private static final String[] stateNames;
	private static final String[] strings;
	static {
		// Builds two tables. Each pass decodes one stored text and files it in slot order. After
		// case 8 the ten filled slots become messages, and a fresh three-slot array collects the
		// state names through case 11.
		String decodedStrings[] = new String[10];
		String[] messages = null;
		int stage = -1, decodedIndex = 0; String encoded = ""; 
		decoding:
		do { 
			String decodedText = decode(toChars(encoded)); 
			switch(stage){ 
			case 0: decodedStrings[decodedIndex] = decodedText; decodedIndex = 2; encoded = ""; stage = 1; break;
			case 1: decodedStrings[decodedIndex] = decodedText; decodedIndex = 3; encoded = ""; stage = 2; break;
			case 2: decodedStrings[decodedIndex] = decodedText; decodedIndex = 4; encoded = ""; stage = 3; break;
			case 3: decodedStrings[decodedIndex] = decodedText; decodedIndex = 5; encoded = ""; stage = 4; break;
			case 4: decodedStrings[decodedIndex] = decodedText; decodedIndex = 6; encoded = ""; stage = 5; break;
			case 5: decodedStrings[decodedIndex] = decodedText; decodedIndex = 7; encoded = ""; stage = 6; break;
			case 6: decodedStrings[decodedIndex] = decodedText; decodedIndex = 8; encoded = ""; stage = 7; break;
			case 7: decodedStrings[decodedIndex] = decodedText; decodedIndex = 9; encoded = ""; stage = 8; break;
			case 8: decodedStrings[decodedIndex] = decodedText; messages = decodedStrings; decodedStrings = new String[3]; decodedIndex = 0; encoded = ""; stage = 9; break;
			case 9: decodedStrings[decodedIndex] = decodedText; decodedIndex = 1; encoded = ""; stage = 10; break;
			case 10: decodedStrings[decodedIndex] = decodedText; decodedIndex = 2; encoded = ""; stage = 11; break;
			case 11:
				decodedStrings[decodedIndex] = decodedText;
				break decoding;
			default: decodedStrings[decodedIndex] = decodedText; decodedIndex = 1; encoded = ""; stage = 0; break;
			} 
		} while(true); 
		strings = messages;
		stateNames = decodedStrings;
	}

    public
    DatawithDSA()
    throws NoSuchAlgorithmException,
		NoSuchProviderException
    {
    }

    protected Object
    engineGetParameter(String param)
    throws InvalidParameterException
    {
	// No named parameters are supported; engineSetParameter throws the same way.
	throw new UnsupportedOperationException();
    }

    protected void
    engineInitSign(PrivateKey privateKey)
    throws InvalidKeyException
    {
        // extract params from the private key object
        if (!(privateKey instanceof java.security.interfaces.DSAPrivateKey))
	{
            throw new InvalidKeyException(strings[8] +
		    privateKey);
        }
	state = STATE_SIGN;
        // x and the parameters come from the key, and a key with no parameters is refused.
        privateValue = ((java.security.interfaces.DSAPrivateKey)privateKey).getX();
        params =((java.security.interfaces.DSAPrivateKey)privateKey).getParams();
	if(params == null)
 		throw new InvalidKeyException(strings[5]);
	prime = params.getP();
	subprime = params.getQ();
	generator = params.getG();
	// Dropping earlier bytes makes the signature cover only data given after this init.
	bufferedLength = 0;
    }

    protected void
    engineInitVerify(PublicKey publicKey)
    throws InvalidKeyException
    {
        // extract params from the public key object
        if (!(publicKey instanceof java.security.interfaces.DSAPublicKey))
	{
            throw new InvalidKeyException(strings[6] + publicKey
			);
        }
	state = STATE_VERIFY;
        // y and the parameters come from the key, and a key that returns no parameters is refused.
        publicValue = ((java.security.interfaces.DSAPublicKey)publicKey).getY();
        params =((java.security.interfaces.DSAPublicKey)publicKey).getParams();
	if(params == null)
 		throw new InvalidKeyException(strings[5]);
	prime = params.getP();
	subprime = params.getQ();
	generator = params.getG();

	// Data left over from an earlier operation is discarded here.
	bufferedLength = 0;
    }

    protected void
    engineSetParameter(String param, Object value)
    throws InvalidParameterException
    {
	throw new UnsupportedOperationException();
    }

    /**
     * Extended Euclid for x⁻¹ mod y. a and b run the remainders starting from y and x, and ya and
     * yb the coefficients of x. The first step is unrolled before the loop. x must be nonzero,
     * since dividing by b == 0 throws. Example x=3, y=7: after the unrolled step a=3, b=1, ya=1,
     * yb=-2. One loop pass gives b=0, ya=-2, and -2 mod 7 = 5, with 3·5 = 15 ≡ 1.
     */
    private BigInteger modInverse(BigInteger x, BigInteger y)
    {
        BigInteger ya = BigInteger.ZERO, yb = BigInteger.ONE;
        BigInteger a = y, b = x;
        BigInteger q = a.divide(b);
        BigInteger tmp = a;
        a = b;
        b = tmp.subtract(q.multiply(b));
        tmp = ya;
        ya = yb;
        yb = tmp.subtract(q.multiply(yb));
        while(b.compareTo(BigInteger.ZERO) > 0)
        {
            q = a.divide(b);
            tmp = a;
            a = b;
            b = tmp.subtract(q.multiply(b));
            tmp = ya;
            ya = yb;
            yb = tmp.subtract(q.multiply(yb));
        }
        // ya can be negative, so mod(y) maps it into [0, y).
        return ya.mod(y);
    }

    protected byte[]
    engineSign()
    throws SignatureException
    {
        // trim digest from buffered data
	int digestSize = 20;
	byte[] trimmedData = null;
	// Only the first 20 bytes serve as m, and shorter input is used whole. 32 buffered bytes sign
	// bytes 0..19, while 8 bytes sign all 8.
	if(bufferedLength >= digestSize){
            trimmedData = new byte[digestSize];
	    System.arraycopy(buffer, 0, trimmedData, 0, digestSize);    
	}
	else{
            trimmedData = new byte[bufferedLength];
	    System.arraycopy(buffer, 0, trimmedData, 0, bufferedLength);
	}
	// The buffer is consumed here, so later updates start a new message.
	bufferedLength = 0;
	BigInteger K;
	int attempt = 0;
	java.security.SecureRandom rndSource = new java.security.SecureRandom();
	do{
		// K gets as many random bits as q has, so a 160-bit q draws from [0, 2^160). Draws not
		// strictly between 1 and q are redrawn.
		int numBits = subprime.bitLength();
    		K = new BigInteger(numBits, rndSource);
    		//generate random number between subprime and 1
	}while(!(K.compareTo(subprime) < 0 && K.compareTo(BigInteger.ONE) > 0));
	// Since 1 < K < q, K is nonzero mod q, so the inverse exists for a prime q.
	BigInteger KInv = modInverse(K, subprime);
	// r = (g^K mod p) mod q.
	BigInteger r = generator.modPow(K, prime).mod(subprime);
	// s = (m + x·r)·K⁻¹ mod q, with m the trimmed bytes read as an unsigned big-endian number.
	BigInteger s = (new BigInteger(1, trimmedData)).add(privateValue.multiply(r)).multiply(KInv).mod(subprime);
	BigInteger[] result = new BigInteger[2];
	result[0]=r; result[1]=s;
	try{
	// r and s are written as two INTEGERs inside a SEQUENCE. An encoding failure becomes
	// SignatureException.
	DerOutputStream out = new DerOutputStream(100);
        out.putInteger(result[0]);
        out.putInteger(result[1]);
        return new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
	}catch(IOException e){
		throw new SignatureException(strings[9]);
	}
    }

    protected void
    engineUpdate(byte b)
    throws SignatureException
    {
         // expand the internal buffer as necessary
         if(buffer.length <= (bufferedLength+1)){
             // Grows when the next byte would fill or overrun the array. A 256-byte array with 255
             // in use becomes 511 bytes.
             byte[] extendedBuffer = new byte[bufferedLength+BUFFER_SIZE];
             System.arraycopy(buffer, 0, extendedBuffer, 0, bufferedLength);
             buffer = extendedBuffer;
         }
         buffer[bufferedLength] = b;
         bufferedLength = bufferedLength + 1;
    }

    protected void
    engineUpdate(byte[] b, int off, int len)
    throws SignatureException
    {
         // expand the internal buffer as necessary
         if(buffer.length <= (bufferedLength+len)){
             // Makes room for len plus 256 spare. With 100 in use, 300 arriving and a 256-byte
             // array, the new array is 656 bytes.
             byte[] extendedBuffer = new byte[bufferedLength+len+BUFFER_SIZE];
             System.arraycopy(buffer, 0, extendedBuffer, 0, bufferedLength);
             buffer = extendedBuffer;
         }
         System.arraycopy(b, off, buffer, bufferedLength, len);
         bufferedLength = bufferedLength + len;
    }

    protected boolean
    engineVerify(byte[] signature)
    throws SignatureException
    {
	BigInteger r;
	BigInteger s;
	try{
		DerInputStream in = new DerInputStream(signature);
		// Expects a SEQUENCE of two INTEGERs, r then s; a parse failure becomes
		// SignatureException.
		DerValue[] values = in.getSequence(2);
        	r = values[0].getInteger();
        	s = values[1].getInteger();
	}catch(IOException e){
            throw new SignatureException(strings[7] +
			e);
	}
	// step 1
	if (r.compareTo(BigInteger.ZERO) <=0) return false;
	// step 2
	if (s.compareTo(BigInteger.ZERO) <=0) return false;
	// step 3
	if (r.compareTo(subprime) >= 0) return false;
	// step 4
	if (s.compareTo(subprime) >= 0) return false;
        int digestSize = 20;
        byte[] trimmedData = null;
        // The same 20-byte trimming as engineSign, so both sides compute the same m. No buffered
        // data at all verifies as false.
        if(bufferedLength >= digestSize){
            trimmedData = new byte[digestSize];
	    System.arraycopy(buffer, 0, trimmedData, 0, digestSize);
        }
        else if (bufferedLength == 0){
            return false;
        }
        else {
            trimmedData = new byte[bufferedLength];
	    System.arraycopy(buffer, 0, trimmedData, 0, bufferedLength);
        }

	bufferedLength = 0;

	// m read unsigned. The steps below compute w = s⁻¹ mod q, u1 = m·w mod q, u2 = r·w mod q and v
	// = (g^u1·y^u2 mod p) mod q, and the signature holds only when v equals r.
	BigInteger data = new BigInteger(1, trimmedData);
	// step 5
        BigInteger temp = s.modInverse(subprime);
	// step 6
        BigInteger u1 = (data.multiply(temp)).mod(subprime);
	// step 7
        BigInteger u2 = (r.multiply(temp)).mod(subprime);
	// step 8
        BigInteger b = ((generator.modPow(u1, prime).multiply(publicValue.modPow(u2,prime))).mod(prime)).mod(subprime);
	// step 9
	return (b.compareTo(r) == 0);
    }

    /**
     * Returns a string representation of this signature object,
     * including its state and, once initialized, the DSA parameters.
     *
     * @return a string representation of this signature object.
     */
    public String
    toString()
    {
        // Writes a table prefix, the state name and ')'. Before any init it stops there, since p,
        // q and g are still null. Otherwise it adds p, q and g in hex with separators and labels
        // from messages.
        StringBuffer buffer = new StringBuffer(128);
        buffer.append(strings[3]);
        buffer.append(stateNames[state]);
        buffer.append(')');
        if (state == STATE_NONE) return buffer.toString();
        if (state == STATE_VERIFY)
        {
            buffer.append(strings[1]);
            buffer.append(strings[0]);
            buffer.append(prime.toString(16));
            buffer.append(strings[1]);
            buffer.append(strings[4]);
            buffer.append(subprime.toString(16));
            buffer.append(strings[1]);
            buffer.append(strings[2]);
            buffer.append(generator.toString(16));
            buffer.append("\n");
            return buffer.toString();
        }
        else
        {
            buffer.append(strings[1]);
            buffer.append(strings[0]);
            buffer.append(prime.toString(16));
            buffer.append(strings[1]);
            buffer.append(strings[4]);
            buffer.append(subprime.toString(16));
            buffer.append(strings[1]);
            buffer.append(strings[2]);
            buffer.append(generator.toString(16));
            buffer.append("\n");
            return buffer.toString();
        }
    }
	/**
	 * A one-character string is XORed with a fixed character here; longer strings pass through
	 * unchanged.
	 */
	private static char[] toChars(String str){
		char returnValue[] = str.toCharArray();
		if(returnValue.length == 1)
			returnValue[0] ^= "f".charAt(0);
				return returnValue;
	}
	/**
	 * Each character is XORed with the key character at its index mod the key length, and the
	 * result is interned.
	 */
	private static String decode(char[] encodedChars) {
		int length;
		for(int encodedIndex = 0; encodedIndex < (length = encodedChars.length); encodedIndex++){
			encodedChars[encodedIndex] ^= ("\021&-\\f".toCharArray())[encodedIndex % "\021&-\\f".length()];
		}
		return new String(encodedChars).intern();
	}
}
