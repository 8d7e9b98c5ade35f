/*
 * A measure whose value, minimum and maximum are each a weighted sum of the matching numbers from
 * its components. Components sit in a TreeMap, which compares measures with their compareTo, which
 * compares names. Two components with the same name therefore share one entry, and the later
 * weight replaces the earlier. Higher scores are better, and combining two halves is not defined
 * (NaN).
 */
package edu.emory.mathcs.measures;

import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;

import java.util.Map;
import java.util.TreeMap;

public class LinearCombinationMeasure implements Measure{

	private Map<Measure, Double> components;
	private String name;
	
	public static class LinearCombinationMeasureBuilder{
		
		private Map<Measure, Double> components;
		
		public LinearCombinationMeasureBuilder(){
			this.components = new TreeMap<Measure, Double>();
		}
		
		public LinearCombinationMeasureBuilder addMeasure(Measure m, double weight){
			components.put(m, weight);
			return this;
		}
		
		/**
		 * Removes m whatever weight is passed.
		 */
		public LinearCombinationMeasureBuilder removeMeasure(Measure m, double weight){
			components.remove(m);
			return this;
		}
		
		public LinearCombinationMeasure build(String name){
			// The measure gets a copy, so later addMeasure calls on the same builder leave measures
			// already built as they are.
			return new LinearCombinationMeasure(name, new TreeMap<Measure, Double>(components));
		}
	}
	public LinearCombinationMeasure(String name, Map<Measure, Double> components) {
		this.name = name;
		this.components = components;
	}
	
	/**
	 * Example: weights 2 and 0.5 on measures with maxima 3 and 10 give 2*3 + 0.5*10 = 11. With a
	 * negative weight, a component's minimum feeds the maximum sum, so the two sums no longer
	 * bound the value.
	 */
	@Override
	public double getMaxValue(Tuple[] tuples) {
		double weightedValue = 0;
		for(Measure m:components.keySet())
			weightedValue += components.get(m)*m.getMaxValue(tuples);
		return weightedValue;
	}

	@Override
	public double getMinValue(Tuple[] tuples) {
		double weightedValue = 0;
		for(Measure m:components.keySet())
			weightedValue += components.get(m)*m.getMinValue(tuples);
		return weightedValue;
	}

	@Override
	public double getValue(TuplesGroup tuples) {
		double weightedValue = 0;
		for(Measure m:components.keySet())
			weightedValue += components.get(m)*m.getValue(tuples);
		return weightedValue;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public int compareTo(Measure o) {
		return o.getName().compareTo(getName());
	}

	@Override
	public double getBetterScore(double score1, double score2) {
		return Math.max(score1, score2);
	}

	@Override
	public double getCombinedMeasureValue(double leftValue, double rightValue) {
		return Double.NaN;
	}

}
