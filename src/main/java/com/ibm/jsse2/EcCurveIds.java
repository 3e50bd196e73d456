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

    // their parameters, null where the JDK lacks the curve
    private static final ECParameterSpec[] curves = new ECParameterSpec[curveNames.length];

    static {
        for (int i = 0; i < curveNames.length; i++) {
            try {
                AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
                ap.init(new ECGenParameterSpec(curveNames[i]));
                curves[i] = ap.getParameterSpec(ECParameterSpec.class);
            } catch (GeneralSecurityException e) {
                // leave the curve unknown
            }
        }
    }

    private EcCurveIds() {
    }

    /**
     * Returns the named-curve id of the given parameters (23 secp256r1,
     * 24 secp384r1, 25 secp521r1), or -1 for any other curve.
     */
    public static int getCurveId(ECParameterSpec params) {
        for (int i = 0; i < curves.length; i++) {
            ECParameterSpec named = curves[i];
            if (named != null
                    && named.getCurve().equals(params.getCurve())
                    && named.getGenerator().equals(params.getGenerator())
                    && named.getOrder().equals(params.getOrder())) {
                return 23 + i;
            }
        }
        return -1;
    }
}
