// Stand-in for the maker's absent native crypto binding: verifies a certificate with the JDK's PKIX CertPathBuilder against given trust anchors, extra certificates and an optional LDAP server.
package com.briritix.crypto.swig;

import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.SSLCertificate;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.LDAPCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CertificateVerifier {
	private final String ldapHost;
	private final int ldapPort;

	public CertificateVerifier() {
		this(null, 0);
	}

	/** ldapPort 0 means the LDAP default port, 389. */
	public CertificateVerifier(String ldapHost, int ldapPort) {
		this.ldapHost = ldapHost;
		this.ldapPort = ldapPort == 0 ? 389 : ldapPort;
	}

	/**
	 * Builds and validates a certification path from cert to one of trustAnchors, using otherCerts
	 * (and the LDAP server, if one was given) for intermediate certificates, and CRLs when checkCrls.
	 * A certificate that does not verify gives a failed result; CryptoException only when the
	 * certificates cannot be processed at all.
	 */
	public VerifyResult verifyCertificate(SSLCertificate cert, List<SSLCertificate> trustAnchors,
			List<SSLCertificate> otherCerts, boolean checkCrls) {
		if (cert == null) {
			throw new CryptoException("No certificate to verify");
		}
		X509Certificate target = cert.getX509Certificate();
		Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
		if (trustAnchors != null) {
			for (SSLCertificate anchor : trustAnchors) {
				if (anchor.equals(cert)) {
					List<SSLCertificate> path = new ArrayList<SSLCertificate>();
					path.add(cert);
					return new VerifyResult(cert, false, "The certificate is itself a trust anchor", path, anchor);
				}
				anchors.add(new TrustAnchor(anchor.getX509Certificate(), null));
			}
		}
		if (anchors.isEmpty()) {
			return new VerifyResult(cert, true, "There are no trust anchors to verify the certificate with", null, null);
		}
		try {
			X509CertSelector selector = new X509CertSelector();
			selector.setCertificate(target);
			PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, selector);
			List<Certificate> collection = new ArrayList<Certificate>();
			collection.add(target);
			if (otherCerts != null) {
				for (SSLCertificate other : otherCerts) {
					collection.add(other.getX509Certificate());
				}
			}
			params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(collection)));
			String ldapNote = "";
			if (ldapHost != null && ldapHost.length() > 0) {
				try {
					params.addCertStore(CertStore.getInstance("LDAP", new LDAPCertStoreParameters(ldapHost, ldapPort)));
				} catch (InvalidAlgorithmParameterException e) {
					ldapNote = " (the LDAP server " + ldapHost + ":" + ldapPort + " could not be used: " + e.getMessage() + ")";
				}
			}
			CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
			params.setRevocationEnabled(checkCrls);
			if (checkCrls) {
				PKIXRevocationChecker checker = (PKIXRevocationChecker) builder.getRevocationChecker();
				checker.setOptions(EnumSet.of(PKIXRevocationChecker.Option.PREFER_CRLS, PKIXRevocationChecker.Option.NO_FALLBACK));
				params.addCertPathChecker(checker);
			}
			try {
				PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(params);
				List<SSLCertificate> path = new ArrayList<SSLCertificate>();
				for (Certificate c : result.getCertPath().getCertificates()) {
					path.add(new SSLCertificate(c.getEncoded()));
				}
				SSLCertificate anchor = new SSLCertificate(result.getTrustAnchor().getTrustedCert().getEncoded());
				path.add(anchor);
				return new VerifyResult(cert, false, "The certificate verifies up to the trust anchor " + anchor.getSubjectDN()
						+ (checkCrls ? ", checked against CRLs" : ""), path, anchor);
			} catch (CertPathBuilderException e) {
				String reason = describeFailure(target, e);
				if (checkCrls) {
					// Tell a missing or failed revocation check from a missing path.
					PKIXBuilderParameters withoutCrls = (PKIXBuilderParameters) params.clone();
					withoutCrls.setRevocationEnabled(false);
					withoutCrls.setCertPathCheckers(null);
					try {
						builder.build(withoutCrls);
						reason = "A certification path to a trust anchor was found, but the revocation status of its"
								+ " certificates could not be confirmed from CRLs";
					} catch (CertPathBuilderException again) {
						// the path itself is missing; keep the first reason
					}
				}
				return new VerifyResult(cert, true, reason + ldapNote, null, null);
			}
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Cannot process the certificates: " + e.getMessage(), e);
		}
	}

	private static String describeFailure(X509Certificate target, CertPathBuilderException e) {
		StringBuilder text = new StringBuilder();
		try {
			target.checkValidity();
		} catch (CertificateExpiredException ex) {
			text.append("The certificate expired on ").append(target.getNotAfter()).append(". ");
		} catch (CertificateNotYetValidException ex) {
			text.append("The certificate is not valid before ").append(target.getNotBefore()).append(". ");
		}
		text.append(e.getMessage()).append(" (the certificate's issuer is ")
				.append(target.getIssuerX500Principal().getName()).append(')');
		for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
			if (cause instanceof CertPathValidatorException) {
				CertPathValidatorException cpve = (CertPathValidatorException) cause;
				text.append("; ").append(cpve.getReason()).append(": ").append(cpve.getMessage());
			} else if (cause.getMessage() != null) {
				text.append("; ").append(cause.getMessage());
			}
		}
		return text.toString();
	}
}
