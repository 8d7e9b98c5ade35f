package edu.emory.mathcs.measures.privacy;

import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.measures.Measure;

import java.util.Map;

/**
 * Highest disclosure probability of any uncorrupted tuple. Lower is better.
 */
public class DisclosureProbabilityMax implements Measure {
	public static final String NAME = "DisclosureProbabilityMax";
	
	public double getBetterScore(double score1, double score2) {
		return Math.min(score1, score2);
	}

	public double getCombinedMeasureValue(double leftValue, double rightValue) {
		// The maximum of the two children equals the maximum over their union. A child without
		// uncorrupted tuples gives NaN and is skipped, as Math.max would return NaN.
		if ( Double.isNaN(leftValue) )
			return rightValue;
		
		if ( Double.isNaN(rightValue) )
			return leftValue;
		
		return Math.max(leftValue, rightValue);
	}

	public double getMaxValue(Tuple[] tuples) {
		return Double.NaN;
	}

	public double getMinValue(Tuple[] tuples) {
		return Double.NaN;
	}

	public String getName() {
		return NAME;
	}

	public double getValue(TuplesGroup tuples) {
		Map<Tuple, Double> probs = DisclosureProbability.getDisclosureProbabilities(tuples);
	
		// NaN means no value has been seen yet. An empty map therefore returns NaN, and the first
		// value always seeds the maximum.
		double max = Double.NaN;
		for ( Double value : probs.values() ) {
			if ( Double.isNaN(max) || max < value ) {
				max = value;
			}
		}
	
		return max;
	}

	public int compareTo(Measure o) {
		return o.getName().compareTo(getName());
	}

}
