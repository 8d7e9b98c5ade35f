package edu.emory.mathcs.measures.privacy;

import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Per-tuple probability that a tuple's sensitive value can be inferred from the group it falls in.
 */
public class DisclosureProbability {
	
	/**
	 * Calculates disclosure probability for all uncorrupted tuples in 
	 * <code>tuples</code>, using the leaf groups of <code>tuples</code> 
	 * that overlap each tuple as its equivalence group.
	 * 
	 * OLD IMPLEMENTATION 
	 * 
	 *   
	 * @deprecated 
	 * 
	 * @param tuples
	 * @return a map where a key is a tuple and a value - a probability of the key
	 */
	@Deprecated
	public static Map<Tuple, Double> getDisclosureProbabilities_old(TuplesGroup tuples) {
		Map<Tuple, Double> probs = new HashMap<Tuple, Double>();
		
		List<Tuple> ts = tuples.getTuplesAsList();
		if ( ts == null )
			return probs;
		
		for ( Tuple t : ts ) {
			if ( t.isCorrupted() )
				continue;
			
			probs.put(t, getDisclosureProbability(tuples, t));
		}
		
		return probs;
	} 
	
	/**
	 * Calculates disclosure probability for all uncorrupted tuples in 
	 * <code>tuples</code>.
	 *   
	 * @param tuples
	 * @return a map where a key is a tuple and a value - a probability of the key
	 */

	public static Map<Tuple, Double> getDisclosureProbabilities(TuplesGroup tuples) {
		Map<Tuple, Double> probs = new HashMap<Tuple, Double>();
		
		if ( tuples.hasSubGroups() == false ) {
			// Counts come from uncorrupted tuples only, so the denominator excludes corrupted
			// ones.
			Map<Integer, Integer> value2freq = tuples.getAttributeFrequenciesUncorrupted(TuplesGroup.SENSITIVE);
			int numTuples = 0;
			for ( Integer v : value2freq.values() ) {
				numTuples += v;
			}
			// A leaf with no uncorrupted tuples adds nothing to the map.
			if ( numTuples == 0 )
				return probs;
			
			for ( Tuple t : tuples.getTuples() ) {
				if ( t.isCorrupted() )
					continue;
				
				Integer freq = value2freq.get(t.getSensitiveData());
				// A value missing from the counts gets probability 0.
				if ( freq == null )
					freq = 0;
				// In a leaf with uncorrupted values A, A, B, each A tuple gets 2/3 and the B tuple
				// gets 1/3.
				double probability = ((double)freq.intValue()) / numTuples; 
				probs.put(t, probability);
			}
			
			return probs;			
		} 
		
		// Children are merged with putAll, so a tuple present in both keeps the right child's
		// value.
		probs.putAll(getDisclosureProbabilities(tuples.getLeftChild()));
		probs.putAll(getDisclosureProbabilities(tuples.getRightChild()));
		return probs;
	}
	
	
	private static double getDisclosureProbability(TuplesGroup tuples, Tuple tuple) {
		double probability = 0d;
		
		List<Tuple> equivalenceGroup = getEquivalentUncorruptedTuples(tuples, tuple);
		// If there are no overlapping uncorrupted tuples, this returns NaN instead of dividing by
		// zero.
		if ( equivalenceGroup.size() == 0 )
			return Double.NaN;
		
		// calculate probability
		int freq = 0;
		for ( Tuple t : equivalenceGroup ) {
			// equivalence group doesn't contain corrupted tuples 
			if ( tuple.getSensitiveData() == t.getSensitiveData() ) {
				freq += 1;
			}
		}
		// Share of the equivalence group with the same sensitive value. A tuple is counted once
		// for each overlapping leaf.
		probability = ((double) freq)/equivalenceGroup.size();
		
		return probability;
	}
	
	/**
	 * Returns the uncorrupted tuples of all leaf groups of <code>tuples</code> 
	 * that overlap the given tuple. 
	 * 
	 * @param tuples
	 * @param tuple
	 * @return the equivalence group of <code>tuple</code>
	 */
	private static List<Tuple> getEquivalentUncorruptedTuples(TuplesGroup tuples, Tuple tuple) {
		List<Tuple> equivalenceTuples = new ArrayList<Tuple>();
		
		// An explicit stack visits every leaf without recursion. The visiting order does not
		// change which tuples are collected.
		Stack<TuplesGroup> tg = new Stack<TuplesGroup>();
		tg.push(tuples);
				
		while ( tg.isEmpty() == false ) {			
			// The parameter is reused because the starting group is not needed after the first
			// pop.
			tuples = tg.pop();
			
			if ( tuples.hasSubGroups() ) {
				tg.push(tuples.getLeftChild());
				tg.push(tuples.getRightChild());
			} else {
				if ( tuples.doOverlap(tuple) ) {
					equivalenceTuples.addAll(tuples.getUncorruptedTuplesAsList());
				}
			}
		}
		
		return equivalenceTuples;
	}
}
