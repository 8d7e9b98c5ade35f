/*
 * Scores a group tree as the exponential of its Entropy score, so zero entropy maps to 1. Higher
 * scores are better, both bounds are reported as 0, and two child values combine by taking the
 * smaller.
 */
package edu.emory.mathcs.measures.utility;

import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.measures.Measure;

public class Entropy_diverse implements Measure {
	public static final String NAME = "Entropy l-diverse";

	@Override
	public double getBetterScore(double score1, double score2) {
		return Math.max(score1, score2);
	}

	@Override
	public double getMaxValue(Tuple[] tuples) {
		return 0; // entropy does not have maximum
	}

	@Override
	public double getMinValue(Tuple[] tuples) {
		return 0;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public double getValue(TuplesGroup tuples) {
		// A fresh Entropy is built on each call, which is harmless because Entropy holds no state.
		Entropy entropy = new Entropy();
		return Math.exp(entropy.getValue(tuples));
	}

	@Override
	public int compareTo(Measure o) {
		return o.getName().compareTo(getName());
	}

	@Override
	public double getCombinedMeasureValue(double leftValue, double rightValue) {
		return Math.min(leftValue, rightValue);
	}
}
