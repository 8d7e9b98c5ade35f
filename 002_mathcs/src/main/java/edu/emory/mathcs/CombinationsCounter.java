package edu.emory.mathcs;

import edu.emory.mathcs.measures.MeasuresFactory;
import edu.emory.mathcs.measures.utility.Entropy;
import edu.emory.mathcs.privacy.AndCheckers;
import edu.emory.mathcs.privacy.Entropy_L_diversity;
import edu.emory.mathcs.privacy.K_anonymity;
import edu.emory.mathcs.privacy.PrivacyChecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class serves for simulating checking privacy of all combinations of
 * individual sites. The class provides simulation procedures that browse
 * the combinations bottom-up, top-down, by binary search on the number of
 * attackers, and directly on m-sized combinations.
 * 
 * The class operates only with Site objects to make it convenient to involve
 * various complementary algorithms. Nonetheless, when actually checking
 * privacy of a number of sites, the class converts them to TupleGroup objects.
 * 
 * All simulation procedures take two parameters: m and attackers. The former
 * (m) specifies the smallest complementary size, while the latter means 
 * whether we count sizes of adversaries or complementaries.
 *
 */
public class CombinationsCounter {

	/* * * * * * * * * * * * * 
	 *  FIELDS
	 * * * * * * * * * * * * * */
 
	// tuples under consideration
	private final TuplesGroup tuples;
	// sites of the mapping site2tuples
	private final Map<Site, List<Tuple>> site2tuples;
	// frequency of tuples at sites
	private final Map<Site, Integer> site2numTuples;
	// privacy checker
	private final PrivacyChecker checker;
	// whether we use the adaptive ordering or only random ordering
	private boolean withAdaptiveOrdering;

	/* * * * * * * * * * * * * 
	 *  METHODS
	 * * * * * * * * * * * * * */
	
	/**
	 * Create a new instance of the class.
	 * @param group tuples
	 * @param checker the privacy checker
	 */
	public CombinationsCounter(TuplesGroup group, PrivacyChecker checker){
		// The site count used by the simulations comes from site2numTuples, while the ordering and
		// tuple lookup use site2tuples.
		tuples = group;
		this.checker = checker;
		site2tuples = tuples.getTuplesSplittedToSites();
		site2numTuples = tuples.getSiteFrequencies();
		// Adaptive ordering is the default until setAdaptiveOrdering is called.
		withAdaptiveOrdering = true;
	}
	
	/**
	 * Return tuples at the specified sites.
	 * @param sites sites
	 * @return tuples at the specified sites.
	 */
	public TuplesGroup getTuples(Collection<Site> sites){
		List<Tuple> tuples = new ArrayList<Tuple>();
		for (Site s : sites){
			// Every site passed here must be a key of site2tuples. A missing key gives null, and
			// addAll(null) throws NullPointerException.
			tuples.addAll(site2tuples.get(s));
		}
		return new TuplesGroup(tuples);
	}
	
	/**
	 * Utility function to overcome generics.
	 * @param tuples tuples
	 * @return privacy fitness of the specified tuples
	 */
	public double getPrivacyLevel(Collection<Tuple> tuples){
		return checker.getPrivacyFitness(new TuplesGroup(tuples));
	}
	
	/**
	 * True - adaptive ordering (ordering according to privacy fitness),
	 * False - shuffled ordering 
	 * @param value
	 */
	public void setAdaptiveOrdering(boolean value){
		withAdaptiveOrdering = value;
	}
	
	/**
	 * Check adversaries of all sites but one and then adversaries of size m,
	 * without the switch heuristic.
	 * @param m the minimal size of a complementary
	 * @param attackers whether we want to count all records of an adversary or records that are known to an adversary
	 * @return histogram of group sizes (the key is the number of tuples in a checked group, the corresponding value is the number of such checks)
	 */
	public HashMap<Integer, Integer> simulateCheckingWithoutSwitch(int m, boolean attackers){
		// numSites-1 attackers leaves each site as the sole defender in turn. The m-sized
		// attackers are checked after that.
		int numSites = this.site2numTuples.size();
		return simulateChecking(m, new int[] {numSites-1, m}, false, attackers); 
	}
	
	/**
	 * Check adversaries of all sites but one and then adversaries of size m,
	 * with the switch heuristic.
	 * @param m the minimal (and maximal) size of a complementary
	 * @param attackers whether we want to count all records of an adversary or records that are known to an adversary
	 * @return histogram of group sizes (the key is the number of tuples in a checked group, the corresponding value is the number of such checks)
	 */
	public HashMap<Integer, Integer> simulateCheckingWithSwitch(int m, boolean attackers){
		int numSites = this.site2numTuples.size();
		return simulateChecking(m, new int[] { numSites-1, m}, true, attackers); 
	}
	
	/**
	 * With the adaptive ordering, this method returns the sites
	 * sorted by their a priori privacy fitness in an ascending ordering.
	 * Otherwise, this method returns the sites shuffled.
	 * @return ordered sites
	 */
	private List<Site> getSitesSortedByAPrivacyFitness(){
		List<Site> sortedSites = new ArrayList<Site>(site2tuples.size());
		Map<Site, Double> site2privacyFitness = new HashMap<Site, Double>();
		Set<Site> sites = site2tuples.keySet();
		
		// Random order skips the per-site fitness computation altogether, and each call
		// reshuffles.
		if (!withAdaptiveOrdering){
			sortedSites.addAll(sites);
			Collections.shuffle(sortedSites);
			return sortedSites;
		}
		
		for (Site s : sites){
			TuplesGroup group = new TuplesGroup(site2tuples.get(s));
			site2privacyFitness.put(s, checker.getPrivacyFitness(group));
		}
		
		sortedSites.addAll(sites);
		// The anonymous comparator can only capture a final variable, hence the final copy.
		final Map<Site,Double> finalSite2privacyLevel = new HashMap<Site, Double>(site2privacyFitness);		
		Collections.sort(sortedSites, new Comparator<Site>() {
			@Override
			public int compare(Site site0, Site site1) {
				// Ascending by a priori fitness. The difference is reduced to its sign before the
				// int cast, so a gap like 0.3 - 0.7 = -0.4 yields -1 instead of truncating to 0.
				return (int)Math.signum(finalSite2privacyLevel.get(site0) - finalSite2privacyLevel.get(site1));
			}
		});
		return sortedSites;
	}
	
	/**
	 * Simulate checking the anonymity of the specified tuples. The method
	 * systematically browses the adversaries of the specified cardinalities
	 * and stops as soon as the outcome is decided.
	 * @param m minimal (and maximal in some sense) size of a complementary
	 * @param possibleAttackers cardinalities of adversary that are checked
	 * @param withSwitch whether we utilize the switch
	 * @param attackers whether we want to count all records of an adversary or records that are known to an adversary
	 * @return histogram of group sizes (the key is the number of tuples in a checked group, the corresponding value is the number of such checks)
	 */
	private HashMap<Integer, Integer> simulateChecking(int m, int[] possibleAttackers, boolean withSwitch, boolean attackers){
		HashMap<Integer, Integer> groupSize2Freq = new HashMap<Integer, Integer>();
		List<Site> sites = getSitesSortedByAPrivacyFitness();
		
		// generators of combinations
		CombinationsGenerator<Site> generator = new CombinationsGenerator<Site>(sites);
		CombinationsGenerator<Site> checker = new CombinationsGenerator<Site>(sites);
		
		// reversed order of sites for generating combinations from the other end
		List<Site> revSites = new ArrayList<Site>(sites);
		Collections.reverse(revSites);
		CombinationsGenerator<Site> revGenerator = 
				new CombinationsGenerator<Site>(revSites);
		
		// This generator is never iterated. Its areThisAndAllNextDecided() is the stop condition:
		// every combination of exactly m attackers has been forbidden as a sub- or superset of a
		// checked set.
		checker.setCardinality(m);
		// if there is at least one tuple and the whole collection is not anonymized, there is nothing to check
		if (this.tuples.getNumTuples() > 0 && !this.checker.isAnonymized(this.tuples))
			return groupSize2Freq;
		
		// Sites without a frequency entry add 0 to every sum.
		int numAllTuples = sum(this.site2numTuples.keySet());
		
		for (int cardinality : possibleAttackers){
			// All sites attacking leaves no defenders, so it is recorded as a single check. put()
			// overwrites rather than increments. The size is either all records or 0, matching the
			// attackers flag.
			if (cardinality == this.site2numTuples.size()){
				if (attackers)
					groupSize2Freq.put(numAllTuples, 1);
				else
					groupSize2Freq.put(0, 1);				
			}
			else if (cardinality <= 0)
				continue;
			else{				
				generator.setCardinality(cardinality);
				revGenerator.setCardinality(cardinality);
				
				while ((generator.hasNext() || revGenerator.hasNext()) && !checker.areThisAndAllNextDecided()){
					// Cardinalities of at least m take combinations from the ascending-fitness
					// order. Smaller ones take them from the reversed order, which starts with the
					// highest a priori fitness.
					Set<Site> attackingSites = (cardinality >= m)?  generator.next() : revGenerator.next();
					if (attackingSites == null)
						throw new IllegalArgumentException("Generators are not synchronized.");

					// Counts the attackers' records, or with attackers == false the defenders'
					// records. Example: 100 records in total and 30 at the attacking sites gives
					// 70.
					int numTuples = sum(attackingSites);
					if (!attackers)
						numTuples = numAllTuples - numTuples;
					
					if (!groupSize2Freq.containsKey(numTuples))
						groupSize2Freq.put(numTuples, 0);
					int freq = groupSize2Freq.get(numTuples);
					groupSize2Freq.put(numTuples, freq + 1);
					
					// The check is counted in the histogram even when no defender is left. Such a
					// combination is then skipped without changing any generator.
					Set<Site> defenders = new HashSet<Site>(site2numTuples.keySet());
					defenders.removeAll(attackingSites);
					if (defenders.size() == 0){
						continue;
					}
					
					// if anonymized, mark this set and all its subsets as decided and find the next combination
					if (this.checker.isAnonymized(this.getTuples(defenders))){
						generator.forbidThisAndAllSub(attackingSites);
						revGenerator.forbidThisAndAllSub(attackingSites);
						checker.forbidThisAndAllSub(attackingSites);
					}
					else{
						// mark this set and all its supersets as decided in both generators
						generator.forbidThisAndAllSuper(attackingSites);
						revGenerator.forbidThisAndAllSuper(attackingSites);						
						// a non-anonymized complement of an adversary of at most m sites ends the check
						if (cardinality <= m){
							return groupSize2Freq;
						}

						checker.forbidThisAndAllSuper(attackingSites);

						// With the switch, the first failure above m ends this cardinality, and
						// the loop goes on with the next entry of possibleAttackers.
						if (withSwitch)
							break;
					}					
				}
				// stop if all is decided
				if (checker.areThisAndAllNextDecided())
					break;
			}
		}
		return groupSize2Freq; 		
	}
	
	/**
	 * Report to the {@code HashMap} that there is one check instance
	 * that leads to a group of {@code groupSize} size.
	 * @param groupSize2Freq
	 * @param groupSize
	 */
	private void reportPrivacyCheck(HashMap<Integer, Integer> groupSize2Freq, int groupSize){
		if (!groupSize2Freq.containsKey(groupSize))
			groupSize2Freq.put(groupSize, 0);
		groupSize2Freq.put(groupSize, groupSize2Freq.get(groupSize) + 1);
	}

	
	/**
	 * Checks combinations of individual sites by binary search on the number
	 * of attackers. The algorithm simulates binary search performed on the
	 * number of attackers bounded by all sites and m. Binary search is performed
	 * until it finds an adversary that is smaller than a complementary or meets
	 * a non-privacy-preserving combination.
	 * @param m
	 * @param attackers whether we want to count all records of an adversary or records that are known to an adversary
	 * @return histogram of group sizes (the key is the number of tuples in a checked group, the corresponding value is the number of such checks)
	 */
	public HashMap<Integer, Integer> simulateCheckingWithBinaryJumping(int m, boolean attackers){
		HashMap<Integer, Integer> groupSize2Freq = new HashMap<Integer, Integer>();
		List<Site> sites = getSitesSortedByAPrivacyFitness();
		
		// generators of combinations
		CombinationsGenerator<Site> cg = new CombinationsGenerator<Site>(sites);
		CombinationsGenerator<Site> mCombinationsChecker = new CombinationsGenerator<Site>(sites);
		mCombinationsChecker.setCardinality(m);
		
		int maxNumAttackers = this.site2numTuples.size();
		int numAttackers = maxNumAttackers, numMoreAttackers, numLessAttackers;
		int allTuples = this.tuples.getNumTuples();
		
		Set<Site> moreAttackers = null, lessAttackers = null;
		TuplesGroup defendedGroup;
		Set<Site> defenders;
		boolean isAnonymized = false;
		boolean isAnonymizedForLessAttackers = false, isAnonymizedForMoreAttackers = false;
		while (!mCombinationsChecker.areThisAndAllNextDecided()){
			// consider the whole data set with all attackers
			numMoreAttackers = numAttackers;
			// The search bounds the attacker count from above by numAttackers and from below by m.
			// numAttackers starts at the number of sites and only decreases across outer
			// iterations.
			numLessAttackers = m;
			
			// get one combination of m attackers
			cg.setCardinality(m);
			if (!cg.hasNext())
				continue;
			lessAttackers = cg.next();

			int toReport = sum(lessAttackers);
			if (!attackers)
				toReport = allTuples - toReport;
			reportPrivacyCheck(groupSize2Freq, toReport);
			
			// check privacy level of this combination
			defenders = new HashSet<Site>(sites);
			defenders.removeAll(lessAttackers);
			defendedGroup = this.getTuples(defenders);		
			isAnonymizedForLessAttackers = 
					this.checker.isAnonymized(defendedGroup);

			// if the defenders are non-empty and non-anonymized and the number of attackers
			// is less or equal to m, there is no complementary; halt.
			if (defenders.size() > 0 && !isAnonymizedForLessAttackers && lessAttackers.size() <= m)
				return groupSize2Freq;
			
			// get a superset with more attackers (mres is a helper variable)
			int mres = numMoreAttackers - numLessAttackers;
			moreAttackers = cg.nextSuperSet(lessAttackers, mres);
			// With no such superset, the upper bound is lowered by one and any combination of that
			// size is taken instead. A combination equal to lessAttackers is skipped.
			while (moreAttackers == null && numAttackers > m){
				numAttackers--;
				numMoreAttackers = numAttackers;
				cg.setCardinality(numMoreAttackers);
				moreAttackers = cg.next();
				if (moreAttackers.equals(lessAttackers))
					moreAttackers = cg.next();
			}
			// Fallback once numAttackers has reached m: the next combination of the cardinality
			// already set on cg.
			if (moreAttackers == null){
				// no superset found; take the next combination of the current cardinality
				cg.setCardinality(cg.getCardinality());
				moreAttackers = cg.next();				
			}

			toReport = sum(moreAttackers);
			if (!attackers)
				toReport = allTuples - toReport;
			reportPrivacyCheck(groupSize2Freq, toReport);

			// see what the checker thinks about this set
			defenders = new HashSet<Site>(sites);
			defenders.removeAll(moreAttackers);
			defendedGroup = this.getTuples(defenders);
			isAnonymizedForMoreAttackers = this.checker.isAnonymized(defendedGroup);
			if (defenders.size() > 0 && !isAnonymizedForMoreAttackers && moreAttackers.size() <= m)
				return groupSize2Freq;

			// binary search
			int step = 0;
			Set<Site> currentAttackers = null;
			// Bisects only while the two bounds disagree on anonymity and more than one attacker
			// level lies between them.
			while (isAnonymizedForLessAttackers != isAnonymizedForMoreAttackers && Math.abs(numMoreAttackers - numLessAttackers) > 1){
				// Half the gap, at least 1. Example: bounds 3 and 10 give a step of 3, i.e. a
				// superset of 6 attackers.
				step = Math.max(1, (numMoreAttackers - numLessAttackers)/2);
				currentAttackers = cg.nextSuperSet(lessAttackers, step);
				// If no superset of that size is available, the step is widened one site at a time
				// until it reaches the upper bound.
				while (currentAttackers == null && numLessAttackers + step < numMoreAttackers){
					currentAttackers = cg.nextSuperSet(lessAttackers, ++step);
				}
				
				if (numLessAttackers + step >= numMoreAttackers){
					// no level between less attackers and more attackers is left,
					// but they differ in privacy-preservingness --> break
					break;
				}
				
				toReport = sum(currentAttackers);
				if (!attackers)
					toReport = allTuples - toReport;
				reportPrivacyCheck(groupSize2Freq, toReport);

				// see what the checker thinks about this set
				defenders = new HashSet<Site>(sites);
				defenders.removeAll(currentAttackers);
				defendedGroup = this.getTuples(defenders);		
				isAnonymized = this.checker.isAnonymized(defendedGroup);
				if (defenders.size() > 0 && !isAnonymized && currentAttackers.size() <= m)
					return groupSize2Freq;

				// An anonymized midpoint raises the lower bound and a failing one lowers the upper
				// bound. Once both bounds agree, bisection stops.
				if (isAnonymized){					
					isAnonymizedForLessAttackers = isAnonymized;
					if (isAnonymizedForLessAttackers == isAnonymizedForMoreAttackers)
						break;
					lessAttackers = currentAttackers;
					numLessAttackers = lessAttackers.size();
				}
				else{
					isAnonymizedForMoreAttackers = isAnonymized;
					if (isAnonymizedForLessAttackers == isAnonymizedForMoreAttackers)
						break;
					moreAttackers = currentAttackers;
					numMoreAttackers = moreAttackers.size();
					// A failing set of at most m attackers decides the outcome, as in
					// simulateChecking.
					if (numMoreAttackers <= m)
						// we found a new set of the same size or smaller --> a non-anonymized set
						return groupSize2Freq;
				}
			}
			// forbid this and all smaller and bigger sets as complementaries
			cg.forbidThisAndAllSub(lessAttackers);
			mCombinationsChecker.forbidThisAndAllSub(lessAttackers);
			cg.forbidThisAndAllSuper(moreAttackers);
			mCombinationsChecker.forbidThisAndAllSuper(moreAttackers);
		}
		return groupSize2Freq;
	}
		
	/**
	 * Check privacy of complementaries ordered by their number of attackers,
	 * i.e., from a sole adversary to the only one complementary, from the whole
	 * set of all sites as an adversary to a single site as a complementary.
	 * @param m the minimal complementary size
 	 * @param attackers whether we want to count all records of an adversary or records that are known to an adversary
	 * @param inc whether adversaries of increasing size up to m are explored
	 * @param dec whether adversaries of decreasing size are explored (as long as at least m sites remain)
	 * @param mcomb whether m-sized adversaries are explored at the end
	 * @return histogram of group sizes (the key is the number of tuples in a checked group, the corresponding value is the number of such checks)
	 */
	public HashMap<Integer, Integer> simulateBasedOnNumAttackers(int m, boolean attackers, boolean inc, boolean dec, boolean mcomb){
		int numSites = this.site2tuples.size();
		// Holds up to numSites+3 cardinalities. Slots left at 0 are skipped by simulateChecking.
		// Example: 6 sites, m=2, all flags set gives [1,5,2,4,3,2,2,0,0].
		int[] possibleAttackers = new int[numSites + 3];
		
		int i = 0;
		for (int cardinality=1; cardinality<numSites; cardinality++){
			// increasing order of the adversary size, up to m
			if (inc && cardinality <= m)
				possibleAttackers[i++] = cardinality;
			// decreasing order of the adversary size, while at least m sites remain
			if (dec && numSites - cardinality >= m)
				possibleAttackers[i++] = numSites - cardinality;
		}
		
		if (mcomb)
			possibleAttackers[i++] = m;		

		// simulate the checking
		return simulateChecking(m, possibleAttackers, false, attackers); 	
	}
	
	/**
	 * Return sum of frequencies of the specified sites, i.e., the number
	 * of records at those sites.
	 * @param collection sites
	 */
	public int sum(Collection<Site> collection){
		int sum = 0;
		for (Site site: collection){
			Integer numTuples = this.site2numTuples.get(site);
			if (numTuples != null)
				sum += numTuples;
		}
		return sum;
	}
	
	/**
	 * Output number of attackers/complementaries vs. number of such groups.
	 * @param name the prefix for the output of the record.
	 * @param numTuples2freq histogram of group size distribution
	 */
	private static void printStats(String name, HashMap<Integer, Integer> numTuples2freq){
		Set<Integer> keys = numTuples2freq.keySet();
		List<Integer> sortedKeys = new ArrayList<Integer>(keys);
		Collections.sort(sortedKeys);
		
		for (int numTuples : sortedKeys){
			int freq = numTuples2freq.get(numTuples);
			System.out.println(name + "," + numTuples + "," + freq);			
		}			
	}
	
	/**
	 * Merge the histogram into ranges of the specified length; each key is
	 * rounded up to the nearest multiple of the range length.
	 * @param numTuples2freq histogram of group size distribution
	 * @param rangeLength the length of the range.
	 * @return transformed histogram where there are fewer ranges
	 */
	private static HashMap<Integer, Integer> makeStatsGeneral(HashMap<Integer, Integer> numTuples2freq, int rangeLength){
		Set<Integer> keys = numTuples2freq.keySet();
		HashMap<Integer, Integer> range2freq = new HashMap<Integer, Integer>();
		for (Integer key : keys){
			// Each key is rounded up to a multiple of rangeLength. Example: with rangeLength 10,
			// key 23 goes to bucket 30, key 30 stays 30 and key 0 stays 0. Frequencies falling
			// into one bucket are added.
			int generalKey = rangeLength * (int)Math.ceil((double)key/rangeLength);
			if (!range2freq.containsKey(generalKey))
				range2freq.put(generalKey, 0);
			range2freq.put(generalKey, range2freq.get(generalKey) + numTuples2freq.get(key));
		}
		return range2freq;
	}

	/**
	 * Sum all sizes multiplied by their frequencies.
	 * @param numTuples2freq
	 * @return
	 */
	private static long sumWithWeights(HashMap<Integer, Integer> numTuples2freq){
		long sum = 0;
		// A null histogram counts as a weighted sum of 0.
		if (numTuples2freq == null)
			return sum;
		for (Integer key : numTuples2freq.keySet()){
			// Each key is a group size and its value is the number of such checks. Example: {10=2,
			// 40=1} gives 60.
			sum += key * numTuples2freq.get(key);
		}
		return sum;
	}

	/**
	 * Sums all values of the specified collection.
	 * @param s collections of numbers
	 * @return the cumulative sum
	 */
	private static long sumNumbers(Collection<Integer> s){
		long sum = 0;
		for (Integer v : s){
			sum += v;
		}
		return sum;
	}
	
	/**
	 * Lauches different simulations for all types available at the moment.
	 * @param m
	 * @param step
	 * @param name
	 * @param cc
	 */
	private static void simulate(int m, int step, String name, CombinationsCounter cc){
		Set<Integer> keys = new HashSet<Integer>();

		HashMap<Integer, Integer> numTuples2freqINC =
				cc.simulateBasedOnNumAttackers(m, true, true, false, false);
		numTuples2freqINC = makeStatsGeneral(numTuples2freqINC, step);
		keys.addAll(numTuples2freqINC.keySet());
		
		HashMap<Integer, Integer> numTuples2freqDEC =
				cc.simulateBasedOnNumAttackers(m, true, false, true, false);
		numTuples2freqDEC = makeStatsGeneral(numTuples2freqDEC, step);
		keys.addAll(numTuples2freqDEC.keySet());
		
		HashMap<Integer, Integer> numTuples2freqNSWITCH =
				cc.simulateCheckingWithoutSwitch(m, true);
		numTuples2freqNSWITCH = makeStatsGeneral(numTuples2freqNSWITCH, step);
		keys.addAll(numTuples2freqNSWITCH.keySet());
		
		HashMap<Integer, Integer> numTuples2freqSWITCH =
				cc.simulateCheckingWithSwitch(m, true);
		numTuples2freqSWITCH = makeStatsGeneral(numTuples2freqSWITCH, step);
		keys.addAll(numTuples2freqSWITCH.keySet());
		
		HashMap<Integer, Integer> numTuples2freqBIN =
				cc.simulateCheckingWithBinaryJumping(m, true);
		numTuples2freqBIN = makeStatsGeneral(numTuples2freqBIN, step);
		keys.addAll(numTuples2freqBIN.keySet());
		
		HashMap<Integer, Integer> numTuples2freqMCOMB =
				cc.simulateBasedOnNumAttackers(m, true, false, false, true);
		numTuples2freqMCOMB = makeStatsGeneral(numTuples2freqMCOMB, step);
		keys.addAll(numTuples2freqMCOMB.keySet());

		HashMap<Integer, Integer> numTuples2freqINCDECMCOMB =
				cc.simulateBasedOnNumAttackers(m, true, true, true, true);
		numTuples2freqINCDECMCOMB = makeStatsGeneral(numTuples2freqINCDECMCOMB, step);
		keys.addAll(numTuples2freqINCDECMCOMB.keySet());
		
		List<Integer> sortedKeys = new ArrayList<Integer>(keys);
		Collections.sort(sortedKeys);
		
		for (Integer key : sortedKeys){
			// One line per bucket. Columns are bottom-up, top-down, without switch, with switch,
			// binary, direct and combined. A missing bucket prints an empty field to keep the
			// columns aligned.
			System.out.print(name + "," + m + "," + key);
			if (numTuples2freqINC.containsKey(key))
				System.out.print("," + numTuples2freqINC.get(key));
			else
				System.out.print(",");
			if (numTuples2freqDEC.containsKey(key))
				System.out.print("," + numTuples2freqDEC.get(key));
			else
				System.out.print(",");
			if (numTuples2freqNSWITCH.containsKey(key))
				System.out.print("," + numTuples2freqNSWITCH.get(key));
			else
				System.out.print(",");
			if (numTuples2freqSWITCH.containsKey(key))
				System.out.print("," + numTuples2freqSWITCH.get(key));
			else
				System.out.print(",");
			if (numTuples2freqBIN.containsKey(key))
				System.out.print("," + numTuples2freqBIN.get(key));
			else
				System.out.print(",");
			if (numTuples2freqMCOMB.containsKey(key))
				System.out.print("," + numTuples2freqMCOMB.get(key));
			else
				System.out.print(",");
			if (numTuples2freqINCDECMCOMB.containsKey(key))
				System.out.print("," + numTuples2freqINCDECMCOMB.get(key));
			else
				System.out.print(",");
			System.out.println();
		}		
	}

	/**
	 * Prepare the output line for making plots of time/size
	 * complexity of algorithms with/without the adaptive ordering
	 * for different algorithms. The procedure calls a method for each
	 * of algorithms separately and measures execution time, sum of sizes
	 * given to the method (multiplied by the number of groups of that size)
	 * and average group size. Some algorithms are executed twice - 
	 * with and without utilizing the adaptive version.
	 * @param m
	 * @param name
	 * @param cc
	 */
	private static void simulateSumWOAdaptiveOrdering(int m, String name, CombinationsCounter cc){
		long start = 0, end = 0;
		
		cc.setAdaptiveOrdering(true);
		start = Calendar.getInstance().getTimeInMillis();
		HashMap<Integer, Integer> numTuples2freq = cc.simulateBasedOnNumAttackers(m, false, false, true, false);
		end = Calendar.getInstance().getTimeInMillis();
		long sumDEC = sumWithWeights(numTuples2freq);
		long numGroupsDEC = sumNumbers(numTuples2freq.values());
		// An empty histogram gives 0.0/0, so the average is NaN instead of an exception.
		double avgGroupSizeDEC = ((double)sumDEC)/numGroupsDEC;
		long timeDEC = end - start;

		cc.setAdaptiveOrdering(false);
		start = Calendar.getInstance().getTimeInMillis();
		HashMap<Integer, Integer> numTuplesWOAO2freq = 
				cc.simulateBasedOnNumAttackers(m, false, false, true, false);
		end = Calendar.getInstance().getTimeInMillis();
		long sumWOAO = sumWithWeights(numTuplesWOAO2freq);
		long numGroupsWOAO = sumNumbers(numTuplesWOAO2freq.values());
		double avgGroupSizeWOAO = ((double)sumWOAO)/numGroupsWOAO;
		long timeWOAO = end - start;


		cc.setAdaptiveOrdering(true);
		start = Calendar.getInstance().getTimeInMillis();
		HashMap<Integer, Integer> numTuplesBIN2freq = cc.simulateCheckingWithBinaryJumping(m, false);
		end = Calendar.getInstance().getTimeInMillis();
		long sumBIN = sumWithWeights(numTuplesBIN2freq);
		long numGroupsBIN = sumNumbers(numTuplesBIN2freq.values());
		double avgGroupSizeBIN = ((double)sumBIN)/numGroupsBIN;
		long timeBIN = end - start;

		cc.setAdaptiveOrdering(false);
		start = Calendar.getInstance().getTimeInMillis();
		HashMap<Integer, Integer> numTuplesWOAOBIN2freq = cc.simulateCheckingWithBinaryJumping(m, false);
		end = Calendar.getInstance().getTimeInMillis();
		long sumWOAOBIN = sumWithWeights(numTuplesWOAOBIN2freq);
		long numGroupsWOAOBIN = sumNumbers(numTuplesWOAOBIN2freq.values());
		double avgGroupSizeWOAOBIN = ((double)sumWOAOBIN)/numGroupsWOAOBIN;
		long timeWOAOBIN = end - start;

		// Restores the default so later calls on cc see adaptive ordering again.
		cc.setAdaptiveOrdering(true);
		
		System.out.println(name + "," + m + "," 
				+ cc.tuples.getNumUncorruptedTuples() + "," + timeWOAO + "," + timeDEC + "," + timeWOAOBIN + "," + timeBIN 	
				+ "," 
				+ sumWOAO + "," + sumDEC + "," + sumWOAOBIN + "," + sumBIN + "," 
				+ avgGroupSizeWOAO + "," + avgGroupSizeDEC + "," + avgGroupSizeWOAOBIN + "," + avgGroupSizeBIN + ","
				+ numGroupsWOAO + "," + numGroupsDEC + "," + numGroupsWOAOBIN + "," + numGroupsBIN);
	}
	
	/**
	 * Prepare the output line with execution times, the sum and number of groups
	 * and average group size of the bottom-up, top-down, binary and direct checking.
	 * See the method {@code simulateSumWOAdaptiveOrdering(int m, String name, CombinationsCounter cc)}
	 * for further details. The only difference is that this method implicitly
	 * uses the current ordering for the size and time complexity analysis.
	 * @param m
	 * @param name
	 * @param cc
	 */
	private static void simulateSum(int m, String name, CombinationsCounter cc){
		long start = 0, end = 0;

		start = Calendar.getInstance().getTimeInMillis();
		HashMap<Integer, Integer> numTuples2freq =
				cc.simulateBasedOnNumAttackers(m, false, true, false, false);
		end = Calendar.getInstance().getTimeInMillis();
		long sumINC = sumWithWeights(numTuples2freq);
		long numGroupsINC = sumNumbers(numTuples2freq.values());
		double avgGroupSizeINC = ((double)sumINC)/numGroupsINC;
		long timeINC = end - start;
	
		start = Calendar.getInstance().getTimeInMillis();
		numTuples2freq = cc.simulateBasedOnNumAttackers(m, false, false, true, false);
		end = Calendar.getInstance().getTimeInMillis();
		long sumDEC = sumWithWeights(numTuples2freq);
		long numGroupsDEC = sumNumbers(numTuples2freq.values());
		double avgGroupSizeDEC = ((double)sumDEC)/numGroupsDEC;
		long timeDEC = end - start;
	
		start = Calendar.getInstance().getTimeInMillis();
		numTuples2freq = cc.simulateCheckingWithBinaryJumping(m, false);
		end = Calendar.getInstance().getTimeInMillis();
		long sumBIN = sumWithWeights(numTuples2freq);
		long numGroupsBIN = sumNumbers(numTuples2freq.values());
		double avgGroupSizeBIN = ((double)sumBIN)/numGroupsBIN;
		long timeBIN = end - start;
	
		start = Calendar.getInstance().getTimeInMillis();
		numTuples2freq = cc.simulateBasedOnNumAttackers(m, false, false, false, true);
		end = Calendar.getInstance().getTimeInMillis();
		long sumMCOMB = sumWithWeights(numTuples2freq);
		long numGroupsMCOMB = sumNumbers(numTuples2freq.values());
		double avgGroupSizeMCOMB = ((double)sumMCOMB)/numGroupsMCOMB;
		long timeMCOMB = end - start;
		
		System.out.println(name + "," + m + "," 
							+ cc.tuples.getNumUncorruptedTuples() + "," 						
							+ timeINC + "," + timeDEC + "," + timeBIN + "," + timeMCOMB + "," 
							+ sumINC + "," + sumDEC + "," + sumBIN + "," + sumMCOMB + "," 
							+ avgGroupSizeINC + "," + avgGroupSizeDEC + "," + avgGroupSizeBIN + "," + avgGroupSizeMCOMB + "," 
							+ numGroupsINC + "," + numGroupsDEC + "," + numGroupsBIN + "," + numGroupsMCOMB);
	}

	/**
	 * The function prepares one line for the output results file, it launches
	 * the simulations and prints out results. The line is prefixed by the average,
	 * median and overall privacy fitness of the sites.
	 * For other details, see 
	 * {@link #simulateSum(int, String, CombinationsCounter)} and 
	 * {@link #simulateSumWOAdaptiveOrdering(int, String, CombinationsCounter)}.
	 * @param alpha the weight of the l-diversity checker within the combined checker
	 * @param group tuples
	 * @param k_anonymity the k-anonymity checker
	 * @param l_div the l-diversity checker
	 * @param name the prefix of the experiment line
	 * @param withHeader whether the header lines are printed
	 */
	private static void predefinedDistributedRecords(double alpha, TuplesGroup group, K_anonymity k_anonymity, Entropy_L_diversity l_div, String name, boolean withHeader){

		// The combined checker weights k-anonymity by 1-alpha and l-diversity by alpha.
		PrivacyChecker checker = new AndCheckers.AndCheckersBuilder().addChecker(k_anonymity, 1- alpha).addChecker(l_div, alpha)
				.build(name);

		CombinationsCounter cc = new CombinationsCounter(group, checker);
		cc.setAdaptiveOrdering(true);
		Map<Site, List<Tuple>> sites2tuples = group.getTuplesSplittedToSites(true);
		
		double avgPrivacyLevel = 0;
		List<Double> privacyLevels = new ArrayList<Double>();
		int actualNumSites = 0;
		for (Site site : sites2tuples.keySet()){
			List<Tuple> tuples = sites2tuples.get(site);
			// Empty sites are left out of the average and the median.
			if (tuples.size() == 0)
				continue;
			double pl = cc.getPrivacyLevel(tuples);
			avgPrivacyLevel += pl;
			privacyLevels.add(pl);
			actualNumSites++;
		}
		// Needs at least one non-empty site. Otherwise the average is NaN, and the median below
		// calls get(0) on an empty list.
		avgPrivacyLevel /= actualNumSites;
		Collections.sort(privacyLevels);
		// Even count averages the two middle values. Example: [0.1, 0.2, 0.4, 0.9] gives
		// (0.2+0.4)/2 = 0.3. An odd count takes the middle one.
		double median = (actualNumSites%2 == 0)? (privacyLevels.get(actualNumSites/2) + privacyLevels.get(actualNumSites/2 -1))/2 : privacyLevels.get(actualNumSites/2);
		double overallPrivacyLevel = cc.getPrivacyLevel(cc.getTuples(sites2tuples.keySet()).getTuplesAsList());
		// The fitness figures are prefixed so that they land in the first three header columns.
		name = avgPrivacyLevel + "," + median + "," + overallPrivacyLevel + "," + name;
		
		if (withHeader){
			System.out.println("AVG PRIVACY FITNESS,MED PF,OVERALL PF,ALPHA,K,NUM SITES,L,M,NUM TUPLES,TIME,TIME,TIME,TIME,SUM,SUM,SUM,SUM,AVG GROUP SIZE,AVG GROUP SIZE,AVG GROUP SIZE,AVG GROUP SIZE,NUM GROUPS,NUM GROUPS,NUM GROUPS,NUM GROUPS");
			// The header variant must match the simulation chosen below from the same flag.
			if (!cc.withAdaptiveOrdering){
				System.out.println("AVG PRIVACY FITNESS,MED PF,OVERALL PF,ALPHA,K,NUM SITES,L,M,NUM TUPLES,top-down random ordering,top-down,binary random ordering,binary,top-down random ordering,top-down,binary random ordering,binary,top-down random ordering,top-down,binary random ordering,binary,top-down random ordering,top-down,binary random ordering,binary");
			}
			else{
				System.out.println("AVG PRIVACY FITNESS,MED PF,OVERALL PF,ALPHA,K,NUM SITES,L,M,NUM_TUPLES,bottom-up,top-down,binary,direct,bottom-up,top-down,binary,direct,bottom-up,top-down,binary,direct,bottom-up,top-down,binary,direct");
			}
		}
		int m = 5;
		if (!cc.withAdaptiveOrdering){
			// m is capped at one below the number of non-empty sites, so an m-sized attacker set
			// always leaves a defender. Example: 4 sites gives m=3, and 10 sites gives m=5.
			CombinationsCounter.simulateSumWOAdaptiveOrdering(Math.min(actualNumSites-1, m), name, cc);
		}
		else{
			CombinationsCounter.simulateSum(Math.min(actualNumSites-1, m), name, cc);
		}

	}


	/**
	 * Load tuples from the specified file and return distribution of tuples
	 * in sites.
	 * @param fileName file with tuples. The site ID (numeric) is the last column.
	 * @return the {@code List} of tuple frequencies where i'th element corresponds to the number of tuples at site [i]
	 */
	public static List<Integer> readTuplesDistribution(String fileName){
		Map<Integer, Integer> id2freq = new HashMap<Integer, Integer>();
		int maxID = Integer.MIN_VALUE;
		
		try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
			String line;
			while ((line = reader.readLine()) != null){
				// Spaces are stripped before splitting, and the site ID is the last
				// comma-separated field. A non-numeric ID, like a missing file or a read error,
				// reaches the caller.
				String[] attrs = line.replaceAll(" ", "").split(",");
				int site = Integer.parseInt(attrs[attrs.length-1]);
				Integer currentFreq = id2freq.get(site);
				maxID = Math.max(site, maxID);
				if (currentFreq == null)
					currentFreq = 0;
				id2freq.put(site, currentFreq + 1);
			}
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		} catch (NumberFormatException e) {
			throw e;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// An empty file leaves maxID at Integer.MIN_VALUE, and the negative capacity makes the
		// ArrayList constructor throw IllegalArgumentException. Negative IDs are counted but never
		// reach the list.
		List<Integer> freqs = new ArrayList<Integer>(maxID + 1);
		Integer freq = null;
		int sumFreqs = 0;
		// IDs up to the largest one seen but absent from the file get a frequency of 0, so the
		// index equals the site ID.
		for (int i=0; i<=maxID; i++){
			freq = id2freq.get(i);
			if (freq == null)
				freq = 0;
			freqs.add(freq);
			sumFreqs += freq;
		}
		System.out.println("Num tuples: " + sumFreqs);
		return freqs;
	}
	
	/**
	 * Check a fixed number of sites with an increasing number of tuples per site.
	 * For each number of tuples per site, the tuples are sampled from a real data set,
	 * distributed to the sites and saved to a file, unless such a file already exists.
	 * For each such a file we require entropy 9-diversity and 50-anonymity.
	 * @param args distribution type (Uniform or BA), number of sites, maximal number of tuples per site and alpha
	 */
	public static void main(String[] args){
		String filename = args[0];
		int maxNumSites = Integer.parseInt(args[1]);
		int numTuplesPerSite = Integer.parseInt(args[2]);
		double alpha = Double.parseDouble(args[3]);
		
		MeasuresFactory.registerMeasure("Entropy", new Entropy());		
			
		try{
			boolean withHeader = true;
			int maxNumTuplesPerSite = numTuplesPerSite;
			// numTuplesPerSite is reused as the loop counter. Each sample size from numSites up to
			// numSites times the given maximum is run in turn.
			for (numTuplesPerSite=1; numTuplesPerSite<=maxNumTuplesPerSite; numTuplesPerSite++){
				int numSites = maxNumSites;
				int sampleSize = numSites*numTuplesPerSite;
				filename = args[0] + "_n_" + numSites + "_sample_" + sampleSize + "_SGadult.csv";
				// A generated distribution is cached under its file name and read back on later
				// runs, so the random sampling happens only once per file.
				if (!new File(filename).exists()){			
					RawTuples stats = RawTuples.readTuples("SGadult.csv", false);
					if (sampleSize > 0){
						stats.sampleTuples(sampleSize, true);
					}
					if (args[0].equals("BA")){
						stats.randomNodeDistributionUsingBarabasiAlbertModel(numSites, 3, 0);
					}
					else if (args[0].equals("Uniform")){			
						stats.spreadTuplesUniformly(numSites);
					}
					else{
						throw new IllegalArgumentException("Illegal type of the random distribution. Allowed types: Uniform, BA");
					}
					RawTuples.saveTuples(stats.getTuples(), filename, true);
				}
				RawTuples stats = RawTuples.readTuples(filename, true);
				List<Tuple> tuples = new ArrayList<Tuple>();
				// Keeps the first numSites distinct sites in file order and drops the tuples of
				// any further sites.
				Set<Site> chosenSites = new HashSet<Site>(numSites);
				for (Tuple tuple : stats.getTuples()){
					Site s = tuple.getSite();
					if (chosenSites.size() < numSites && !chosenSites.contains(s))
						chosenSites.add(s);
					if (chosenSites.contains(s))
						tuples.add(tuple);
				}
				
				TuplesGroup group = new TuplesGroup(tuples);			
				
				int l = 9;
				int k = 50;	
				// forms of considered privacy criteria
				K_anonymity k_anonymity = new K_anonymity(k);
				Entropy_L_diversity entropy_l_diversity = new Entropy_L_diversity(l);
				String name = alpha + "," + k + "," + numSites + "," + l;
				predefinedDistributedRecords(alpha, group, k_anonymity, entropy_l_diversity, name, withHeader);
				// Only the first experiment line is preceded by the header.
				withHeader = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
