/*
 * The first test runs JarModifyer.main on the jar holding the Context class and loads the adapted
 * jar from the working folder with only the listed libraries. It calls a JPO through the host's
 * call method, then checks the logged READY lines and that no request is left pending. The second
 * test builds 16000 DumpableJPOs from eight threads, each with a new session id, and requires
 * every id's part before ':' to be distinct.
 */
package com.calnera.ps.jpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.calnera.ps.extlog.util.LogTail;
import com.calnera.ps.tomcat.ExtensiveRequestDumper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.junit.Test;

public class JarModifyerTest {

	static URL location(Class c) {
		return c.getProtectionDomain().getCodeSource().getLocation();
	}

	@Test
	public void adaptedClassLoaderLogsJpoCalls() throws Exception {
		File standIn = new File(location(matrix.db.Context.class).toURI());
		JarModifyer.main(new String[] { standIn.getPath() });

		// The adapted jar in place of the stand-in, in a servlet host: nothing else from the test class path
		ClassLoader host = new URLClassLoader(new URL[] { new File("eMatrixDebugRMI.jar").toURI().toURL(),
				location(DumpableJPO.class), location(Logger.class), location(Base64.class),
				location(ServletRequest.class) },
				ClassLoader.getSystemClassLoader().getParent());
		Method call = host.loadClass("matrix.db.Host").getMethod("call",
				String.class, String.class, String.class, String.class, String[].class);
		long mark = LogTail.mark();
		// log4j loads its appenders through the context class loader
		Thread.currentThread().setContextClassLoader(host);

		assertEquals("Hello World, from alice",
				call.invoke(null, "alice", "s1:t1", "Hello_mxJPO", "hello", new String[] { "name=World" }));
		try {
			// With no arguments the JPO throws. Reflection wraps that in
			// InvocationTargetException, whose cause must be the JPO's own exception.
			call.invoke(null, "alice", "s1:t1", "Hello_mxJPO", "hello", new String[0]);
			fail("the JPO's exception did not reach the host");
		} catch (InvocationTargetException e) {
			assertEquals("No name given", e.getCause().getMessage());
		}

		Thread.currentThread().setContextClassLoader(JarModifyerTest.class.getClassLoader());
		List<String> messages = LogTail.since(mark);
		assertNotNull(LogTail.find(messages, "0:1\\.0\talice\t\\d+\tjpo\\.READY\tHello_mxJPO\\.<init>\t\\{name=World\\}\t0"));
		assertNotNull(LogTail.find(messages, "0:1\\.1\talice\t\\d+\tjpo\\.READY\tHello_mxJPO\\.hello\t\\{name=World\\}\t0"));
		assertNotNull(LogTail.find(messages, "0:1\\.3\talice\t\\d+\tjpo\\.READY\tHello_mxJPO\\.hello\t\\{\\}\t0"));
		// Looked up through the host loader, because that loader's copy of the dumper class holds
		// the state the adapted jar used; the test loader's copy has its own statics.
		Object dumper = host.loadClass(ExtensiveRequestDumper.class.getName())
				.getMethod("getInstance", String.class).invoke(null, "com.calnera.ps.jpo");
		Map status = (Map) dumper.getClass().getMethod("getStatus").invoke(dumper);
		assertEquals("0", status.get("pending requests"));
	}

	@Test(timeout = 60000)
	public void newSessionsAtOnceGetDistinctNumbers() throws Exception {
		// Each thread fills only its own row, and join makes the rows visible to this thread
		// before they are read. The session ids thread.i:t are all distinct.
		final String[][] names = new String[8][2000];
		Thread[] threads = new Thread[names.length];
		for (int t = 0; t < threads.length; t++) {
			final String[] mine = names[t];
			final int thread = t;
			threads[t] = new Thread() {
				public void run() {
					for (int i = 0; i < mine.length; i++) {
						mine[i] = new DumpableJPO(new matrix.db.Context("alice", thread + "." + i + ":t"),
								"Hello_mxJPO", "hello", null).getId();
					}
				}
			};
			threads[t].start();
		}
		Set<String> sessions = new HashSet<String>();
		for (int t = 0; t < threads.length; t++) {
			threads[t].join();
			for (String name : names[t]) {
				sessions.add(name.substring(0, name.indexOf(':')));
			}
		}
		assertEquals(threads.length * names[0].length, sessions.size());
	}
}
