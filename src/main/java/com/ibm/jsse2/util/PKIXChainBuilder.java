package com.ibm.jsse2.util;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Builds and validates certificate chains with the PKIX path validator and path builder.
 * <ul>
 * <li>If any certificate in the received chain is a trusted certificate, the chain is terminated immediately at that point</li>
 * <li>Otherwise the chain is validated directly, rejected, or handed to the path builder</li>
 * </ul>
 */
public final class PKIXChainBuilder extends AbstractCertChainBuilder {
  private final Set trustAnchors;
  private final PKIXBuilderParameters builderParams;
  private int validatedLength = -1;
  private Map certsBySubject;
  private CertificateFactory certFactory;
  private boolean verifySignatures = false;
  private static final String[] strings = new String[13];

  // Decodes the string table
  static {
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "" };
    for (int i = 0; i < encoded.length; i++) {
      char[] chars = encoded[i].toCharArray();
      for (int k = 0; k < chars.length; k++) {
        int key;
        switch (k % 5) {
          case 0:
            key = 0x64;
            break;
          case 1:
            key = 0x39;
            break;
          case 2:
            key = 0x30;
            break;
          case 3:
            key = 0x5c;
            break;
          default:
            key = 0x19;
            break;
        }
        chars[k] = (char)(chars[k] ^ key);
      }
      strings[i] = new String(chars).intern();
    }
  }

  /**
   * <p>Constructor for PKIXChainBuilder.</p>
   *
   * @param provider a {@link java.lang.String} object.
   * @param trustedCerts a {@link java.util.Collection} object.
   */
  PKIXChainBuilder(String provider, Collection trustedCerts) {
    super(strings[2], provider);
    if (trustedCerts instanceof Set) {
      this.trustAnchors = (Set)trustedCerts;
    } else {
      Set s = new HashSet();
      s.addAll(trustedCerts);
      this.trustAnchors = s;
    }

    // Now convert that set of certs into a set of TrustAnchors
    Set trustAnchorSet = new HashSet();
    Iterator iter = trustedCerts.iterator();
    while (iter.hasNext())
      trustAnchorSet.add(new TrustAnchor((X509Certificate)iter.next(), null));

    PKIXBuilderParameters params;
    try {
      params = new PKIXBuilderParameters(trustAnchorSet, null);
    } catch (InvalidAlgorithmParameterException e) {
      throw new RuntimeException(strings[12] + e.toString(), e);
    }

    this.builderParams = params;

    // Revocation checking is disabled
    disableRevocation(provider);

    initialize();
  }

  /**
   * <p>Constructor for PKIXChainBuilder.</p>
   *
   * @param provider a {@link java.lang.String} object.
   * @param params a {@link java.security.cert.PKIXBuilderParameters} object.
   */
  PKIXChainBuilder(String provider, PKIXBuilderParameters params) {
    super(strings[2], provider);
      trustAnchors = new HashSet();
      // Only the trusted certs are used from builderParams
      Iterator iter = params.getTrustAnchors().iterator();
      while (iter.hasNext()) {
        TrustAnchor anchor = (TrustAnchor)iter.next();
        X509Certificate trustedCert = anchor.getTrustedCert();
        if (trustedCert != null)
          trustAnchors.add(trustedCert);
      }
      this.builderParams = params;

    initialize();
  }

  private void initialize() {
    certsBySubject = new HashMap();
    Iterator iter = trustAnchors.iterator();
    X509Certificate trustedCert;
    while (iter.hasNext()) {
      trustedCert = (X509Certificate)iter.next();
      certsBySubject.put(trustedCert.getSubjectX500Principal(), trustedCert);
    }

    try {
      certFactory = CertificateFactory.getInstance(strings[4], strings[3]);
    } catch (CertificateException e) {
      throw new RuntimeException(strings[7], e);
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[6], e);
    }

    // Decide whether issuer signatures are verified
    verifySignatures = variant.equals(strings[5]);
  }

  /** {@inheritDoc} */
  @Override
  public Collection getTrustAnchors() {
    return this.trustAnchors;
  }

  /**
   * <p>getValidatedLength.</p>
   *
   * @return a int.
   */
  public int getValidatedLength() {
    return validatedLength;
  }

  private void disableRevocation(String provider) {

    builderParams.setRevocationEnabled(false);
  }

  /**
   * <p>getParameters.</p>
   *
   * @return a {@link java.security.cert.PKIXBuilderParameters} object.
   */
  public PKIXBuilderParameters getParameters() {
    return builderParams;
  }

  @Override
  X509Certificate[] buildChain(X509Certificate[] certs, Collection additionalStoreCerts, Object cookie) throws CertificateException {
    if (certs == null || certs.length == 0)
      throw new CertificateException(strings[9]);

    // Make sure if there are any trust anchors in the chain, we cut it off at that point
    for (int i=0; i<certs.length; i++) {
      if (trustAnchors.contains(certs[i])) {
        // Found a match - cut off the chain here
        if (i == 0) {
          // The first cert is a trust anchor
          return new X509Certificate[] {certs[0]};
        } else {
          // Cut off the trust anchor
          X509Certificate[] tempchain = new X509Certificate[i];
          System.arraycopy(certs, 0, tempchain, 0, i);
          return validateChain(tempchain);
        }
      }
    }

    X509Certificate lastCert = certs[certs.length-1];

    // If the last cert is issued by a known trusted cert (and is not self-issued), validate the chain as it is
    X500Principal issuer = lastCert.getIssuerX500Principal();
    X500Principal subject = lastCert.getSubjectX500Principal();
    if (certsBySubject.containsKey(issuer) && !issuer.equals(subject) && isIssuedBy((X509Certificate)certsBySubject.get(issuer), lastCert)) {
      return validateChain(certs);
    }

    if (verifySignatures) {
      // Validate the rest of the chain against its own last cert; the chain is rejected either way
      if (certs.length > 1) {
        X509Certificate[] tempchain = new X509Certificate[certs.length-1];
        System.arraycopy(certs, 0, tempchain, 0, tempchain.length);
        PKIXBuilderParameters params = (PKIXBuilderParameters)builderParams.clone();
        try {
          params.setTrustAnchors(Collections.singleton(new TrustAnchor(certs[certs.length-1], null)));
        } catch (InvalidAlgorithmParameterException e) {
          throw new CertificateException(e);
        }
        validatePath(tempchain, params);
      }
      throw new CertValidationException(CertValidationException.NOT_TRUSTED);
    }

    // Otherwise, let the builder try to find a path to a trust anchor
    return buildPath(certs, additionalStoreCerts);
  }

  private boolean isIssuedBy(X509Certificate possibleIssuer, X509Certificate cert) {
    // If we're not supposed to verify the signatures here, just assume true
    if (!verifySignatures)
      return true;

    try {
      cert.verify(possibleIssuer.getPublicKey());
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private static X509Certificate[] appendTrustAnchor(CertPath chain, TrustAnchor ta) throws CertificateException {
    List tempChainList = chain.getCertificates();
    X509Certificate[] newchain = new X509Certificate[tempChainList.size()+1];
    tempChainList.toArray(newchain);
    X509Certificate trustedCert = ta.getTrustedCert();
    if (trustedCert == null) {
      throw new CertValidationException(strings[8]);
    }
    // Add to the end of the path
    newchain[newchain.length-1] = trustedCert;
    return newchain;
  }

  private void applyDate(PKIXBuilderParameters params) {
    // Just check if our customized time is set
    if (validationDate != null)
      params.setDate(validationDate);
  }

  private X509Certificate[] validateChain(X509Certificate[] chain) throws CertificateException {
    // Make a clone of the parameters
    PKIXBuilderParameters params = (PKIXBuilderParameters)builderParams.clone();
    return validatePath(chain, params);
  }

  private X509Certificate[] validatePath(X509Certificate[] chain, PKIXBuilderParameters params) throws CertificateException {
    try {
      // Set the time if necessary
      applyDate(params);

      // Now, we create a CertPath and run the validator
      CertPathValidator validator = CertPathValidator.getInstance(strings[2], strings[1]);

      CertPath cp = certFactory.generateCertPath(Arrays.asList(chain));

      validatedLength = chain.length;

      // This validate may throw a CertPathValidatorException, which is a subclass of a GeneralSecurityException
      PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult)validator.validate(cp, params);

      // We have a valid path at this point, so we add the trust anchor
      return appendTrustAnchor(cp, result.getTrustAnchor());
    } catch (GeneralSecurityException e) {
      // Throw our own exception here
      throw new CertValidationException(strings[0] + e.toString(), e);
    }
  }

  private X509Certificate[] buildPath(X509Certificate[] certs, Collection additionalStoreCerts) throws CertificateException {
    try {
      // Make a copy of the parameters
      PKIXBuilderParameters params = (PKIXBuilderParameters)builderParams.clone();

      // Set the time if it is there
      applyDate(params);

      // Now, set the target constraints
      X509CertSelector selector = new X509CertSelector();
      selector.setCertificate(certs[0]);
      params.setTargetCertConstraints(selector);

      // Create a CertStore with these certs
      Collection intermediates = new ArrayList();
      intermediates.addAll(Arrays.asList(certs));
      if (additionalStoreCerts != null)
        intermediates.addAll(additionalStoreCerts);
      CertStore colStore = CertStore.getInstance(strings[11], new CollectionCertStoreParameters(intermediates), strings[1]);

      // Now, we'll add the collection store
      params.addCertStore(colStore);

      // Now, build a path
      CertPathBuilder builder = CertPathBuilder.getInstance(strings[2], strings[1]);

      // This build may throw a CertPathBuilderException, which is a subclass of a GeneralSecurityException
      PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult)builder.build(params);

      // We have a valid path at this point
      return appendTrustAnchor(result.getCertPath(), result.getTrustAnchor());
    } catch (GeneralSecurityException e) {
      // Throw our own exception here
      throw new CertValidationException(strings[10] + e.toString(), e);
    }
  }
}
