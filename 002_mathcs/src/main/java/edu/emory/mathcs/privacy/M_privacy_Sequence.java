/*
 * Decides m-privacy for a tuple group spread over several sites by wrapping another PrivacyChecker
 * and simulating coalitions of attacking sites. isAnonymized recurses through sub-groups. For a
 * leaf with two or more sites, it walks the configured sequence of coalition sizes and draws
 * coalitions from CombinationsGenerator instances, testing each with isPrivate. isPrivate corrupts
 * the attackers' tuples in place, asks the wrapped checker, then restores them, so only one
 * coalition can be tested on a group at a time. Each verdict prunes the generators by subsets or
 * supersets, and a failing coalition of at most m sites ends the search with false.
 */
package edu.emory.mathcs.privacy;

import edu.emory.mathcs.CombinationsGenerator;
import edu.emory.mathcs.CorruptionAttack;
import edu.emory.mathcs.Site;
import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A decorator class for Privacy Checks that implement some schedule (sequence)
 * on checking m-privacy, taking a previously defined simpler Privacy checker as an argument.
 */
public class M_privacy_Sequence implements PrivacyChecker {

	private int m;
	private boolean withAdaptiveOrdering, withSwitch;
	private PrivacyChecker checker;
	private List<Integer> sequenceOfAttackingCoalitions;
	/**
	 * Frequency tables keyed by attacker count, corrupted-tuple count, defender count and
	 * defended-tuple count. All four are null unless stats were requested, so reportCheck and
	 * resetStats test only the first.
	 */
	private HashMap<Integer, Integer> numAttackers2Freq, corruptedTuples2Freq, numDefenders2Freq, defendedTuples2Freq;
	
	public M_privacy_Sequence(PrivacyChecker checker, int m, List<Integer> sequenceOfAttackingCoalitions, boolean withAdaptiveOrdering, boolean withSwitch, boolean withStats) {
		this.m = m;
		this.checker = checker;
		this.sequenceOfAttackingCoalitions = sequenceOfAttackingCoalitions;
		this.withAdaptiveOrdering = withAdaptiveOrdering;
		this.withSwitch = withSwitch;
		if (withStats) {
			corruptedTuples2Freq = new HashMap<Integer, Integer>();
			numAttackers2Freq = new HashMap<Integer, Integer>();
			numDefenders2Freq = new HashMap<Integer, Integer>();
			defendedTuples2Freq = new HashMap<Integer, Integer>();
		}
	}
	
	@Override
	public double getPrivacyFitness(TuplesGroup tuples) {
		return checker.getPrivacyFitness(tuples);
	}

	/**
	 * Sorts sites in place by ascending fitness of each site's own tuples. The comparator returns
	 * signum(f(o0) - f(o1)), so with A at 0.9 and B at 0.2, compare(A, B) is 1 and B comes first.
	 */
	public static void sortSitesForAdaptiveOrdering(List<Site> sites, final Map<Site, List<Tuple>> site2tuples, PrivacyChecker checker) {
		Map<Site, Double> site2privacyLevel = new HashMap<Site, Double>();

		for (Site s: sites) {
			TuplesGroup group = new TuplesGroup(site2tuples.get(s));
			site2privacyLevel.put(s, checker.getPrivacyFitness(group));
		}
		
		// sort sites according to privacy
		final Map<Site, Double> finalSite2privacyLevel = new HashMap<Site, Double>(site2privacyLevel); 
		Collections.sort(sites, new Comparator<Site>() {
			@Override
			public int compare(Site o0, Site o1) {
				return - (int) Math.signum(finalSite2privacyLevel.get(o1) - finalSite2privacyLevel.get(o0));
			}
			
		});
		return;
	}
	@Override
	public boolean isAnonymized(TuplesGroup tuples) {
		boolean isAnonymized = false;
		
		if (tuples.hasSubGroups()) {
			isAnonymized = isAnonymized(tuples.getLeftChild()) && isAnonymized(tuples.getRightChild());
		} else {
			Map<Site, List<Tuple>> site2tuples = tuples.getTuplesSplittedToSites();

			// A group held by one site faces no other site, so the wrapped checker decides alone.
			if (site2tuples.size() == 1) {
				return checker.isAnonymized(tuples);
			}

			isAnonymized = isAnonymized(tuples, site2tuples);
		}

		return isAnonymized;
	}

	private boolean isPrivate(TuplesGroup tuples, Set<Site> attackers) {
		int numCorruptedTuples = 0, numUncorruptedTuples = 0;
		boolean isAnonymized = false;

		int numSites = tuples.getSites().size();
		int numUnattackedSites = numSites - attackers.size();

		// When every site attacks, no tuples are left to defend and the coalition counts as
		// private. This test comes first, so a one-site group attacked by its own site also
		// returns true.
		if (numSites == attackers.size()) {
			return true;
		}

		if (numSites <= 1) {
			return checker.isAnonymized(tuples);
		}

		// Corruption alters the shared group in place. The wrapped checker judges the altered
		// tuples, and the restore below must run before the next coalition is tried.
		numCorruptedTuples = CorruptionAttack.corruptSitesTuples(tuples, attackers);

		reportCheck(attackers.size(), numCorruptedTuples, numUnattackedSites, tuples.getNumTuples()-numCorruptedTuples);

		isAnonymized = checker.isAnonymized(tuples);

		numUncorruptedTuples = CorruptionAttack.uncorruptSitesTuples(tuples, attackers);

		// A mismatch means corruption and restore touched different numbers of tuples. Throwing
		// stops the search rather than going on with a group that may still hold altered tuples.
		if (numCorruptedTuples != numUncorruptedTuples) {
			throw new IllegalArgumentException("Number of corrupted tuples: " + numCorruptedTuples + ", while number of uncorrupted tuples: " + numUncorruptedTuples);
		}
		return isAnonymized;
	}

	private boolean isAnonymized(TuplesGroup tuples, Map<Site, List<Tuple>> site2tuples) {

		List<Site> sites = new ArrayList<Site>(site2tuples.keySet());
		// Caps m at one less than the number of sites, because a coalition of all sites is always
		// judged private; with m = 3 and 3 sites, m becomes 2.
		int m = Math.min(this.m, sites.size()-1);

		CombinationsGenerator<Site> coalitionsGenerator, revGenerator = null, mCoalitionsChecker;

		// With adaptive ordering, the reverse generator walks the fitness-sorted sites backwards.
		// Otherwise it is the same object as coalitionsGenerator, so each forbid call below
		// reaches it twice.
		if (withAdaptiveOrdering) {
			sortSitesForAdaptiveOrdering(sites, site2tuples, checker);
			List<Site> revSites = new ArrayList<Site>(sites);
			Collections.reverse(revSites);
			revGenerator = new CombinationsGenerator<Site>(revSites);
		}

		coalitionsGenerator = new CombinationsGenerator<Site>(sites);
		mCoalitionsChecker = new CombinationsGenerator<Site>(sites);

		if (revGenerator == null) {
			revGenerator = coalitionsGenerator;
		}

		mCoalitionsChecker.setCardinality(m);

		// go through the sequence and check m's at the same time
		for (int cardinality : this.sequenceOfAttackingCoalitions) {
			// Negative entries count back from the number of sites, then every entry is capped at
			// sites minus one. With 5 sites, -1 becomes 4 and 7 becomes 4; a value still below
			// zero, such as -6, is skipped.
			if (cardinality < 0) cardinality += sites.size();
			cardinality = Math.min(site2tuples.size() - 1, cardinality);
			if (cardinality >= 0) {
				//preconditions
				coalitionsGenerator.setCardinality(cardinality);
				revGenerator.setCardinality(cardinality);
			} else {
				continue;
			}
			while ((coalitionsGenerator.hasNext() || revGenerator.hasNext()) && !mCoalitionsChecker.areThisAndAllNextDecided()) {

				// Coalitions of at least m sites come from the forward generator, smaller ones
				// from the reversed one.
				Set<Site> attackingSites = (cardinality >= m) ? coalitionsGenerator.next() : revGenerator.next();

				if (attackingSites == null) {
					// some synchronization problem
					throw new IllegalArgumentException("Generators are not synchronized.");
				}

				// check for m-privacy
				if (isPrivate(tuples, attackingSites)) {
					// The code treats every subset of a private coalition as private too, so they
					// are marked decided in all three generators.
					coalitionsGenerator.forbidThisAndAllSub(attackingSites);
					revGenerator.forbidThisAndAllSub(attackingSites);
					mCoalitionsChecker.forbidThisAndAllSub(attackingSites);
				} else {
					// Every superset of a failing coalition is treated as failing. At m sites or
					// fewer this alone breaks m-privacy.
					coalitionsGenerator.forbidThisAndAllSuper(attackingSites);
					revGenerator.forbidThisAndAllSuper(attackingSites);

					if (cardinality <= m) {
						return false;
					}
					mCoalitionsChecker.forbidThisAndAllSuper(attackingSites);
					// With switching, one failure above m ends this size, and the search moves to
					// the next entry of the sequence.
					if (withSwitch) {
						break;
					}
				}
			} // end while
			
			// found that m-privacy is true; accept
			if (mCoalitionsChecker.areThisAndAllNextDecided()) {
				// A failing coalition of m sites would already have returned false, so every
				// m-coalition here was decided by a private superset.
				return true;
			}
		}

		// Reached when the sequence runs out without a failing coalition of at most m sites. The
		// coalitions of m sites it left undecided are checked here.
		while (mCoalitionsChecker.hasNext()) {
			if (!isPrivate(tuples, mCoalitionsChecker.next())) {
				return false;
			}
		}
		return true;
	}

	
	/**
	 * Adds one to each of the four tables per coalition check; two checks with 2 attackers leave
	 * numAttackers2Freq as {2=2}.
	 */
	private void reportCheck(int numAttackers, int corruptedTuples, int numDefenders, int defendedTuples) {
		if (this.numAttackers2Freq == null) {
			return;
		}
		
		Integer freq = this.numAttackers2Freq.get(numAttackers);
		if (freq == null) freq = 0;
		this.numAttackers2Freq.put(numAttackers, freq+1);

		freq = this.corruptedTuples2Freq.get(corruptedTuples);
		if (freq == null) freq = 0;
		this.corruptedTuples2Freq.put(corruptedTuples, freq+1);

		freq = this.numDefenders2Freq.get(numDefenders);
		if (freq == null) freq = 0;
		this.numDefenders2Freq.put(numDefenders, freq+1);

		freq = this.defendedTuples2Freq.get(defendedTuples);
		if (freq == null) freq = 0;
		this.defendedTuples2Freq.put(defendedTuples, freq+1);		
	}	

	
	
	
	public void setSequenceOfAttackingCoalitions(
			List<Integer> newSequence) {
		this.sequenceOfAttackingCoalitions = newSequence;
	}

	public void resetStats() {
		// stats are only collected when enabled in the constructor
		if (this.numAttackers2Freq == null) {
			return;
		}
		this.corruptedTuples2Freq.clear();
		this.numAttackers2Freq.clear();
		this.numDefenders2Freq.clear();
		this.defendedTuples2Freq.clear();
	}
	
	@Override
	public boolean isMonotonic() {
		return checker.isMonotonic();
	}

}
