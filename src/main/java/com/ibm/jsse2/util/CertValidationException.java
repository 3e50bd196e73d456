package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Thrown when a certificate cannot be validated.
 */
public class CertValidationException extends CertificateException {
    private static final long serialVersionUID = -2752173582448460967L;

    // type of violation
    private Object type;

    // certificate where the violation was observed
    private X509Certificate cert;

    // reasons

    public static final Object NO_PATH = decode("");

    public static final Object INVALID_ROOT = decode("");

    public static final Object INVALID_EXTENSION = decode("");

    public static final Object EXPIRED = decode("");

    public static final Object NOT_YET_VALID = decode("");

    public static final Object BAD_SIGNATURE = decode("");

    public static final Object ISSUER_MISMATCH = decode("");

    public static final Object NOT_TRUSTED = decode("");

    public CertValidationException(String certValExC) {
        super(certValExC);
    }

    public CertValidationException(String certValExC, Throwable throwable) {
        super(certValExC);
        initCause(throwable);
    }

    public CertValidationException(Object obj) {
        this(obj, null);
    }

    public CertValidationException(Object obj, X509Certificate cer) {
        super((String) obj);
        type = obj;
        cert = cer;
    }

    public CertValidationException(Object obj, X509Certificate cer,
            Throwable throwable) {
        this(obj, cer);
        initCause(throwable);
    }

    public CertValidationException(String certValExC, Object obj,
            X509Certificate cer) {
        super(certValExC);
        type = obj;
        cert = cer;
    }

    public CertValidationException(String string, Object obj,
            X509Certificate cer, Throwable throwable) {
        this(string, obj, cer);
        initCause(throwable);
    }

    /**
     * Get the type of the violation.
     */
    public Object getType() {
        return type;
    }

    /**
     * Return the X509Certificate object that violated the policy.
     */
    public X509Certificate getCertificate() {
        return cert;
    }

    // decodes a reason string: XOR with a repeating five-value key
    private static String decode(String s) {
        char[] ac = s.toCharArray();
        for (int i = 0; i < ac.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 25;
                    break;
            }
            ac[i] = (char) (ac[i] ^ key);
        }
        return new String(ac).intern();
    }
}
