package edu.emory.mathcs.measures.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import edu.emory.mathcs.Site;
import edu.emory.mathcs.TestData;
import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.measures.MeasuresTest;

/**
 * On MeasuresTest.twoLeaves(): sensitive values 1, 1, 2 at the left leaf and 1, 3 at the right, so
 * the whole group has 1 in 3 of 5 tuples, 2 and 3 in 1 of 5 each.
 */
public class PrivacyMeasuresTest {

	/**
	 * Leaves that overlap at x = 5; tuples are (x, sensitive value): left (1,1), (5,1); right (5,2),
	 * (9,2), (9,2). Each leaf is seen merged with the other: 1 in 2 of 5 tuples, 2 in 3 of 5.
	 */
	private static TuplesGroup overlappingLeaves() {
		Site[] sites = TestData.sites(2);
		return MeasuresTest.split(Arrays.asList(TestData.tuple(sites[0], 1, 1), TestData.tuple(sites[0], 5, 1)),
				Arrays.asList(TestData.tuple(sites[1], 5, 2), TestData.tuple(sites[1], 9, 2),
						TestData.tuple(sites[1], 9, 2)));
	}

	@Test
	public void disclosureProbabilityIsTheShareOfTheTuplesValueInItsLeaf() {
		TuplesGroup group = MeasuresTest.twoLeaves();
		// 2/3, 2/3, 1/3 at the left, 1/2, 1/2 at the right
		assertEquals((2 / 3.0 + 2 / 3.0 + 1 / 3.0 + 1 / 2.0 + 1 / 2.0) / 5, new DisclosureProbabilityAvg().getValue(group), 1e-9);
		assertEquals(2 / 3.0, new DisclosureProbabilityMax().getValue(group), 1e-9);
		// a leaf without uncorrupted tuples has no maximum and leaves the other's
		assertEquals(2 / 3.0, new DisclosureProbabilityMax().getCombinedMeasureValue(Double.NaN, 2 / 3.0), 0);
		assertEquals(2 / 3.0, new DisclosureProbabilityMax().getCombinedMeasureValue(2 / 3.0, Double.NaN), 0);

		Tuple corrupted = group.getTuples()[0];
		corrupted.setCorrupted(true);
		Map<Tuple, Double> probabilities = DisclosureProbability.getDisclosureProbabilities(group);
		assertFalse(probabilities.containsKey(corrupted));
		for (Double probability : probabilities.values())
			assertEquals(0.5, probability, 1e-9);
	}

	@SuppressWarnings("deprecation")
	@Test
	public void oldDisclosureProbabilityMergesTheLeavesThatHoldTheTuple() {
		TuplesGroup group = overlappingLeaves();
		Map<Tuple, Double> probabilities = DisclosureProbability.getDisclosureProbabilities_old(group);
		Tuple[] tuples = group.getTuples();
		assertEquals(1, probabilities.get(tuples[0]), 1e-9);
		assertEquals(2 / 5.0, probabilities.get(tuples[1]), 1e-9);
		assertEquals(3 / 5.0, probabilities.get(tuples[2]), 1e-9);
		// only the right leaf holds x = 9
		assertEquals(1, probabilities.get(tuples[4]), 1e-9);
	}

	@Test
	public void deltaGrowthGroupIsTheWorstLeafsGrowthOverThePrior() {
		TuplesGroup group = MeasuresTest.twoLeaves();
		// left: (2/3 - 3/5) + (1/3 - 1/5) = 0.2; right: 1/2 - 3/5 < 0 adds nothing, 1/2 - 1/5 = 0.3
		assertEquals(0.3, new DeltaGrowthGroup(DeltaGrowthGroup.P_PRIOR.ALL_DATA_BASED).getValue(group), 1e-9);
		// prior 1/3: left 2/3 - 1/3, right 2 * (1/2 - 1/3)
		assertEquals(1 / 3.0, new DeltaGrowthGroup(DeltaGrowthGroup.P_PRIOR.EQUAL).getValue(group), 1e-9);
		assertEquals(1, new DeltaGrowthGroup(DeltaGrowthGroup.P_PRIOR.ZERO).getValue(group), 1e-9);
		// merged leaves: 3/5 - 1/2 for value 2 at each
		assertEquals(0.1, new DeltaGrowthGroup(DeltaGrowthGroup.P_PRIOR.EQUAL).getValue(overlappingLeaves()), 1e-9);
	}

	@Test
	public void deltaGrowthAverageAveragesTheLeaves() {
		TuplesGroup group = MeasuresTest.twoLeaves();
		assertEquals((0.2 + 0.3) / 2, new DeltaGrowthAverage(DeltaGrowthAverage.P_PRIOR.ALL_DATA_BASED).getValue(group), 1e-9);
		assertEquals(1, new DeltaGrowthAverage(DeltaGrowthAverage.P_PRIOR.ZERO).getValue(group), 1e-9);
		assertEquals(0.1, new DeltaGrowthAverage(DeltaGrowthAverage.P_PRIOR.EQUAL).getValue(overlappingLeaves()), 1e-9);
	}

	@Test
	public void deltaGrowthValueIsTheWorstLeafsTopShareOverThePrior() {
		TuplesGroup group = MeasuresTest.twoLeaves();
		// the left leaf's value 1 has 2/3
		assertEquals(2 / 3.0, new DeltaGrowthValue(DeltaGrowthValue.P_PRIOR.ZERO).getValue(group), 1e-9);
		assertEquals(2 / 3.0 - 1 / 3.0, new DeltaGrowthValue(DeltaGrowthValue.P_PRIOR.EQUAL).getValue(group), 1e-9);
		assertEquals(2 / 3.0 - 3 / 5.0, new DeltaGrowthValue(DeltaGrowthValue.P_PRIOR.ALL_DATA_BASED).getValue(group), 1e-9);
		assertEquals(3 / 5.0, new DeltaGrowthValue(DeltaGrowthValue.P_PRIOR.ZERO).getValue(overlappingLeaves()), 1e-9);
	}
}
