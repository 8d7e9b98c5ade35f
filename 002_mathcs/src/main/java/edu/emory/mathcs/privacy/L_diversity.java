/*
 * Checks that each leaf group holds at least l distinct sensitive values among its uncorrupted
 * tuples, recursing through both children of an inner group. Fitness is the same count divided by
 * l, taking the minimum over children.
 */
package edu.emory.mathcs.privacy;

import edu.emory.mathcs.TuplesGroup;

/**
 * 
 * L-diversity of all group (combination of non corrupted sites')
 * that maps to group
 */
public class L_diversity implements PrivacyChecker{

	public final static String NAME = "L_diversity";
	
	/** diversity parameter */
	private int l;
	
	public L_diversity(int l) {
		this.l = l;
	}

	@Override
	public boolean isAnonymized(TuplesGroup tuples) {
		boolean isAnonymized = false; 
		if (tuples.hasSubGroups()) {
			isAnonymized = isAnonymized(tuples.getLeftChild()) && isAnonymized(tuples.getRightChild());
		} else {
			// The size of the frequency map is the number of distinct sensitive values, not the
			// number of tuples.
			int numSensitiveAttributes =  tuples.getAttributeFrequenciesUncorrupted(TuplesGroup.SENSITIVE).size();
			isAnonymized = numSensitiveAttributes >= l;
		}
		return isAnonymized; 
	}

	@Override
	public boolean isMonotonic() {
		return false;
	}

	@Override
	public double getPrivacyFitness(TuplesGroup tuples) {
		double privacyLevel = 0d;
		if (!tuples.hasSubGroups()){
			int numSensitiveAttributes = tuples.getAttributeFrequenciesUncorrupted(TuplesGroup.SENSITIVE).size();
			// Example with l = 3: two distinct values give 2/3 ≈ 0.67; the cast to double keeps
			// integer division from yielding 0.
			privacyLevel = (double)numSensitiveAttributes / l;
		}
		else 
			privacyLevel = Math.min(getPrivacyFitness(tuples.getLeftChild()), 
					getPrivacyFitness(tuples.getRightChild()));

		return privacyLevel;
	}

}
