package com.ws.wbem.profiles.dmtf.recordlog;

import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * The server's log files (java.util.logging XML, in the logs directory of the base directory) as record logs.
 */
public final class RecordLogProfileUtils {

	private static final String RECORD_START = "<record>";

	private static final String RECORD_END = "</record>";

	private RecordLogProfileUtils() {
	}

	public static String getSchemaName() {
		return JServerSettings.getSchemaName();
	}

	public static String getLogFileDirectory() {
		return new File(JServerProperties.getBasedir(), "logs").getPath();
	}

	/**
	 * @return the names of the log files in the directory, without the lock files.
	 */
	public static String[] getLogFiles(String directory) {
		// list gives null when the directory is missing or unreadable.
		String[] names = new File(directory).list((dir, name) -> !name.endsWith(".lck"));
		if (names == null) {
			return new String[0];
		}
		// Name order puts jserver0.log, the file FileHandler writes to now, first.
		Arrays.sort(names);
		return names;
	}

	/**
	 * Hands each whole record of the log file to the consumer, also of a file still being written. Each record is
	 * read by itself, so the DOCTYPE of the file is not fetched.
	 *
	 * @return false when the consumer stopped the reading.
	 */
	public static boolean getLogs(String fileName, RecordConsumerIF consumer) throws Exception {
		String text = new String(Files.readAllBytes(new File(getLogFileDirectory(), fileName).toPath()),
		    StandardCharsets.UTF_8);
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		int start = text.indexOf(RECORD_START);
		// No start tag means no record at all.
		int end = (start < 0) ? -1 : text.indexOf(RECORD_END, start);
		// A last record without its end tag, as in a file still being written, is left out.
		while (end >= 0) {
			// Past the end tag so the substring holds the whole element, e.g. start 0 and tag at
			// 90 give 0 to 99.
			end += RECORD_END.length();
			Record record = new Record(builder.parse(new InputSource(new StringReader(text.substring(start, end))))
			    .getDocumentElement());
			if (!consumer.consumeRecord(fileName, record)) {
				return false;
			}
			// The next search starts after this record.
			start = text.indexOf(RECORD_START, end);
			end = (start < 0) ? -1 : text.indexOf(RECORD_END, start);
		}
		return true;
	}
}
