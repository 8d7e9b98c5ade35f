/*
 * Recursively splits a group of tuples in two at one attribute's median. Among the attributes
 * whose two halves both pass the privacy checker, it picks the one with the widest value range,
 * then recurses into both halves until no attribute gives a private split.
 */
package edu.emory.mathcs.anonymizers;

import edu.emory.mathcs.Tools;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.privacy.PrivacyChecker;

public class MondrianSplitter implements Anonymizer {
	private PrivacyChecker checker;
	public MondrianSplitter(PrivacyChecker checker) {
		this.checker=checker;
	}

	@Override
	public void splitGroup(TuplesGroup group) {
		// Medians are computed for every attribute up front because each attribute's median is
		// tried as a split point below.
		double[] median = new double[group.getNumAttributes()];
		for (int i = 0; i < median.length; i++) {
			median[i] = Tools.findMedian(i, group.getData());
		}
		int rangeLen[] = new int[median.length];
		rangeLen[0] = group.getAttributeRange(0).getMax()
				- group.getAttributeRange(0).getMin();
		int maxRange = rangeLen[0];
		int minRange = maxRange;
		for (int i = 1; i < rangeLen.length; i++) {
			rangeLen[i] = group.getAttributeRange(i).getMax()
					- group.getAttributeRange(i).getMin();
			if (rangeLen[i] > maxRange) {
				maxRange = rangeLen[i];
			}
			if (rangeLen[i] < minRange) {
				minRange = rangeLen[i];
			}
		}

		TuplesGroup[][] groups = new TuplesGroup[median.length][];
		int best = -1;
		double bestScore = -1;
		double score;
		// The strict greater-than keeps the lowest-index attribute when projected ranges tie.
		for (int i = 0; i < median.length; i++) {
			groups[i] = group.split(i, median[i], 1, null);
			if (checker.isAnonymized(groups[i][0])
					&& checker.isAnonymized(groups[i][1])) {
				score = Tools.getProjectedTo01(minRange, maxRange, rangeLen[i]);
				if (score > bestScore) {
					bestScore = score;
					best = i;
				}
			}
		}
		// With no private split the group stays a leaf, which ends this branch of the recursion.
		if (best != -1) {
			group.setTuplesGroups(groups[best][0], groups[best][1]);
			splitGroup(groups[best][0]);
			splitGroup(groups[best][1]);
		}
	}

	@Override
	public String getOutFileName() {
		return "Mondrian";
	}

	@Override
	public PrivacyChecker getPrivacyChecker() {
		return checker;
	}
}
