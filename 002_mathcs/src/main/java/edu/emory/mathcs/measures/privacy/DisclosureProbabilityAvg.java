/*
 * Averages per-tuple disclosure probabilities. DisclosureProbability.getDisclosureProbabilities
 * gives each uncorrupted tuple the share of its sensitive value among its own leaf's uncorrupted
 * tuples, and getValue takes their mean, lower being better.
 */
package edu.emory.mathcs.measures.privacy;

import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.measures.Measure;

import java.util.Map;

public class DisclosureProbabilityAvg implements Measure {
	public static final String NAME = "DisclosureProbabilityAvg";
	
	public double getBetterScore(double score1, double score2) {
		return Math.min(score1, score2);
	}

	public double getCombinedMeasureValue(double leftValue, double rightValue) {
		return Double.NaN;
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
	
		double sum = 0d;
		for ( Double value : probs.values() ) {
			sum += value;
		}
	
		// With no uncorrupted tuples the map is empty and 0/0 yields NaN.
		return sum/probs.size();
	}

	public int compareTo(Measure o) {
		return o.getName().compareTo(getName());
	}

}
