package com.calnera.ps.jpo;

/**
 * Analyze log file for JPO requests.
 */
public class Analyzer extends com.calnera.ps.extlog.analysis.Analyzer
{
	/**
	 * constructor
	 */
	public Analyzer()
	{
		typeFilter = "jpo";
		// Disable multiclick analysis.
		analyzeMulticlicks = false;
		analyzeContextSwitches = true;
	}

	/**
	 * main
	 */
	public static void main(String[] args) throws Exception
	{
		// Entry point: configures the analysis for JPO requests only, then hands the command-line
		// arguments to the inherited go.
		Analyzer parser = new Analyzer();
		parser.go(args);
	}
}
