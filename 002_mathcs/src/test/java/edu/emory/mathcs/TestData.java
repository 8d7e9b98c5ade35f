package edu.emory.mathcs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Small data for the tests. Sites are new objects rather than SitesFactory's, so no test sees the
 * tuples another test put at a site.
 */
public class TestData {

	/** Sites with the IDs 0 to numSites - 1. */
	public static Site[] sites(int numSites) {
		Site[] sites = new Site[numSites];
		for (int i = 0; i < numSites; i++)
			sites[i] = new Site(i);
		return sites;
	}

	/** A tuple at the site: quasi attributes first, the sensitive value last. */
	public static Tuple tuple(Site site, int... data) {
		Tuple tuple = new Tuple(data, null);
		tuple.setSite(site);
		return tuple;
	}

	/**
	 * numTuples tuples spread in turn over the sites: tuple i is at sites[i % sites.length], its
	 * quasi attribute j is (i + j) % 10 + 10 * j, and its sensitive value is i % numSensitiveValues.
	 */
	public static List<Tuple> tuples(Site[] sites, int numTuples, int numQuasiAttributes, int numSensitiveValues) {
		List<Tuple> tuples = new ArrayList<Tuple>();
		for (int i = 0; i < numTuples; i++) {
			int[] data = new int[numQuasiAttributes + 1];
			for (int j = 0; j < numQuasiAttributes; j++)
				data[j] = (i + j) % 10 + 10 * j;
			data[numQuasiAttributes] = i % numSensitiveValues;
			tuples.add(tuple(sites[i % sites.length], data));
		}
		return tuples;
	}

	/** What the action prints to System.out, split in lines. */
	public static String[] printedLines(Runnable action) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString().split("\\R");
	}

	/** Runs a main class of this module in a new JVM in the directory and returns what it prints. */
	public static String runMain(java.io.File directory, Class<?> mainClass, String... args)
			throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(mainClass.getName());
		for (String arg : args)
			command.add(arg);
		Process process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start();
		String printed = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return printed;
	}
}
