package com.calnera.ps.extlog.analysis;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A request line of the log, as ExtensiveRequestDumper.log and postService write it: id, user, ms,
 * type.action, name, parameters, then the memory delta (or the error message on an ERROR line).
 */
public class LogEntry {

	/** Lower-case extensions of static files */
	public static final Set<String> STATIC_EXTENSIONS = new HashSet<String>(Arrays.asList(
			"gif", "jpg", "jpeg", "png", "bmp", "ico", "svg", "css", "js"));

	protected Date date;
	protected String id;
	protected String user;
	protected long ms;
	protected String type;
	protected String action;
	protected String name;
	protected String parameters;
	/** The memory delta, or the error message */
	protected String rest;

	/**
	 * Parses the message of a log line of the given date; null for any other message.
	 */
	public static LogEntry parse(Date date, String message) {
		// With limit 7, any tabs in the last field stay in it. A positive limit also keeps empty
		// trailing fields.
		String[] fields = message.split("\t", 7);
		// Lines with fewer than 7 fields, or without a dot in type.action, give null. "jpo.READY"
		// splits at the first dot into "jpo" and "READY".
		int dot = fields.length < 7 ? -1 : fields[3].indexOf('.');
		if (dot < 0) {
			return null;
		}
		LogEntry entry = new LogEntry();
		try {
			// A non-numeric duration also gives null.
			entry.ms = Long.parseLong(fields[2]);
		} catch (NumberFormatException e) {
			return null;
		}
		entry.date = date;
		entry.id = fields[0];
		entry.user = fields[1];
		entry.type = fields[3].substring(0, dot);
		entry.action = fields[3].substring(dot + 1);
		entry.name = fields[4];
		entry.parameters = fields[5];
		entry.rest = fields[6];
		return entry;
	}

	/** When the request started */
	public long getStartTime() {
		// Example: logged at 10:00:06,000 after 2000 ms, so it started at 10:00:04,000.
		return date.getTime() - ms;
	}
}
