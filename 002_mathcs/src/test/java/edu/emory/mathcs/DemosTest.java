/*
 * Captures what the Test and Temp programs print to System.out and compares the lines.
 */
package edu.emory.mathcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The Test and Temp programs.
 */
public class DemosTest {

	@Test
	public void testPrintsOverloadDigitsAndConversions() {
		// The program is named in full because the imported org.junit.Test annotation takes the
		// simple name.
		String[] lines = TestData.printedLines(() -> edu.emory.mathcs.Test.main(new String[0]));

		assertEquals(3 + 10 + 4, lines.length);
		assertArrayEquals(new String[] { "int, long", "Reporting value: 5", "5" }, Arrays.copyOf(lines, 3));
		for (int digit = 0; digit < 10; digit++) {
			// Splitting on runs of spaces, colons and parentheses leaves the digit first and its
			// share third.
			String[] count = lines[3 + digit].split("[ :()]+");
			assertEquals(String.valueOf(digit), count[0]);
			double share = Double.parseDouble(count[2]);
			// digit 3 comes with probability 0.8, each other one with 0.2 / 9
			assertEquals(lines[3 + digit], digit == 3 ? 0.8 : 0.2 / 9, share, 0.005);
		}
		// The last four lines come after the ten digit counts.
		assertArrayEquals(new String[] { "101", "12", "23", "1B" }, Arrays.copyOfRange(lines, 13, 17));
	}

	@Test
	public void tempPrintsTheParentsField() {
		assertArrayEquals(new String[] { "34" }, TestData.printedLines(() -> Temp.main(new String[0])));
	}
}
