/*
 * Service-provider implementation of algorithm parameters made of a salt, a one-way function id,
 * an iteration count and a MAC id. Its fields are filled either from a PBMParameterSpec or from a
 * DER SEQUENCE, and both paths end in validate, which limits the two algorithm names to fixed
 * entries of the string table. engineGetParameterSpec, engineGetEncoded and engineToString only
 * read the fields back, so an init call must come first. engineGetEncoded writes the same element
 * order that engineInit(byte[]) parses, so its output can be fed back in.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public final class PBMParameters
  extends AlgorithmParametersSpi
{
  private byte[] salt;
  private AlgorithmId owf;
  private int iterationCount;
  private AlgorithmId mac;
  private static final String[] strings;
  
  /**
   * Copies the spec's fields and then validates, so a spec with a zero count is rejected here even
   * though its constructor allowed it. If validate throws, the fields already hold the new values.
   */
  protected void engineInit(AlgorithmParameterSpec spec)
    throws InvalidParameterSpecException
  {
    if (!(spec instanceof PBMParameterSpec)) {
      throw new InvalidParameterSpecException(strings[6]);
    }
    salt = ((PBMParameterSpec)spec).getSalt().clone();
    owf = ((PBMParameterSpec)spec).getOwf();
    iterationCount = ((PBMParameterSpec)spec).getIterationCount();
    mac = ((PBMParameterSpec)spec).getMac();
    validate();
  }
  
  /**
   * The checks run in field order and stop at the first failure. Algorithm names are compared
   * case-insensitively, strings[9] for the one-way function and strings[11] for the MAC, and the
   * rejected name is placed in the message.
   */
  private void validate()
    throws InvalidParameterSpecException
  {
    if ((salt == null) || (salt.length == 0)) {
      throw new InvalidParameterSpecException(strings[13]);
    }
    if (owf == null) {
      throw new InvalidParameterSpecException(strings[10]);
    }
    String str = owf.getName();
    if (!str.equalsIgnoreCase(strings[9])) {
      throw new InvalidParameterSpecException(strings[8] + str + strings[15]);
    }
    // Zero or any negative count fails; a count of 0 yields the message strings[12] followed by
    // "0".
    if (iterationCount < 1) {
      throw new InvalidParameterSpecException(strings[12] + iterationCount + "");
    }
    if (mac == null) {
      throw new InvalidParameterSpecException(strings[16]);
    }
    str = mac.getName();
    if (!str.equalsIgnoreCase(strings[11])) {
      throw new InvalidParameterSpecException(strings[14] + str + strings[15]);
    }
  }
  
  /**
   * The content must be, in order, an OCTET STRING salt, an AlgorithmId, an INTEGER and an
   * AlgorithmId. Each available() check before a read turns a short sequence into an IOException,
   * and the final check rejects trailing elements.
   */
  protected void engineInit(byte[] encoded)
    throws IOException
  {
    try
    {
      DerValue derValue = new DerValue(encoded);
      if (derValue.getTag() != DerValue.tag_Sequence) {
        throw new IOException(strings[0]);
      }
      // Rewinds the content stream so that reading starts at the first element.
      derValue.getData().reset();
      if (derValue.getData().available() == 0) {
        throw new IOException(strings[3]);
      }
      salt = derValue.getData().getOctetString();
      if (derValue.getData().available() == 0) {
        throw new IOException(strings[3]);
      }
      owf = AlgorithmId.parse(derValue.getData().getDerValue());
      if (derValue.getData().available() == 0) {
        throw new IOException(strings[3]);
      }
      // intValue keeps only the low 32 bits of the INTEGER, so a value beyond the int range
      // becomes a different and possibly negative count, which validate then judges.
      iterationCount = derValue.getData().getInteger().intValue();
      if (derValue.getData().available() == 0) {
        throw new IOException(strings[3]);
      }
      mac = AlgorithmId.parse(derValue.getData().getDerValue());
      if (derValue.getData().available() != 0) {
        throw new IOException(strings[1]);
      }
      try
      {
        // A validation failure is rethrown as IOException because this overload declares only
        // IOException.
        validate();
      }
      catch (InvalidParameterSpecException e)
      {
        throw new IOException(strings[2] + e);
      }
    }
    catch (NumberFormatException e)
    {
      throw new IOException(strings[4]);
    }
  }
  
  /**
   * The format argument is ignored, so every format is decoded as DER.
   */
  protected void engineInit(byte[] encoded, String format)
    throws IOException
  {
    engineInit(encoded);
  }
  
  /**
   * The requested class must be the class named by strings[7] or a subclass of it. If no init
   * method has run, salt is null and the PBMParameterSpec constructor throws
   * IllegalArgumentException.
   */
  protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass)
    throws InvalidParameterSpecException
  {
    try
    {
      if (!Class.forName(strings[7]).isAssignableFrom(specClass)) {
        throw new InvalidParameterSpecException(strings[6]);
      }
      return new PBMParameterSpec(salt, owf, iterationCount, mac);
    }
    catch (ClassNotFoundException e)
    {
      throw new InvalidParameterSpecException(strings[5] + e.getMessage());
    }
  }
  
  /**
   * The salt is written as an OCTET STRING and the count as an INTEGER, with the two AlgorithmIds
   * encoding themselves into the same content stream. The result is wrapped in one SEQUENCE.
   */
  protected byte[] engineGetEncoded()
    throws IOException
  {
    DerOutputStream out = new DerOutputStream();
    DerOutputStream content = new DerOutputStream();
    content.putOctetString(salt);
    owf.encode(content);
    content.putInteger(BigInteger.valueOf(iterationCount));
    mac.encode(content);
    out.write(DerValue.tag_Sequence, content);
    return out.toByteArray();
  }
  
  protected byte[] engineGetEncoded(String format)
    throws IOException
  {
    return engineGetEncoded();
  }
  
  /**
   * Builds a text that starts with a label and a hex dump of the salt, then adds the one-way
   * function id, the count and the MAC id, each after its own label from the string table.
   */
  protected String engineToString()
  {
    String str = strings[19];
    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
    str = str + hexDumpEncoder.encodeBuffer(salt);
    str = str + "";
    str = str + strings[18] + owf.toString();
    str = str + "";
    str = str + strings[20] + iterationCount + "\n";
    str = str + strings[17] + mac.toString();
    str = str + "";
    return str;
  }
  
  // Decodes the XOR-obfuscated string table.
  static
  {
    // Works like the loop in PBMParameterSpec but uses its own key and 21 entries. The default
    // pass fills index 0, cases 0 to 18 fill indices 1 to 19 while advancing i and j together, and
    // case 19 fills index 20 and publishes the array.
    String[] values = new String[21];int i = 0;String str = "".intern();int j = -1;
    decode: for (;;) {
      char[] chars = str.toCharArray();
      int k = chars.length;
      for (int m = 0; k > m; m++) {
        chars[m] ^= "\016.\\tZ".charAt(m % 5);
      }
      str = new String(chars).intern();
      switch (j)
      {
      case 0: 
        values[i] = str;
        i = 2;
        j = 1;
        str = "";
        continue;
      case 1: 
        values[i] = str;
        i = 3;
        j = 2;
        str = "";
        continue;
      case 2: 
        values[i] = str;
        i = 4;
        j = 3;
        str = "";
        continue;
      case 3: 
        values[i] = str;
        i = 5;
        j = 4;
        str = "";
        continue;
      case 4: 
        values[i] = str;
        i = 6;
        j = 5;
        str = "";
        continue;
      case 5: 
        values[i] = str;
        i = 7;
        j = 6;
        str = "";
        continue;
      case 6: 
        values[i] = str;
        i = 8;
        j = 7;
        str = "";
        continue;
      case 7: 
        values[i] = str;
        i = 9;
        j = 8;
        str = "";
        continue;
      case 8: 
        values[i] = str;
        i = 10;
        j = 9;
        str = "";
        continue;
      case 9: 
        values[i] = str;
        i = 11;
        j = 10;
        str = "";
        continue;
      case 10: 
        values[i] = str;
        i = 12;
        j = 11;
        str = "";
        continue;
      case 11: 
        values[i] = str;
        i = 13;
        j = 12;
        str = "";
        continue;
      case 12: 
        values[i] = str;
        i = 14;
        j = 13;
        str = "";
        continue;
      case 13: 
        values[i] = str;
        i = 15;
        j = 14;
        str = "";
        continue;
      case 14: 
        values[i] = str;
        i = 16;
        j = 15;
        str = "";
        continue;
      case 15: 
        values[i] = str;
        i = 17;
        j = 16;
        str = "";
        continue;
      case 16: 
        values[i] = str;
        i = 18;
        j = 17;
        str = "";
        continue;
      case 17: 
        values[i] = str;
        i = 19;
        j = 18;
        str = "";
        continue;
      case 18: 
        values[i] = str;
        i = 20;
        j = 19;
        str = "";
        continue;
      case 19: 
        values[i] = str;
        strings = values;
        break decode;
      }
      values[i] = str;
      i = 1;
      j = 0;
      str = "";
    }
  }
}
