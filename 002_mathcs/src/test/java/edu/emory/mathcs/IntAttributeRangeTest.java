/*
 * Checks IntAttributeRange: parsing the "min-max" text a group prints, intersecting, reversing,
 * containment, equality, width and widening to hold values.
 */
package edu.emory.mathcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntAttributeRangeTest {

	private static void assertRange(int min, int max, IntAttributeRange range) {
		// Both ends are compared as one string, so a failure shows the whole range.
		assertEquals(min + "-" + max, range.getMin() + "-" + range.getMax());
	}

	@Test
	public void parsesTheRangesAGroupPrints() {
		Site[] sites = TestData.sites(1);
		TuplesGroup group = new TuplesGroup(java.util.Arrays.asList(TestData.tuple(sites[0], -5, 3, -7, 0),
				TestData.tuple(sites[0], -1, 9, -2, 0)));
		// Splitting on "][", "[" and "]" leaves an empty string first, so the three ranges sit at
		// indices 1 to 3.
		String[] printed = group.getStringRanges().split("\\]\\[|\\[|\\]");

		// Negative ends print as "-5--1", so the parser must take the dash after the first number
		// as the separator.
		assertEquals("[-5--1][3-9][-7--2]", group.getStringRanges());
		assertRange(-5, -1, new IntAttributeRange(printed[1]));
		assertRange(3, 9, new IntAttributeRange(printed[2]));
		assertRange(-7, -2, new IntAttributeRange(printed[3]));
		// the empty range Site starts from
		assertRange(Integer.MAX_VALUE, Integer.MIN_VALUE, new IntAttributeRange("2147483647--2147483648"));
	}

	@Test(expected = NumberFormatException.class)
	public void rejectsWhatIsNoRange() {
		new IntAttributeRange("3_7");
	}

	@Test
	public void intersectsAndTellsEmptiness() {
		IntAttributeRange range = new IntAttributeRange(3, 8);

		assertRange(5, 8, range.intersect(new IntAttributeRange(5, 10)));
		assertRange(8, 8, range.intersect(new IntAttributeRange(8, 12)));
		assertFalse(range.intersect(new IntAttributeRange(8, 12)).isEmpty());
		// The range 10-12 misses 3-8, so the intersection comes out with min 10 above max 8.
		IntAttributeRange apart = range.intersect(new IntAttributeRange(10, 12));
		assertTrue(apart.isEmpty());
		// reversed, the empty intersection is the gap between the two ranges
		apart.reverseEnds();
		assertRange(8, 10, apart);
		// Intersecting and reversing the result leave the receiver unchanged.
		assertRange(3, 8, range);

		assertTrue(range.isWithin(3) && range.isWithin(8));
		assertFalse(range.isWithin(2) || range.isWithin(9));
		assertTrue(range.isEqualTo(new IntAttributeRange(3, 8)));
		assertFalse(range.isEqualTo(new IntAttributeRange(3, 9)));
		// getRange is max minus min: 8 - 3 = 5.
		assertEquals(5, range.getRange());
	}

	@Test
	public void widensToHoldValues() {
		// The range starts empty, with min above max, so the first updateFor sets both ends to 4.
		IntAttributeRange range = new IntAttributeRange(Integer.MAX_VALUE, Integer.MIN_VALUE);
		range.updateFor(4);
		assertRange(4, 4, range);
		range.updateFor(-2);
		range.updateFor(1);
		assertRange(-2, 4, range);
		range.setMinMax(0, 1);
		assertRange(0, 1, range);
	}
}
