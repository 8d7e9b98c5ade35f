package edu.emory.mathcs.privacy;

import edu.emory.mathcs.TuplesGroup;

/**
 * at least L different sites for every combination of (non-corrupted) sensitive attribute
 * among the non corrupted sites. Call this L1 site diversity
 */
public class L1_site_diversity implements PrivacyChecker{

	public final static String NAME = "L1_site_diversity";
	
	/** diversity parameter */
	private int l;
	
	public L1_site_diversity(int l) {
		this.l = l;
	}

	@Override
	public boolean isAnonymized(TuplesGroup tuples) {
		boolean isAnonymized = false; 
		if (tuples.hasSubGroups()) {
			isAnonymized = isAnonymized(tuples.getLeftChild()) && isAnonymized(tuples.getRightChild());
		} else {
			// Counts distinct sites in the leaf.
			int numSites =  tuples.getSiteFrequencies().size();
			/* only 1 site is OK: else can't split the tuples into sites! */
			isAnonymized = numSites >= l || numSites == 1; 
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
			int numSites = tuples.getSiteFrequencies().size();
			// Ratio of sites to l, e.g. 2 sites with l=4 give 0.5. A single-site leaf is set to 1
			// below, to agree with isAnonymized.
			privacyLevel = (double)numSites / l;
			/* only 1 site is OK: else can't split the tuples into sites! */
			if (numSites == 1)
				privacyLevel = 1;
		}
		else 
			privacyLevel = Math.min(getPrivacyFitness(tuples.getLeftChild()), 
					getPrivacyFitness(tuples.getRightChild()));

		return privacyLevel;
	}

}
