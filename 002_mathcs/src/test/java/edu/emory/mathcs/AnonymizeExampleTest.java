/*
 * Runs AnonymizeExample with no arguments in a temporary folder holding a copy of SGadult.csv,
 * then checks the sample file it writes and the lines it prints.
 */
package edu.emory.mathcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the example the way the README does, in a folder holding SGadult.csv.
 */
public class AnonymizeExampleTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesTheSampleAndPrintsItsAnonymizedGroups() throws Exception {
		Files.copy(new File("SGadult.csv").toPath(), new File(folder.getRoot(), "SGadult.csv").toPath());
		String[] lines = TestData.runMain(folder.getRoot(), AnonymizeExample.class).split("\\R");

		List<String> sample = Files.readAllLines(new File(folder.getRoot(), "Uniform_n_4_sample_300_SGadult.csv").toPath());
		assertEquals(300, sample.size());
		// Each line has eleven data values plus the site ID column.
		assertEquals(12, sample.get(0).split(",").length);
		assertEquals("300 tuples of 4 sites from Uniform_n_4_sample_300_SGadult.csv", lines[0]);
		String[] groups = lines[1].split(" groups, anonymized: ");
		assertEquals(String.join("\n", lines), "true", groups[1]);
		int numGroups = Integer.parseInt(groups[0]);
		assertTrue(numGroups > 1);
		// The output is two summary lines, the header, one line per group, and the loss metric
		// line.
		assertEquals(numGroups + 4, lines.length);
		int numTuples = 0;
		for (int i = 3; i < 3 + numGroups; i++) {
			// 10 ranges, then the group's size
			String[] group = lines[i].split(",");
			// The ranges are printed side by side, so splitting on ][ counts them.
			assertEquals(10, group[0].split("\\]\\[").length);
			// Each group holds at least the 20 tuples that the K_anonymity(20) checker requires.
			assertTrue(Integer.parseInt(group[1]) >= 20);
			numTuples += Integer.parseInt(group[1]);
		}
		// Together the groups hold every tuple of the sample.
		assertEquals(300, numTuples);
		double lossMetric = Double.parseDouble(lines[3 + numGroups].substring("Loss metric: ".length()));
		assertTrue(lossMetric > 0 && lossMetric < 10);
	}
}
