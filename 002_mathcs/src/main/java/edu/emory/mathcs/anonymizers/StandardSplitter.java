/*
 * Splits a group recursively at the median of the attribute with the widest range, until a group
 * has fewer than 2k tuples; it reports plain k-anonymity as its checker.
 */
package edu.emory.mathcs.anonymizers;

import edu.emory.mathcs.Tools;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.privacy.K_anonymity;
import edu.emory.mathcs.privacy.PrivacyChecker;

public class StandardSplitter implements Anonymizer {

	private int k;

	public StandardSplitter(int k) {
		this.k = k;
	}

	@Override
	public void splitGroup(TuplesGroup group) {
		// A group under 2k tuples cannot yield two halves of at least k each, so it stays a leaf.
		if (group.getNumTuples() < 2 * k)
			return;

		// maxSpread starts at 0 and the test is strict, so ties keep the lower attribute index. If
		// every range is zero, attribute 0 is used. For example, ranges 5, 9 and 9 choose
		// attribute 1.
		int maxSpread = 0;
		int bestAttr = 0;
		for (int i = 0; i < group.getNumAttributes(); i++)
			if (maxSpread < group.getAttributeRange(i).getMax() - group.getAttributeRange(i).getMin()){
				maxSpread = group.getAttributeRange(i).getMax() - group.getAttributeRange(i).getMin();
				bestAttr = i;
			}

		double median = Tools.findMedian(bestAttr, group.getData());
		TuplesGroup[] g = group.split(bestAttr, median, k, null);
		group.setTuplesGroups(g[0], g[1]);
		splitGroup(g[0]);
		splitGroup(g[1]);

	}

	@Override
	public String getOutFileName() {
		return "Standard";
	}

	@Override
	public PrivacyChecker getPrivacyChecker() {
		return new K_anonymity(k);
	}

}
