/*
 * AlgorithmId.parse builds this from decoded Dss-Parms, and encodeParams writes them back in the
 * same order, so a parsed DSA identifier re-encodes to the same parameter sequence. It passes no
 * params to AlgorithmId, so the inherited params stay null and only this override supplies them.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.DSAParams;

/**
 * The DSA AlgorithmIdentifier, whose parameters are p, q and g.
 */
public class AlgIdDSA extends AlgorithmId implements DSAParams
{
    private final BigInteger p;
    private final BigInteger q;
    private final BigInteger g;

    public AlgIdDSA(BigInteger p, BigInteger q, BigInteger g)
    {
        super(DSA_oid);
        this.p = p;
        this.q = q;
        this.g = g;
    }

    public BigInteger getP()
    {
        return p;
    }

    public BigInteger getQ()
    {
        return q;
    }

    public BigInteger getG()
    {
        return g;
    }

    /** Writes Dss-Parms: SEQUENCE { p, q, g }. */
    protected void encodeParams(DerOutputStream out) throws IOException
    {
        DerOutputStream pqg = new DerOutputStream();
        pqg.putInteger(p);
        pqg.putInteger(q);
        pqg.putInteger(g);
        out.write(DerValue.tag_Sequence, pqg);
    }
}
