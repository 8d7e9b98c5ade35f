/*
 * A Measure whose every method returns a constant: 0 for each number and comparison, and null for
 * its name.
 */
package edu.emory.mathcs.measures;

import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;

public class MaxValuesRange implements Measure {

	private int i;

	@Override
	public double getBetterScore(double score1, double score2) {
		return 0;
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

	/**
	 * Returning 0 reports this measure as equal to any other in an ordered collection.
	 */
	@Override
	public int compareTo(Measure o) {
		return 0;
	}

}
