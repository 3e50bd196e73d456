/*
 * Checks that CertHostnameMatcher accepts an IP address found among a certificate's subject
 * alternative names and rejects other addresses, certificates without such names and unknown
 * modes. It also checks the helpers that read and compare the subject name. verify reports a
 * mismatch by throwing CertificateException and returns normally on a match.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class CertHostnameMatcherTest {

    @Test
    void matchesAnIpAddressInTheAlternativeNames() throws Exception {
        // Reaching the next line without an exception is the passing result.
        CertHostnameMatcher.forMode(CertHostnameMatcher.STRICT_MODE)
                .verify("127.0.0.1", Certs.get("leaf"));
        // the certificate holds ::1 in its full form
        CertHostnameMatcher.forMode(CertHostnameMatcher.STRICT_MODE).verify("::1", Certs.get("v6"));
    }

    @Test
    void refusesOtherAddressesAndModes() throws Exception {
        CertHostnameMatcher matcher = CertHostnameMatcher.forMode(CertHostnameMatcher.WILDCARD_MODE);
        // Wildcard mode still refuses an address that differs from the one in the certificate.
        assertThrows(CertificateException.class, () -> matcher.verify("127.0.0.2", Certs.get("leaf")));
        // root has no subject alternative names
        assertThrows(CertificateException.class, () -> matcher.verify("127.0.0.1", Certs.get("root")));
        // forMode takes a byte, and 3 is not one of the known modes.
        assertThrows(IllegalArgumentException.class, () -> CertHostnameMatcher.forMode((byte) 3));
    }

    @Test
    void readsTheSubjectName() throws Exception {
        X509Certificate leaf = Certs.get("leaf");
        // The name returned by getSubjectX500Name converts back to the certificate's own subject
        // principal.
        assertEquals(leaf.getSubjectX500Principal(),
                CertHostnameMatcher.getSubjectX500Name(leaf).asX500Principal());
        // The lower-case form cn=leaf matches the leaf's subject, while another common name does
        // not.
        assertTrue(CertHostnameMatcher.matchesPrincipal("cn=leaf", leaf.getSubjectX500Principal()));
        assertFalse(CertHostnameMatcher.matchesPrincipal("cn=root", leaf.getSubjectX500Principal()));
    }
}
