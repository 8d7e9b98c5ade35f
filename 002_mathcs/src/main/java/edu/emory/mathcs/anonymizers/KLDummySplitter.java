package edu.emory.mathcs.anonymizers;

import edu.emory.mathcs.Tools;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.privacy.AndCheckers;
import edu.emory.mathcs.privacy.K_anonymity;
import edu.emory.mathcs.privacy.L_diversity;
import edu.emory.mathcs.privacy.PrivacyChecker;

/**
 * A "dummy" splitter that splits at attribute medians, keeping at least l
 * distinct nodes on each side, and checks k-anonymity and l-diversity.
 *
 */
public class KLDummySplitter implements Anonymizer {

	private int k, l;

	/**
	 * Constructs this splitter.
	 * @param k - Minimum number of tuples in a group.
	 * @param l - L-diversity factor.
	 */
	public KLDummySplitter(int k, int l) {
		this.k = k;
		this.l = l;
	} // ~ KLDummySplitter

	@Override
	public void splitGroup(TuplesGroup group) {
		
		// Both halves need at least k tuples.
		if (group.getNumTuples() < 2 * k) {
			return;
		} // ~ if

		int[] rangeLen = new int[group.getNumAttributes()];
		rangeLen[0] = group.getAttributeRange(0).getMax()
				- group.getAttributeRange(0).getMin();
		int maxRange = rangeLen[0];
		int minRange = rangeLen[0];

		for (int i = 1; i < rangeLen.length; i++) {
			rangeLen[i] = group.getAttributeRange(i).getMax()
					- group.getAttributeRange(i).getMin();
			if (rangeLen[i] > maxRange) {
				maxRange = rangeLen[i];
			} // ~ if
			if (rangeLen[i] < minRange) {
				minRange = rangeLen[i];
			} // ~ if
		} // ~ for i

		TuplesGroup[][] groups = new TuplesGroup[group.getNumAttributes()][];
		for (int i = 0; i < groups.length; i++) {
			// Every attribute is split at its median, and one is chosen below.
			groups[i] = group.split(i, Tools.findMedian(i, group.getData()), k, null);
		} // ~ for i

		int best = -1;
		double bestScore = -1;

		for (int i = 0; i < group.getNumAttributes(); i++) {
			// Each side must keep at least l distinct nodes, or this attribute is skipped.
			if ((groups[i][0].getCountOfDistinctNodes(false) < l)
					|| (groups[i][1].getCountOfDistinctNodes(false) < l)) {
				continue;
			}
			// The widest attribute range wins; on ties the earliest one is kept. Starting at -1
			// lets a zero-width range still qualify.
			double score = rangeLen[i];
			if (score > bestScore) {
				bestScore = score;
				best = i;
			} // ~ if
		} // ~ for

		if (best != -1) {
			group.setTuplesGroups(groups[best][0], groups[best][1]);
			splitGroup(groups[best][0]);
			splitGroup(groups[best][1]);
		} // ~ if
	} // ~ splitGroup

	@Override
	public String getOutFileName() {
		return "Dummy";
	} // ~ getOutFileName

	@Override
	public PrivacyChecker getPrivacyChecker() {
		// Results must pass both l-diversity and k-anonymity.
		return new AndCheckers.AndCheckersBuilder().
				addChecker(new L_diversity(l), 1).
				addChecker(new K_anonymity(k), 1).
				build("dummy_splitter_checker");
	} // ~ getPrivacyChecker

} // ~ KLDummySplitter
