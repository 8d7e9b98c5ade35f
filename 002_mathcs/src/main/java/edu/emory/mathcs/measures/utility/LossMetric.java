/*
 * Computes a loss score for generalized tuples. For each attribute, the leaves' range widths are
 * weighted by their uncorrupted tuple counts and summed, then divided by the whole group's range
 * width times its uncorrupted count, and the per-attribute results are added. Lower is better, and
 * the upper bound is the attribute count of the first tuple.
 */
package edu.emory.mathcs.measures.utility;

import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.measures.Measure;

public class LossMetric implements Measure {
	public static final String NAME = "LM";

	@Override
	public double getMaxValue(Tuple[] tuples) {
		if (tuples.length==0)
			return Double.NaN;
		return tuples[0].getAttributesNumber();
	}

	@Override
	public double getMinValue(Tuple[] tuples) {
		if (tuples.length==0)
			return Double.NaN;
		return 0;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public double getValue(TuplesGroup tuples) {
		double lm = 0;
		for (int i = 0; i < tuples.getNumAttributes(); i++) {
			lm+=getValue(tuples, i);
		}
		return lm;
	}

	protected double getValue(TuplesGroup tuples, int attributeIndex) {
		double rangeLen = tuples.getAttributeRange(attributeIndex).getMax() - tuples.getAttributeRange(attributeIndex).getMin();
		// An attribute whose range has zero width adds nothing, and this is checked before the
		// tuple count, so an empty group with such a range still gives 0.
		if (rangeLen==0)
			return 0;
		double numTuples = tuples.getNumUncorruptedTuples();
		if (numTuples == 0)
			return Double.NaN;
		// Root range 0..100 with leaves 0..10 (3 tuples) and 50..100 (2 tuples) gives (30 + 100) /
		// (100 · 5) = 0.26.
		return getLM(tuples, attributeIndex) / (rangeLen * numTuples);
	}

	protected double getLM(TuplesGroup tuples, int attributeIndex) {
		double value = 0;
		if (tuples.hasSubGroups())
			value = getCombinedMeasureValue(getLM(tuples.getLeftChild(), attributeIndex), getLM(tuples.getRightChild(), attributeIndex));
		else {
			value = tuples.getAttributeRange(attributeIndex).getMax() - tuples.getAttributeRange(attributeIndex).getMin();
			value*= tuples.getNumUncorruptedTuples();
		}
		return value;
	}

	@Override
	public int compareTo(Measure o) {
		return o.getName().compareTo(getName());
	}

	@Override
	public double getBetterScore(double score1, double score2) {
		return Math.min(score1, score2);
	}

	@Override
	public double getCombinedMeasureValue(double leftValue, double rightValue) {
		return leftValue + rightValue;
	}
}
