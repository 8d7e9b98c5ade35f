/*
 * Tests K-anonymity over a tree of groups: each leaf needs at least k uncorrupted tuples, and an
 * inner group passes only when both children do.
 */
package edu.emory.mathcs.privacy;

import edu.emory.mathcs.TuplesGroup;

/**
 * Check whether the group has K-anonymity
 * */
public class K_anonymity implements PrivacyChecker{

	public final static String NAME = "K_anonymity";
	private int k;
	
	public K_anonymity(int k){
		this.k = k;
	}
	
	@Override
	public boolean isAnonymized(TuplesGroup tuples) {
		boolean isAnonymized = false; 
		if (!tuples.hasSubGroups()){
			isAnonymized = tuples.getNumUncorruptedTuples() >= k;
		}
		else 
			isAnonymized = isAnonymized(tuples.getLeftChild()) && isAnonymized(tuples.getRightChild());

		return isAnonymized;

	}
	
	@Override
	public boolean isMonotonic() {
		return true;
	}

	@Override
	public double getPrivacyFitness(TuplesGroup tuples) {
		double privacyFitness = 0d;
		if (!tuples.hasSubGroups()){
			// Example with k = 5: leaves holding 10 and 4 uncorrupted tuples give min(2.0, 0.8) =
			// 0.8 at their parent, below the pass mark of 1.
			privacyFitness = tuples.getNumUncorruptedTuples() / (double)k;
		}
		else 
			privacyFitness = Math.min(getPrivacyFitness(tuples.getLeftChild()), 
					getPrivacyFitness(tuples.getRightChild()));

		return privacyFitness;

	}

}
