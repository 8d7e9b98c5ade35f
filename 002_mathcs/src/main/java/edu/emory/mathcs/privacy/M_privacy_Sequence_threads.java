/*
 * Checks m-privacy along the same sequence of coalition sizes, but tests coalitions in batches of
 * up to numThreads on a fixed thread pool created for each leaf group. Each IsPrivate task builds
 * a new group from the tuples of sites outside its coalition instead of altering the shared group,
 * so tasks of one batch can run side by side. After invokeAll returns, the calling thread reads
 * the results in order and prunes the CombinationsGenerator instances, so only that thread touches
 * them. The static parallelTime collects wall-clock milliseconds spent in isAnonymized.
 */
package edu.emory.mathcs.privacy;

import edu.emory.mathcs.CombinationsGenerator;
import edu.emory.mathcs.Site;
import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A decorator class for Privacy Checks that implement some schedule (sequence)
 * on checking m-privacy, taking a previously defined simpler Privacy checker as an argument.
 */
public class M_privacy_Sequence_threads implements PrivacyChecker {
	
	
	/**
	 * Callable that answers whether a coalition of attacking sites leaves the rest private. It
	 * returns true when every site attacks, asks the checker about the whole group when there is
	 * one site or none, and otherwise checks only the tuples of sites outside the coalition.
	 */
	private class IsPrivate implements Callable<Boolean> {
		private TuplesGroup tuples;
		private Set<Site> attackers;
		private PrivacyChecker checker;
		
		public IsPrivate(TuplesGroup tuples, Set<Site> attackers, PrivacyChecker checker) {
			this.tuples = tuples;
			this.attackers = attackers;
			this.checker = checker;
		}
		@Override
		public Boolean call() throws Exception {
			int numSites = tuples.getSites().size();
			
			if (numSites == attackers.size()) {
				return true;
			}

			if (numSites <= 1) {
				return checker.isAnonymized(tuples);
			}

			Map<Site, List<Tuple>> site2tuples = tuples.getTuplesSplittedToSites();
			// The tuples of non-attacking sites go into a fresh set, and the shared group is only
			// read.
			Set<Tuple> uncorruptedTuples = new HashSet<Tuple>();
			for (Site s: site2tuples.keySet()) {
				if (!attackers.contains(s)) uncorruptedTuples.addAll(site2tuples.get(s));
			}
			TuplesGroup group = new TuplesGroup(uncorruptedTuples);
			return checker.isAnonymized(group);
		}

	}

	/**
	 * Shared by all instances and never reset in this class.
	 */
	public static long parallelTime = 0;
	
	private int m;
	private boolean withAdaptiveOrdering;
	private PrivacyChecker checker;
	private List<Integer> sequenceOfAttackingCoalitions;
	private final int numThreads;
	

	@Deprecated
	public M_privacy_Sequence_threads(PrivacyChecker checker, int m, List<Integer> sequenceOfAttackingCoalitions, boolean withAdaptiveOrdering, int numThreads) {
		this.numThreads = numThreads;
		this.m = m;
		this.checker = checker;
		this.sequenceOfAttackingCoalitions = sequenceOfAttackingCoalitions;
		this.withAdaptiveOrdering = withAdaptiveOrdering;
	}

	@Override
	public double getPrivacyFitness(TuplesGroup tuples) {
		return checker.getPrivacyFitness(tuples);
	}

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
		// Subtracting the start time here and adding the end time below adds this call's elapsed
		// milliseconds. Nested calls for sub-groups add their own time inside the outer call's.
		parallelTime -= Calendar.getInstance().getTimeInMillis();
		boolean isAnonymized = false;
		
		if (tuples.hasSubGroups()) {
			isAnonymized = isAnonymized(tuples.getLeftChild()) && isAnonymized(tuples.getRightChild());
		} else {
			Map<Site, List<Tuple>> site2tuples = tuples.getTuplesSplittedToSites();

			if (site2tuples.size() == 1) {
				isAnonymized = checker.isAnonymized(tuples);
			} else {
				// On an interrupt or a failed task, the trace is printed and the result stays
				// false.
				try {
					isAnonymized = isAnonymized(tuples, site2tuples);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
		}

		parallelTime += Calendar.getInstance().getTimeInMillis();
		return isAnonymized;
	}

	
	private boolean isAnonymized(TuplesGroup tuples, Map<Site, List<Tuple>> site2tuples) throws InterruptedException, ExecutionException {

		List<Site> sites = new ArrayList<Site>(site2tuples.keySet());
		// Caps m at one less than the number of sites; with m = 3 and 3 sites, m becomes 2.
		int m = Math.min(this.m, sites.size()-1);
		
		// A new pool for each leaf group; the return paths below shut it down.
		ExecutorService executor = Executors.newFixedThreadPool(numThreads);
		
		CombinationsGenerator<Site> coalitionsGenerator, revGenerator = null, mCoalitionsChecker;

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
			// Negative entries count back from the number of sites, and each entry is capped at
			// sites minus one. With 5 sites, -1 becomes 4; a value still below zero is skipped.
			if (cardinality < 0) cardinality += sites.size();
			cardinality = Math.min(site2tuples.size() - 1, cardinality);
			if (cardinality < 0) {
				continue;
			}
			// The empty coalition is checked on the calling thread, and its failure already breaks
			// m-privacy. An exception from it is printed, and the entry is skipped.
			if (cardinality == 0) {
				IsPrivate isPrivateThread = new IsPrivate(tuples, new TreeSet<Site>(), checker);
				try {
					if (!isPrivateThread.call()) {// check for m-privacy
						executor.shutdown();
						return false;
					} else {
						continue;
					}
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
			}
			coalitionsGenerator.setCardinality(cardinality);
			revGenerator.setCardinality(cardinality);
			
			while ((coalitionsGenerator.hasNext() || revGenerator.hasNext()) && !mCoalitionsChecker.areThisAndAllNextDecided()) {

				// Takes up to numThreads coalitions per round into a list, so each future can be
				// matched to its coalition by index.
				CombinationsGenerator<Site> generator = (cardinality >= m) ? coalitionsGenerator : revGenerator;
				List<Set<Site>> attackingCombination = new ArrayList<Set<Site>>(numThreads);
				while (attackingCombination.size() < numThreads && generator.hasNext()) {
					attackingCombination.add(generator.next());
				}
				
				List<Callable<Boolean>> threads = new ArrayList<Callable<Boolean>>(numThreads);
				
				for (Set<Site> attackingSites : attackingCombination) {
					threads.add(new IsPrivate(tuples, attackingSites, checker));		
				}

				// invokeAll blocks until every task of the batch is done, so each get below
				// returns at once. The whole batch was drawn before any result pruned the
				// generators, so a coalition may be tested even though an earlier result in the
				// same batch already decides it.
				List<Future<Boolean>> results = executor.invokeAll(threads);

				for (int i = 0; i < threads.size(); i++) {

					Set<Site> attackingSites = attackingCombination.get(i);

					// check for m-privacy
					if (!results.get(i).get()) {
						// Every superset of a failing coalition is treated as failing. At m sites
						// or fewer the group is not m-private.
						coalitionsGenerator.forbidThisAndAllSuper(attackingSites);
						revGenerator.forbidThisAndAllSuper(attackingSites);

						if (cardinality <= m) {
							executor.shutdown();
							return false;
						}

						mCoalitionsChecker.forbidThisAndAllSuper(attackingSites);
					} else {
						// Every subset of a private coalition is treated as private and marked
						// decided in all three generators.
						coalitionsGenerator.forbidThisAndAllSub(attackingSites);
						revGenerator.forbidThisAndAllSub(attackingSites);
						mCoalitionsChecker.forbidThisAndAllSub(attackingSites);
					}
				}
			} // end while
			
			// found that m-privacy is true; accept
			if (mCoalitionsChecker.areThisAndAllNextDecided()) {
				// Every coalition of m sites is decided without a failure, so the remaining sizes
				// are skipped.
				break;
			}
		}
		
		// Reached when no coalition of at most m sites failed along the sequence; the result is
		// then true.
		executor.shutdown();
		return true;
	}
	

	
	
	public void setSequenceOfAttackingCoalitions(
			List<Integer> newSequence) {
		this.sequenceOfAttackingCoalitions = newSequence;
	}

	
	@Override
	public boolean isMonotonic() {
		return checker.isMonotonic();
	}

}
