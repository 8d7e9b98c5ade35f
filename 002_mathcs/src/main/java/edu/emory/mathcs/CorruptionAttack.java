package edu.emory.mathcs;

import java.util.Set;

/**
 * Simulates a coalition of sites that knows its own tuples: those tuples are marked corrupted, so
 * that the privacy checkers count only the tuples of the other sites.
 */
public class CorruptionAttack {

	/**
	 * Marks corrupted every tuple of the group that lives at one of the sites and is not
	 * corrupted yet.
	 * 
	 * @return the number of tuples marked
	 */
	public static int corruptSitesTuples(TuplesGroup tuples, Set<Site> sites) {
		return setSitesTuplesCorrupted(tuples, sites, true);
	}

	/**
	 * Undoes corruptSitesTuples: clears the flag of every corrupted tuple of the group that lives
	 * at one of the sites.
	 * 
	 * @return the number of tuples restored
	 */
	public static int uncorruptSitesTuples(TuplesGroup tuples, Set<Site> sites) {
		return setSitesTuplesCorrupted(tuples, sites, false);
	}

	private static int setSitesTuplesCorrupted(TuplesGroup tuples, Set<Site> sites, boolean corrupted) {
		int counter = 0;
		for (Tuple t : tuples.getTuples()) {
			if (sites.contains(t.getSite()) && t.isCorrupted() != corrupted) {
				t.setCorrupted(corrupted);
				counter++;
			}
		}
		// the ranges cover only uncorrupted tuples
		tuples.clearAttributeRanges();
		return counter;
	}
}
