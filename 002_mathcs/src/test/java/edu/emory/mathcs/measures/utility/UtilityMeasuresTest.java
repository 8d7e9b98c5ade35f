package edu.emory.mathcs.measures.utility;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import edu.emory.mathcs.Query;
import edu.emory.mathcs.QueryRange;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.measures.LinearCombinationMeasure;
import edu.emory.mathcs.measures.Measure;
import edu.emory.mathcs.measures.MeasuresTest;

/** On MeasuresTest.twoLeaves(): sensitive values 1, 1, 2 at the left leaf and 1, 3 at the right. */
public class UtilityMeasuresTest {

	@Test
	public void discernibilityAddsTheSquaredLeafSizes() {
		assertEquals(9 + 4, new Discernibility().getValue(MeasuresTest.twoLeaves()), 0);
	}

	@Test
	public void entropyIsTheLeafEntropiesPerTuple() {
		TuplesGroup group = MeasuresTest.twoLeaves();
		double left = 2 * Math.log(3 / 2.0) + Math.log(3);
		double right = 2 * Math.log(2);
		assertEquals((left + right) / 5, new Entropy().getValue(group), 1e-9);
		assertEquals(5 * Math.log(5), new Entropy().getMaxValue(group.getTuples()), 1e-9);
		assertEquals(2, new Entropy_diverse().getValue(group.getRightChild()), 1e-9);

		// the corrupted tuple of value 2 leaves one value at the left
		group.getTuples()[2].setCorrupted(true);
		assertEquals(right / 4, new Entropy().getValue(group), 1e-9);
	}

	@Test
	public void modifiedEntropyGivesOneSiteLeavesTheLargestComponents() {
		TuplesGroup group = MeasuresTest.twoLeaves();
		// the left leaf has two sites: its own entropy; the right one has one site: 2 values times 1/e
		double left = -2 / 3.0 * Math.log(2 / 3.0) - 1 / 3.0 * Math.log(1 / 3.0);
		assertEquals(left + 2 / Math.E, new ModifiedEntropy().getValue(group), 1e-9);
		// a measure of its own beside Entropy
		Measure both = new LinearCombinationMeasure.LinearCombinationMeasureBuilder().addMeasure(new Entropy(), 1)
				.addMeasure(new ModifiedEntropy(), 1).build("both");
		assertEquals(new Entropy().getValue(group) + left + 2 / Math.E, both.getValue(group), 1e-9);
		assertEquals(Math.log(5), new ModifiedEntropy().getMaxValue(group.getTuples()), 1e-9);
	}

	@Test
	public void lossMetricIsTheLeafRangesOverTheGroupRange() {
		TuplesGroup group = MeasuresTest.twoLeaves();
		// x: (2 * 3 + 4 * 2) / (8 * 5); y: (2 * 3 + 0 * 2) / (10 * 5)
		assertEquals(14 / 40.0 + 6 / 50.0, new LossMetric().getValue(group), 1e-9);
		assertEquals(2, new LossMetric().getMaxValue(group.getTuples()), 0);
		assertEquals(0, new KLdivergence().getValue(group), 0);
	}

	@Test
	public void queryErrorComparesCountsWithUniformEstimates() {
		TuplesGroup group = MeasuresTest.twoLeaves();
		// exact 4; the left leaf is all inside (3), the right one meets x 1..5 in one point (0)
		Query someX = new Query(new QueryRange(0, 1, 5));
		// exact 0: not counted
		Query noTuple = new Query(new QueryRange(0, 20, 30));
		// exact 3; left: 1 of x's 2 times 2 of y's 2 of 3 tuples, 1.5 rounded to 2; right: its y range is a
		// point, so 0
		Query xAndY = new Query(new QueryRange(0, 2, 7), new QueryRange(1, 10, 20));
		// exact 5: the right leaf is x 5..9 in full, 4 of 4
		Query allX = new Query(new QueryRange(0, 1, 9));

		assertEquals((1 / 5.0 + 1 / 5.0 + 0) / 3,
				new QueryError(Arrays.asList(someX, noTuple, xAndY, allX)).getValue(group), 1e-9);
		assertEquals(Double.NaN, new QueryError(Collections.singletonList(noTuple)).getValue(group), 0);
	}
}
