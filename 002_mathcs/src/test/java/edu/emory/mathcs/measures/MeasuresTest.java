package edu.emory.mathcs.measures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import edu.emory.mathcs.Site;
import edu.emory.mathcs.TestData;
import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.measures.utility.Discernibility;

public class MeasuresTest {

	/**
	 * A group split in two leaves; tuples are (x, y, sensitive value) at sites 0 to 2.
	 * Left leaf, x 1..3, y 10..12: (1,10,1)@0, (2,10,1)@1, (3,12,2)@0.
	 * Right leaf, x 5..9, y 20: (5,20,1)@2, (9,20,3)@2.
	 */
	public static TuplesGroup twoLeaves() {
		Site[] sites = TestData.sites(3);
		List<Tuple> left = Arrays.asList(TestData.tuple(sites[0], 1, 10, 1), TestData.tuple(sites[1], 2, 10, 1),
				TestData.tuple(sites[0], 3, 12, 2));
		List<Tuple> right = Arrays.asList(TestData.tuple(sites[2], 5, 20, 1), TestData.tuple(sites[2], 9, 20, 3));
		return split(left, right);
	}

	/** A group of the tuples of both lists, split in a leaf of each. */
	public static TuplesGroup split(List<Tuple> left, List<Tuple> right) {
		TuplesGroup group = new TuplesGroup(left);
		group.setTuplesGroups(new TuplesGroup(left), new TuplesGroup(right));
		return group;
	}

	@Test
	public void countsSitesAndSensitiveValues() {
		TuplesGroup group = twoLeaves();
		assertEquals(3, new CountSites().getValue(group), 0);
		assertEquals(3, new CountSites().getMaxValue(group.getTuples()), 0);
		assertEquals(Double.NaN, new CountSites().getMaxValue(new Tuple[0]), 0);
		assertEquals(3, new Count_diverse().getValue(group), 0);
		// the smaller site count of the leaves: 2 at the left, 1 at the right
		assertEquals(1, new MinCountSites().getValue(group), 0);

		// a corrupted tuple counts neither its site nor its value
		group.getTuples()[2].setCorrupted(true);
		group.getTuples()[1].setCorrupted(true);
		assertEquals(2, new CountSites().getValue(group), 0);
		assertEquals(2, new Count_diverse().getValue(group), 0);
	}

	@Test
	public void combinesMeasures() {
		TuplesGroup group = twoLeaves();
		// the sorted map of the components finds each weight again only if all measures order alike
		LinearCombinationMeasure sum = new LinearCombinationMeasure.LinearCombinationMeasureBuilder()
				.addMeasure(new Count_diverse(), 1.0).addMeasure(new CountSites(), 0.5)
				.addMeasure(new Discernibility(), 0.1).build("sum");
		assertEquals(3 + 1.5 + 1.3, sum.getValue(group), 1e-9);
		assertEquals(Double.NaN, sum.getMaxValue(new Tuple[0]), 0);

		// MinCountSites 1 in its range 0..3 is a third of the way, which is 2 on 0..6
		assertEquals(2, new NormalizedMeasure("normalized", new MinCountSites(), 0, 6).getValue(group), 1e-9);
		assertEquals(0, new MaxValuesRange().getValue(group), 0);
	}

	@Test
	public void factoryKeepsOneMeasureForEachName() {
		Measure first = new CountSites();
		Measure second = new MinCountSites();
		MeasuresFactory.registerMeasure("measure", first);
		assertSame(first, MeasuresFactory.getMeasure("measure"));
		MeasuresFactory.registerMeasure("measure", second);
		assertSame(second, MeasuresFactory.getMeasure("measure"));
		MeasuresFactory.unregisterMeasure("measure");
		assertNull(MeasuresFactory.getMeasure("measure"));
	}
}
