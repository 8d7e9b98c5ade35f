/*
 * Measures the growth of the largest single-value share of the sensitive attribute over a scalar
 * prior. getPostProbability descends the group tree. At each leaf it pools the leaf's uncorrupted
 * tuples with those of overlapping leaves of the whole tree and takes the highest share any one
 * sensitive value has there. Internal nodes keep the larger of their children's results, and
 * getValue subtracts the prior chosen by P_PRIOR.
 */
package edu.emory.mathcs.measures.privacy;

import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.measures.Measure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DeltaGrowthValue implements Measure {
	public static final String NAME = "DeltaGrowthValue";
	public enum P_PRIOR {ZERO, EQUAL, ALL_DATA_BASED};
	
	protected P_PRIOR p_prior;
	
	public DeltaGrowthValue(P_PRIOR type) {
		this.p_prior = type;
	}
	
	
	public double getMaxValue(Tuple[] tuples) {
		if ( tuples.length == 0 )
			return Double.NaN;
		
		return 1d;
	}

	protected Map<Integer, Integer> getValuesFrequencies(Tuple[] tuples) {
		// TreeMap keyed by the value of attribute TuplesGroup.SENSITIVE, counting its occurrences.
		Map<Integer, Integer> value2freq = new TreeMap<Integer, Integer>();
		for ( Tuple t : tuples ) {
			Integer value = t.getData(TuplesGroup.SENSITIVE);
			Integer freq = value2freq.get(value);
			if ( freq == null ) {
				freq = 0;
			}
			value2freq.put(value, freq+1);
		}
		
		return value2freq;
	}
	
	public double getMinValue(Tuple[] tuples) {
		if ( tuples.length == 0 )
			return Double.NaN;
		
		return 0d;
	}

	public String getName() {
		return NAME;
	}

	public double getValue(TuplesGroup tuples) {		
		// Stays NaN, making the result NaN, only when p_prior is null.
		double p_prior = Double.NaN;
		
		if ( this.p_prior == P_PRIOR.ZERO ) {
			p_prior = 0d;
		}
		
		if ( this.p_prior == P_PRIOR.EQUAL ) {
			// One over the number of distinct sensitive values, e.g. 0.25 for a domain of four.
			p_prior = 1d / tuples.getDomain(TuplesGroup.SENSITIVE, false).size();
		}
		
		if ( this.p_prior == P_PRIOR.ALL_DATA_BASED ) {
			// Largest share of any single sensitive value over all tuples of the root.
			p_prior = getProbability(tuples.getTuples());
		}
		
		return getPostProbability(tuples, tuples) - p_prior;
	}
	
	protected double getPostProbability(TuplesGroup tuples, TuplesGroup allTuples) {
		
		if ( tuples.hasSubGroups() ) {
			return getCombinedMeasureValue(
					getPostProbability(tuples.getLeftChild(), allTuples),
					getPostProbability(tuples.getRightChild(), allTuples));
		}
		
		// get all groups which has an intersection with tuples
		List<TuplesGroup> intersectingGroups = allTuples.getIntersectingLeafGroups(tuples);
		
		// merge all groups and calculate the frequency of sensitive 
		// attribute values in the merged groups
		List<Tuple> ts = new ArrayList<Tuple>();
		ts.addAll(tuples.getUncorruptedTuplesAsList());
		for ( TuplesGroup g : intersectingGroups ) {
			// the leaf itself is one of the intersecting groups and is already added
			if ( g != tuples )
				ts.addAll(g.getUncorruptedTuplesAsList());			
		}
		
		return this.getProbability(ts.toArray(new Tuple[0]));
	}
	
	protected double getProbability(Tuple[] tuples) {
		if ( tuples.length == 0 )
			return Double.NaN;
		
		Map<Integer, Integer> values2freqs = getValuesFrequencies(tuples);
		
		int max = 0;
		int sum = 0;
		for ( Integer freq : values2freqs.values() ) {
			max = Math.max(max, freq);
			sum += freq;
		}
		
		// Example: values 1, 1, 2 give max 2 and sum 3, so 0.667; an empty array returned NaN
		// above.
		return ((double)max)/sum;
	}
	
	public int compareTo(Measure o) {
		return o.getName().compareTo(getName());
	}

	public double getBetterScore(double score1, double score2) {
		return Math.min(score1, score2);
	}
	
	/**
	 * A leaf whose pooled tuples were empty yields NaN. Math.max would spread that NaN, so it is
	 * skipped and the other side is kept.
	 */
	public double getCombinedMeasureValue(double leftValue, double rightValue) {
		if ( Double.isNaN(leftValue) )
			return rightValue;
		
		if ( Double.isNaN(rightValue) )
			return leftValue;
		
		return Math.max(leftValue, rightValue);
	}
}
