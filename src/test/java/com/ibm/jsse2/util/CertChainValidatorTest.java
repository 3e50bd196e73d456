package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class CertChainValidatorTest {

    private static CertChainValidator trusting(String alias) throws Exception {
        return new CertChainValidator("", List.of(Certs.get(alias)));
    }

    private static void assertRefused(CertChainValidator validator, Object type,
            String faulty, String... chain) throws Exception {
        CertValidationException e = assertThrows(CertValidationException.class,
                () -> validator.validateChain(Certs.chain(chain), null, null));
        assertSame(type, e.getType());
        assertSame(faulty == null ? null : Certs.get(faulty), e.getCertificate());
    }

    @Test
    void validatesAChainToATrustedRoot() throws Exception {
        CertChainValidator validator = trusting("root");
        X509Certificate[] full = Certs.chain("leaf", "inter", "root");

        assertArrayEquals(full, validator.validateChain(full, null, null));
        // a chain ends at its trusted certificate: what follows it is dropped
        assertArrayEquals(full, validator.validateChain(Certs.chain("leaf", "inter", "root", "rsa2048"), null, null));
        // a chain that stops below the root is completed from the trusted certificates
        assertArrayEquals(full, validator.validateChain(Certs.chain("leaf", "inter"), null, null));
        // the members the validator does not write answer through the ones it does
        assertArrayEquals(full, validator.buildChain(Certs.chain("leaf", "inter"), null, null));
        Collection trusted = validator.getTrustAnchors();
        assertSame(validator.getCertificates(), trusted);
    }

    @Test
    void refusesFaultyChainsNamingTheCertificate() throws Exception {
        CertChainValidator validator = trusting("root");
        assertRefused(validator, CertValidationException.ISSUER_MISMATCH, "leaf", "leaf", "root");
        assertRefused(validator, CertValidationException.BAD_SIGNATURE, "leaf", "leaf", "impostor", "root");
        assertRefused(validator, CertValidationException.INVALID_EXTENSION, "nosign", "under", "nosign", "root");
        // inter allows no CA below it
        assertRefused(validator, CertValidationException.INVALID_EXTENSION, "inter", "sub", "leaf", "inter", "root");
        // leaf is no CA
        assertRefused(trusting("inter"), CertValidationException.INVALID_EXTENSION, "leaf", "sub", "leaf", "inter");
        // a self-signed root that is not trusted
        assertRefused(trusting("rsa2048"), CertValidationException.NO_PATH, null, "leaf", "inter", "root");
        // no trusted certificate issued the top of the chain
        assertRefused(trusting("rsa2048"), CertValidationException.NO_PATH, null, "leaf", "inter");

        validator.validationDate = new Date(7258118400000L); // 2200
        assertRefused(validator, CertValidationException.EXPIRED, "inter", "leaf", "inter", "root");

        assertThrows(CertificateException.class,
                () -> validator.validateChain(new X509Certificate[0], null, null));
    }
}
