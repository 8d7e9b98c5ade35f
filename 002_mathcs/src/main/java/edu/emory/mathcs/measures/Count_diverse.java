package edu.emory.mathcs.measures;

import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;

/**
 * Value is the number of entries from getAttributeFrequenciesUncorrupted(TuplesGroup.SENSITIVE).
 * Higher is better, and two halves combine by max.
 */
public class Count_diverse implements Measure {

	public static final String NAME = "l_diverse";

	@Override
	public double getBetterScore(double score1, double score2) {
		return Math.max(score1, score2);
	}

	@Override
	public double getCombinedMeasureValue(double leftValue, double rightValue) {
		return Math.max(leftValue, rightValue);
	}

	@Override
	public double getMaxValue(Tuple[] tuples) {
		return Double.NaN;
	}

	@Override
	public double getMinValue(Tuple[] tuples) {
		return 1;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public double getValue(TuplesGroup tuples) {
		return tuples.getAttributeFrequenciesUncorrupted(TuplesGroup.SENSITIVE).size();
	}

	@Override
	public int compareTo(Measure o) {
		// Orders by name in reverse, as the other measures here do.
		return o.getName().compareTo(getName());
	}

}
