/*
 * A measure whose value is the number of distinct sites a group represents. Better-score and
 * combining both return NaN, so only getValue and the bounds carry a number.
 */
package edu.emory.mathcs.measures;

import edu.emory.mathcs.Site;
import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;

import java.util.Set;
import java.util.TreeSet;

public class CountSites implements Measure {

	public static final String NAME = "CountSites";

	@Override
	public double getBetterScore(double score1, double score2) {
		return Double.NaN;
	}

	@Override
	public double getMaxValue(Tuple[] tuples) {
		// No tuples gives NaN bounds. Otherwise the maximum is the number of distinct sites among
		// the given tuples, and the minimum is 0.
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
		return tuples.getNumRepresentedSites();
	}

	@Override
	public int compareTo(Measure o) {
		// Compares o's name with this name, which orders measures by name in reverse.
		return o.getName().compareTo(getName());
	}

	@Override
	public double getCombinedMeasureValue(double leftValue, double rightValue) {
		return Double.NaN;
	}

}
