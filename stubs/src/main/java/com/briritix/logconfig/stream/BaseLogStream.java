// Stand-in for the maker's absent log-configuration library: one log stream of a server (name, program, level and per-facility levels); subclasses add the destination.
package com.briritix.logconfig.stream;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import com.briritix.logconfig.LogUtils;

public abstract class BaseLogStream {
	/** The kinds of stream, each with its class. */
	public static enum STREAMTYPES {
		/** A stream written to a file. */
		FILE;

		/**
		 * A new stream of this kind with this name and level and default values otherwise;
		 * subType is the file stream's sub-type (EVENTS when null).
		 */
		public static BaseLogStream createStream(STREAMTYPES type, FileLogStream.FILE_STREAM_TYPES subType,
				String streamName, LogUtils.APPLICATIONTYPE app, LEVELTYPES level) {
			if (type == null) {
				type = FILE;
			}
			switch (type) {
			case FILE:
			default:
				FileLogStream s = new FileLogStream(subType == null ? FileLogStream.FILE_STREAM_TYPES.EVENTS : subType);
				s.setStreamName(streamName);
				s.setLevel(level);
				return s;
			}
		}
	}

	/** Message levels, from none to the most detailed; a level includes the ones before it. */
	public static enum LEVELTYPES {
		NONE,
		ERROR,
		WARNING,
		INFORMATION,
		DEBUG
	}

	private String streamName = "";
	private String programName;
	private LEVELTYPES level = LEVELTYPES.WARNING;
	/** Facilities whose level differs from the stream's level; the others use the stream's level. */
	private final TreeMap<String, LEVELTYPES> facilityLevels = new TreeMap<String, LEVELTYPES>();

	protected BaseLogStream() {
	}

	/** The kind of this stream. */
	public abstract STREAMTYPES getStreamType();

	/** A new stream of the same class with default values. */
	protected abstract BaseLogStream newInstance();

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String name) {
		this.streamName = name == null ? "" : name;
	}

	/** The program the stream is for, or null for every program. */
	public String getProgramName() {
		return programName;
	}

	/** A null or blank program means every program. */
	public void setProgramName(String program) {
		this.programName = program == null || program.isBlank() ? null : program.trim();
	}

	public LEVELTYPES getLevel() {
		return level;
	}

	public void setLevel(LEVELTYPES level) {
		this.level = level == null ? LEVELTYPES.WARNING : level;
	}

	/** The level set for this facility, or null when it uses the stream's level. */
	public LEVELTYPES getFacilityLevel(String facility) {
		return facilityLevels.get(facility);
	}

	/** Sets the facility's own level; null makes it use the stream's level. */
	public void setFacilityLevel(String facility, LEVELTYPES facilityLevel) {
		if (facilityLevel == null) {
			facilityLevels.remove(facility);
		} else {
			facilityLevels.put(facility, facilityLevel);
		}
	}

	/** The facilities with their own level, sorted by name (read-only). */
	public Map<String, LEVELTYPES> getFacilityLevels() {
		return Collections.unmodifiableMap(facilityLevels);
	}

	/** Copies every value of another stream, its name and program included, into this one. */
	protected void copyFrom(BaseLogStream other) {
		streamName = other.streamName;
		programName = other.programName;
		level = other.level;
		facilityLevels.clear();
		facilityLevels.putAll(other.facilityLevels);
	}

	/** A deep, independent copy. */
	public BaseLogStream createCopy() {
		BaseLogStream copy = newInstance();
		copy.copyFrom(this);
		return copy;
	}

	/**
	 * A new stream with this stream's settings, and the name, program and level of userStream.
	 */
	public BaseLogStream makeStreamSimilar(BaseLogStream userStream) {
		BaseLogStream similar = createCopy();
		similar.setStreamName(userStream.getStreamName());
		similar.setProgramName(userStream.getProgramName());
		similar.setLevel(userStream.getLevel());
		return similar;
	}

	/** Same class, name, program, level and facility levels. Subclasses add their settings. */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		BaseLogStream s = (BaseLogStream) o;
		return streamName.equals(s.streamName) && Objects.equals(programName, s.programName) && level == s.level
				&& facilityLevels.equals(s.facilityLevels);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), streamName, programName);
	}

	/** The stream name, followed by the program in brackets when there is one. */
	@Override
	public String toString() {
		return programName == null ? streamName : streamName + " (" + programName + ")";
	}
}
