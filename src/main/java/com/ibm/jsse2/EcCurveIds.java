package com.ibm.jsse2;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * The TLS named-curve ids of the curves that Suite B uses.
 */
public final class EcCurveIds {

    // curves with consecutive ids, starting at 23
    private static final String[] curveNames = {
        "secp256r1", "secp384r1", "secp521r1"
    };

    private EcCurveIds() {
    }

    /**
     * Returns the named-curve id of the given parameters (23 secp256r1,
     * 24 secp384r1, 25 secp521r1), or -1 for any other curve.
     */
    public static int getCurveId(ECParameterSpec params) {
        for (int i = 0; i < curveNames.length; i++) {
            ECParameterSpec named;
            try {
                AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
                ap.init(new ECGenParameterSpec(curveNames[i]));
                named = ap.getParameterSpec(ECParameterSpec.class);
            } catch (GeneralSecurityException e) {
                continue;
            }
            if (named.getCurve().equals(params.getCurve())
                    && named.getGenerator().equals(params.getGenerator())
                    && named.getOrder().equals(params.getOrder())) {
                return 23 + i;
            }
        }
        return -1;
    }
}
