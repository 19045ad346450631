// Stand-in for the maker's absent crypto library: file-name helper for storing certificates in a folder.
package com.briritix.crypto;

import com.briritix.crypto.x509.SSLCertificate;

import java.io.File;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class X509Utils {

	/**
	 * A path inside dirPath, not yet taken, ending in ".crt", named after the certificate's subject
	 * common name (e.g. "My_CA.crt", then "My_CA-1.crt", ...).
	 */
	public static String generateUniqueFileNameForCert(SSLCertificate cert, String dirPath) {
		String base = cleanName(commonName(cert.getSubjectDN()));
		File file = new File(dirPath, base + ".crt");
		for (int n = 1; file.exists(); n++) {
			file = new File(dirPath, base + "-" + n + ".crt");
		}
		return file.getPath();
	}

	private static String commonName(String dn) {
		try {
			LdapName name = new LdapName(dn);
			for (int i = name.size() - 1; i >= 0; i--) {
				Rdn rdn = name.getRdn(i);
				if (rdn.getType().equalsIgnoreCase("CN")) {
					return String.valueOf(rdn.getValue());
				}
			}
		} catch (InvalidNameException e) {
			// fall through to the whole name
		}
		return dn;
	}

	private static String cleanName(String text) {
		String cleaned = text.replaceAll("[^A-Za-z0-9._-]+", "_").replaceAll("^[._]+|_+$", "");
		if (cleaned.length() > 60) {
			cleaned = cleaned.substring(0, 60);
		}
		return cleaned.isEmpty() ? "certificate" : cleaned;
	}
}
