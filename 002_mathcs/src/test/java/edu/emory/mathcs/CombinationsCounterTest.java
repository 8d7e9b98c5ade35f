/*
 * Runs CombinationsCounter in a new JVM inside a temporary folder that holds a copy of
 * SGadult.csv. It checks the result lines by the column indices in the constants, the sample file
 * the program saves, and how the program reads such a file back.
 */
package edu.emory.mathcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program the way the README does, in a folder holding SGadult.csv.
 */
public class CombinationsCounterTest {

	// columns of the result lines
	private static final int NUM_SITES = 5, M = 7, NUM_TUPLES = 8, SUM_TOP_DOWN = 14, NUM_GROUPS_TOP_DOWN = 22;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Files.copy with no replace option throws when the target exists, so a test calls run once
	 * and runs again through TestData.runMain. Splitting on "\\R" accepts any line break.
	 */
	private String[] run(String... args) throws Exception {
		Files.copy(new File("SGadult.csv").toPath(), new File(folder.getRoot(), "SGadult.csv").toPath());
		return TestData.runMain(folder.getRoot(), CombinationsCounter.class, args).split("\\R");
	}

	@Test
	public void uniformSpreadPrintsOneLinePerSampleSize() throws Exception {
		String[] lines = run("Uniform", "5", "12", "0.5");

		// Two header lines come first, then one line per sample size, from 5 to 60 tuples. The
		// message holds the whole output, so a wrong count shows it.
		assertEquals(String.join("\n", lines), 2 + 12, lines.length);
		assertTrue(lines[0].startsWith("AVG PRIVACY FITNESS,MED PF,OVERALL PF,ALPHA,K"));
		// 5 tuples are far from 50-anonymous: nothing is checked
		String[] first = lines[2].split(",");
		assertEquals("5", first[NUM_TUPLES]);
		assertEquals("0", first[NUM_GROUPS_TOP_DOWN]);
		// 60 tuples over 5 sites are anonymized as a whole, so the attackers are simulated
		String[] last = lines[13].split(",");
		assertEquals(25, last.length);
		// Columns 3 to 8 of the 60-tuple line: ALPHA 0.5, K 50, 5 sites, a 9, M 4 and 60 tuples.
		assertEquals("0.5,50,5,9,4,60", String.join(",", java.util.Arrays.copyOfRange(last, 3, 9)));
		assertTrue(Integer.parseInt(last[SUM_TOP_DOWN]) > 0);
		assertTrue(Integer.parseInt(last[NUM_GROUPS_TOP_DOWN]) > 0);

		List<String> saved = Files.readAllLines(new File(folder.getRoot(), "Uniform_n_5_sample_60_SGadult.csv").toPath());
		assertEquals(60, saved.size());
		for (String line : saved) {
			String[] columns = line.split(",");
			assertEquals(12, columns.length);
			// The saved sample keeps 11 attribute columns and puts the site ID in column 11.
			int site = Integer.parseInt(columns[11]);
			assertTrue(line, site >= 0 && site < 5);
		}
	}

	@Test
	public void barabasiAlbertSpreadReadsTheSavedSampleBack() throws Exception {
		String[] lines = run("BA", "6", "10", "0.5");
		String[] last = lines[lines.length - 1].split(",");
		assertEquals("6", last[NUM_SITES]);
		assertEquals("60", last[NUM_TUPLES]);
		assertTrue(Integer.parseInt(last[NUM_GROUPS_TOP_DOWN]) > 0);

		// a saved sample is read back, not drawn again
		File saved = new File(folder.getRoot(), "BA_n_6_sample_6_SGadult.csv");
		// This one-tuple file at site 0 is written before the run under the name of the 6-tuple
		// sample, so reading it back shows as NUM_TUPLES 1.
		Files.write(saved.toPath(), "1,2,3,4,5,6,7,8,9,10,11,0\n".getBytes());
		lines = TestData.runMain(folder.getRoot(), CombinationsCounter.class, "BA", "6", "1", "0.5").split("\\R");
		assertEquals("1", lines[2].split(",")[NUM_TUPLES]);
		assertEquals("0", lines[2].split(",")[M]);
	}

	@Test
	public void unknownDistributionFails() {
		try {
			// Called in this JVM, so the exception reaches the test, and its message must list the
			// accepted names.
			CombinationsCounter.main(new String[] { "Pareto", "2", "1", "0.5" });
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("Uniform, BA"));
		}
	}
}
