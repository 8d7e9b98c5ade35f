/*
 * Wraps another measure and maps its value linearly from the bounds that measure reports for the
 * group's own tuples onto the fixed range [min, max]. The reported bounds are the fixed ones, and
 * choosing the better score is left to the wrapped measure.
 */
package edu.emory.mathcs.measures;

import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;

public class NormalizedMeasure implements Measure{

	private String name;
	
	private Measure m;
	
	private double min;
	private double max;
	
	public NormalizedMeasure(String name, Measure m, double min, double max){
		this.name = name;
		this.m = m;
		this.min = min;
		this.max = max;
	}
	
	@Override
	public double getMaxValue(Tuple[] tuples) {
		return max;
	}

	@Override
	public double getMinValue(Tuple[] tuples) {
		return min;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public double getValue(TuplesGroup tuples) {
		double minValue = m.getMinValue(tuples.getTuples());
		double maxValue = m.getMaxValue(tuples.getTuples());
		// Example: value 3 with wrapped bounds 0 and 4 gives 0.75; with target range 1 to 10 the
		// result is 0.75*9 + 1 = 7.75. Equal wrapped bounds divide by zero, which gives NaN or an
		// infinity.
		double normalized01 = (m.getValue(tuples)-minValue)/(maxValue-minValue);
		return normalized01*(max-min)+min;
	}

	@Override
	public int compareTo(Measure o) {
		return o.getName().compareTo(getName());
	}

	@Override
	public double getBetterScore(double score1, double score2) {
		return m.getBetterScore(score1, score2);
	}

	@Override
	public double getCombinedMeasureValue(double leftValue, double rightValue) {
		return Double.NaN;
	}

}
