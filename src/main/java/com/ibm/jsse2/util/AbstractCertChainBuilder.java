package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * The base of the classes that build and validate certificate chains.
 * Each subclass writes one member of each pair (getCertificates or
 * getTrustAnchors, validateChain or buildChain); the other answers through it.
 */
public abstract class AbstractCertChainBuilder {

    static final X509Certificate[] EMPTY_CHAIN = new X509Certificate[0];

    // the type of builder
    final String type;

    // the variant of the checks that are applied
    final String variant;

    // the date the chains are validated at, null for now
    Date validationDate;

    AbstractCertChainBuilder(String type, String variant) {
        this.type = type;
        this.variant = variant;
    }

    /**
     * Return the trusted certificates.
     *
     * @return A Collection of X509Certificate objects.
     */
    public Collection getCertificates() {
        return getTrustAnchors();
    }

    /**
     * Return the trusted certificates.
     *
     * @return A Collection of X509Certificate objects.
     */
    public Collection getTrustAnchors() {
        return getCertificates();
    }

    /**
     * Validate a certificate chain.
     *
     * @return the chain, ending at its trust anchor.
     */
    X509Certificate[] validateChain(X509Certificate[] chain,
            Collection trustedAnchors, Object custom)
            throws CertificateException {
        return buildChain(chain, trustedAnchors, custom);
    }

    /**
     * Build and validate a certificate chain.
     *
     * @return the chain, ending at its trust anchor.
     */
    X509Certificate[] buildChain(X509Certificate[] chain,
            Collection additionalStoreCerts, Object custom)
            throws CertificateException {
        return validateChain(chain, additionalStoreCerts, custom);
    }
}
