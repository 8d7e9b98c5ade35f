package edu.emory.mathcs.anonymizers;

import edu.emory.mathcs.Tools;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.privacy.PrivacyChecker;

import java.util.Stack;

/**
 * Splits at attribute medians and keeps, among the private splits, the one whose weaker side has
 * the highest privacy fitness.
 */
public class KHeuristicMondrianSplitter implements Anonymizer {

	private int k;
	private PrivacyChecker checker;
	private double lastPrivateSplitEfficiency;

	/**
	 * Constructs this splitter.
	 * @param k - Minimum number of tuples in a group.
	 * @param checker - The privacy checker to use.
	 */
	public KHeuristicMondrianSplitter(int k, PrivacyChecker checker) {
		this.k = k;
		this.checker = checker;
		this.lastPrivateSplitEfficiency = 0;
	} // ~ KHeuristicMondrianSplitter

	@Override
	public void splitGroup(TuplesGroup group) {
		rawSplitGroup(group);
	}				// ~ splitGroup

	/**
	 * Splits the given tuples' group repeatedly at attribute medians.
	 * The split groups are held by their parent group as children.
	 * @param groupToSplit The tuples group to split.
	 */
	public void rawSplitGroup(TuplesGroup groupToSplit) {
		long numSplitGroups = 0;
		long numPrivateSplitGroups = 0;
		int numAttributes = groupToSplit.getNumAttributes();

		Stack<TuplesGroup> groupsToConsider = new Stack<TuplesGroup>();
		groupsToConsider.push(groupToSplit);

		while (groupsToConsider.size() > 0) {

			TuplesGroup group = groupsToConsider.pop();

			// Each half must hold at least k tuples, so smaller groups are left whole.
			if (group.getNumTuples() < 2 * k) {
				continue;
			} // ~ if

			double median[] = new double[numAttributes];
			for (int i = 0; i < median.length; i++) {
				median[i] = Tools.findMedian(i, group.getData());
			} // ~ for i

			// The split is checked for all dimensions, the measure is
			// evaluated only for private splits, and the best one is taken.
			TuplesGroup[][] groups = new TuplesGroup[numAttributes][];
			double[] splittingMeasureValues = new double[groups.length];

			for (int i = 0; i < median.length; i++) {

				groups[i] = group.split(i, median[i], k, null);
				numSplitGroups++;

				if (checker.isAnonymized(groups[i][0])
						&& checker.isAnonymized(groups[i][1])) {

					numPrivateSplitGroups++;

					double leftMeasureValue = checker
							.getPrivacyFitness(groups[i][0]);

					double rightMeasureValue = checker
							.getPrivacyFitness(groups[i][1]);

					splittingMeasureValues[i] = Math.min(leftMeasureValue,
							rightMeasureValue);

				}
				// non-private splits are dropped.
				else {
					// A null entry with score -1 marks a split that was not private; the selection
					// loop skips it.
					groups[i] = null;
					splittingMeasureValues[i] = -1;
				} // ~ if-else
			} // ~ for i

			int best = -1;
			double bestScore = -1;

			double score = -1;

			for (int i = 0; i < splittingMeasureValues.length; i++) {
				if (groups[i] != null) {
					score = splittingMeasureValues[i];
					// Strict comparison keeps the earliest attribute on ties. A fitness of -1 or
					// lower never wins.
					if (score > bestScore) {
						bestScore = score;
						best = i;
					} // ~ if
				} // ~ if
			} // ~ for i

			if (best != -1) {
				group.setTuplesGroups(groups[best][0], groups[best][1]);
				// pushing the best of the possible splits to the stack.
				groupsToConsider.push(groups[best][0]);
				// The right child is pushed last, so it is split first.
				groupsToConsider.push(groups[best][1]);
			} // ~ if

		} // ~ while

		// If the root has fewer than 2k tuples, no trial runs and the ratio is NaN.
		this.lastPrivateSplitEfficiency = ((double) numPrivateSplitGroups / numSplitGroups);

		System.out.println("Mondrian: " + numSplitGroups + " splits, with "
				+ numPrivateSplitGroups + " private.");

	} // ~ rawSplitGroup

	public double getLastPrivateSplitEfficiency() {
		return lastPrivateSplitEfficiency;
	}

	@Override
	public String getOutFileName() {
		return "KHeuristicMondrian";
	} // ~ getOutFileName

	@Override
	public PrivacyChecker getPrivacyChecker() {
		// Unlike the other splitters here, the checker is returned as given, with no added
		// K_anonymity check.
		return this.checker;
	} // ~ getPrivacyChecker

} // ~ KHeuristicMondrianSplitter
