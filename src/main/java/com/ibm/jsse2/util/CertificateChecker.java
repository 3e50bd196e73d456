package com.ibm.jsse2.util;

import com.ibm.jsse2.EcCurveIds;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Locale;

/**
 * Checks certificate chains against NIST SP 800-131A and Suite B.
 */
public final class CertificateChecker {

    /**
     * The sets of rules a chain can be checked against.
     */
    public enum SuiteLevel { SP800_131, SUITEB_128, SUITEB_192 }

    private CertificateChecker() {
    }

    /**
     * Returns whether every certificate of the chain, its key and its
     * signature, keeps the rules of the given level.
     */
    public static boolean isCompliant(X509Certificate[] chain, SuiteLevel level) {
        for (X509Certificate cert : chain) {
            PublicKey key = cert.getPublicKey();
            String sigAlg = cert.getSigAlgName().toUpperCase(Locale.ENGLISH);
            int curveId = (key instanceof ECPublicKey)
                    ? EcCurveIds.getCurveId(((ECPublicKey) key).getParams()) : -1;
            boolean compliant;

            switch (level) {
                case SP800_131:
                    // at least 112 bits of security, hashes from SHA-224 up
                    int minSize = (key instanceof ECPublicKey) ? 224 : 2048;
                    compliant = KeyChecker.getKeySize(key) >= minSize
                            && sigAlg.matches("SHA(224|256|384|512)WITH.*");
                    break;
                case SUITEB_128:
                    // P-256 with SHA-256, or P-384 with SHA-384
                    compliant = (curveId == 23 || curveId == 24)
                            && (sigAlg.equals("SHA256WITHECDSA")
                                    || sigAlg.equals("SHA384WITHECDSA"));
                    break;
                default:
                    // P-384 with SHA-384
                    compliant = curveId == 24 && sigAlg.equals("SHA384WITHECDSA");
                    break;
            }
            if (!compliant) {
                return false;
            }
        }
        return true;
    }
}
