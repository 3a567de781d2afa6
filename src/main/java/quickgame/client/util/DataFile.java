/*
 * Loads a table of keys and value lists from a jar resource or from raw bytes into a hashtable,
 * which the getters then read.
 */
package quickgame.client.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A text table: one entry a line, "key=v1,v2,...", read as UTF-8. Blank lines and lines starting
 * with '#' are skipped.
 */
public final class DataFile {

	private final Hashtable entries = new Hashtable();

	public DataFile(String resource) throws Exception {
		InputStream in = DataFile.class.getResourceAsStream(resource);
		if (in == null) {
			throw new Exception("no resource " + resource);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Reading ends when read returns 0 or -1.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			parse(out.toByteArray());
		} finally {
			in.close();
		}
	}

	public DataFile(byte[] data) throws Exception {
		parse(data);
	}

	private void parse(byte[] data) throws Exception {
		String text = new String(data, "UTF-8");
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			// Trimming also drops the '\r' of lines ending in "\r\n".
			String line = text.substring(start, end).trim();
			start = end + 1;
			int eq = line.indexOf('=');
			if (line.length() == 0 || line.charAt(0) == '#' || eq < 0) {
				continue;
			}
			// A line splits at its first '='; for example, "hp = 10, 20" stores "hp" with {"10",
			// "20"}. A repeated key replaces the earlier entry.
			entries.put(line.substring(0, eq).trim(), split(line.substring(eq + 1)));
		}
	}

	private static String[] split(String values) {
		Vector parts = new Vector();
		int start = 0;
		for (int i; (i = values.indexOf(',', start)) >= 0; start = i + 1) {
			parts.addElement(values.substring(start, i).trim());
		}
		// The text after the last comma is always added, so "" gives {""} and "a,,b" gives {"a",
		// "", "b"}.
		parts.addElement(values.substring(start).trim());
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** The values of an entry, or null when the key is absent. */
	public final String[] getStrings(String key) {
		return (String[]) entries.get(key);
	}

	public final String getValue(String key, int index) {
		// An absent key throws NullPointerException here, unlike getStrings.
		return getStrings(key)[index];
	}
}
