/*
 * Requires every leaf group to contain tuples from at least l distinct sites, and inner groups
 * pass only when both children do. Fitness divides the site count by l and takes the minimum over
 * children, so it is at least 1 exactly when the check passes.
 */
package edu.emory.mathcs.privacy;

import edu.emory.mathcs.TuplesGroup;

/**
 * at least <code>l</code> different sites in a partition 
 */
public class L_site_diversity implements PrivacyChecker{

	public final static String NAME = "L_site_diversity";
	
	/** diversity parameter */
	private int l;
	
	public L_site_diversity(int l) {
		this.l = l;
	}

	@Override
	public boolean isAnonymized(TuplesGroup tuples) {
		boolean isAnonymized = false; 
		if (tuples.hasSubGroups()) {
			isAnonymized = isAnonymized(tuples.getLeftChild()) && isAnonymized(tuples.getRightChild());
		} else {
			int numSites =  tuples.getSiteFrequencies().size();
			isAnonymized = numSites >= l;
		}
		return isAnonymized; 
	}

	@Override
	public boolean isMonotonic() {
		return true;
	}

	@Override
	public double getPrivacyFitness(TuplesGroup tuples) {
		double privacyLevel = 0d;
		if (!tuples.hasSubGroups()){
			// Counts distinct sites through the size of the site frequency map; e.g. 3 sites with
			// l = 2 give a fitness of 1.5.
			int numSites = tuples.getSiteFrequencies().size();
			privacyLevel = (double)numSites / l;
		}
		else 
			privacyLevel = Math.min(getPrivacyFitness(tuples.getLeftChild()), 
					getPrivacyFitness(tuples.getRightChild()));

		return privacyLevel;
	}

}
