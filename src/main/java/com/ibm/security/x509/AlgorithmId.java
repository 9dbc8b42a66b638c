/*
 * parse decodes identifiers, returning AlgIdDSA for DSA parameters and a plain AlgorithmId
 * otherwise. encode writes them, handing the parameter part to encodeParams so that subclasses can
 * write their own. getName maps four known identifiers to names. getAlgParameters turns the
 * encoded parameters into AlgorithmParameters through another installed provider.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.Provider;
import java.security.Security;

/**
 * An X.509 AlgorithmIdentifier: the algorithm's object identifier and its
 * parameters, if any.
 */
public class AlgorithmId
{
    /**
     * These constants are compared with equals, which matches on components, so decoded
     * identifiers match them.
     */
    public static final ObjectIdentifier DSA_oid = new ObjectIdentifier(new int[] {1, 2, 840, 10040, 4, 1});
    public static final ObjectIdentifier DH_oid = new ObjectIdentifier(new int[] {1, 2, 840, 113549, 1, 3, 1});
    public static final ObjectIdentifier RSA_oid = new ObjectIdentifier(new int[] {1, 2, 840, 113549, 1, 1, 1});
    public static final ObjectIdentifier EC_oid = new ObjectIdentifier(new int[] {1, 2, 840, 10045, 2, 1});

    private final ObjectIdentifier oid;
    private final DerValue params;

    public AlgorithmId(ObjectIdentifier oid)
    {
        this(oid, null);
    }

    /** params is the DER value of the parameters, or null for none. */
    public AlgorithmId(ObjectIdentifier oid, DerValue params)
    {
        this.oid = oid;
        this.params = params;
    }

    /** Decodes an AlgorithmIdentifier; DSA parameters give an AlgIdDSA. */
    public static AlgorithmId parse(DerValue val) throws IOException
    {
        if (val.getTag() != DerValue.tag_Sequence)
            throw new IOException("algorithm identifier is not a sequence");
        DerInputStream in = val.toDerInputStream();
        ObjectIdentifier oid = in.getOID();
        // Parameters are optional. An identifier with only an OID gets null params, which
        // encodeParams then omits.
        DerValue params = in.available() == 0 ? null : in.getDerValue();
        if (in.available() != 0)
            throw new IOException("extra data in the algorithm identifier");
        // Only DSA with a SEQUENCE of exactly three INTEGERs becomes AlgIdDSA. Other DSA parameter
        // forms stay raw in a plain AlgorithmId.
        if (oid.equals(DSA_oid) && params != null && params.getTag() == DerValue.tag_Sequence) {
            DerInputStream pqg = params.toDerInputStream();
            BigInteger p = pqg.getInteger();
            BigInteger q = pqg.getInteger();
            BigInteger g = pqg.getInteger();
            if (pqg.available() != 0)
                throw new IOException("extra data in the DSA parameters");
            return new AlgIdDSA(p, q, g);
        }
        return new AlgorithmId(oid, params);
    }

    /** The algorithm's standard name, or its object identifier in dotted form. */
    public String getName()
    {
        if (oid.equals(DSA_oid))
            return "DSA";
        if (oid.equals(DH_oid))
            return "DH";
        if (oid.equals(RSA_oid))
            return "RSA";
        if (oid.equals(EC_oid))
            return "EC";
        // Any other identifier comes back in dotted form, so components 1, 3, 6 give "1.3.6".
        return oid.toString();
    }

    /** Writes this AlgorithmIdentifier as a SEQUENCE. */
    public void encode(DerOutputStream out) throws IOException
    {
        DerOutputStream seq = new DerOutputStream();
        seq.putOID(oid);
        // Calling the overridable method here lets AlgIdDSA write p, q and g in place of params.
        encodeParams(seq);
        out.write(DerValue.tag_Sequence, seq);
    }

    /** Writes the parameters, if any. */
    protected void encodeParams(DerOutputStream out) throws IOException
    {
        if (params != null)
            out.putDerValue(params);
    }

    /**
     * The parameters, read by another installed provider (never by IBMJCE),
     * or null where there are none or no provider reads them.
     */
    public AlgorithmParameters getAlgParameters()
    {
        try {
            DerOutputStream out = new DerOutputStream();
            encodeParams(out);
            byte[] encoded = out.toByteArray();
            // No parameters at all, or an encoding that starts with tag 5 (ASN.1 NULL, as AlgIdRSA
            // writes), give null.
            if (encoded.length == 0 || encoded[0] == 5)
                return null;
            // Security.getProviders returns null when no provider offers the service, and the loop
            // condition allows for that.
            Provider[] providers = Security.getProviders("AlgorithmParameters." + getName());
            for (int i = 0; providers != null && i < providers.length; i++) {
                // The provider with this one excluded name is skipped, and the first other
                // provider is used. If its init fails, the exception ends the search and null is
                // returned without trying later providers.
                if (providers[i].getName().equals("IBMJCE"))
                    continue;
                AlgorithmParameters ap = AlgorithmParameters.getInstance(getName(), providers[i]);
                ap.init(encoded);
                return ap;
            }
        } catch (Exception e) {
            // parameters that no provider reads
        }
        return null;
    }

    public String toString()
    {
        return getName();
    }
}
