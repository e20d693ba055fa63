package com.ws.wbem.profiles.dmtf.recordlog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One record of a java.util.logging XML log file (a record element).
 */
public class Record {

	/**
	 * Digits after the first dot following T, e.g. hh:mm:ss.123456 gives 123456; a date without
	 * fraction falls back to millis.
	 */
	private static final Pattern FRACTION = Pattern.compile("T[^.]*\\.(\\d+)");

	private final Element mRecord;

	public Record(Element record) {
		mRecord = record;
	}

	public String getSequence() {
		return text(mRecord, "sequence");
	}

	public String getLevel() {
		return text(mRecord, "level");
	}

	public String getThread() {
		return text(mRecord, "thread");
	}

	public String getRecordClass() {
		return text(mRecord, "class");
	}

	public String getMethod() {
		return text(mRecord, "method");
	}

	public String getMessage() {
		return text(mRecord, "message");
	}

	/** The date, yyyy-mm-dd. */
	public String getDate() {
		// The date element must be present and at least 10 characters long, else this throws;
		// getTime needs 19.
		return text(mRecord, "date").substring(0, 10);
	}

	/** The time of day, hh:mm:ss. */
	public String getTime() {
		return text(mRecord, "date").substring(11, 19);
	}

	/** The fraction of the second: the digits of the date's, else the milliseconds. */
	public String getMilli() {
		Matcher fraction = FRACTION.matcher(text(mRecord, "date"));
		// E.g. millis 12005 gives 005; digits taken from the date are kept as written, so their
		// count may differ from three.
		return fraction.find() ? fraction.group(1) : String.format("%03d", Long.parseLong(text(mRecord, "millis")) % 1000);
	}

	/**
	 * @return the exception's message and a frame element for each of its frames, or null when the record has none.
	 */
	public String getException() {
		Element exception = child(mRecord, "exception");
		if (exception == null) {
			return null;
		}
		// String.valueOf gives the text null when the exception has no message.
		StringBuilder sb = new StringBuilder(String.valueOf(text(exception, "message")));
		for (Node node = exception.getFirstChild(); node != null; node = node.getNextSibling()) {
			if ("frame".equals(node.getNodeName())) {
				Element frame = (Element) node;
				String line = text(frame, "line");
				// Each frame as <frame> at class.method(line)</frame>, without (line) when it is
				// absent.
				sb.append("<frame> at ").append(text(frame, "class")).append('.').append(text(frame, "method"))
				    .append(line == null ? "" : "(" + line + ")").append("</frame>");
			}
		}
		return sb.toString();
	}

	private static String text(Element parent, String name) {
		Element child = child(parent, name);
		return (child == null) ? null : child.getTextContent();
	}

	private static Element child(Element parent, String name) {
		// Only direct children are searched; the first of that name wins.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (name.equals(node.getNodeName())) {
				return (Element) node;
			}
		}
		return null;
	}
}
