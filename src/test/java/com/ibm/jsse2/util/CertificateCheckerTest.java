/*
 * Checks CertificateChecker.isCompliant against chains built from the aliases in Certs, at the
 * SP800_131, SUITEB_128 and SUITEB_192 levels. It also checks EcCurveIds.getCurveId on curve
 * parameters, either taken from those certificates' EC keys or generated by the JDK. Each chain is
 * an array in the order the aliases are listed.
 */
package com.ibm.jsse2.util;

import static com.ibm.jsse2.util.CertificateChecker.SuiteLevel.SP800_131;
import static com.ibm.jsse2.util.CertificateChecker.SuiteLevel.SUITEB_128;
import static com.ibm.jsse2.util.CertificateChecker.SuiteLevel.SUITEB_192;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jsse2.EcCurveIds;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

import org.junit.jupiter.api.Test;

class CertificateCheckerTest {

    private static boolean compliant(CertificateChecker.SuiteLevel level, String... chain)
            throws Exception {
        return CertificateChecker.isCompliant(Certs.chain(chain), level);
    }

    private static ECParameterSpec params(String alias) throws Exception {
        // The cast throws ClassCastException for an alias whose key is not EC, such as rsa2048.
        return ((ECPublicKey) Certs.get(alias).getPublicKey()).getParams();
    }

    @Test
    void checksSp800131KeySizesAndHashes() throws Exception {
        assertTrue(compliant(SP800_131, "leaf", "inter", "root"));
        assertTrue(compliant(SP800_131, "rsa2048"));
        assertFalse(compliant(SP800_131, "rsa1024"));
        assertFalse(compliant(SP800_131, "sha1"));
        // leaf passes in the chain above, so the sha1 certificate alone is enough to make this
        // two-certificate chain fail.
        assertFalse(compliant(SP800_131, "leaf", "sha1"));
    }

    @Test
    void checksSuiteBCurvesAndHashes() throws Exception {
        assertTrue(compliant(SUITEB_128, "leaf", "inter", "root"));
        assertTrue(compliant(SUITEB_128, "p384"));
        // An RSA key fails at a Suite B level even at 2048 bits, a size that SP800_131 accepts.
        assertFalse(compliant(SUITEB_128, "rsa2048"));
        assertTrue(compliant(SUITEB_192, "p384"));
        // root passes at SUITEB_128 in the first chain but fails here beside a p384 certificate
        // that passes on its own, so the 192 level is stricter about root.
        assertFalse(compliant(SUITEB_192, "p384", "root"));
    }

    @Test
    void namesTheSuiteBCurves() throws Exception {
        assertEquals(23, EcCurveIds.getCurveId(params("leaf")));
        assertEquals(24, EcCurveIds.getCurveId(params("p384")));
        AlgorithmParameters p521 = AlgorithmParameters.getInstance("EC");
        p521.init(new ECGenParameterSpec("secp521r1"));
        assertEquals(25, EcCurveIds.getCurveId(p521.getParameterSpec(ECParameterSpec.class)));
        ECParameterSpec p256 = params("leaf");
        // The curve and generator are leaf's, but the order is 7 and the cofactor 1, so getCurveId
        // must compare more than the curve to return -1 here.
        assertEquals(-1, EcCurveIds.getCurveId(new ECParameterSpec(
                p256.getCurve(), p256.getGenerator(), BigInteger.valueOf(7), 1)));
    }
}
