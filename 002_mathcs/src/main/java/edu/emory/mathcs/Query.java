package edu.emory.mathcs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A range query: a tuple matches when it lies in every range.
 */
public class Query {

	private final List<QueryRange> ranges;

	public Query(QueryRange... ranges) {
		this.ranges = new ArrayList<QueryRange>(Arrays.asList(ranges));
	}

	public int getNumRanges() {
		return ranges.size();
	}

	public QueryRange getRange(int i) {
		return ranges.get(i);
	}
}
