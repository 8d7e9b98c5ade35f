package edu.emory.mathcs.privacy;

import edu.emory.mathcs.TuplesGroup;

import java.util.Arrays;

/** Check that the group has M-privacy */
public class M_privacy implements PrivacyChecker {
	
	private M_privacy_BIN mPrivacyBIN; 
	private double threshold;
	private M_privacy_Sequence_threads_pipelining mPrivacyTopDown;
	private PrivacyChecker checker;
	private int m;
	
	/**
	 * @param m: maximum number of colluding sites
	 * @param privacyChecker: underlying privacy checker for which m-privacy is needed
	 * @param threshold: minimum privacy fitness per site from which <code>mPrivacyTopDown</code>
	 *  is used instead of <code>mPrivacyBIN</code>
	 * @param numThreads: number of threads used by <code>mPrivacyTopDown</code>
	 */
	public M_privacy(int m, PrivacyChecker privacyChecker, double threshold, int numThreads) {
		this.mPrivacyBIN = new M_privacy_BIN(privacyChecker, m, true, false);
		this.threshold = threshold;
		this.checker = privacyChecker;
		this.m = m;
		this.mPrivacyTopDown = new M_privacy_Sequence_threads_pipelining(privacyChecker, m, 
				Arrays.asList(m), true, numThreads);
	}
		
	/**
	 * Returns the underlying checker's fitness, not a fitness under any coalition.
	 */
	@Override
	public double getPrivacyFitness(TuplesGroup tuples) {
		return checker.getPrivacyFitness(tuples);		
	}
	
	@Override
	public boolean isAnonymized(TuplesGroup tuples) {
		boolean isAnonymized = false;
		// A single site cannot face colluding sites, so the underlying check alone decides.
		int numSites = tuples.getSites().size();
		if (numSites == 1)
			/* not relevant in the multi-sites context: behave as L-diversity or K-anonymity */
			return checker.isAnonymized(tuples);
		
		// Fitness per site picks the strategy. E.g. fitness 3 over 4 sites gives 0.75; at or above
		// the threshold the top-down checker runs, otherwise the BIN checker runs.
		if (checker.getPrivacyFitness(tuples) / numSites >= this.threshold) {
			
			/* take sequence = m x m x ... x m */
			Integer[] sequenceOfAttackingCoalitions = new Integer[numSites];
			// Every entry is m, so the fill order does not matter.
			for (int i = numSites-1; i >= 0; i--){
				sequenceOfAttackingCoalitions[numSites-i-1] = m;
			}
			// Reset on each call, because the sequence length follows this group's site count.
			mPrivacyTopDown.setSequenceOfAttackingCoalitions(Arrays.asList(sequenceOfAttackingCoalitions));
			isAnonymized = mPrivacyTopDown.isAnonymized(tuples);
		}
		else
			isAnonymized = mPrivacyBIN.isAnonymized(tuples);
		return isAnonymized;
	}

	@Override
	public boolean isMonotonic() {
		return false;
	}

	public PrivacyChecker getPrivacyChecker() {
		return checker;
	}

}
