package edu.emory.mathcs.privacy;

import edu.emory.mathcs.CombinationsGenerator;
import edu.emory.mathcs.CorruptionAttack;
import edu.emory.mathcs.Site;
import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Check whether a group satisfies M-privacy:
 * even by a collusion (coalition) of M sites, the privacy requirements are satisfied */
public class M_privacy_BIN implements PrivacyChecker {
	
	/** desired collusion level */
	private int m;
	/** if true, use the adaptive ordering of sites (before starting!) */
	private boolean withAdaptiveOrdering;
	
	private PrivacyChecker checker;
	
	/** statistics about number of corrupted tuples, number of attackers, ... involved */
	private HashMap<Integer, Integer> numAttackers2Freq ;
	/**
	 * The statistics maps stay null unless withStats is true. reportCheck then records nothing.
	 */
	private HashMap<Integer, Integer> corruptedTuples2Freq ;
	private HashMap<Integer, Integer> numDefenders2Freq ;
	private HashMap<Integer, Integer> defendedTuples2Freq ;

	
	
	/**
	 * @param checker
	 * @param m: collusion level
	 * @param withAdaptiveOrdering
	 * @param withStats: if true collect statistics for each check
	 */
	public M_privacy_BIN(PrivacyChecker checker, int m, boolean withAdaptiveOrdering, boolean withStats) {
		this.m = m;
		this.checker = checker;
		this.withAdaptiveOrdering = withAdaptiveOrdering;
		if (withStats) {
			corruptedTuples2Freq= new HashMap<>();
			numAttackers2Freq= new HashMap<>();
			numDefenders2Freq= new HashMap<>();
			defendedTuples2Freq= new HashMap<>();
		}
	}
	
	@Override
	public double getPrivacyFitness(TuplesGroup tuples) {
		return checker.getPrivacyFitness(tuples);		
	}

	@Override
	public boolean isAnonymized(TuplesGroup tuples) {
		// A split group is m-private only if both children are.
		if (tuples.hasSubGroups()){
			if (isAnonymized(tuples.getLeftChild()) && isAnonymized(tuples.getRightChild()))
				return true;
			else 
				return false;
		}
		
		/* partition into sites */
		Map<Site, List<Tuple> >site2tuples = tuples.getTuplesSplittedToSites();
		// With one site, no coalition can leave a defender.
		if (site2tuples.size() == 1) // no need to test further, similar to L-diversity, K-anonymity...
			return checker.isAnonymized(tuples); 
				
		return isAnonymized(tuples, site2tuples);
	}

	/**
	 * @param tuples
	 * @param attackers: set of attacking (colluding) sites
	 * @return true iff <tt>tuples</tt> is private when <tt>attackers</tt> attack the defenders
	 */
	private boolean isPrivate(TuplesGroup tuples, Set<Site> attackers) {
		int numSites = tuples.getSites().size();
		// With every site attacking there is no defender left, so this counts as private.
		if (numSites == attackers.size()) // every site attacks: no meaning!
			return true;
		if (numSites <= 1)
			/* not relevant in the multi-sites context: useless corruption! behave as L-diversity or K-anonymity */
			return checker.isAnonymized(tuples);
		
		/* do corruption attack */
		int numCorruptedTuples = CorruptionAttack.corruptSitesTuples(tuples, attackers);
		// Defended tuples are all tuples minus the corrupted ones.
		reportCheck(attackers.size(), numCorruptedTuples, 
				numSites-attackers.size(), tuples.getNumTuples() - numCorruptedTuples);

		// The group is checked while the attackers' tuples are marked corrupted. The checkers
		// count only uncorrupted tuples.
		boolean isAnonymized = checker.isAnonymized(tuples);

		/* undo the corruption */
		int numUncorruptedTuples = CorruptionAttack.uncorruptSitesTuples(tuples, attackers);
		// A mismatch means the group was not restored to its state before the attack, which later
		// coalition checks rely on.
		if (numCorruptedTuples != numUncorruptedTuples)
			throw new IllegalArgumentException("Number of corrupted tuples: "+numCorruptedTuples+", while "
					+ "number of uncorrupted tuples: "+numUncorruptedTuples);

		return isAnonymized;
	}
	
	/**
	 * @param numAttackers
	 * @param corruptedTuples
	 * @param numDefenders
	 * @param defendedTuples
	 */
	private void reportCheck(int numAttackers, int corruptedTuples, int numDefenders, int defendedTuples) {
		if (numAttackers2Freq == null)
			return;

		Integer freq = numAttackers2Freq.get(numAttackers);
		if (freq == null)
			freq = 0;
		numAttackers2Freq.put(numAttackers, freq+1);
		
		freq = corruptedTuples2Freq.get(corruptedTuples);
		if (freq == null)
			freq = 0;
		corruptedTuples2Freq.put(corruptedTuples, freq+1);
		
		freq = numDefenders2Freq.get(numDefenders);
		if (freq == null)
			freq = 0;
		numDefenders2Freq.put(numDefenders, freq+1);
		
		freq = defendedTuples2Freq.get(defendedTuples);
		if (freq == null)
			freq = 0;
		defendedTuples2Freq.put(defendedTuples, freq+1);
		
	}

	/**
	 * Without withStats the maps are null and there is nothing to reset.
	 */
	public void resetStats(){
		if (numAttackers2Freq == null)
			return;
		corruptedTuples2Freq.clear();
		numAttackers2Freq.clear();
		numDefenders2Freq.clear();
		defendedTuples2Freq.clear();
 
	}
	
	/**
	 * Bisects between a lower coalition and a superset of it, using monotonicity. Returns false as
	 * soon as a coalition of at most m sites, smaller than all-but-one, fails.
	 */
	private boolean isAnonymized(TuplesGroup tuples, Map<Site, List<Tuple>> site2tuples) {
		
		/* extract sites and their order */
		List<Site> sites = new ArrayList<Site>(site2tuples.keySet());
		/* at least one defender: else no anonymization needed! */
		int maxNumAttackers = sites.size() - 1;
		/* for sites sets with cardinality smaller than m, privacy must be guaranteed
		 * because for M-privacy, sets with fewer attackers capture the behavior of greater (supersets) */
		int m = Math.min(this.m, maxNumAttackers);
		
		// At least one defender must remain. E.g. 5 sites: the upper bound is 4, and m=6 is
		// lowered to 4.
		int numAttackers = maxNumAttackers;
		
		/* sort checked coalitions according to their potential
		 * sites that disclose most anonymized tuples at last! */
		CombinationsGenerator<Site> revGenerator = null;
		// Sites are sorted once. revGenerator walks the same sites in reverse order.
		if (withAdaptiveOrdering) {
			M_privacy_Sequence.sortSitesForAdaptiveOrdering(sites, site2tuples, checker);
			List<Site> revSites = new ArrayList<Site>(sites);
			Collections.reverse(revSites);
			revGenerator = new CombinationsGenerator<Site>(revSites);
		}
		
		/* the order used for the combinations (without repetition!)
		 * corresponds to the order of the sites above */
		CombinationsGenerator<Site> coalitionsGenerator = new CombinationsGenerator<Site>(sites);
		// Tracks only coalitions of exactly m sites. The loop ends once each is decided through
		// the forbids below.
		CombinationsGenerator<Site> mCoalitionsChecker = new CombinationsGenerator<Site>(sites);
		if (revGenerator == null)
			revGenerator = coalitionsGenerator;

		/* check all coalitions of size at most m */
		mCoalitionsChecker.setCardinality(m);
		/* when returned true for next, then, no lower coalition to check for (re)-anonymization */
		while (!mCoalitionsChecker.areThisAndAllNextDecided()) {
			
			/* divide and conquer approach:
			 * sort the sites (according to magic potential order)
			 * take the currently worst comb as basis
			 * dichotomically scan the combs to find next plausible ones (using monotonicity)
			 * */
			int numMoreAttackers = numAttackers;
			Set<Site> moreAttackers;
			Set<Site> lessAttackers;
			Set<Site> currentAttackers;
			// The lower bound starts at size m and grows until either generator still has an
			// unchecked coalition.
			int numLessAttackers = m;
			coalitionsGenerator.setCardinality(numLessAttackers);
			/* find the first nonempty coalition */
			while (!coalitionsGenerator.hasNext() && !revGenerator.hasNext()){
				numLessAttackers++;
				coalitionsGenerator.setCardinality(numLessAttackers);
				revGenerator.setCardinality(numLessAttackers);
			}
			lessAttackers = (numLessAttackers >= m)? coalitionsGenerator.next() :
				revGenerator.next();
			boolean isAnonymizedForLessAttackers = isPrivate(tuples, lessAttackers);
			// A lower coalition that fails is rejected at once. Otherwise look for a superset of
			// it at the upper size.
			if ((lessAttackers.size() > maxNumAttackers)
					|| isAnonymizedForLessAttackers || 
					(lessAttackers.size()>m))
				moreAttackers=coalitionsGenerator.nextSuperSet(lessAttackers, numMoreAttackers - numLessAttackers);
			else
				return false;

			// No superset of that size contains lessAttackers. Shrink the upper size and take any
			// coalition of it other than lessAttackers.
			while (moreAttackers == null && numAttackers > numLessAttackers) {
				/* the given site is not contained in any superset of <tt>numMoreAttackers</tt> sites */
				numMoreAttackers = --numAttackers;
				coalitionsGenerator.setCardinality(numMoreAttackers);
				revGenerator.setCardinality(numMoreAttackers);
				moreAttackers = (numMoreAttackers >= m)? coalitionsGenerator.next() :
					revGenerator.next();
				if (moreAttackers!= null && moreAttackers.equals(lessAttackers))
					moreAttackers = (numMoreAttackers >= m)? coalitionsGenerator.next() :
						revGenerator.next();
			}

			// The bounds met, so both ends are the same coalition.
			if (numMoreAttackers <= numLessAttackers) 
				moreAttackers = lessAttackers;
			
			boolean isAnonymizedForMoreAttackers = isPrivate(tuples, moreAttackers);
			// Same rejection rule as for the lower coalition.
			if ((moreAttackers.size() < maxNumAttackers) && !isAnonymizedForMoreAttackers 
					&& (moreAttackers.size()<=m))
				return false;
		
			int step = 0;
			currentAttackers = null;
			// Bisect only while the ends disagree and their sizes differ by more than one. E.g.
			// sizes 3 and 7 give step 2, a superset of size 5.
			while ((isAnonymizedForLessAttackers != isAnonymizedForMoreAttackers) && 
					Math.abs(numMoreAttackers - numLessAttackers) > 1) { /* more same level attackers? */
				step = Math.max(1, (numMoreAttackers - numLessAttackers)/2);
				/* compute a superset of <tt>lessAttackers</tt> with <tt>step</tt> more sites,
				 * and check whether the new set (belonging to "the middle") is privacy preserving */
				currentAttackers = (lessAttackers.size() + step >= m)? 
						coalitionsGenerator.nextSuperSet(lessAttackers, step):
						revGenerator.nextSuperSet(lessAttackers, step);
				// No superset at this step: widen it until it would reach the upper size.
				while (currentAttackers == null 
						&& numLessAttackers + step < numMoreAttackers) {
					step++;
					currentAttackers = (lessAttackers.size() + step >= m)? 
							coalitionsGenerator.nextSuperSet(lessAttackers, step):
							revGenerator.nextSuperSet(lessAttackers, step);
				}
				if (numLessAttackers + step >= numMoreAttackers)
					break; // no next middle set!
				boolean isAnonymized = isPrivate(tuples, currentAttackers);
				if ((currentAttackers.size() < maxNumAttackers) && !isAnonymized
						&& (currentAttackers.size() <= m))
					return false;
				
				// A private middle raises the lower end. A failing middle lowers the upper end,
				// and a failing end of at most m sites settles the answer.
				if (isAnonymized) {
					isAnonymizedForLessAttackers = isAnonymized;
					if (isAnonymizedForLessAttackers != isAnonymizedForMoreAttackers) {
						/* raise the level of "lessPrivate" sites */
						lessAttackers = currentAttackers;
						numLessAttackers = currentAttackers.size();
					} else
						break;
				} else {
					isAnonymizedForMoreAttackers = isAnonymized;
					if (isAnonymizedForLessAttackers != isAnonymizedForMoreAttackers) {
						/* lower the level of "morePrivate" sites */
						moreAttackers = currentAttackers;
						numMoreAttackers = currentAttackers.size();
						if (numMoreAttackers <= m)
							return false;
					} else
						break;
				}
			}
			
			/* do not check again this coalition of less attackers and all its subsets */
			coalitionsGenerator.forbidThisAndAllSub(lessAttackers);
			// lessAttackers is private, so by monotonicity its subsets need no check. Coalitions
			// containing moreAttackers are not revisited either.
			revGenerator.forbidThisAndAllSub(lessAttackers);
			mCoalitionsChecker.forbidThisAndAllSub(lessAttackers);
			/* nor this coalition of more attackers and all its supersets */
			coalitionsGenerator.forbidThisAndAllSuper(moreAttackers);
			revGenerator.forbidThisAndAllSuper(moreAttackers);		
			mCoalitionsChecker.forbidThisAndAllSuper(moreAttackers);	
		}
		// Reached only when every m-sized coalition was decided without one failing.
		return true; // only if all coalitions of size at most m are privacy preserving
	}
	
	@Override
	public boolean isMonotonic() {
		// Monotonic exactly when the underlying checker is.
		return checker.isMonotonic();
	}

}
