/*
 * Turns request log files into an XML report and an HTML rendering of it. Each file is read line
 * by line. Dated lines whose message parses go into the requests list (READY) or the errors list
 * (ERROR), in the order they appear, and every report step after that only reads those two lists.
 * The groups go under one root in a fixed order; the document is saved as report.xml, transformed
 * through the XSL into report.html, and the CSS is copied beside them.
 */
package com.calnera.ps.extlog.analysis;

import com.calnera.ps.extlog.util.LoggerCrypter;
import com.calnera.ps.extlog.util.PeekBufferedReader;
import com.calnera.ps.extlog.util.Util;
import com.calnera.ps.extlog.util.XML;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Analyses logs that the ExtensiveRequestDumper wrote into report.xml, and into report.html
 * through the XSL stylesheet that ships in the jar.
 */
public class Analyzer {

	/** Stylesheet and CSS of the report, looked up on the class path first */
	public static final String XSL = "report.xsl";
	public static final String CSS = "report.css";

	/** Only entries of this type count; null counts every type */
	protected String typeFilter = null;
	protected boolean analyzeMulticlicks = true;
	protected boolean analyzeContextSwitches = false;

	/** The READY entries: finished requests */
	protected List<LogEntry> requests = new ArrayList<LogEntry>();
	/** The ERROR entries */
	protected List<LogEntry> errors = new ArrayList<LogEntry>();

	/**
	 * Arguments: the log files, and an optional "-d folder" for the report.
	 */
	public void go(String[] args) throws Exception {
		File folder = new File(".");
		List<String> files = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			// "-d" takes the next argument as the folder. A trailing "-d" with nothing after it
			// falls to the else branch and becomes a log file name. Options and files may come in
			// any order; the tests pass -d both before and after the log.
			if ("-d".equals(args[i]) && i + 1 < args.length) {
				folder = new File(args[++i]);
			} else {
				files.add(args[i]);
			}
		}
		if (files.isEmpty()) {
			System.out.println("usage: Analyzer [-d folder] logfile...");
			return;
		}
		for (String file : files) {
			read(file);
		}

		Document doc = XML.newDocument();
		Element report = XML.appendChild(doc, "report");
		addSummary(report, files);
		addRequests(report);
		addErrors(report);
		if (analyzeContextSwitches) {
			addContextSwitches(report);
		}
		if (analyzeMulticlicks) {
			addMulticlicks(report);
		}

		folder.mkdirs();
		Writer out = new OutputStreamWriter(new FileOutputStream(new File(folder, "report.xml")), "UTF-8");
		XML.save(doc, out);
		out.close();
		File html = new File(folder, "report.html");
		out = new OutputStreamWriter(new FileOutputStream(html), "UTF-8");
		XML.transform(XML.createTransformer(XSL, null), doc, out);
		out.close();
		Util.copyFile(CSS, folder);
		System.out.println("Report written to " + html.getPath());
	}

	/**
	 * Reads the entries of a log file. Lines without a date (a stack trace) belong to the line
	 * before them and are passed over.
	 */
	protected void read(String filename) throws IOException {
		FileReader file = new FileReader(filename);
		PeekBufferedReader in = new PeekBufferedReader(file);
		String line = in.readLine();
		while (line != null) {
			// Only a line with both a date and the " - " separator starts an entry. Everything
			// after the first separator is the message, decrypted first when it looks like Base64.
			// Continuation lines such as stack-trace frames have no date, so parseDate returns
			// null and they add nothing.
			Date date = parseDate(line);
			int idx = line.indexOf(" - ");
			if (date != null && idx > -1) {
				String message = line.substring(idx + 3);
				if (LoggerCrypter.isBase64(message)) {
					message = LoggerCrypter.decryptString(message);
				}
				add(LogEntry.parse(date, message));
			}
			// Looks ahead past the undated lines, stopping at the next dated line or the end of
			// the file, before the next readLine.
			String next = in.peekLine();
			while (next != null && parseDate(next) == null) {
				next = in.peekLine();
			}
			in.unpeek();
			line = in.readLine();
		}
		file.close();
	}

	protected static Date parseDate(String line) {
		try {
			return Util.parseDate(line);
		} catch (ParseException e) {
			return null;
		}
	}

	protected void add(LogEntry entry) {
		// LogEntry.parse gives null for a message with fewer than seven tab-separated fields, no
		// '.' in the fourth field, or a non-numeric duration, so a two-field message is dropped
		// here. Actions other than READY and ERROR, such as RUNNING, are dropped too.
		if (entry == null || (typeFilter != null && !typeFilter.equals(entry.type))) {
			return;
		}
		if ("READY".equals(entry.action)) {
			requests.add(entry);
		} else if ("ERROR".equals(entry.action)) {
			errors.add(entry);
		}
	}

	protected static long totalTime(List<LogEntry> entries) {
		long total = 0;
		for (LogEntry entry : entries) {
			total += entry.ms;
		}
		return total;
	}

	protected void addSummary(Element report, List<String> files) {
		Element group = XML.addGroup(report, "Summary");
		for (String file : files) {
			XML.addData(group, "log file", file);
		}
		XML.addData(group, "requests", requests.size());
		XML.addData(group, "errors", errors.size());
		// First and last are searched over both lists together, because entries keep file order,
		// which need not be date order.
		List<LogEntry> all = new ArrayList<LogEntry>(requests);
		all.addAll(errors);
		if (!all.isEmpty()) {
			Date first = all.get(0).date;
			Date last = first;
			for (LogEntry entry : all) {
				first = entry.date.before(first) ? entry.date : first;
				last = entry.date.after(last) ? entry.date : last;
			}
			XML.addData(group, "first entry", first);
			XML.addData(group, "last entry", last);
		}
		// Only READY entries count toward the times. The average is in whole milliseconds and is 0
		// with no requests, which also keeps the division from being by zero.
		long total = totalTime(requests);
		XML.addData(group, "total time", Util.getDuration(total));
		XML.addData(group, "average time", Util.getDuration(requests.isEmpty() ? 0 : total / requests.size()));
	}

	/**
	 * One group per request name, most total time first.
	 */
	protected void addRequests(Element report) {
		Map<String, List<LogEntry>> byName = new HashMap<String, List<LogEntry>>();
		for (LogEntry entry : requests) {
			if (!byName.containsKey(entry.name)) {
				byName.put(entry.name, new ArrayList<LogEntry>());
			}
			byName.get(entry.name).add(entry);
		}
		final Map<String, Long> totals = new HashMap<String, Long>();
		for (String name : byName.keySet()) {
			totals.put(name, totalTime(byName.get(name)));
		}
		List<String> names = new ArrayList<String>(byName.keySet());
		// Comparing b to a sorts by total, largest first. Names with equal totals stay in the
		// HashMap's iteration order, which is unspecified.
		Collections.sort(names, (a, b) -> Long.compare(totals.get(b), totals.get(a)));
		long all = totalTime(requests);
		Element group = XML.addGroup(report, "Requests");
		for (String name : names) {
			List<LogEntry> entries = byName.get(name);
			long total = totals.get(name);
			long max = 0;
			for (LogEntry entry : entries) {
				max = Math.max(max, entry.ms);
			}
			Element row = XML.addGroup(group, name);
			XML.addData(row, "count", entries.size());
			XML.addData(row, "total time", Util.getDuration(total));
			XML.addData(row, "average time", Util.getDuration(total / entries.size()));
			XML.addData(row, "maximum time", Util.getDuration(max));
			XML.addData(row, "share", Util.percentage(total, all));
		}
	}

	protected void addErrors(Element report) {
		Element group = XML.addGroup(report, "Errors");
		for (LogEntry entry : errors) {
			// Each error gets its own group titled by its id. rest holds the text that followed
			// the parameters on the ERROR line.
			Element row = XML.addGroup(group, entry.id);
			XML.addData(row, "date", entry.date);
			XML.addData(row, "user", entry.user);
			XML.addData(row, "name", entry.name);
			XML.addData(row, "message", entry.rest);
		}
	}

	/**
	 * A context switch is a request whose user differs from that of the previous request in the
	 * same session; the session is the request id up to its last '.'.
	 */
	protected void addContextSwitches(Element report) {
		Map<String, String> users = new HashMap<String, String>();
		Map<String, Integer> counts = new TreeMap<String, Integer>();
		for (LogEntry entry : requests) {
			int idx = entry.id.lastIndexOf('.');
			// An id without '.' is its own session. The TreeMap lists sessions in sorted order.
			// Example: 0:1.0 by one user followed by 0:1.3 by another share session 0:1 and count
			// one switch.
			String session = idx > -1 ? entry.id.substring(0, idx) : entry.id;
			// put returns the user stored before, so each request is compared only with the latest
			// request of its session in log order. ERROR entries are not in requests and never
			// take part.
			String previous = users.put(session, entry.user);
			if (previous != null && !previous.equals(entry.user)) {
				counts.merge(session, 1, Integer::sum);
			}
		}
		addCounts(report, "Context switches", counts);
	}

	/**
	 * A multiclick is a request that started before the same user's previous request of the same
	 * name had ended.
	 */
	protected void addMulticlicks(Element report) {
		Map<String, LogEntry> previous = new HashMap<String, LogEntry>();
		Map<String, Integer> counts = new TreeMap<String, Integer>();
		for (LogEntry entry : requests) {
			// The key joins user and name with a tab. Neither can contain a tab, because LogEntry
			// splits its fields on tabs, so distinct pairs never share a key.
			LogEntry before = previous.put(entry.user + "\t" + entry.name, entry);
			// The logged date is taken as a request's end, and date minus ms as its start.
			// Example: a request logged at 10:00:05 after 5000 ms ended then; the same user's next
			// one of that name, logged at 10:00:06 after 2000 ms, started at 10:00:04, so it
			// counts once.
			if (before != null && entry.getStartTime() < before.date.getTime()) {
				counts.merge(entry.user, 1, Integer::sum);
			}
		}
		addCounts(report, "Multiclicks", counts);
	}

	protected void addCounts(Element report, String title, Map<String, Integer> counts) {
		// The group is written even for empty counts, holding only a total of 0.
		Element group = XML.addGroup(report, title);
		int total = 0;
		for (Map.Entry<String, Integer> count : counts.entrySet()) {
			XML.addData(XML.addGroup(group, count.getKey()), "count", count.getValue().intValue());
			total += count.getValue().intValue();
		}
		XML.addData(group, "total", total);
	}
}
