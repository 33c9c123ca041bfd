/*
 * Starts an embedded Tomcat with one servlet and the dumper filter on every path, then sends four
 * requests. It checks the decrypted log lines written since the mark: a READY line for /hello with
 * its query, an ERROR line for the failing servlet, a debug dump for the marked request, and
 * nothing for the static /logo.gif. It also checks the filter's counters.
 */
package com.calnera.ps.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.calnera.ps.extlog.util.LogTail;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtensiveRequestDumperFilterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	public static class TestServlet extends HttpServlet {
		protected void doGet(HttpServletRequest request, HttpServletResponse response)
				throws ServletException, IOException {
			// /fail throws before the session attribute is set, which is why its ERROR line
			// expects the user "?".
			if ("/fail".equals(request.getServletPath())) {
				throw new ServletException("Broken servlet");
			}
			if ("/mark".equals(request.getServletPath())) {
				ExtensiveRequestDumper.mark(request);
			}
			request.getSession().setAttribute("ematrix.user", "alice");
			response.getWriter().print("ok");
		}
	}

	int get(int port, String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		int status = connection.getResponseCode();
		// HttpURLConnection throws from getInputStream on an error status, so the body of a 500 is
		// read from the error stream.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		while (in.read() != -1) {
		}
		in.close();
		return status;
	}

	@Test
	public void filterLogsRequestsInTomcat() throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(folder.getRoot().getPath());
		// Port 0 lets the system pick a free port, which is read back from the connector after
		// start.
		tomcat.setPort(0);
		Context context = tomcat.addContext("", null);
		Tomcat.addServlet(context, "test", new TestServlet());
		context.addServletMappingDecoded("/", "test");
		FilterDef filter = new FilterDef();
		filter.setFilterName("dumper");
		filter.setFilterClass(ExtensiveRequestDumperFilter.class.getName());
		filter.addInitParameter("ignoreStaticContent", "true");
		context.addFilterDef(filter);
		FilterMap mapping = new FilterMap();
		mapping.setFilterName("dumper");
		mapping.addURLPattern("/*");
		context.addFilterMap(mapping);
		// getConnector creates the default connector before start, so the server listens for HTTP.
		tomcat.getConnector();
		tomcat.start();
		try {
			int port = tomcat.getConnector().getLocalPort();
			long mark = LogTail.mark();
			assertEquals(200, get(port, "/hello?x=1"));
			assertEquals(500, get(port, "/fail"));
			assertEquals(200, get(port, "/mark"));
			assertEquals(200, get(port, "/logo.gif"));

			List<String> messages = LogTail.since(mark);
			// The host name is quoted because it can contain dots or other regular-expression
			// characters.
			String id = Pattern.quote(DumpableRequest.SERVERID) + "\\.\\d+";
			assertNotNull(LogTail.find(messages, id + "\talice\t\\d+\thttp\\.READY\t/hello\tx=1\t-?\\d+"));
			assertNotNull(LogTail.find(messages, id + "\t\\?\t0\thttp\\.ERROR\t/fail\t\tBroken servlet"));
			assertNotNull(LogTail.find(messages, "Logging HTTP request " + id));
			assertNotNull(LogTail.find(messages, "\\.name = /mark"));
			assertNull(LogTail.find(messages, ".*logo\\.gif.*"));
			// Only three of the four requests are counted; the .gif request is left out along with
			// its log lines.
			assertEquals("3", ExtensiveRequestDumperFilter.getInstance().getStatus().get("requests"));
			assertEquals("0", ExtensiveRequestDumperFilter.getInstance().getStatus().get("pending requests"));
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
