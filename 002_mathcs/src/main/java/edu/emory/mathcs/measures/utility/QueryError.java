/*
 * Measures how far range-query counts over an anonymized group tree stray from exact counts. For
 * each query, exact counts the uncorrupted tuples that fall inside every range, leaf by leaf. The
 * estimate assumes each leaf's tuples spread evenly over its attribute ranges and takes the share
 * that overlaps the query. The absolute gaps, each divided by the group's total tuple count, are
 * averaged over the queries with a nonzero exact count, and lower is better.
 */
package edu.emory.mathcs.measures.utility;

import edu.emory.mathcs.IntAttributeRange;
import edu.emory.mathcs.Query;
import edu.emory.mathcs.QueryRange;
import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.measures.Measure;

import java.util.List;

public class QueryError implements Measure{
	public static final String NAME = "QueryError";

	public static enum generation{
		RANDOM
	};

	private List<Query> queries;

	/**
	 * The list is held by reference and read again on every getValue call.
	 */
	public QueryError (List<Query> queries){
		this.queries = queries;
	}

	@Override
	public double getBetterScore(double score1, double score2) {
		return Math.min(score1,score2);
	}

	@Override
	public double getCombinedMeasureValue(double leftValue, double rightValue) {
		return Double.NaN;

	}

	@Override
	public double getMaxValue(Tuple[] tuples) {
		return tuples.length;
	}

	@Override
	public double getMinValue(Tuple[] tuples) {
		return 0;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public int compareTo(Measure o) {
		return o.getName().compareTo(getName());
	}

	@Override
	public double getValue(TuplesGroup tuples) {
		double qe = 0;
		int counter = 0;
		int numTuples = tuples.getNumTuples();
		for (Query query : queries){
			int exact = getExact(tuples, query);
			int anonymized = getAnonymized(tuples, query);
			if (exact == 0)
				continue; // queries matching no tuple are not counted
			qe+= Math.abs(exact-anonymized)/(double)numTuples;
			counter++;
		}
		// If no query matches any tuple, counter stays 0 and 0.0/0 yields NaN.
		return qe/counter;
	}

	private int getAnonymized(TuplesGroup group, Query query) {
		if (!group.hasSubGroups()){
			int intersection[] = new int[query.getNumRanges()];
			for (int i=0;i<intersection.length;i++){
				intersection[i] = getRangeIntersect(query.getRange(i), group.getAttributeRange(query.getRange(i).getAttribute()));
			}
			double volTotal=1;
			for (int i=0;i<query.getNumRanges();i++){
				volTotal*=group.getAttributeRange(query.getRange(i).getAttribute()).getRange();
			}
			double volIntersect = 1;
			for (int i=0;i<intersection.length;i++){
				volIntersect*=intersection[i];
			}

			double fraction = volIntersect/volTotal;
			// A leaf of 10 tuples whose range product is 40 and whose overlap product is 10 gives
			// 0.25 · 10 = 2.5, rounded to 3. Every tuple counts here, corrupted or not.
			return (int)Math.round(fraction*group.getNumTuples());
		}
		else
			return getAnonymized(group.getLeftChild(),query) + getAnonymized(group.getRightChild(), query);
	}

	private int getRangeIntersect(QueryRange queryRange, IntAttributeRange intAttributeRange) {
		int xA = queryRange.getMin();
		int yA = queryRange.getMax();
		int xB = intAttributeRange.getMin();
		int yB = intAttributeRange.getMax();

		if (!(xB<=yA && xA<=yB)) return 0;
		// Query [10, 30] against range [20, 50] takes this branch and gives min(30 - 20, 50 - 20)
		// = 10, with lengths measured as max minus min.
		if (xB>=xA)	return Math.min(yA-xB, yB-xB);
		if (xA>=xB) return Math.min(yB-xA, yA-xA);
		else{
			throw new RuntimeException("Error"); //this should never occur
		}
	}

	private int getExact(TuplesGroup group, Query query) {
		if (!group.hasSubGroups()){
			int cnt=0;
			for (Tuple tuple : group.getTuples()){
				if (tuple.isCorrupted())
					continue;
				boolean inRange = true;
				for (int i=0;i<query.getNumRanges();i++){
					if (!query.getRange(i).isInTheQueryRange(tuple)){
						inRange = false;
						break;
					}
				}
				if (inRange){
					cnt++;
				}
			}
			return cnt;
		}
		else
			return getExact(group.getLeftChild(),query)+getExact(group.getRightChild(),query);
	}
}
