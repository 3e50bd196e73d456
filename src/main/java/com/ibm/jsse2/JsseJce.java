/*
 * Creates the JCE ciphers and random sources that the record layer uses.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Access to the JCE classes the record layer uses.
 */
final class JsseJce {

    private JsseJce() {
    }

    /**
     * NoSuchPaddingException is rethrown as NoSuchAlgorithmException with the original as cause,
     * so callers handle one checked type.
     */
    static Cipher getCipher(String transformation)
            throws NoSuchAlgorithmException {
        try {
            return Cipher.getInstance(transformation);
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(transformation, e);
        }
    }

    /**
     * Each call returns a new SecureRandom instance.
     */
    static SecureRandom getSecureRandom() {
        return new SecureRandom();
    }
}
