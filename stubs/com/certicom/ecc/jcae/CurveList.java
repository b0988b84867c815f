// Stand-in for the Certicom ECC provider class of the same name (com.certicom.ecc.jcae), which no
// package registry serves. Built on the JDK; only what BarSigner uses.
package com.certicom.ecc.jcae;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

public class CurveList {

    private CurveList() {
    }

    /** The domain parameters of a named curve, e.g. "secp256r1". */
    public static ECParameterSpec byName(String name) throws GeneralSecurityException {
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(new ECGenParameterSpec(name));
        return params.getParameterSpec(ECParameterSpec.class);
    }
}
