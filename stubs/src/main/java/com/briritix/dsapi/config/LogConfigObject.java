// Stand-in for the maker's absent directory configuration library: the DSA's log configuration, kept as XML in the log-configuration entry.
package com.briritix.dsapi.config;

import java.util.List;

import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.logconfig.XMLLogConfig;
import com.briritix.logconfig.stream.FileLogStream;
import com.unboundid.ldap.sdk.Entry;

public class LogConfigObject extends ConfigObject {
	static final String RDN = "cn=log configuration";
	private XMLLogConfig config;

	LogConfigObject(BriritixDirectorySession ds, Entry e) {
		super(ds, e);
	}

	/** The live log configuration; edits to it are written by commitLoggingConfiguration. */
	public synchronized XMLLogConfig getDsaLogConfig() {
		if (config == null)
			config = parse(str("logConfigXML"));
		return config;
	}

	private static XMLLogConfig parse(String xml) {
		if (xml == null)
			return new XMLLogConfig();
		try {
			return XMLLogConfig.fromXML(xml);
		} catch (Exception e) {
			return new XMLLogConfig();
		}
	}

	public void commitLoggingConfiguration() throws DSAPIException {
		setStr("logConfigXML", getDsaLogConfig().toXML());
		commit();
	}

	@Override
	public void load(Object unused) throws ConfigOpFailedException {
		super.load(unused);
		synchronized (this) {
			config = null;
		}
	}

	@Override
	synchronized void absorb(java.util.Map<String, List<String>> changes) {
		super.absorb(changes);
		if (changes.containsKey("logConfigXML"))
			config = null;
	}

	/** Template for new event file streams. */
	public FileLogStream getDefaultEventStream() {
		return defaultStream(FileLogStream.FILE_STREAM_TYPES.EVENTS);
	}

	/** Template for new audit file streams. */
	public FileLogStream getDefaultAuditStream() {
		return defaultStream(FileLogStream.FILE_STREAM_TYPES.AUDITS);
	}

	/** The first file stream of that kind among the defaults (attribute defaultStreamsXML), else in the live configuration. */
	private FileLogStream defaultStream(FileLogStream.FILE_STREAM_TYPES type) {
		FileLogStream s = find(parse(str("defaultStreamsXML")), type);
		return s != null ? s : find(getDsaLogConfig(), type);
	}

	private static FileLogStream find(XMLLogConfig c, FileLogStream.FILE_STREAM_TYPES type) {
		List<?> list = c.getSortedLogStreamList();
		if (list != null)
			for (Object o : list)
				if (o instanceof FileLogStream && ((FileLogStream) o).getFileStreamSubType() == type)
					return (FileLogStream) o;
		return null;
	}
}
