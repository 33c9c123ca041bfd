package com.calnera.ps.extlog.util;

import com.calnera.ps.extlog.analysis.Analyzer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility functions for the Analyser
 */
public class Util {

	/** Default date format */
	public static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

	public static final SimpleDateFormat SDF_DATE = new SimpleDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat TIMESDF = new SimpleDateFormat("");
	
	public static final SimpleDateFormat SQL_DATE = new SimpleDateFormat("MM/dd/yyyy");

	/** Useful constants */
	public static final long MSINSEC = 1000;
	public static final long MSINMIN = MSINSEC * 60;
	public static final long MSINHOUR = MSINMIN * 60;
	public static final long MSINDAY = MSINHOUR * 24;

	/** Format a date */
	public static String format(Date date) {
		return SDF.format(date);
	}

	/** Format a date given as milliseconds since 1970 */
	public static String format(long ms) {
		return format(new Date(ms));
	}

	/** Parse a date */
	public static Date parseDate(String text) throws ParseException {
		return SDF.parse(text);
	}

	// Formatters for zero-padded integers
	private static final DecimalFormat two = new DecimalFormat("00");
	private static final DecimalFormat three = new DecimalFormat("000");
	private static final FieldPosition intfield = new FieldPosition(0);

	/**
	 * Useful scaled duration formatter, to print duration of a method
	 */
	public static String getDuration(long ms) {
		StringBuffer result = new StringBuffer();
		long days = ms / MSINDAY;
		if (days > 0) {
			result.append(String.valueOf(days));
			result.append( " day");
			if (days > 1) {
				result.append("s");
			}
			ms %= MSINDAY;
		}
		long hours = ms / MSINHOUR;
		if (days > 0 || hours > 0) {
			if (days > 0) {
				result.append(", ");
			}
			result.append(String.valueOf(hours));
			result.append( ":");
			ms %= MSINHOUR;
		}
		long minutes = ms / MSINMIN;
		if (days > 0 || hours > 0 || minutes > 0) {
			two.format(minutes, result, intfield);
			result.append( ":");
			ms %= MSINMIN;
		}
		long seconds = ms / MSINSEC;
		if (days > 0 || hours > 0 || minutes > 0 || seconds > 0) {
			if (days == 0 && hours == 0 && minutes == 0) {
				result.append(String.valueOf(seconds));
			} else {
				two.format(seconds, result, intfield);
			}
			result.append( ".");
			ms %= MSINSEC;
		}

		// Always print the millis
		if (days == 0 && hours == 0 && minutes == 0 && seconds == 0) {
			result.append(String.valueOf(ms));
		} else {
			three.format(ms, result, intfield);
		}

		if (days == 0 && hours == 0 && minutes == 0) {
			if (seconds == 0) {
				result.append( " ms");
			} else {
				result.append( " s");
			}
		}
		return result.toString();
	}

	/**
	 * Calculates a percentage and returns a formatted value
	 */
	public static String percentage(long small, long big) {

		if (big==0){big++;}
		

		// Round to the nearest whole percentage
		return Math.round(100.0 * small / big) + "%";
	}

	/**
	 * Gets a reader for the filename. Searches the current class loader for the
	 * file otherwise treats the value as a filename and reads from the disk.
	 */
	public static Reader getReader(String filename) throws IOException {
		InputStream in = Util.class.getClassLoader().getResourceAsStream(filename);
		return in == null ? new FileReader(filename) : new InputStreamReader(in);
	}

	/**
	 * Copies a file from the classpath (or the disk) to the given folder
	 */
	public static void copyFile(String filename, File destinationFolder)
			throws IOException {
		InputStream in = Analyzer.class.getClassLoader().getResourceAsStream(
				filename);
		if (in == null) {
			in = new FileInputStream(filename);
		}
		OutputStream out = new FileOutputStream(new File(destinationFolder,
				filename));

		int b;
		while ((b = in.read()) != -1) {
			out.write(b);
		}
		in.close();
		out.close();
	}

	/** Returns the current memory use in bytes */
	public static long memory() {
		return Runtime.getRuntime().totalMemory()
				- Runtime.getRuntime().freeMemory();
	}
}
