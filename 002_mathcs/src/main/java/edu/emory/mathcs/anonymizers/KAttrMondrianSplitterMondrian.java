package edu.emory.mathcs.anonymizers;

import edu.emory.mathcs.Site;
import edu.emory.mathcs.Tools;
import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.privacy.AndCheckers;
import edu.emory.mathcs.privacy.K_anonymity;
import edu.emory.mathcs.privacy.PrivacyChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Splits tuples groups at attribute medians, Mondrian-style, choosing the
 * private split with the best privacy fitness.
 *
 */
public class KAttrMondrianSplitterMondrian implements Anonymizer {

	private enum SPLIT_SITE {
		SORT_VALUES,
	};
	
	private int minNumTuplesInGroup;
	private PrivacyChecker checker;
	/**
	 * Share of trial splits in the last run that passed the checker.
	 */
	private double lastPrivateSplitEfficiency;

	/**
	 * Construct this splitter.
	 * @param minNumTuplesInGroup - Minimum number of tuples in a group.
	 * @param checker - The privacy checker to use.
	 */
	public KAttrMondrianSplitterMondrian(int minNumTuplesInGroup,
			PrivacyChecker checker) {
		this.minNumTuplesInGroup = minNumTuplesInGroup;
		this.checker = checker;
		this.lastPrivateSplitEfficiency = 0;
	} // ~ KAttrMondrianSplitterMondrian

	@Override
	public void splitGroup(TuplesGroup group) {
		rawSplitGroup(group);
		group.reduceRedundantGroups();
	} //~ splitGroup

	/**
	 * Splits the given tuples' group repeatedly at attribute medians.
	 * The split groups are held by their parent group as children.
	 * @param group The tuples group to split.
	 */
	private void rawSplitGroup(TuplesGroup group) {
		long numSplitGroups = 0;
		long numPrivateSplitGroups = 0;
		int numAttributes = group.getNumAttributes();

		Stack<TuplesGroup> groupsToConsider = new Stack<TuplesGroup>();
		groupsToConsider.push(group);

		while (groupsToConsider.size() > 0) {

			group = groupsToConsider.pop();

			// A group under twice the minimum size cannot give two halves that each meet it.
			if (group.getNumTuples() < 2 * minNumTuplesInGroup) {
				continue;
			} // ~ if

			double median[] = new double[numAttributes];
			for (int i = 0; i < median.length; i++) {
				median[i] = Tools.findMedian(i, group.getData());
			} // ~ for i

			// split is checked for all dimensions, then the best one is taken.
			List<TuplesGroup[]> groups = new ArrayList<TuplesGroup[]>(numAttributes);
			List<Double> splittingMeasureValues = new ArrayList<Double>();
			
			TuplesGroup[] splitGroup;
			
			for (int i = 0; i < median.length; i++) {
				
				splitGroup = group.split(i, median[i], minNumTuplesInGroup, null);
				numSplitGroups++;
				
				// if the split is private, then the measure is taken from
				// a private split, otherwise, this split isn't relevant.
				if (checker.isAnonymized(splitGroup[0]) && 
						checker.isAnonymized(splitGroup[1])) {

					numPrivateSplitGroups++;
					groups.add(splitGroup);

				} // ~ if

			} // ~ for i

			// measuring the private splits.
			for (int i = 0; i < groups.size(); i++) {
				splitGroup = groups.get(i);
				// groups holds only private splits. splittingMeasureValues therefore gets one
				// entry per element, and index i refers to the same split in both lists.
				if (splitGroup != null) {

					double leftMeasureValue = checker
							.getPrivacyFitness(splitGroup[0]);

					double rightMeasureValue = checker
							.getPrivacyFitness(splitGroup[1]);

					// A split counts only as good as its weaker side.
					splittingMeasureValues.add(Math.min(leftMeasureValue,
							rightMeasureValue));

				} // ~ if

			} // ~ for i

			int best = -1;
			// Starting at -1, a split whose fitness is -1 or lower is never chosen.
			double bestScore = -1;

			for (int i = 0; i < groups.size(); i++) {
				if (groups.get(i) != null) {
					double score = splittingMeasureValues.get(i);
					// Strict comparison keeps the earliest attribute on ties.
					if (score > bestScore) {
						bestScore = score;
						best = i;
					} // ~ if
				} // ~ if
			} // ~ for i

			if (best != -1) {
				group.setTuplesGroups(groups.get(best)[0], groups.get(best)[1]);
				// pushing the best of the possible splits to the stack.
				groupsToConsider.push(groups.get(best)[0]);
				// The right child is pushed last, so it is popped and split first.
				groupsToConsider.push(groups.get(best)[1]);
			} // ~ if

		} // ~ while

		// If the root is below twice the minimum, no trial runs and 0.0 / 0.0 gives NaN.
		this.lastPrivateSplitEfficiency = ((double) numPrivateSplitGroups / numSplitGroups);
		
		System.out.println("MNUM-Mondrian: " + numSplitGroups + " splits, with " + numPrivateSplitGroups + " private.");
		
	} // ~ rawSplitGroup

	public double getLastPrivateSplitEfficiency() {
		return lastPrivateSplitEfficiency;
	}
	
	/**
	 * Returns whether or not the given group is private in its site-wise partition.
	 * @param tuples - The group to check.
	 * @param siteChecker - The checker applied to the tuples of every site.
	 * @return true if the tuples of every site pass the checker.
	 */
	@SuppressWarnings("unused")
	private boolean isSitePrivate(TuplesGroup tuples, PrivacyChecker siteChecker) {
		// Stops at the first site that fails. With no sites, the result is true.
		boolean isPrivate = true;
		Map<Site, List<Tuple>> site2tuples = tuples.getTuplesSplittedToSites();
		
		for (Site site : site2tuples.keySet()) {
			isPrivate = isPrivate && siteChecker.isAnonymized(new TuplesGroup(site2tuples.get(site)));
			if (!isPrivate) {
				break;
			} // ~ if
		} // ~ for
		
		return isPrivate;
	}
	
	@Override
	public String getOutFileName() {
		return "KAttributeMondrian";
	} // ~ getOutFileName

	@Override
	public PrivacyChecker getPrivacyChecker() {
		return new AndCheckers.AndCheckersBuilder().
				addChecker(checker, 1).
				addChecker(new K_anonymity(minNumTuplesInGroup), 1).
				build("K_mondrian_splitter_checker");
	} // ~ getPrivacyChecker
	
} // ~ KAttrMondrianSplitterMondrian
