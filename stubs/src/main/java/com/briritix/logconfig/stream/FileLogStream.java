// Stand-in for the maker's absent log-configuration library: a log stream written to a file in a log folder, with size-based rotation.
package com.briritix.logconfig.stream;

import java.io.File;

public class FileLogStream extends BaseLogStream {
	/** The sub-types of file stream. */
	public enum FILE_STREAM_TYPES {
		/** Event messages. */
		EVENTS,
		/** Audit records. */
		AUDITS
	}

	private FILE_STREAM_TYPES subType;
	/** The log folder, relative to the DSA directory unless absolute. */
	private String directory = "logs";
	/** Size in kilobytes at which the file is rotated. */
	private int maxFileSizeKB = 1024;
	/** Number of rotated files kept. */
	private int maxFiles = 5;

	public FileLogStream(FILE_STREAM_TYPES subType) {
		this.subType = subType == null ? FILE_STREAM_TYPES.EVENTS : subType;
	}

	@Override
	public STREAMTYPES getStreamType() {
		return STREAMTYPES.FILE;
	}

	@Override
	protected BaseLogStream newInstance() {
		return new FileLogStream(subType);
	}

	public FILE_STREAM_TYPES getFileStreamSubType() {
		return subType;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory == null ? "" : directory.trim();
	}

	public int getMaxFileSizeKB() {
		return maxFileSizeKB;
	}

	public void setMaxFileSizeKB(int maxFileSizeKB) {
		this.maxFileSizeKB = maxFileSizeKB;
	}

	public int getMaxFiles() {
		return maxFiles;
	}

	public void setMaxFiles(int maxFiles) {
		this.maxFiles = maxFiles;
	}

	/** The file the stream writes: <directory>/<name>[-<program>].log, or .audit for audits. */
	public String getFileName() {
		String base = getProgramName() == null ? getStreamName() : getStreamName() + "-" + getProgramName();
		String file = base + (subType == FILE_STREAM_TYPES.AUDITS ? ".audit" : ".log");
		return directory.isEmpty() ? file : directory + File.separator + file;
	}

	/**
	 * Copies every value of the other stream into this one, its name and program included; a
	 * file stream's sub-type and file settings too. A null stream changes nothing.
	 */
	public void setValuesFromAnotherStream(BaseLogStream other) {
		if (other != null) {
			copyFrom(other);
		}
	}

	@Override
	protected void copyFrom(BaseLogStream other) {
		super.copyFrom(other);
		if (other instanceof FileLogStream) {
			FileLogStream f = (FileLogStream) other;
			subType = f.subType;
			directory = f.directory;
			maxFileSizeKB = f.maxFileSizeKB;
			maxFiles = f.maxFiles;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!super.equals(o)) {
			return false;
		}
		FileLogStream f = (FileLogStream) o;
		return subType == f.subType && directory.equals(f.directory) && maxFileSizeKB == f.maxFileSizeKB
				&& maxFiles == f.maxFiles;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
