package edu.emory.mathcs;

/**
 * One condition of a query: the value of an attribute lies in [min, max].
 */
public class QueryRange {

	private final int attribute;
	private final int min;
	private final int max;

	public QueryRange(int attribute, int min, int max) {
		this.attribute = attribute;
		this.min = min;
		this.max = max;
	}

	public int getAttribute() {
		return attribute;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public boolean isInTheQueryRange(Tuple tuple) {
		int value = tuple.getData(attribute);
		return min <= value && value <= max;
	}
}
