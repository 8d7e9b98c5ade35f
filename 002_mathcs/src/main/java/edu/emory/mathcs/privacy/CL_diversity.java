package edu.emory.mathcs.privacy;

import edu.emory.mathcs.TuplesGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CL_diversity implements PrivacyChecker {

	public static final String NAME = "CL_diversity";

	/* parameters for CL-diversity */
	private int l;
	private double c;
	
	public CL_diversity(int l, double c) {
		this.l = l;
		this.c = c;
	}

	@Override
	public boolean isAnonymized(TuplesGroup tuples) {
		boolean isAnonymized = false; 
		if (tuples.hasSubGroups()) {
			isAnonymized = isAnonymized(tuples.getLeftChild()) && isAnonymized(tuples.getRightChild());
		} else {			
			isAnonymized = isGroupcLdiverse(tuples);
		}
		return isAnonymized; 
	}

	/**
	 * Most frequent value n1 must not exceed c times the sum of frequencies from the l-th most
	 * frequent on. E.g. 5,3,2,1 with l=2, c=2: n_l=6, and 5 <= 12 holds.
	 */
	protected boolean isGroupcLdiverse(TuplesGroup tuples) {
		/* get the frequencies <i, n_i> (of elements i in the group) sorted non-increasingly */
		Map<Integer, Integer> freq = tuples.getAttributeFrequenciesUncorrupted(TuplesGroup.SENSITIVE); 
		List<Integer> sortedFreq = new ArrayList<Integer>(freq.values());
		Collections.sort(sortedFreq);
		Collections.reverse(sortedFreq);
		// Needs at least one value: an empty frequency map makes get(0) throw.
		int n1 = sortedFreq.get(0);
		// l-1 is the zero-based index of the l-th value. If l exceeds the number of values, the
		// sum is 0.
		int n_l = addElementsFrom(l-1, sortedFreq);
		return n1 <= c*n_l;
	}

	/**
	 * @param from: start from this index ("included")
	 * @param sortedFreq
	 * @return sum of the frequencies from index <code>from</code> to the end
	 */
	protected int addElementsFrom(int from, List<Integer> sortedFreq) {
		int n_l = 0;
		for (int i = from; i < sortedFreq.size(); i++)
			n_l += sortedFreq.get(i);
		return n_l;
	}
	
	@Override
	public boolean isMonotonic() {
		return false;
	}

	@Override
	public double getPrivacyFitness(TuplesGroup tuples) {
		double privacyLevel = 0d;
		
		// A split group is only as private as its weakest leaf, hence the minimum over children.
		if (!tuples.hasSubGroups()){
			/* get the frequencies <i, n_i> (of elements i in the group) sorted non-increasingly */
			Map<Integer, Integer> freq = tuples.getAttributeFrequenciesUncorrupted(TuplesGroup.SENSITIVE); 
			List<Integer> sortedFreq = new ArrayList<Integer>(freq.values());
			Collections.sort(sortedFreq);
			Collections.reverse(sortedFreq);
			int n1 = sortedFreq.get(0);
			int n_l = addElementsFrom(l-1, sortedFreq);
			// c*n_l/n1 >= 1 exactly when the leaf check passes. c is a double, so the division is
			// not integer.
			privacyLevel = c*n_l / n1;

		}
		else 
			privacyLevel = Math.min(getPrivacyFitness(tuples.getLeftChild()), 
					getPrivacyFitness(tuples.getRightChild()));

		return privacyLevel;
	}

}
