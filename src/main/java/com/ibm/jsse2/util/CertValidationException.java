/*
 * Exceptions of this type carry a reason object and the certificate where validation failed, next
 * to the usual message and optional cause. The reason constants are built once at class load by
 * passing each literal through decode. Constructors that take only a type use that type as the
 * message. Those that also take a message keep the two apart. getType and getCertificate return
 * what the constructor stored, or null where it stored nothing.
 */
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

    public CertValidationException(String message) {
        super(message);
    }

    /**
     * The cause is attached after construction because super(message) sets none. initCause would
     * throw IllegalStateException if a cause were already present.
     */
    public CertValidationException(String message, Throwable throwable) {
        super(message);
        initCause(throwable);
    }

    /**
     * No certificate is recorded here, so getCertificate returns null.
     */
    public CertValidationException(Object type) {
        this(type, null);
    }

    /**
     * The type doubles as the message, so it must be a String or this cast throws
     * ClassCastException.
     */
    public CertValidationException(Object type, X509Certificate cert) {
        super((String) type);
        this.type = type;
        this.cert = cert;
    }

    public CertValidationException(Object type, X509Certificate cert,
            Throwable throwable) {
        this(type, cert);
        initCause(throwable);
    }

    /**
     * Here the message is independent of the type, so getMessage and getType can differ.
     */
    public CertValidationException(String message, Object type,
            X509Certificate cert) {
        super(message);
        this.type = type;
        this.cert = cert;
    }

    public CertValidationException(String message, Object type,
            X509Certificate cert, Throwable throwable) {
        this(message, type, cert);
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
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends on the position modulo 5: index 7 gives 7 % 5 = 2, so key 42.
            // Because XOR undoes itself, decoding the output again restores the input.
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
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes identical reason text yield the same String instance.
        return new String(chars).intern();
    }
}
