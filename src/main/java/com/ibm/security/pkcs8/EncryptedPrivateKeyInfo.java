/*
 * Decodes from DER or encodes to DER through DerValue, AlgorithmId and DerOutputStream, holding
 * the algorithm and the ciphertext in between. The encrypted bytes are copied on the way in and on
 * the way out, so later changes on either side never reach the other.
 */
package com.ibm.security.pkcs8;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;

/**
 * A private key in its encrypted PKCS#8 form, EncryptedPrivateKeyInfo:
 * SEQUENCE { AlgorithmIdentifier, OCTET STRING encryptedData }.
 */
public class EncryptedPrivateKeyInfo
{
    private final AlgorithmId algid;
    private final byte[] encryptedData;

    /** Decodes an EncryptedPrivateKeyInfo. */
    public EncryptedPrivateKeyInfo(byte[] encoded) throws IOException
    {
        // The array must hold exactly one DER value, because the byte-array DerValue constructor
        // rejects any bytes after it.
        DerValue val = new DerValue(encoded);
        if (val.getTag() != DerValue.tag_Sequence)
            throw new IOException("EncryptedPrivateKeyInfo is not a sequence");
        // Both reads share the getData() stream, so the algorithm identifier is taken first and
        // the octet string after it. A trailing field is rejected.
        algid = AlgorithmId.parse(val.getData().getDerValue());
        encryptedData = val.getData().getOctetString();
        if (val.getData().available() != 0)
            throw new IOException("extra data in the EncryptedPrivateKeyInfo");
    }

    public EncryptedPrivateKeyInfo(AlgorithmId algid, byte[] encryptedData)
    {
        this.algid = algid;
        this.encryptedData = encryptedData.clone();
    }

    /** The encryption algorithm and its parameters. */
    public AlgorithmId getAlgorithm()
    {
        return algid;
    }

    public byte[] getEncryptedData()
    {
        return encryptedData.clone();
    }

    /** The DER encoding. */
    public byte[] getEncoded() throws IOException
    {
        // The encoding is rebuilt on every call from algid and the stored bytes, and nothing is
        // cached.
        DerOutputStream tmp = new DerOutputStream();
        algid.encode(tmp);
        tmp.putOctetString(encryptedData);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, tmp);
        return out.toByteArray();
    }
}
