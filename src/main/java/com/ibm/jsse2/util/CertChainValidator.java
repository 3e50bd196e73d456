package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Validates a certificate chain against a collection of trusted
 * certificates.
 */

public final class CertChainValidator extends AbstractCertChainBuilder {

    // OIDs of the extensions handled here
    static final String basicConstraintsOid = decode(toChars(""));
    static final String netscapeCertTypeOid = decode(toChars(""));
    static final String keyUsageOid = decode(toChars(""));
    static final String extendedKeyUsageOid = decode(toChars(""));

    static final String certSignOid = decode(toChars(""));

    static final ObjectIdentifier netscapeCertTypeId = NetscapeCertTypeExtension.NetscapeCertType_Id;

    // Keys for get() method on netscape cert type extension
    private static final String sslServerCertKey = decode(toChars(""));
    private static final String sslClientCertKey = decode(toChars(""));

    // debugging interface
    private static final Debug debug = Debug.getInstance(decode(toChars("")));

    // map of subject DNs to the trusted certificates with that subject, for
    // lookups by the matchTrustedCert() and buildPath() methods
    private Map certsBySubject;

    private Collection certificates;

    /**
     * Create instance of CertChainValidator
     * 
     */
    CertChainValidator(String variant, Collection trustedCerts) {
        super(STRINGS[11], variant);
        certificates = trustedCerts;

        certsBySubject = new HashMap();
        Iterator it = trustedCerts.iterator();

        // create map keyed by the subject DN for fast lookups
        while (it.hasNext()) {
            X509Certificate cert = (X509Certificate) it.next();
            X500Principal subjectX500 = cert.getSubjectX500Principal();
            Collection certs = (Collection) certsBySubject.get(subjectX500);
            if (certs == null) {
                certs = new ArrayList(2);
                certsBySubject.put(subjectX500, certs);
            }
            certs.add(cert);
        }
    }

    /**
     * Return the trusted certificates used to validate chains.
     * 
     * @return A Collection of X509Certificate objects.
     */
    @Override
    public Collection getCertificates() {
        return certificates;
    }

    /**
     * Validate a certificate chain.
     * 
     * @param chain The certificate chain.
     * @param trustedAnchors not used.
     * @param custom not used.
     * @return the (possibly new) certificate chain.
     */
    @Override
    X509Certificate[] validateChain(X509Certificate[] chain,
            Collection trustedAnchors, Object custom)
            throws CertificateException {

        if ((chain == null) || (chain.length == 0)) {
            throw new CertificateException(STRINGS[2]);
        }

        // This is the date we are validating the certificates at
        Date date = validationDate != null ? validationDate : new Date();

        // build the certificate path
        X509Certificate[] newChain = buildPath(chain, date);

        // check each certificate against its issuer, the next one in the chain
        for (int i = newChain.length - 2; i >= 0; i--) {
            X509Certificate parent = newChain[i + 1];
            X509Certificate child = newChain[i];

            // check that the certificate is within its validity period
            try {
                child.checkValidity(date);
            } catch (CertificateExpiredException e) {
                throw new CertValidationException(CertValidationException.EXPIRED, child);
            } catch (CertificateNotYetValidException e) {
                throw new CertValidationException(CertValidationException.NOT_YET_VALID, child);
            }

            // check that the issuer matches
            if (!child.getIssuerX500Principal().equals(parent.getSubjectX500Principal())) {
                throw new CertValidationException(
                        CertValidationException.ISSUER_MISMATCH, child);
            }

            // verify the certificate signature
            try {
                child.verify(parent.getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new CertValidationException(
                        CertValidationException.BAD_SIGNATURE, child, e);
            }

            // Check basic constraints and key usage extensions.
            if (i != 0) {
                // not the end-entity certificate
                checkCertExtensions(child, i);
            }
        }

        // make sure the last certificate is valid
        int last = newChain.length - 1;
        X509Certificate lastCert = newChain[last];
        try {
            lastCert.checkValidity(date);
        } catch (CertificateExpiredException e) {
            throw new CertValidationException(CertValidationException.EXPIRED, lastCert);
        } catch (CertificateNotYetValidException e) {
            throw new CertValidationException(CertValidationException.NOT_YET_VALID, lastCert);
        }

        // perform extension checks if we got a v3 certificate
        if (last != 0 && lastCert.getVersion() == 3) {
            checkCertExtensions(lastCert, last);
        }

        return newChain;
    }

    /**
     * Check important X.509 extensions of a CA certificate.
     * 
     * @param cert X509Certificate
     * @param index Certificate index. 0 is EE certificate
     * @exception CertificateException
     */
    private void checkCertExtensions(X509Certificate cert, int index)
            throws CertificateException {

        Set oids = cert.getCriticalExtensionOIDs();
        if (oids == null) {
            oids = Collections.EMPTY_SET;
        }

        // check X.509 extensions
        checkBasicConstraints(cert, oids, index);
        checkKeyUsage(cert, oids);
        checkNetscapeCertType(cert, oids);
    }

    private void checkNetscapeCertType(X509Certificate cert, Set oids)
            throws CertificateException {

        // check netscape cert type extension
        if (variant.equals(STRINGS[15])) {
            // ignore cert type
        } else if (variant.equals(STRINGS[14]) || variant.equals(STRINGS[13])) {
            // require that the extension sets the SSL server bit
            if (hasCertType(cert, sslServerCertKey)) {
                // prevent further checks
                oids.remove(netscapeCertTypeOid);
            } else {
                throw new CertValidationException(STRINGS[12],
                        CertValidationException.INVALID_EXTENSION, cert);
            }
        } else if (variant.equals(STRINGS[19]) || variant.equals(STRINGS[18])) {
            // require that the extension sets the SSL client bit
            if (hasCertType(cert, sslClientCertKey)) {
                // prevent further checks
                oids.remove(netscapeCertTypeOid);
            } else {
                throw new CertValidationException(STRINGS[17],
                        CertValidationException.INVALID_EXTENSION, cert);
            }
        } else {
            // unknown variant specified
            throw new CertificateException(STRINGS[16] + variant);
        }
    }

    // check whether the netscape cert type extension has the specified key set
    static boolean hasCertType(X509Certificate cert, String key) {
        try {
            NetscapeCertTypeExtension ext;
            if (cert instanceof X509CertImpl) {
                // IBM certificate implementation: read the parsed extension
                X509CertImpl implCert = (X509CertImpl) cert;
                ext = (NetscapeCertTypeExtension) implCert.getExtension(netscapeCertTypeId);
                // if not present, this extension is OK
                if (ext == null) {
                    return true;
                }
            } else {
                // otherwise, use standard API
                byte[] extValue = cert.getExtensionValue(netscapeCertTypeOid);
                // if not present, this extension is OK
                if (extValue == null) {
                    return true;
                }
                byte[] extBytes = new DerInputStream(extValue).getOctetString();
                byte[] encoded = (new DerValue(extBytes)).getUnalignedBitString().toByteArray();
                ext = new NetscapeCertTypeExtension(encoded);
            }
            return (Boolean) ext.get(key);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Check the BasicConstraints extension. The certificate must be a CA and
     * its path length constraint must not be smaller than (index - 1).
     * 
     * @param cert X509Certificate
     * @param oids Set of critical extension OIDs, with the one we process removed
     * @param index Certificate index. 0 is EE certificate
     * @exception CertificateException
     */
    private void checkBasicConstraints(X509Certificate cert, Set oids, int index)
            throws CertificateException {
        // Unregister from set of critical extensions
        oids.remove(basicConstraintsOid);

        // check whether this certificate is a CA
        // if not, it was not allowed to issue the certificate
        int pathLen = cert.getBasicConstraints();
        if (pathLen < 0) {
            throw new CertValidationException(STRINGS[1],
                    CertValidationException.INVALID_EXTENSION, cert);
        }

        if ((index - 1) > pathLen) {
            throw new CertValidationException(STRINGS[0],
                    CertValidationException.INVALID_EXTENSION, cert);
        }
    }

    /**
     * Check the KeyUsage extension, if present.
     * 
     * @exception CertificateException
     */
    private void checkKeyUsage(X509Certificate cert, Set oids)
            throws CertificateException {
        // Unregister from set of critical extensions
        oids.remove(keyUsageOid);
        oids.remove(extendedKeyUsageOid);

        boolean[] keyUsage = cert.getKeyUsage();
        // Check KeyUsage for keyCertSign.
        if (keyUsage != null) {
            // List index of extension bits
            // digitalSignature(0),
            // nonRepudiation (1),
            // keyEncipherment (2),
            // dataEncipherment (3),
            // keyAgreement (4),
            // keyCertSign (5),
            // cRLSign (6),
            // encipherOnly (7),
            // decipherOnly (8)
            boolean keyCertSignMissing = keyUsage.length < 6 || !keyUsage[5];
            if (keyCertSignMissing) {
                throw new CertValidationException(STRINGS[3],
                        CertValidationException.INVALID_EXTENSION, cert);
            }
        }
    }

    /**
     * Find a valid certification path.
     */
    private X509Certificate[] buildPath(X509Certificate[] chain, Date date)
            throws CertificateException {
        List path = new ArrayList(chain.length);

        // first check if the initial chain contains at least one trusted
        // certificate.
        for (int i = 0; i < chain.length; i++) {
            X509Certificate result = matchTrustedCert(chain[i]);
            if (result != null) {
                // chain cannot be extended any longer, as the chain already
                // contains the trust anchor: it ends there.
                if (debug != null && Debug.isOn(STRINGS[8])) {
                    System.out.println(STRINGS[6]);
                    System.out.println(result);
                }

                return Arrays.copyOf(chain, i + 1);
            }
        }

        // next, copy all certs from the current chain into a list:
        for (int i = 0; i < chain.length; i++) {
            path.add(chain[i]);

            if (debug != null && Debug.isOn(STRINGS[8])) {
                System.out.println(STRINGS[4] + chain[i].toString());
            }

        }

        // Now, check if we can extend the chain.
        // Start at the last certificate in the chain, and try to find
        // a path to a trusted cert.
        X509Certificate certificate = chain[chain.length - 1];
        X500Principal subject = certificate.getSubjectX500Principal();
        X500Principal issuer = certificate.getIssuerX500Principal();

        // check for self signed certificate
        if (subject.equals(issuer)) {
            if (debug != null && Debug.isOn(STRINGS[8])) {
                System.out.println(STRINGS[5]);
            }
            throw new CertValidationException(CertValidationException.NO_PATH);
        }

        List issuers = (List) certsBySubject.get(issuer);
        if (issuers != null) {
            // try each certificate with a matching subject DN
            Iterator it = issuers.iterator();
            while (it.hasNext()) {
                X509Certificate cert = (X509Certificate) it.next();
                try {
                    // check the validity and verify the signature
                    // it is not necessary to check the subject-issuer DN as
                    // that was already done
                    cert.checkValidity(date);
                    certificate.verify(cert.getPublicKey());
                    path.add(cert);
                    // signature is OK, we are done.
                    if (debug != null && Debug.isOn(STRINGS[8])) {
                        System.out.println(STRINGS[6]);
                        System.out.println(cert);
                    }

                    return (X509Certificate[]) path.toArray(EMPTY_CHAIN);
                } catch (CertificateExpiredException e) {
                    if (debug != null && Debug.isOn(STRINGS[8])) {
                        System.out.println(STRINGS[10]);
                        System.out.println(cert);
                    }

                } catch (CertificateNotYetValidException e) {
                    if (debug != null && Debug.isOn(STRINGS[8])) {
                        System.out.println(STRINGS[9]);
                        System.out.println(cert);
                    }

                } catch (GeneralSecurityException e) {
                    if (debug != null && Debug.isOn(STRINGS[8])) {
                        System.out.println(STRINGS[7]);
                        System.out.println(cert);
                    }

                }
            }
        }

        // unable to find a chain to a trust anchor
        if (debug != null && Debug.isOn(STRINGS[8])) {
            System.out.println(STRINGS[5]);
        }

        throw new CertValidationException(CertValidationException.NO_PATH);
    }

    // match the specified certificate against trusted certificates we know
    // returns the matching trusted certificate if found, null if no match
    private X509Certificate matchTrustedCert(X509Certificate cert) {
        X500Principal subject = cert.getSubjectX500Principal();
        List list = (List) certsBySubject.get(subject);
        if (list == null) {
            return null;
        }
        // if there is at least one cert with this subject,
        // compare encodings
        Iterator it = list.iterator();

        while (it.hasNext()) {
            X509Certificate trustedCert = (X509Certificate) it.next();
            if (trustedCert.equals(cert)) {
                return cert;
            }
        }
        return null;
    }

    // first stage of string decoding: a one-char string gets its char masked
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x76;
        }

        return chars;
    }

    // second stage of string decoding: XOR with a repeating five-value key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        return (new String(chars)).intern();
    }

    private static final String[] STRINGS;

    static {
        String[] table = new String[20];
        table[0] = decode(toChars(""));
        table[1] = decode(toChars(""));
        table[2] = decode(toChars(""));
        table[3] = decode(toChars(""));
        table[4] = decode(toChars(""));
        table[5] = decode(toChars(""));
        table[6] = decode(toChars(""));
        table[7] = decode(toChars(""));
        table[8] = decode(toChars(""));
        table[9] = decode(toChars(""));
        table[10] = decode(toChars(""));
        table[11] = decode(toChars(""));
        table[12] = decode(toChars(""));
        table[13] = decode(toChars(""));
        table[14] = decode(toChars(""));
        table[15] = decode(toChars(""));
        table[16] = decode(toChars(""));
        table[17] = decode(toChars(""));
        table[18] = decode(toChars(""));
        table[19] = decode(toChars(""));
        STRINGS = table;
    }

}
