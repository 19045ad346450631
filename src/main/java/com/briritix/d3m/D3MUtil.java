package com.briritix.d3m;

import com.briritix.crypto.PKCS12Reader;
import com.briritix.crypto.X509Utils;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.d3m.dialog.D3MExceptionDialog;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.config.ConfigEntry;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.dsapi.x509.PendingIdentity;
import com.briritix.swt.IPasswordProvider;
import com.briritix.swt.SWTUtil;
import com.briritix.util.Briritix;
import com.briritix.util.BriritixUtil;
import com.briritix.util.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Utility functions for D3M.
 *
 */
public class D3MUtil {

	private static Logger logger = Logger.getLogger();

	public static final String INFO_NOT_READ_STR = 
		"Either you do not have the access rights to read the information or there is no information configured in the Directory Server or the Directory Server is not bound.";
	
	/**
	 * Subdirectory of the base directory that receives copies of the DSA certificates.
	 */
	public static String dsaCertsDirName = "dsaCerts";

	private static final String lineSeparator = System.getProperty("line.separator");

	/**
	 * @param i
	 * @return string value of i or empty string if i is null.
	 */
	public static String convertIntToStr(Integer i) {
		if (i == null) {
			return "";
		} else {
			return i + "";
		}
	}

	/**
	 * @param b
	 * @return primitive boolean or false if b is null.
	 */
	public static boolean convertBooleanToPrimitive(Boolean b) {
		if(b == null) {
			return false;
		}

		return b;
	}


	/**
	 * @param dn
	 * @return string value of dn.toString or empty string if dn is null.
	 */
	public static String convertDnToStr(DN dn) {
		if (dn == null) {
			return "";
		}
		return dn.toString();
	}

	/**
	 * @param theDate
	 * @return formatted string for the provided Date.
	 */
	public static String formatDateForMe(Date theDate) {
		// A new formatter is made on each call because DateFormat instances are not thread-safe.
		DateFormat formatter = DateFormat.getDateTimeInstance(
				DateFormat.LONG, DateFormat.LONG);
		return formatter.format(theDate);	
	}

	/**
	 * @param t
	 * @param summary true: include the first 2 stack entries of each
	 *                exception. false: include no stack entries.
	 * @return compact string representation of exception.
	 */
	public static String compactExceptionReport(Throwable t, boolean summary) {
		Throwable exc;
		String result = "";
	
		for (exc = t;  exc != null;  exc = exc.getCause()) {
			String rep = exc.getClass().getName();
	
			if (exc.getMessage() != null) {
				rep += "\n" + exc.getMessage();
			}
	
			if (summary) {
				rep += "\n";
				StackTraceElement [] stackTrace = exc.getStackTrace();
	
				if (stackTrace.length > 0) {
					rep += "    " + stackTrace[0];
				}
	
				if (stackTrace.length > 1) {
					rep += "    " + stackTrace[1];
				}
			}

			// When a link's class name, message or listed stack frames mention
			// com.briritix.util.Logger, everything gathered from the outer exceptions is discarded
			// and the report restarts at that link. For example, A caused by B, where B's text
			// names Logger, gives B's text followed by the text of B's causes.
			if(rep.indexOf("com.briritix.util.Logger") >= 0) {
				result = rep;
			} else {
				result += rep;
			}
		}
	
		return result;
	}



	/**
	 * Acts as bridge between dialogs on D3M and swt functions.
	 * @param shell
	 * @param dialogTitle
	 * @param dialogMessage
	 */
	public static void infoDialog(Shell shell, String dialogTitle, String dialogMessage) {
		MessageDialog.openInformation(
				SWTUtil.getShell(shell), dialogTitle, dialogMessage);
	}

	/**
	 * Pops up a dialog box.
	 * @param theShell If theShell is disposed this dialog is 'popped' onto the
	 *                 default display.
	 * @param theMessage
	 */
	public static void raiseInfo(Shell theShell, String theMessage) {
		infoDialog(theShell, "Info", theMessage);
	}

	/**
	 * Acts as bridge between dialog on D3M and swt functions.
	 * @param shell
	 * @param dialogTitle
	 * @param dialogMessage
	 */
	public static void errorDialog(Shell shell, String dialogTitle, String dialogMessage) {
		MessageDialog.openError(
				SWTUtil.getShell(shell), dialogTitle, dialogMessage);
	}

	/**
	 * A more complex error dialog that takes an D3MException and displays the
	 * full information.
	 * @param shell
	 * @param dialogTitle
	 * @param exception
	 */
	public static void errorDialog(Shell shell, String dialogTitle, D3MException exception) {
		D3MExceptionDialog exceptionDialog = new D3MExceptionDialog(
				SWTUtil.getShell(shell), dialogTitle, exception);
		exceptionDialog.open();
	}

	/**
	 * A more complex error dialog that takes an exception and displays the
	 * full information.
	 * @param shell
	 * @param dialogTitle
	 * @param descriptionShort
	 * @param descriptionLong
	 * @param exception wrapped in a D3MException unless it already is one
	 */
	public static void errorDialog(Shell shell, String dialogTitle, String descriptionShort, String descriptionLong, Exception exception) {
		D3MException ex;
		if(exception instanceof D3MException) {
			ex = (D3MException)exception;
		} else {
			// The report is built without stack frames, and the original stack trace is copied so
			// the dialog shows where the wrapped exception was thrown.
			ex = new D3MException(
					descriptionShort, 
					descriptionLong, 
					compactExceptionReport(exception, false));
	
			ex.setStackTrace(exception.getStackTrace());
		}

		D3MExceptionDialog exceptionDialog = new D3MExceptionDialog(
				SWTUtil.getShell(shell), dialogTitle, ex);
		exceptionDialog.open();
	}

	/**
	 * A more complex error dialog that takes an D3MException and displays the
	 * full information.
	 * @param theShell
	 * @param exception is the D3MException
	 */
	public static void raiseError(Shell theShell, D3MException exception) {
		errorDialog(theShell, "Error", exception);
	}

	/**
	 * Tells the user to complete or cancel the current operation first.
	 * @param theShell
	 */
	public static void raiseCancelDialog(Shell theShell) {
		raiseError(theShell, "Please complete or cancel the operation first");
	}
	
	/**
	 * Displays an error dialog.
	 * @param theShell
	 * @param theMessage
	 */
	public static void raiseError(Shell theShell, String theMessage) {
		MessageDialog.openError(
				SWTUtil.getShell(theShell), "Error", theMessage);
	}

	/**
	 * Displays an yes/no dialog.
	 * @param theShell
	 * @param theTitle
	 * @param theMessage
	 * @return true if yes used.
	 */
	public static boolean queryDialog(Shell theShell, String theTitle, String theMessage) {

		return MessageDialog.openQuestion(
				SWTUtil.getShell(theShell), theTitle, theMessage);
	}	

	/**
	 * @param item
	 */
	public static void removeAllChildren(TreeItem item) {
		if (item.getItemCount() != 0) {
			item.removeAll();
		}
	}

	/**
	 * @param filePath
	 * @return the p12file passphrase.
	 */
	public static String readPPHRFromFile(String filePath) throws IOException {
		String result = BriritixUtil.readFileAsString(filePath);
		// keep only the first line.
		int ix = result.indexOf(lineSeparator);
		if (ix != -1) {
			result = result.substring(0, ix);
		}
		return result;
	}


	/**
	 * Will try and make the supplied file path into an absolute path. If it is
	 * already absolute then it will be returned as is.
	 * @param baseDir
	 * @param pathToMakeAbsolute
	 * @return null if pathToMakeAbsolute is null, otherwise the path resolved
	 *         against baseDir.
	 */
	public static String makeAbsolute(File baseDir, String pathToMakeAbsolute) {
		if (pathToMakeAbsolute == null) {
			return null;
		}

		File fil = new File(pathToMakeAbsolute);
		if (fil.isAbsolute()) {
			return pathToMakeAbsolute;
		}
		return new File(baseDir, pathToMakeAbsolute).toString();
	}

	/**
	 * Returns a relative path for target that is relative to baseDir.
	 * @param baseDir
	 * @param target
	 * @return null if target is equal to baseDir, returns target if target is
	 *         not within baseDir otherwise relative path to target.
	 */
	public static String makeRelative(File baseDir, File target) {
		// File.equals compares paths as written, so an absolute target never matches a relative
		// baseDir. A null target, or one equal to baseDir, gives null.
		if (target != null && !target.equals(baseDir)) {
			File current = target;
			Stack<String> components = new Stack<String>();
			// Walks up from target, pushing each name until baseDir is reached. For example,
			// baseDir /a and target /a/b/c push "c" then "b", and popping gives "b/c". If no
			// parent equals baseDir, target is returned unchanged.
			while (current != null) {
				if (current.equals(baseDir)) {
					// does form a relative path.
					String result = components.pop();
					while (!components.isEmpty()) {
						result += File.separator + components.pop();
					}
					return result;
				} else {
					components.push(current.getName());
					current = current.getParentFile();
				}
			}
			// doesn't form a relative path.
			return target.toString();
		}
		// target and baseDir are either identical or none supplied.
		return null;
	}

	/**
	 * Returns a list of relative paths based on same algorithm used by
	 * makeRelative(File, File).
	 * @param baseDir
	 * @param pathsList
	 * @return null if null pathsList, otherwise a list of relative path
	 *         strings.
	 */
	public static List<String> getRelativePaths(File baseDir, List<String> pathsList) {
		if (pathsList == null) {
			return null;
		}
		Iterator<String> pathsIter = pathsList.iterator();
		List<String> result = new ArrayList<String>();
		while (pathsIter.hasNext()) {
			File target = new File(pathsIter.next());
			// An entry equal to baseDir becomes null in the result, so the list keeps the input's
			// size and order.
			result.add(makeRelative(baseDir, target));
		}
		return result;
	}

	/**
	 * @param baseDir
	 * @param pathsList
	 * @return if null pathsList returns null otherwise returns list of relative
	 *         paths that have been made absolute by prepending baseDir.
	 */
	public static List<String> getAbsolutePaths(File baseDir, List<String> pathsList) {
		if (pathsList == null) {
			return null;
		}
		Iterator<String> pathsIter = pathsList.iterator();
		List<String> result = new ArrayList<String>();
		while (pathsIter.hasNext()) {
			String pathStr = pathsIter.next();
			String absolutePathStr = makeAbsolute(baseDir, pathStr);
			result.add(absolutePathStr);
		}
		return result;
	}

	/**
	 * Write the provided string to file.
	 * @param fileName
	 * @param pphr
	 */
	public static void writePPHRFile(String fileName, String pphr)
	throws IOException {

		File pphrFile = new File(fileName);
		FileWriter writer = null;
		try {
			writer = new FileWriter(pphrFile);
			writer.write(pphr);
			// Closing inside the try reports errors raised when buffered text is flushed. The
			// close in finally covers early failures, and closing an already closed FileWriter has
			// no effect.
			writer.close();
		} catch (IOException ioe) {
			throw new IOException("Unable to write passphrase to " + fileName + " (" + ioe.getMessage() + ")"); 
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ioe) {
					// do nothing 
				}
			}
		}
	}
	
	/**
	 * Copies the certificates that are not yet in the DSA certificate
	 * directory into it, in DER form.
	 * If there is difficulty creating the cert dir, throws an IOException.
	 * If it fails to read a certificate, it skips it and continues.
	 * Result is a complete list involving already copied and newly copied certificates.
	 * @param baseDir
	 * @param referedToDSAsCerts list of certificate paths.
	 * @return an updated list of strings of file paths, relative to baseDir.
	 */

	public static List<String> installCertificatesInDsaSpecificDir(File baseDir, 
		List<String> referedToDSAsCerts) throws IOException {
		
		SSLCertificate sslCert;
		List<String> certPathList = new ArrayList<String>();
		File certDir = new File(baseDir, dsaCertsDirName);
		if (!certDir.exists()) {
			boolean OK = certDir.mkdir();
			if (!OK) {
					throw new IOException("Could not create the directory for installing certificates"); 
			}
		}
		
		// Relative entries are resolved against baseDir, so "dsaCerts/x.der" is found to be
		// already inside certDir and is kept without being read again.
		List<String> absoluteCertificatePathList = getAbsolutePaths(baseDir, referedToDSAsCerts);
		Iterator<String> iter = absoluteCertificatePathList.iterator();
		
		while (iter.hasNext()) {
			String inputCertPath = iter.next();
			File inputFile = new File(inputCertPath);
			String inputCertDirPath = inputFile.getParent();

			if (!(new File(inputCertDirPath).equals(certDir))) {
				// not already in the correct directory
				try {
					// Certificates elsewhere are re-read and written into certDir as DER under a
					// name produced by generateUniqueFileNameForCert. One that fails to parse is
					// left out of the returned list.
					sslCert = new SSLCertificate(inputCertPath);
					String outCertPath = X509Utils.generateUniqueFileNameForCert(
							sslCert, certDir.getAbsolutePath());
					BriritixUtil.writeToFile(outCertPath, sslCert.getDERBytes());
					certPathList.add(outCertPath);

				} catch (CryptoException e) {
					// skip this certificate.
				}
			
			} else {
				certPathList.add(inputCertPath);
			}
		}

		// Paths stored inside baseDir come back as relative paths, such as "dsaCerts/name". The
		// returned list holds only the certificates that were kept or copied.
		return getRelativePaths(baseDir, certPathList);
	}

	/**
	 * @return a password provider that reads the password for a file from the
	 *         corresponding .pphr file, or returns an empty string if that
	 *         fails.
	 */
	public static IPasswordProvider getPasswordproviderFromPphrFile() {
		return new IPasswordProvider() {
			public String getPassword(Object context) {
				if (!(context instanceof File)) {
					return "" ;
				}
				File keyFile = (File) context;
				// The passphrase file is the key file's absolute path plus ".pphr", for example
				// /x/rsa.pem gives /x/rsa.pem.pphr. Read failures are logged and yield an empty
				// password.
				String pphrPath = keyFile.getAbsolutePath() + ".pphr";
				try {
					return readPPHRFromFile(pphrPath);
				} catch (IOException exc) {
					logger.warning("couldn't read passphrase from " + pphrPath + " : " + exc);
					return "";
				}
			}

			// This provider cannot store passwords, so setting always reports failure.
			public boolean setPassword(Shell shell, Object context) {
				return false;
			}
			
			public String getPasswordDescription() {
				return "a corresponding .pphr file";
			}
			
		};
	}
	
	/**
	 * @param dsaDir
	 * @param isTls
	 * @return a list of PendingIdentity representing a .p10 file that are
	 *         installed on dsa Dir.
	 */
	public static List<PendingIdentity> getPendingIDsForDsa(String dsaDir, final boolean isTls) {
		List<PendingIdentity> result = new ArrayList<PendingIdentity>();
		FileFilter fileFilter = new FileFilter() {

			// Accepts only .p10 files. In TLS mode the name from BriritixUtil.getFilename must match
			// a supported key type name, ignoring case, and in non-TLS mode it must not. The final
			// return is reached only for non-.p10 names, so it is always false.
			public boolean accept(File pathName) {
				boolean endOK = pathName.getName().endsWith(".p10"); 
				String composedName = BriritixUtil.getFilename(pathName.getName());
				if (endOK) {
					if (!isTls) {
						boolean isBad = false;
						for(CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES type : CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES.values()) {
							if (composedName.equalsIgnoreCase(type.name())) {
								isBad = true;
								break;
							}
						}
						return (endOK && !isBad);
					} else {
						boolean isGood = false;
						for(CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES type : CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES.values()) {
							if (composedName.equalsIgnoreCase(type.name())) {
								isGood = true;
								break;
							}
						}
						return (endOK && isGood);
					}
				}
				return endOK;
			}
		};
		File x509Dir = new File(dsaDir, "x509");
		if (!x509Dir.exists()) {
			return result;
		}
		// listFiles returns null on an I/O error, which is treated like a missing directory.
		File[] p10Files = x509Dir.listFiles(fileFilter);
		if (p10Files == null) {
			return result;
		}

		for (int i = 0 ; i < p10Files.length ; i++) {
			try {
				// get the corresponding pem - if it is there.
				File pemFile = new File(p10Files[i].getParent(), BriritixUtil.getFilename(p10Files[i].getName()) + ".pem");
				PendingIdentity pendingIdentity = new PendingIdentity(p10Files[i].getPath(), 
						getPasswordproviderFromPphrFile().getPassword(pemFile));
				result.add(pendingIdentity);
			} catch (CryptoException e) {
				logger.info("Unable to load identity for " + p10Files[i]);
				// do nothing - no Pending request.
			}
		}
		return result;
	}
	/**
	 * Deletes all .p12 and .p12.pphr files from the Briritix tmp directory.
	 */
	public static void cleanupIdentitiesFromBriritixTmpDirectory() {
		File tmpDir = new File(Briritix.getTmpDir());
		FileFilter fileFilter = new FileFilter() {
	
			public boolean accept(File pathName) {
				return pathName.getName().endsWith(".p12") 
				|| pathName.getName().endsWith(".p12.pphr"); 
			}
		};

		// listFiles returns null when the temp directory is missing. Results of delete are not
		// checked, so undeletable files remain.
		File [] filteredFiles = tmpDir.listFiles(fileFilter);
		if (filteredFiles == null) {
			return;
		}
		for (File file : filteredFiles) {
			file.delete();
		}
	}

	/**
	 * @param p12Filename
	 * @param pphrFilename
	 * @return a PKCS12Reader constructed by reading p12Filename and pphrFilename
	 *         or null if p12Filename is null.
	 * @throws IOException
	 * @throws CryptoException
	 */
	public static PKCS12Reader readPKCS12(String p12Filename, String pphrFilename) 
	throws IOException, CryptoException
	{
		PKCS12Reader p12Reader = null;
		String pphr = null;
	
		// A null p12 name means nothing is configured and gives null. A configured p12 without a
		// pphr name, or a p12 file that does not exist, is an error.
		if (p12Filename == null) {
			return p12Reader;
		}

		if(pphrFilename == null) {
			throw new FileNotFoundException("p12Filename is " + p12Filename + " but no pphr file is specified");
		}
	
		File p12File = new File(p12Filename);
		if (!p12File.exists()) {
			throw new FileNotFoundException(p12Filename + " does not exist");
		}
	
		pphr = readPPHRFromFile(pphrFilename);
	
		try {
			p12Reader = new PKCS12Reader(p12Filename, pphr);
		} catch (IOException ioExc) {
			throw new CryptoException(p12Filename + " is not a valid PKCS#12 file "
					+ "(" + ioExc.getMessage() + ")");
		} catch (CertificateException certExc) {
			throw new CryptoException("passphrase in file " + pphrFilename + " is incorrect");
		} catch (KeyStoreException kSExc) {
			throw logger.unexpected(kSExc);
		}
	
		return p12Reader;	
	}

	/**
	 * @param isTls
	 * @param ds
	 * @return list of BRIRITIX_SUPPORTED_KEY_TYPES that are installed.
	 */
	public static Collection<CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES> determineInstalledIdentities(
			boolean isTls, BriritixDirectorySession ds) {

		List<CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES> installedKeyTypes = null;
		String p12FileName;
		String pphrFileName;
		
		ConfigEntry configEntry = ds.getConfigManager().getConfigEntry();
		String dsaDirName = ds.getBriritixDsaDir();
		if (isTls) {
			installedKeyTypes = new ArrayList<CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES>();
			String sslKeyInfoDir = "ssl";
			// The key directory defaults to "ssl" and is resolved against the DSA directory.
			if (configEntry != null && configEntry.getTlsKeyInfoPaths() != null) {	
				sslKeyInfoDir = configEntry.getTlsKeyInfoPaths();
			}
			File firstSslKeyPath = new File(dsaDirName, sslKeyInfoDir); 			

			if(firstSslKeyPath.exists()) {
				// Each supported key type is looked for as <lowercase type>.p12 with a matching
				// .p12.pphr. Any read or crypto failure counts as not installed.
				for(CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES type : CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES.values()) {
					File p12File =  new File(firstSslKeyPath, type.name().toLowerCase() + ".p12");
					File pphrFile = new File(firstSslKeyPath, type.name().toLowerCase() + ".p12.pphr");

					try {		
						PKCS12Reader p12Reader = D3MUtil.readPKCS12(p12File.getAbsolutePath(), pphrFile.getAbsolutePath());
						if (p12Reader != null) {
							installedKeyTypes.add(type);
						}
					} catch (IOException e) {
						// not installed.
					} catch (CryptoException e) {
						// not installed.
					}
				}
			}
			// In TLS mode the result is never null, and it is empty when nothing is found.
			return installedKeyTypes;

		} else {

			p12FileName = makeAbsolute(new File(dsaDirName), configEntry.getDsaStrongAuthP12file());
			pphrFileName = makeAbsolute(new File(dsaDirName), configEntry.getDsaStrongAuthPPHRfile());
	
			PKCS12Reader p12Reader = null;
			try {
				p12Reader = readPKCS12(p12FileName, pphrFileName);
			} catch (IOException e) {
				p12Reader = null;
			} catch (CryptoException e) {
				p12Reader = null;
			}

			// In non-TLS mode null means no readable identity, and otherwise the list holds the
			// single key type of the first key.
			if(p12Reader == null) {
				return null;
			}

			try {
				installedKeyTypes = new ArrayList<CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES>();
				installedKeyTypes.add(CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES.convertToSupportedKeyType(p12Reader.getFirstSslKey().getAlgorithm()));
				return installedKeyTypes;
			} catch (CryptoException e) {
				return null;
			}
		}

	}

	/**
	 * @param origList
	 * @return list of integers created from valid conversions of the strings in
	 *         origlist.
	 */
	public static List<Integer> convertStrListToIntList(List<String> origList) {
		List<Integer> integerList = new ArrayList<Integer>();
		if (origList == null) {
			return integerList;
		}
		Iterator<String> origListIter = origList.iterator();
		while(origListIter.hasNext()) {
			String currentStr = origListIter.next();
			try {
				// Integer.parseInt throws NumberFormatException for null and non-numeric entries,
				// so these are dropped. For example, ["1","x","3"] gives [1,3].
				Integer currentInt = Integer.parseInt(currentStr);
				integerList.add(currentInt);
			} catch (NumberFormatException notInt) {
				// don't bother
			} 
		}
		return integerList;
	}

	/**
	 * @param ds
	 * @return a SSLCertificate based on a readable strongAuthServerCert byte
	 *         array from the supplied briritixDirectorySession or null if not
	 *         valid.
	 */
	public static SSLCertificate getSSLCertificate(BriritixDirectorySession ds) {
		SSLCertificate sslCert = null;
			try {
				// Returns null when the server certificate cannot be fetched or parsed, which
				// isStrongAuthSupported treats as unsupported.
				sslCert = new SSLCertificate(ds.getStrongAuthServerCertificate());
			} catch (CryptoException e) {
				return null;
			} catch (DSAPIException e) {
				return null;
			}
		return sslCert;
	}
	/**
	 * @param ds
	 * @return false if getSSLCertificate(...) returns null otherwise true. 
	 */
	public static boolean isStrongAuthSupported(BriritixDirectorySession ds) {
		return (getSSLCertificate(ds) != null) ? true : false;
	}

	/**
	 * @param dn
	 * @return BindProfile corresponding to the DN
	 */
	public static BindProfile getProfile(DN dn) {
		BindProfile profile = null;
		BindProfileList profileList = BriritixBindProfiles.getBindProfileList();
		if (profileList != null) {
			profile = profileList.getProfile(dn);
		} 
		return profile;
	}
	
	/**
	 * @param dn
	 * @return the String representation of the bind profile
	 */
	public static String getProfileDisplayName(DN dn) {
		String result = null;
		BindProfile profile = getProfile(dn);
		if (profile != null) {
			result = profile.getDisplayName();
		} 
		return result;
	}
	
	/**
	 * Used to represent DNs in the user interface
	 * @param dn
	 * @return the string for the given dn.  Will pull the name from the bind profile if possible.
	 */
	public static String getDisplayName(DN dn) {
		String result = getProfileDisplayName(dn);
		if (result != null) {
			return result;
		}
		// Falls back to the DN's own string when no bind profile gives a display name.
		return dn.toString();
	}

}
