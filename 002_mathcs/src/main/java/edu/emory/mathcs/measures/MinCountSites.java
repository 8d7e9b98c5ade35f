/*
 * A measure that scores a tree of groups by the fewest sites represented in any of its leaves;
 * higher is better.
 */
package edu.emory.mathcs.measures;

import edu.emory.mathcs.Site;
import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;

import java.util.Set;
import java.util.TreeSet;

public class MinCountSites implements Measure {

	public static final String NAME = "site l-diverse";

	@Override
	public double getBetterScore(double score1, double score2) {
		return Math.max(score1, score2);
	}

	@Override
	public double getMaxValue(Tuple[] tuples) {
		if (tuples.length == 0)
			return Double.NaN;
		Set<Site> sites = new TreeSet<Site>();
		for (Tuple tuple : tuples)
			sites.add(tuple.getSite());
		return sites.size();
	}

	@Override
	public double getMinValue(Tuple[] tuples) {
		if (tuples.length == 0)
			return Double.NaN;
		return 0;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public double getValue(TuplesGroup tuples) {
		double minNumSites = 0;
		// Recurses through subgroups and takes the minimum at each node. Example: a left leaf with
		// 3 sites and a right node whose leaves have 2 and 4 sites give min(3, min(2, 4)) = 2.
		if (tuples.hasSubGroups())
			minNumSites = getCombinedMeasureValue(
					getValue(tuples.getLeftChild()),
					getValue(tuples.getRightChild()));
		else
			minNumSites = tuples.getNumRepresentedSites();

		return minNumSites;
	}

	@Override
	public int compareTo(Measure o) {
		return o.getName().compareTo(getName());
	}

	@Override
	public double getCombinedMeasureValue(double leftValue, double rightValue) {
		return Math.min(leftValue, rightValue);
	}

}
