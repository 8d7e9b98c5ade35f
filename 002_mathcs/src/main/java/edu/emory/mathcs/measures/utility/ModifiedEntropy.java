/*
 * Scores a tree of tuple groups by a sensitive-value entropy that depends on how many sites a
 * leaf's tuples come from, adding the two children's scores at every inner group. A leaf drawn
 * from several sites sums -(f/s)·ln(f/s) over its sensitive counts f, where s is the total of its
 * site counts. A leaf from one site or none instead earns getMaxEntropyComponent once per distinct
 * sensitive value. Higher scores are better.
 */
package edu.emory.mathcs.measures.utility;

import edu.emory.mathcs.Site;
import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.measures.Measure;

import java.util.Map;

public class ModifiedEntropy implements Measure {
	public static final String NAME = "ModifiedEntropy";

	@Override
	public double getValue(TuplesGroup tuples) {
		double entropy = 0;
		if (tuples.hasSubGroups())
			entropy = getCombinedMeasureValue(getValue(tuples.getLeftChild()), getValue(tuples.getRightChild()));
		else{
			Map<Integer, Integer> uncorruptedFrequencies = tuples.getAttributeFrequenciesUncorrupted(TuplesGroup.SENSITIVE);
			Map<Site, Integer> uncorruptedSitesFrequencies = tuples.getSiteFrequencies();
			if (uncorruptedSitesFrequencies.size() > 1) {
				double sumFreqs = 0;
				for (Integer i : uncorruptedSitesFrequencies.values()) {
					sumFreqs+=i;
				}
				if (sumFreqs==0)
					return Double.NaN;
				for (Integer freq : uncorruptedFrequencies.values()) {
					// Site counts {A: 2, B: 2} and sensitive counts {x: 3, y: 1} give s = 4 and
					// 0.216 + 0.347 ≈ 0.562.
					entropy += getEntropyComponent(freq, sumFreqs);
				}
				return entropy;
			}
			else
				entropy = uncorruptedFrequencies.size() * getMaxEntropyComponent();
		}
		return entropy;
	}

	protected double getEntropyComponent(double value, double sum) {
		if (value==0)
			return Double.NaN;
		return (-value/sum) * Math.log(value/sum);
	}

	// 1/e, the largest value a single entropy component can take
	protected double getMaxEntropyComponent(){
		return 0.36787944117144233;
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
	 * n·(-(1/n)·ln(1/n)) reduces to ln n, for example about 1.10 for n = 3.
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
