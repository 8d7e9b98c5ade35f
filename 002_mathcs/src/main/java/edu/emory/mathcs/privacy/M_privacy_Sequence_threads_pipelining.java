package edu.emory.mathcs.privacy;

import edu.emory.mathcs.CombinationsGenerator;
import edu.emory.mathcs.Site;
import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.java.util.concurrent.NotifyingBlockingThreadPoolExecutor;

/**
 * A decorator class for Privacy Checks that implement some schedule (sequence)
 * on checking m-privacy, taking a previously defined simpler Privacy checker as an argument.
 */
public class M_privacy_Sequence_threads_pipelining implements PrivacyChecker {
	
	
	/**
	 * The constructor draws the coalition, so the submitting thread advances the generator. run
	 * then writes its outcome into the shared generators from a worker thread, or from the calling
	 * thread for the coalitions of m sites left after the sequence.
	 */
	private class IsPrivate implements Runnable {
		private final TuplesGroup tuples;
		private final Set<Site> attackers;
		private final PrivacyChecker checker;
		private final CombinationsGenerator<Site>[] generators;
		final int m;
		
		public IsPrivate(TuplesGroup tuples, PrivacyChecker checker, CombinationsGenerator<Site> generator, CombinationsGenerator<Site>[] generators, int m) {
			this.tuples = tuples;
			this.checker = checker;

			this.attackers = generator.next();
			
			this.generators = generators;
			this.m = m;
		}
		
		@Override
		public void run() {
			boolean isAnonymized = false;

			int numSites = tuples.getSites().size();
			
			// Every site attacking leaves nothing to protect, so the coalition counts as private.
			if (numSites == attackers.size()) {
				generators[0].forbidThisAndAllSub(attackers);
				generators[1].forbidThisAndAllSub(attackers);
				generators[2].forbidThisAndAllSub(attackers);
				return;
			}

			// Leaves out tuples from attacking sites; the shared group itself is not changed.
			if ( numSites > 1) {
				Set<Tuple> uncorruptedTuples = new HashSet<Tuple>();
				for (Tuple t: tuples.getTuples()) {
					if (!attackers.contains(t.getSite())) uncorruptedTuples.add(t);
				}
				TuplesGroup group = new TuplesGroup(uncorruptedTuples);
				isAnonymized = checker.isAnonymized(group);
			} else {
				isAnonymized = checker.isAnonymized(tuples);
			}

			if (!isAnonymized) {
				generators[0].forbidThisAndAllSuper(attackers);
				generators[1].forbidThisAndAllSuper(attackers);
				generators[2].forbidThisAndAllSuper(attackers);

				// a failure at cardinality <= m marks the whole group as not private; the coalition's
				// own size counts, since the generators may have moved on to another cardinality
				if (attackers.size() <= m) {
					// Forbidding every m-coalition is the failure signal. It stops the submission
					// loop and makes the final check return false.
					generators[2].forbidAllCombinations();
				}
			} else {
				generators[0].forbidThisAndAllSub(attackers);
				generators[1].forbidThisAndAllSub(attackers);
				generators[2].forbidThisAndAllSub(attackers);
			}
		}
		
	}
	
	private int m;
	private boolean withAdaptiveOrdering;
	private PrivacyChecker checker;
	private List<Integer> sequenceOfAttackingCoalitions;
	private final int numThreadsPrivacyChecking;

	public M_privacy_Sequence_threads_pipelining(PrivacyChecker checker, int m, List<Integer> sequenceOfAttackingCoalitions, 
			boolean withAdaptiveOrdering, 
			int numThreadsPrivacyChecking) {
		this.numThreadsPrivacyChecking = numThreadsPrivacyChecking;

		this.m = m;
		this.checker = checker;
		this.sequenceOfAttackingCoalitions = sequenceOfAttackingCoalitions;
		this.withAdaptiveOrdering = withAdaptiveOrdering;
	}

	@Override
	public double getPrivacyFitness(TuplesGroup tuples) {
		return checker.getPrivacyFitness(tuples);
	}

	public static void sortSitesForAdaptiveOrdering(final List<Site> sites, final Map<Site, List<Tuple>> site2tuples, PrivacyChecker checker) {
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

			// With one site there is no coalition to simulate, so the wrapped checker decides
			// alone.
			if (site2tuples.size() == 1) {
				return checker.isAnonymized(tuples);
			}

			// Exceptions are printed, and the result stays false; an interrupt is kept for the caller.
			try {
				isAnonymized = isAnonymized(tuples, site2tuples);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
		
		return isAnonymized;
	}

	
	private boolean isAnonymized(TuplesGroup tuples, Map<Site, List<Tuple>> site2tuples) throws InterruptedException, ExecutionException {

		List<Site> sites = new ArrayList<Site>(site2tuples.keySet());
		// Capped so no coalition holds every site: 3 sites and m = 5 give m = 2.
		int m = Math.min(this.m, sites.size()-1);
		
		NotifyingBlockingThreadPoolExecutor executor = new NotifyingBlockingThreadPoolExecutor(numThreadsPrivacyChecking, 3*numThreadsPrivacyChecking, 30, TimeUnit.SECONDS);	
		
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
		// IsPrivate relies on this order: 0 forward, 1 reversed, 2 the m-coalition checker.
		CombinationsGenerator<Site>[] generators = new CombinationsGenerator[3];
		generators[0] = coalitionsGenerator;
		generators[1] = revGenerator;
		generators[2] = mCoalitionsChecker;

		// go through the sequence and check m's at the same time
		for (int cardinality : this.sequenceOfAttackingCoalitions) {
			if (cardinality < 0) cardinality += sites.size();
			cardinality = Math.min(site2tuples.size() - 1, cardinality);
			if (cardinality >= 0) {
				//preconditions
				coalitionsGenerator.setCardinality(cardinality);
				revGenerator.setCardinality(cardinality);
			} else {
				continue;
			}
			
			// Chosen once per cardinality: forward order from m upward, reversed below m.
			CombinationsGenerator<Site> generator = (cardinality >= m) ? coalitionsGenerator : revGenerator;

			// Running tasks prune the generators while this loop submits, so hasNext and the stop
			// condition can change between iterations. Only the generator drawn from counts: the
			// other one may still hold coalitions whose tasks are pending.
			while (generator.hasNext() && !mCoalitionsChecker.areThisAndAllNextDecided()) {

				executor.submit(new IsPrivate(tuples, checker, generator, generators, m));
			} // end while
			
			// all m-coalitions are decided; stop
			if (mCoalitionsChecker.areThisAndAllNextDecided()) {
				break;
			}
		}
		
		// Waits for every submitted task, 30 seconds at a time, so the verdict below reads the
		// generators once all of them are done.
		executor.shutdown();
		while (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
		}
		// The coalitions of m sites that the sequence left undecided are checked here, until one
		// fails.
		while (mCoalitionsChecker.hasNext() && !mCoalitionsChecker.areAllAllCombinationsForbidden()) {
			new IsPrivate(tuples, checker, mCoalitionsChecker, generators, m).run();
		}
		// True once the m-checker has no combination left, which forbidAllCombinations sets after
		// a failure at most m.
		if (mCoalitionsChecker.areAllAllCombinationsForbidden()) {
			return false;
		}
		return true;
	}
	

	
	
	public void setSequenceOfAttackingCoalitions(List<Integer> newSequence) {
		this.sequenceOfAttackingCoalitions = newSequence;
	}

	
	@Override
	public boolean isMonotonic() {
		return checker.isMonotonic();
	}

}
