package edu.emory.mathcs.measures.privacy;

import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.measures.Measure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Works like DeltaGrowthAverage but reports the worst single leaf instead of an average. Lower is
 * better.
 */
public class DeltaGrowthGroup implements Measure {
	public static final String NAME = "DeltaGrowthGroup";
	public enum P_PRIOR {ZERO, EQUAL, ALL_DATA_BASED};
	protected P_PRIOR p_prior;
	public DeltaGrowthGroup(P_PRIOR type) {
		this.p_prior = type;
	}
	
	public double getBetterScore(double score1, double score2) {
		return Math.min(score1, score2);
	}

	public double getMaxValue(Tuple[] tuples) {
		if ( tuples.length == 0 )
			return Double.NaN;
		
		return 1d;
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
		double numTuples = tuples.getNumTuples();
		
		if ( numTuples == 0 )
			return Double.NaN;
		
		Map<Integer, Double> probs = null;
		
		if ( p_prior == P_PRIOR.ZERO ) {
			// ZERO and EQUAL take their keys from
			// getAttributeValueProbabilities(TuplesGroup.SENSITIVE, false) and overwrite only the
			// values, so the key set is unchanged.
			probs = tuples.getAttributeValueProbabilities(TuplesGroup.SENSITIVE, false);
			for ( Integer attrValue : probs.keySet() ) {
				probs.put(attrValue, 0d);
			}
		}
		
		if ( p_prior == P_PRIOR.EQUAL ) {
			probs = tuples.getAttributeValueProbabilities(TuplesGroup.SENSITIVE, false);
			for ( Integer attrValue : probs.keySet() ) {
				// With 5 distinct values, each prior is 0.2.
				probs.put(attrValue, 1d/probs.size());
			}
		}
		
		if ( p_prior == P_PRIOR.ALL_DATA_BASED ) {
			// Only this mode passes true, and it keeps the computed probabilities as the prior.
			probs = tuples.getAttributeValueProbabilities(TuplesGroup.SENSITIVE, true);
		}
		
		// There is no division here, because the maximum across leaves is already the result.
		return getValueFromAGroup(tuples, probs, tuples);
	}
	
	protected double getValueFromAGroup(TuplesGroup tuples, Map<Integer, Double> probs, TuplesGroup allTuples) {
		double groupOverProbability = 0d;
		
		if ( tuples.hasSubGroups() == false ) {
			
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
			TuplesGroup tg = new TuplesGroup(ts);
			Map<Integer, Integer> freq = tg.getAttributeFrequenciesUncorrupted(TuplesGroup.SENSITIVE);
			int numTuples = tg.getNumTuples();
			
			// count the overprobability
			for ( Integer value : freq.keySet() ) {
				Double prob = probs.get(value); // prior probability of this value
				// Values absent from the prior contribute nothing.
				if ( prob == null )
					continue;
				
				// This is the observed share minus the prior. With a ZERO prior, each leaf sums to
				// the full share of its counted values.
				double overProbability = (((double) freq.get(value).intValue()) / numTuples) - prob;
				if ( overProbability > 0 ) {
					groupOverProbability += overProbability;
				}
			}
			
			return groupOverProbability;
		}
		
		groupOverProbability = 
			getCombinedMeasureValue(
					getValueFromAGroup(tuples.getLeftChild(), probs, allTuples),
					getValueFromAGroup(tuples.getRightChild(), probs, allTuples));
		
		return groupOverProbability;
	}

		public int compareTo(Measure o) {
			return o.getName().compareTo(getName());
		}

		public double getCombinedMeasureValue(double leftValue, double rightValue) {
			// Max keeps the leaf with the largest summed over-probability.
			return Math.max(leftValue, rightValue);
		}
}
