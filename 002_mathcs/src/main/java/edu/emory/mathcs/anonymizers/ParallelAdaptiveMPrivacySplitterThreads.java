/*
 * Splits a tuple group into a binary tree of subgroups using a thread pool. rawSplitGroup puts the
 * root group on a shared queue and keeps submitting GroupSplitTask instances while the queue holds
 * groups or a task is still counted as running. A semaphore gives one permit per queued group, so
 * each task blocks until a group is ready. Each task tries a median split on every attribute and
 * one split by whole sites. It keeps the candidates whose two halves both pass the combined
 * checker, picks the one whose weaker half has the highest fitness, links the halves to the parent
 * and queues them. Timing and split counters are updated through synchronized methods.
 */
package edu.emory.mathcs.anonymizers;

import edu.emory.mathcs.Site;
import edu.emory.mathcs.Tools;
import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.privacy.AndCheckers;
import edu.emory.mathcs.privacy.K_anonymity;
import edu.emory.mathcs.privacy.PrivacyChecker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.java.util.concurrent.NotifyingBlockingThreadPoolExecutor;

public class ParallelAdaptiveMPrivacySplitterThreads implements Anonymizer {

	/**
	 * Minimum group size. It sets the leaf cutoff (twice this value), the minimum passed to
	 * TuplesGroup.split and the k of the K_anonymity part of getPrivacyChecker.
	 */
	private int minNumTuplesInGroup;
	private PrivacyChecker checker;
	/**
	 * Counts splits whose two halves both passed the checker, against all splits attempted
	 * (attribute and site splits). Their ratio is returned by getLastPrivateSplitEfficiency.
	 */
	private long lastPrivateSplitsNum;
	private long lastSplitsNum;

	private final int numThreadsSplitting;
	private long splittingTime;

	private long checkingTime;

	/**
	 * Number of tasks that have acquired a permit and not yet finished. The submit loop in
	 * rawSplitGroup keeps going while this is above zero, because such a task may still queue two
	 * children.
	 */
	private int runningSplits;

	/**
	 * Replaced at the start of every rawSplitGroup run, so tasks of one run share a single
	 * semaphore.
	 */
	private Semaphore semaphore;

	private enum SPLIT_SITE {
		SORT_VALUES
	};

	public ParallelAdaptiveMPrivacySplitterThreads(int minNumTuplesInGroup,
			PrivacyChecker checker, int numThreadsSplitting) {
		this.minNumTuplesInGroup = minNumTuplesInGroup;
		this.checker = checker;
		lastPrivateSplitsNum = 0;
		lastSplitsNum = 0;
		splittingTime = 0;
		checkingTime = 0;
		this.numThreadsSplitting = numThreadsSplitting;
		runningSplits = 0;
	}

	public synchronized void addSplittingTime(long splittingTime) {
		this.splittingTime += splittingTime;
	}

	public long getSplittingTime() {
		return splittingTime;
	}

	public synchronized void addRunningSplit() {
		runningSplits++;
	}

	public synchronized void removeRunningSplit() {
		runningSplits--;
	}

	public synchronized long getCheckingTime() {
		return checkingTime;
	}

	/**
	 * Builds the whole tree first, and only then lets TuplesGroup.reduceRedundantGroups process
	 * it.
	 */
	public void splitGroup(TuplesGroup group) {
		rawSplitGroup(group);
		group.reduceRedundantGroups();
	}

	private void rawSplitGroup(TuplesGroup group) {
		// Starts at minus the start time, so adding the end time later leaves the elapsed
		// milliseconds.
		long total_time = -Calendar.getInstance().getTimeInMillis();

		int numAttributes = group.getNumAttributes();
		// Starts with one permit to match the single root group queued below, on every run.
		this.semaphore = new Semaphore(1);

		NotifyingBlockingThreadPoolExecutor exec = new NotifyingBlockingThreadPoolExecutor(
				numThreadsSplitting, 2 * numThreadsSplitting, 30,
				TimeUnit.SECONDS);
		BlockingQueue<TuplesGroup> groupsToConsider = new LinkedBlockingQueue<TuplesGroup>();
		groupsToConsider.add(group);
		{
			// Submits one task per pass, and each task consumes at most one group. Extra tasks
			// wait in acuireSemaphore until a permit is released for a new group or the final mass
			// release.
			do {
				exec.submit(new GroupSplitTask(groupsToConsider, numAttributes,
						this, minNumTuplesInGroup));
			} while (groupsToConsider.size() > 0 || getRunnigSplits() > 0);
		}
		// After shutdown, the huge release lets every task still blocked on the semaphore run,
		// find an empty queue and return.
		exec.shutdown();
		// wake up every task still waiting for a group
		semaphore.release(Integer.MAX_VALUE);

		try {
			// If the tasks don't finish within 10 seconds, the method only prints a message and
			// records the time anyway.
			if (!exec.awaitTermination(10, TimeUnit.SECONDS))
				System.err.println("Timeout!");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		total_time += Calendar.getInstance().getTimeInMillis();
		addSplittingTime(total_time);
	}

	private synchronized int getRunnigSplits() {
		return runningSplits;
	}

	public double getLastPrivateSplitEfficiency() {
		// Before any split both counters are 0, and 0.0 / 0 yields NaN.
		return (double) lastPrivateSplitsNum / lastSplitsNum;
	}

	public synchronized void incrementLastPrivateSplitsNum() {
		lastPrivateSplitsNum++;
	}

	public synchronized void incrementLastSplitsNum() {
		lastSplitsNum++;
	}

	@Override
	public String getOutFileName() {
		return "KAttributeMondrian";
	}

	/**
	 * Each run handles at most one queued group: it picks the best private split, or leaves the
	 * group as a leaf.
	 */
	private class GroupSplitTask implements Runnable {

		private BlockingQueue<TuplesGroup> groupsToConsider;
		private final int numAttributes;
		private final int minNumTuplesInGroup;
		private final ParallelAdaptiveMPrivacySplitterThreads anonymizer;

		public GroupSplitTask(BlockingQueue<TuplesGroup> groupsToConsider,
				int numAttributes,
				ParallelAdaptiveMPrivacySplitterThreads anonymizer,
				int minNumTuplesInGroup) {
			this.groupsToConsider = groupsToConsider;
			this.numAttributes = numAttributes;
			this.minNumTuplesInGroup = minNumTuplesInGroup;
			this.anonymizer = anonymizer;
		}

		@Override
		public void run() {
			// The task takes a permit before polling, so a group has been offered for it. It
			// counts itself as running before the poll, so the submit loop never sees an empty
			// queue and zero running tasks while a group is being processed.
			anonymizer.acuireSemaphore();
			anonymizer.addRunningSplit();
			TuplesGroup group = groupsToConsider.poll();
			// A task woken at the end of a run finds no group. A group below twice the minimum is
			// a leaf, because a split would leave at least one half under the minimum.
			if (group == null || group.getNumTuples() < 2 * minNumTuplesInGroup){
				anonymizer.removeRunningSplit();
				return;
			}
			// Each call builds a new AND checker: the configured checker plus k-anonymity with the
			// minimum group size.
			PrivacyChecker checker = anonymizer.getPrivacyChecker();

			double[] median = new double[numAttributes];
			for (int i = 0; i < median.length; i++) {
				median[i] = Tools.findMedian(i, group.getData());
			}

			List<TuplesGroup[]> groups = new ArrayList<TuplesGroup[]>(
					numAttributes);
			List<Double> splittingMeasureValues = new ArrayList<Double>();
			TuplesGroup[] splitGroup = null;
			List<TuplesGroup[]> siteSplits = null;
			// Each attribute gives one candidate split at its median. Every attempt is counted,
			// but only splits with both halves private become candidates.
			for (int i = 0; i < median.length; i++) {
				splitGroup = group.split(i, median[i], minNumTuplesInGroup,
						null);
				anonymizer.incrementLastSplitsNum();
				long total_time = -Calendar.getInstance().getTimeInMillis();
				boolean isLeftPrivate = checker
						.isAnonymized(splitGroup[0]);
				boolean isRightPrivate = checker
						.isAnonymized(splitGroup[1]);
				total_time += Calendar.getInstance().getTimeInMillis();
				anonymizer.addCheckingTime(total_time);

				if (isLeftPrivate && isRightPrivate) {
					anonymizer.incrementLastPrivateSplitsNum();
					groups.add(splitGroup);
				}
			}
			// The site split, if there is one, competes with the attribute splits under the same
			// privacy test.
			siteSplits = splitSites(group, SPLIT_SITE.SORT_VALUES);
			if (siteSplits != null) {
				for (int i = 0; i < siteSplits.size(); i++) {
					TuplesGroup[] sg = siteSplits.get(i);
					if (sg != null) {

						long total_time = -Calendar.getInstance()
								.getTimeInMillis();
						boolean isLeftPrivate = checker.isAnonymized(sg[0]);
						boolean isRightPrivate = checker.isAnonymized(sg[1]);
						total_time += Calendar.getInstance()
								.getTimeInMillis();
						anonymizer.addCheckingTime(total_time);

						if (isLeftPrivate && isRightPrivate) {
							anonymizer.incrementLastPrivateSplitsNum();
							groups.add(sg);
						}
					}
				}
			}

			// Each candidate is scored by the lower fitness of its two halves. Only non-null
			// entries were added to groups, so index i here matches the score index read below.
			for (int i = 0; i < groups.size(); i++) {
				TuplesGroup[] sg = groups.get(i);
				if (sg != null) {
					double leftMeasureValue = checker.getPrivacyFitness(sg[0]);
					double rightMeasureValue = checker
							.getPrivacyFitness(sg[1]);
					splittingMeasureValues.add(Math.min(leftMeasureValue,
							rightMeasureValue));
				}
			}

			// The highest score wins, and ties keep the earlier candidate, so attribute order
			// comes first, then the site split. For example, halves with fitness (0.4, 0.7) score
			// 0.4 and halves with (0.6, 0.5) score 0.5, so the second one is chosen. A score of -1
			// or lower is never chosen.
			int best = -1;
			double bestScore = -1;
			for (int i = 0; i < groups.size(); i++) {
				if (groups.get(i) == null)
					continue;
				double score = splittingMeasureValues.get(i);
				if (score > bestScore) {
					bestScore = score;
					best = i;
				}
			}
			// With no private candidate, the group stays a leaf and nothing is queued.
			if (best != -1) {
				group.setTuplesGroups(groups.get(best)[0],
						groups.get(best)[1]);
				// Each child is offered before its permit is released, so a task woken by that
				// permit finds the child on the queue.
				if (!groupsToConsider.offer(groups.get(best)[0]))
					System.err.println("Unable to add a group to consider!a");
				anonymizer.releaseSemaphore();
				if (!groupsToConsider.offer(groups.get(best)[1]))
					System.err.println("Unable to add a group to consider!b");
				anonymizer.releaseSemaphore();
			}
			anonymizer.removeRunningSplit();
		}

		/**
		 * Sends whole sites, in the order the site map's key set returns them, to the first half
		 * until that half holds at least half the tuples. The remaining sites form the second
		 * half. Example: sites with 3, 4 and 5 tuples give a total of 12, so the target is 6;
		 * adding 3, then 4, gives 7 and stops, and the other half gets 5. With a minimum of 4,
		 * both halves are kept.
		 */
		private List<TuplesGroup[]> splitSites(TuplesGroup group,
				SPLIT_SITE splitSite) {
			TuplesGroup[] groups = new TuplesGroup[2];
			List<Tuple> list0 = new ArrayList<Tuple>();
			List<Tuple> list1 = new ArrayList<Tuple>();
			Map<Site, List<Tuple>> site2tuples = group
					.getTuplesSplittedToSites();
			if (splitSite == SPLIT_SITE.SORT_VALUES) {
				Map<Site, Double> site2Values = new TreeMap<Site, Double>();
				// A single site gives no split by sites.
				if (site2tuples.size() == 1) {
					// This return comes before incrementLastSplitsNum, so a group from one site is
					// not counted as an attempted split.
					return null;
				}
				int numAllTuples = 0;
				for (Site site : site2tuples.keySet()) {
					numAllTuples += site2tuples.get(site).size();
				}

				List<Site> sites = new ArrayList<Site>(site2tuples.keySet());
				int i = 0;
				// fill the first part with whole sites until it holds half of the tuples
				while (i < sites.size()
						&& list1.size() < numAllTuples / 2) {
					list1.addAll(site2tuples.get(sites.get(i++)));
				}
				for (; i < sites.size(); i++) {
					list0.addAll(site2tuples
							.get(sites.get(i)));
				}
			}

			// Counted even when a half is below the minimum and the method returns null.
			anonymizer.incrementLastSplitsNum();
			if (list0.size() >= minNumTuplesInGroup
					&& list1.size() >= minNumTuplesInGroup) {
				// The tuples of the first sites become the left child.
				groups[0] = new TuplesGroup(list1);
				groups[1] = new TuplesGroup(list0);
				List<TuplesGroup[]> tg = new ArrayList<TuplesGroup[]>(
						1);
				tg.add(groups);
				return tg;
			}
			return null;
		}

	}

	@Override
	public PrivacyChecker getPrivacyChecker() {
		return new AndCheckers.AndCheckersBuilder().addChecker(checker, 1.0)
				.addChecker(new K_anonymity(minNumTuplesInGroup), 1.0)
				.build("K_mondrian_splitter_checker");
	}

	/**
	 * If the wait is interrupted, the stack trace is printed and the task goes on without a permit
	 * to poll the queue.
	 */
	public void acuireSemaphore() {
		try {
			this.semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public synchronized void addCheckingTime(long totalTime) {
		this.checkingTime += totalTime;
	}

	public void releaseSemaphore() {
		this.semaphore.release();
	}

}
