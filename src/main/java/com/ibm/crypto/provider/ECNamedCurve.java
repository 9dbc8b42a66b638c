/*
 * Looks up a curve's domain parameters by name through SunEC's EC AlgorithmParameters: the name
 * goes in as an ECGenParameterSpec and the resolved ECParameterSpec comes out.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * The named elliptic curves, as the JDK's EC provider knows them.
 */
final class ECNamedCurve
{
    private ECNamedCurve()
    {
    }

    /**
     * Returns the parameters of the curve of that name (for example
     * "secp256r1"), or null if there is no such curve.
     */
    static ECParameterSpec getECParameterSpec(String name)
    {
        try
        {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC", "SunEC");
            params.init(new ECGenParameterSpec(name));
            return params.getParameterSpec(ECParameterSpec.class);
        }
        catch (GeneralSecurityException e)
        {
            // An unknown name, an absent SunEC provider or a refused conversion all end here, so
            // callers must treat null as not found.
            return null;
        }
    }
}
