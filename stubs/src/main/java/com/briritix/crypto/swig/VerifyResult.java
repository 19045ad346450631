// Stand-in for the maker's absent native crypto binding: the outcome of verifying one certificate (from the JDK's PKIX path builder).
package com.briritix.crypto.swig;

import com.briritix.crypto.x509.SSLCertificate;

import java.util.Collections;
import java.util.List;

public class VerifyResult {
	private final SSLCertificate certificate;
	private final boolean failed;
	private final String message;
	private final List<SSLCertificate> path;
	private final SSLCertificate trustAnchor;

	VerifyResult(SSLCertificate certificate, boolean failed, String message, List<SSLCertificate> path,
			SSLCertificate trustAnchor) {
		this.certificate = certificate;
		this.failed = failed;
		this.message = message;
		this.path = path == null ? Collections.<SSLCertificate>emptyList() : path;
		this.trustAnchor = trustAnchor;
	}

	public boolean failed() {
		return failed;
	}

	/** The certificate that was verified. */
	public SSLCertificate getCertificate() {
		return certificate;
	}

	/** Why verification failed, or a summary of the success. */
	public String getMessage() {
		return message;
	}

	/** The certification path found, the verified certificate first (empty when none was found). */
	public List<SSLCertificate> getCertificatePath() {
		return path;
	}

	/** The trust anchor the path ends at, or null. */
	public SSLCertificate getTrustAnchor() {
		return trustAnchor;
	}

	@Override
	public String toString() {
		return (failed ? "Failed: " : "Verified: ") + message;
	}
}
