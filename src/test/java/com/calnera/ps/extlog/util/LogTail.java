package com.calnera.ps.extlog.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the messages that the shipped log4j settings wrote to extlog.log in the tests' working
 * folder, decrypted.
 */
public class LogTail {

	/**
	 * The path is relative to the working folder the tests run in.
	 */
	static final File LOG = new File("extlog.log");

	/**
	 * The current length in bytes. since() starts reading there, so only lines written after the
	 * mark are returned.
	 */
	public static long mark() {
		return LOG.length();
	}

	public static List<String> since(long offset) throws IOException {
		List<String> messages = new ArrayList<String>();
		RandomAccessFile in = new RandomAccessFile(LOG, "r");
		in.seek(offset);
		String line;
		// readLine maps each byte to one char, which leaves ASCII lines, such as Base64 messages,
		// unchanged.
		while ((line = in.readLine()) != null) {
			int idx = line.indexOf(" - ");
			if (idx > -1 && LoggerCrypter.isBase64(line.substring(idx + 3))) {
				messages.add(LoggerCrypter.decryptString(line.substring(idx + 3)));
			}
		}
		in.close();
		return messages;
	}

	/** The first message that matches the regular expression, or null */
	public static String find(List<String> messages, String regex) {
		for (String message : messages) {
			// matches() must match the whole message, not just a part of it.
			if (message.matches(regex)) {
				return message;
			}
		}
		return null;
	}
}
