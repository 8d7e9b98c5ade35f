/*
 * Measures how far the sensitive-value distribution around each leaf group exceeds a prior,
 * averaged over groups. getValue builds the prior map once, according to the P_PRIOR mode.
 * getValueFromAGroup then walks the group tree from the root. At each leaf it pools the leaf's
 * uncorrupted tuples with those of every overlapping leaf of the whole tree, and sums the positive
 * excess of each value's share over its prior. Internal nodes add their children's sums, and the
 * total is divided by the group count.
 */
package edu.emory.mathcs.measures.privacy;

import edu.emory.mathcs.Tools;
import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.measures.Measure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeltaGrowthAverage implements Measure {
	public static final String NAME = "DeltaGrowthAverage";
	public enum P_PRIOR {ZERO, EQUAL, ALL_DATA_BASED};
	
	protected P_PRIOR p_prior;
	
	public DeltaGrowthAverage(P_PRIOR type) {
		this.p_prior = type;
	}
	
	/**
	 * Lower is better, so the smaller score wins.
	 */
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

		// Keys come from Tools.getValueProbabilities over the sensitive attribute; sensitive
		// values missing from this map are skipped later.
		Map<Integer, Double> p_prior = Tools.getValueProbabilities(tuples, TuplesGroup.SENSITIVE, false);
		
		if ( this.p_prior == P_PRIOR.ZERO ) {
			for ( Integer attrValue : p_prior.keySet() ) {
				p_prior.put(attrValue, 0d);
			}
		}
		
		if ( this.p_prior == P_PRIOR.EQUAL ) {
			for ( Integer attrValue : p_prior.keySet() ) {
				// Each existing key gets one over the key count, and the count does not change, so
				// four values each get 0.25.
				p_prior.put(attrValue, 1d/p_prior.size());
			}
		}
		
		if ( this.p_prior == P_PRIOR.ALL_DATA_BASED ) {
			// do nothing
		}
		
		double value = getValueFromAGroup(tuples, p_prior, tuples);
		
		// Turns the sum over all leaves into an average per group, as counted by
		// countGroups(false).
		return value/tuples.countGroups(false);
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
				if ( prob == null )
					continue;
				
				// Example: 4 pooled tuples with 3 of value a and an EQUAL prior of 0.5 give 0.75 -
				// 0.5 = 0.25; value b at 0.25 - 0.5 is negative and adds nothing.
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

		/**
		 * Compares o's name against this one's, which reverses the usual name order.
		 */
		public int compareTo(Measure o) {
			return o.getName().compareTo(getName());
		}

		public double getCombinedMeasureValue(double leftValue, double rightValue) {
			return leftValue + rightValue;
		}
}
