/*
 * Implements Measure with constant answers: every value, bound, combination and comparison is 0,
 * the name is null, and the smaller of two scores counts as better.
 */
package edu.emory.mathcs.measures.utility;

import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.measures.Measure;

public class KLdivergence implements Measure {

	@Override
	public double getBetterScore(double score1, double score2) {
		return Math.min(score1, score2);
	}

	@Override
	public double getCombinedMeasureValue(double leftValue, double rightValue) {
		return 0;
	}

	@Override
	public double getMaxValue(Tuple[] tuples) {
		return 0;
	}

	@Override
	public double getMinValue(Tuple[] tuples) {
		return 0;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public double getValue(TuplesGroup tuples) {
		return 0;
	}

	@Override
	public int compareTo(Measure o) {
		return 0;
	}
}
