/*
 * Writes small log files into a temporary folder, runs the analysis with -d pointing at that
 * folder, and checks report.xml through XPath. The first test goes through the entry point in the
 * jpo package; the second calls Analyzer.go directly with default settings.
 */
package com.calnera.ps.extlog.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calnera.ps.extlog.util.LoggerCrypter;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class AnalyzerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A log line as the shipped log4j settings write it */
	static String line(String time, String level, String message) {
		// The message is encrypted, so read has to decrypt it before LogEntry can parse it.
		return "2026-12-12 " + time + " " + level + " com.calnera.ps.jpo - "
				+ LoggerCrypter.encryptString(message) + "\n";
	}

	File log(String lines) throws Exception {
		File log = folder.newFile("extlog.log");
		Writer out = new FileWriter(log);
		out.write(lines);
		out.close();
		return log;
	}

	Document report() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(folder.getRoot(), "report.xml"));
	}

	static String value(Document report, String xpath) throws Exception {
		// evaluate returns the string value of the first match, or of the number for count(), e.g.
		// "0" when nothing matches.
		return XPathFactory.newInstance().newXPath().evaluate(xpath, report);
	}

	@Test
	public void jpoReportCountsRequestsErrorsAndContextSwitches() throws Exception {
		// Of these lines, the two-field message and the RUNNING action are dropped, the
		// stack-trace lines have no date, and the ERROR is counted as an error. The expectations
		// count only the jpo entries: 100 + 300 + 21000 ms give 21.400 s, and A_mxJPO.run, with
		// 21300 of 21400 ms, comes first and shows as 100%.
		File log = log(line("10:00:00,000", "INFO ", "3\tConcurrent sessions")
				+ line("10:00:00,100", "INFO ", "0:1.0\talice\t100\tjpo.READY\tA_mxJPO.<init>\t{}\t0")
				+ line("10:00:01,000", "INFO ", "0:1.1\talice\t300\tjpo.READY\tA_mxJPO.run\t{a=1}\t0")
				+ line("10:00:02,000", "ERROR", "0:1.2\tbob\t0\tjpo.ERROR\tA_mxJPO.run\t{}\tbroken")
				+ "java.lang.Exception: broken\n\tat A_mxJPO.run(A_mxJPO.java:1)\n"
				+ line("10:00:03,000", "INFO ", "0:1.3\tbob\t20000\tjpo.RUNNING\tA_mxJPO.run\t{}\t0")
				+ line("10:00:04,000", "INFO ", "0:1.3\tbob\t21000\tjpo.READY\tA_mxJPO.run\t{}\t0")
				+ line("10:00:05,000", "INFO ", "host.1\tcarol\t50\thttp.READY\t/x\t\t0"));

		com.calnera.ps.jpo.Analyzer.main(new String[] { "-d", folder.getRoot().getPath(), log.getPath() });

		Document report = report();
		assertEquals("3", value(report, "//group[@title='Summary']/data[@key='requests']"));
		assertEquals("1", value(report, "//group[@title='Summary']/data[@key='errors']"));
		assertEquals("2026-12-12 10:00:00,100", value(report, "//group[@title='Summary']/data[@key='first entry']"));
		assertEquals("2026-12-12 10:00:04,000", value(report, "//group[@title='Summary']/data[@key='last entry']"));
		assertEquals("21.400 s", value(report, "//group[@title='Summary']/data[@key='total time']"));
		assertEquals("A_mxJPO.run", value(report, "//group[@title='Requests']/group[1]/@title"));
		assertEquals("2", value(report, "//group[@title='A_mxJPO.run']/data[@key='count']"));
		assertEquals("21.000 s", value(report, "//group[@title='A_mxJPO.run']/data[@key='maximum time']"));
		assertEquals("100%", value(report, "//group[@title='A_mxJPO.run']/data[@key='share']"));
		assertEquals("broken", value(report, "//group[@title='Errors']/group[@title='0:1.2']/data[@key='message']"));
		// Session 0:1 has 0:1.0 and 0:1.1 by one user and 0:1.3 by another, which is one switch.
		// The ERROR at 0:1.2 is not a request.
		assertEquals("1", value(report, "//group[@title='Context switches']/group[@title='0:1']/data[@key='count']"));
		assertEquals("0", value(report, "count(//group[@title='Multiclicks'])"));
		assertTrue(new File(folder.getRoot(), "report.html").length() > 0);
		assertTrue(new File(folder.getRoot(), Analyzer.CSS).exists());
	}

	@Test
	public void multiclickIsARequestStartedBeforeTheSameUsersPreviousOneEnded() throws Exception {
		// A request counts when its start (logged time minus ms) is before the logged time of that
		// user's previous request of the same name. The second /save starts at 10:00:04, before
		// 10:00:05; the third starts at 10:00:19, after 10:00:06; the last starts at 10:00:29,
		// after 10:00:20. The total is therefore 1.
		File log = log(line("10:00:05,000", "INFO ", "host.1\talice\t5000\thttp.READY\t/save\t\t0")
				+ line("10:00:06,000", "INFO ", "host.2\talice\t2000\thttp.READY\t/save\t\t0")
				+ line("10:00:20,000", "INFO ", "host.3\talice\t1000\thttp.READY\t/save\t\t0")
				+ line("10:00:21,000", "INFO ", "host.4\tbob\t16000\thttp.READY\t/save\t\t0")
				+ line("10:00:22,000", "INFO ", "host.5\talice\t10000\thttp.READY\t/other\t\t0")
				+ line("10:00:30,000", "INFO ", "host.6\talice\t1000\thttp.READY\t/save\t\t0"));

		new Analyzer().go(new String[] { log.getPath(), "-d", folder.getRoot().getPath() });

		Document report = report();
		assertEquals("6", value(report, "//group[@title='Summary']/data[@key='requests']"));
		assertEquals("1", value(report, "//group[@title='Multiclicks']/group[@title='alice']/data[@key='count']"));
		assertEquals("1", value(report, "//group[@title='Multiclicks']/data[@key='total']"));
		// Context switches are off by default, so no such group is written.
		assertEquals("0", value(report, "count(//group[@title='Context switches'])"));
	}
}
