// Stand-in for the maker's absent log-configuration library: the log streams of one server, keyed by stream name and program, with its XML form.
package com.briritix.logconfig;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.briritix.logconfig.stream.BaseLogStream;
import com.briritix.logconfig.stream.FileLogStream;

/**
 * The XML form (element and attribute names are case-sensitive; program, and every attribute
 * but type and name, may be left out and then take the default shown):
 *
 * <pre>
 * &lt;logConfig&gt;
 *   &lt;stream type="FILE" name="events" program="dsa" level="WARNING"
 *           subType="EVENTS" directory="logs" maxFileSizeKB="1024" maxFiles="5"&gt;
 *     &lt;facility name="ldap" level="DEBUG"/&gt;
 *   &lt;/stream&gt;
 * &lt;/logConfig&gt;
 * </pre>
 *
 * type is a BaseLogStream.STREAMTYPES name (FILE), level a BaseLogStream.LEVELTYPES name (NONE,
 * ERROR, WARNING, INFORMATION, DEBUG), subType a FileLogStream.FILE_STREAM_TYPES name (EVENTS,
 * AUDITS). A facility element gives that facility a level of its own.
 */
public class XMLLogConfig {
	/** Display order: stream name (ignoring case, then exactly), then program (none first). */
	private static final Comparator<BaseLogStream> ORDER = Comparator
			.comparing(BaseLogStream::getStreamName, String.CASE_INSENSITIVE_ORDER)
			.thenComparing(BaseLogStream::getStreamName)
			.thenComparing(s -> key(s.getProgramName()), String.CASE_INSENSITIVE_ORDER)
			.thenComparing(s -> key(s.getProgramName()));

	private final List<BaseLogStream> streams = new ArrayList<BaseLogStream>();

	public XMLLogConfig() {
	}

	/** A null or blank program means every program. */
	private static String key(String program) {
		return program == null ? "" : program.trim();
	}

	private static boolean sameKey(BaseLogStream s, String streamName, String programName) {
		return s.getStreamName().equals(streamName == null ? "" : streamName)
				&& key(s.getProgramName()).equals(key(programName));
	}

	/** Adds the stream, replacing a stream with the same name and program. */
	public synchronized void addStream(BaseLogStream s) {
		if (s == null) {
			return;
		}
		streams.removeIf(o -> o != s && sameKey(o, s.getStreamName(), s.getProgramName()));
		if (!containsInstance(s)) {
			streams.add(s);
		}
	}

	/** Removes this stream (the same instance, else the stream with its name and program). */
	public synchronized void removeStream(BaseLogStream s) {
		if (s == null) {
			return;
		}
		if (!streams.removeIf(o -> o == s)) {
			streams.removeIf(o -> sameKey(o, s.getStreamName(), s.getProgramName()));
		}
	}

	private boolean containsInstance(BaseLogStream s) {
		for (BaseLogStream o : streams) {
			if (o == s) {
				return true;
			}
		}
		return false;
	}

	public synchronized boolean streamExists(String streamName, String programName) {
		return getStream(streamName, programName) != null;
	}

	/** The stream with this name and program, or null. */
	public synchronized BaseLogStream getStream(String streamName, String programName) {
		for (BaseLogStream s : streams) {
			if (sameKey(s, streamName, programName)) {
				return s;
			}
		}
		return null;
	}

	/** The streams in the order they were added (a read-only snapshot). */
	public synchronized List<BaseLogStream> getLogStreamList() {
		return Collections.unmodifiableList(new ArrayList<BaseLogStream>(streams));
	}

	/** The streams sorted by name, then program (a read-only snapshot). */
	public synchronized List<BaseLogStream> getSortedLogStreamList() {
		List<BaseLogStream> sorted = new ArrayList<BaseLogStream>(streams);
		sorted.sort(ORDER);
		return Collections.unmodifiableList(sorted);
	}

	/** The XML form of the streams, in display order. */
	public synchronized String toXML() {
		try {
			Document doc = newBuilder().newDocument();
			Element root = doc.createElement("logConfig");
			doc.appendChild(root);
			for (BaseLogStream s : getSortedLogStreamList()) {
				Element e = doc.createElement("stream");
				e.setAttribute("type", s.getStreamType().name());
				e.setAttribute("name", s.getStreamName());
				if (s.getProgramName() != null) {
					e.setAttribute("program", s.getProgramName());
				}
				e.setAttribute("level", s.getLevel().name());
				if (s instanceof FileLogStream) {
					FileLogStream f = (FileLogStream) s;
					e.setAttribute("subType", f.getFileStreamSubType().name());
					e.setAttribute("directory", f.getDirectory());
					e.setAttribute("maxFileSizeKB", Integer.toString(f.getMaxFileSizeKB()));
					e.setAttribute("maxFiles", Integer.toString(f.getMaxFiles()));
				}
				for (Map.Entry<String, BaseLogStream.LEVELTYPES> fl : s.getFacilityLevels().entrySet()) {
					Element fe = doc.createElement("facility");
					fe.setAttribute("name", fl.getKey());
					fe.setAttribute("level", fl.getValue().name());
					e.appendChild(fe);
				}
				root.appendChild(e);
			}
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(w));
			return w.toString();
		} catch (ParserConfigurationException | TransformerException e) {
			throw new IllegalStateException("Cannot write the log configuration as XML", e);
		}
	}

	/**
	 * The configuration of this XML form.
	 *
	 * @throws IllegalArgumentException when the text is not such XML
	 */
	public static XMLLogConfig fromXML(String xml) {
		Document doc;
		try {
			doc = newBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException | SAXException | java.io.IOException e) {
			throw new IllegalArgumentException("Not a log configuration: " + e.getMessage(), e);
		}
		Element root = doc.getDocumentElement();
		if (!"logConfig".equals(root.getTagName())) {
			throw new IllegalArgumentException("Not a log configuration: root element <" + root.getTagName() + ">");
		}
		XMLLogConfig config = new XMLLogConfig();
		for (Element e : children(root, "stream")) {
			BaseLogStream.STREAMTYPES type = enumAttr(e, "type", BaseLogStream.STREAMTYPES.class, BaseLogStream.STREAMTYPES.FILE);
			FileLogStream.FILE_STREAM_TYPES subType = enumAttr(e, "subType", FileLogStream.FILE_STREAM_TYPES.class,
					FileLogStream.FILE_STREAM_TYPES.EVENTS);
			BaseLogStream.LEVELTYPES level = enumAttr(e, "level", BaseLogStream.LEVELTYPES.class, BaseLogStream.LEVELTYPES.WARNING);
			BaseLogStream s = BaseLogStream.STREAMTYPES.createStream(type, subType, e.getAttribute("name"), null, level);
			if (e.hasAttribute("program")) {
				s.setProgramName(e.getAttribute("program"));
			}
			if (s instanceof FileLogStream) {
				FileLogStream f = (FileLogStream) s;
				if (e.hasAttribute("directory")) {
					f.setDirectory(e.getAttribute("directory"));
				}
				f.setMaxFileSizeKB(intAttr(e, "maxFileSizeKB", f.getMaxFileSizeKB()));
				f.setMaxFiles(intAttr(e, "maxFiles", f.getMaxFiles()));
			}
			for (Element fe : children(e, "facility")) {
				s.setFacilityLevel(fe.getAttribute("name"),
						enumAttr(fe, "level", BaseLogStream.LEVELTYPES.class, BaseLogStream.LEVELTYPES.WARNING));
			}
			config.addStream(s);
		}
		return config;
	}

	private static DocumentBuilder newBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		f.setExpandEntityReferences(false);
		return f.newDocumentBuilder();
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n instanceof Element && tag.equals(((Element) n).getTagName())) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static <E extends Enum<E>> E enumAttr(Element e, String name, Class<E> type, E dflt) {
		String v = e.getAttribute(name).trim();
		if (v.isEmpty()) {
			return dflt;
		}
		try {
			return Enum.valueOf(type, v.toUpperCase());
		} catch (IllegalArgumentException ex) {
			throw new IllegalArgumentException("Bad " + name + " \"" + v + "\" in log stream \"" + e.getAttribute("name") + "\"");
		}
	}

	private static int intAttr(Element e, String name, int dflt) {
		String v = e.getAttribute(name).trim();
		if (v.isEmpty()) {
			return dflt;
		}
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException("Bad " + name + " \"" + v + "\" in log stream \"" + e.getAttribute("name") + "\"");
		}
	}
}
