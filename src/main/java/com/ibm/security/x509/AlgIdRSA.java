/*
 * Tag 5 with empty contents is the ASN.1 NULL that RSA identifiers carry as parameters.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;

/**
 * The RSA encryption AlgorithmIdentifier, whose parameters are NULL.
 */
public class AlgIdRSA extends AlgorithmId
{
    public AlgIdRSA()
    {
        super(RSA_oid, new DerValue((byte)5, new byte[0]));
    }
}
