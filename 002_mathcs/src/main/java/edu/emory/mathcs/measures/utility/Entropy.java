/*
 * Scores a tree of tuple groups by the entropy of the sensitive attribute. Each leaf sums
 * -f·ln(f/n) over its uncorrupted sensitive-value counts f, inner groups add their two children,
 * and getValue divides the total by the number of uncorrupted tuples. Higher scores are better,
 * and a leaf with no uncorrupted tuples, or a zero count, yields NaN that spreads through every
 * sum above it.
 */
package edu.emory.mathcs.measures.utility;

import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.measures.Measure;

import java.util.Map;

public class  Entropy implements Measure {
	public static final String NAME = "Entropy";

	@Override
	public double getValue(TuplesGroup tuples) {
		return getEntropy(tuples) / tuples.getNumUncorruptedTuples();
	}

	/**
	 *
	 * If counts for tuples attribute are given, delegate method, else call it recursively.
	 */

	protected double getEntropy(TuplesGroup tuples) {
		double entropy = 0;
		if (!tuples.hasSubGroups()) {
			Map<Integer, Integer> uncorruptedFrequencies = tuples.getAttributeFrequenciesUncorrupted(TuplesGroup.SENSITIVE);
			double sumFreqs = 0;
			for (Integer i : uncorruptedFrequencies.values()) {
				sumFreqs+=i;
			}
			if (sumFreqs==0)
				return Double.NaN;
			// For counts {2, 2}, each component is -2·ln(0.5) ≈ 1.386, so the leaf scores about
			// 2.773.
			for (Integer freq : uncorruptedFrequencies.values()) {
				entropy += getEntropyComponent(freq, sumFreqs);
			}
		}
		else
			entropy = getCombinedMeasureValue(getEntropy(tuples.getLeftChild()), getEntropy(tuples.getRightChild()));

		return entropy;
	}

	protected double getEntropyComponent(double value, double sum) {
		if (value==0)
			return Double.NaN;
		return (-value) * Math.log(value/sum);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public int compareTo(Measure o) {
		return o.getName().compareTo(getName());
	}

	@Override
	public double getBetterScore(double score1, double score2) {
		return Math.max(score1, score2);
	}

	/**
	 * With n tuples each holding its own value, n·(-1·ln(1/n)) gives n·ln n, for example about
	 * 3.30 for n = 3.
	 */
	@Override
	public double getMaxValue(Tuple[] tuples) { // returns the value assuming each element has the same freuqency
		if (tuples.length==0) {
			return Double.NaN;
		} else {
			return tuples.length*getEntropyComponent(1, tuples.length);
		}
	}

	@Override
	public double getMinValue(Tuple[] tuples) {
		if (tuples.length==0)
			return Double.NaN;
		return 0;
	}

	@Override
	public double getCombinedMeasureValue(double leftValue, double rightValue) {
		return leftValue + rightValue;
	}
}
