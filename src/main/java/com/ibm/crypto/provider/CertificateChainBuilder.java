/*
 * Takes every self-signed certificate in the pool as a trust anchor, asks the PKIX CertPathBuilder
 * for a path from the target through the pool as a collection CertStore, and keeps the path and
 * the anchor it ended at. getIntermediates and getRoot return null until a build succeeds, and a
 * failed build leaves them unchanged.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the certificate chain of a key entry: the path from its certificate
 * through a pool of certificates to a self-signed root of that pool, found by
 * the JDK's PKIX CertPathBuilder. A certificate without such a path gives
 * CertificateException.
 */
final class CertificateChainBuilder {

    private List intermediates;
    private X509Certificate root;

    void build(X509Certificate cert, List pool)
            throws CertificateException, InvalidAlgorithmParameterException {
        Set<TrustAnchor> anchors = new HashSet<>();
        // Every pool element is cast to X509Certificate, so an element of any other type throws
        // ClassCastException.
        for (Object o : pool) {
            if (isSelfSigned((X509Certificate) o))
                anchors.add(new TrustAnchor((X509Certificate) o, null));
        }
        // Checked here so an empty anchor set gives a CertificateException naming the subject,
        // instead of the InvalidAlgorithmParameterException that PKIXBuilderParameters throws for
        // it.
        if (anchors.isEmpty())
            throw new CertificateException("no self-signed root in the pool for " + cert.getSubjectX500Principal());
        X509CertSelector target = new X509CertSelector();
        target.setCertificate(cert);
        PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
        // With revocation checking off, the build needs no CRLs or OCSP responses.
        params.setRevocationEnabled(false);
        try {
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(pool)));
            PKIXCertPathBuilderResult result =
                    (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params);
            // A PKIX path lists the target first and never includes the trust anchor.
            intermediates = result.getCertPath().getCertificates();
            root = result.getTrustAnchor().getTrustedCert();
        } catch (NoSuchAlgorithmException | CertPathBuilderException e) {
            throw new CertificateException(e.getMessage(), e);
        }
    }

    /** The certificates of the path from the one given up to the root, without the root. */
    List getIntermediates() {
        return intermediates;
    }

    X509Certificate getRoot() {
        return root;
    }

    /**
     * Judged by names alone; the signature is not checked here.
     */
    private static boolean isSelfSigned(X509Certificate cert) {
        return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
    }
}
