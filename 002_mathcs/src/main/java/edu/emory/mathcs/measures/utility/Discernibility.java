package edu.emory.mathcs.measures.utility;

import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.measures.Measure;

/**
 * This utility metric checks how many other rows are indistinguishable from this row when using the same k.
 */
public class Discernibility implements Measure {
	public static final String NAME = "Discernibility";

	@Override
	public double getBetterScore(double score1, double score2) {
		return Math.min(score1, score2);
	}

	@Override
	public double getCombinedMeasureValue(double leftValue, double rightValue) {
		return leftValue + rightValue;
	}

	/**
	 * NaN marks that this score has no upper bound.
	 */
	@Override
	public double getMaxValue(Tuple[] tuples) {
		return Double.NaN; // discernibility has not limitation
	}

	@Override
	public double getMinValue(Tuple[] tuples) {
		return Double.NaN; // discernibility has not limitation
	}

	/**
	 * Lower scores are better, so the smaller of the two wins.
	 */
	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Each leaf group costs its size squared, and parents add up their children. For example,
	 * leaves of 3 and 2 tuples give 9 + 4 = 13.
	 */
	@Override
	public double getValue(TuplesGroup tuples) {
		if (tuples.hasSubGroups()){
			return getValue(tuples.getLeftChild()) + getValue(tuples.getRightChild());
		}
		else{
			return tuples.getNumTuples() * tuples.getNumTuples();
		}
	}

	@Override
	public int compareTo(Measure o) {
		return o.getName().compareTo(getName());
	}
}
