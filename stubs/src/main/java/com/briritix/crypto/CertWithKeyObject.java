// Stand-in for the maker's absent crypto library: a certificate together with its private key (an identity).
package com.briritix.crypto;

import com.briritix.crypto.x509.SSLCertificate;

import java.security.PrivateKey;
import java.util.List;

public interface CertWithKeyObject {

	/** The identity's own (end-entity) certificate. */
	SSLCertificate getFirstCertificate();

	/** The private key of that certificate. */
	PrivateKey getFirstSslKey();

	/** The certificate chain, the identity's own certificate first. */
	List<SSLCertificate> getCertificateChain();
}
