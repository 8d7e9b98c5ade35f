package edu.emory.mathcs.measures;

import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;

/**
 * Interface for measures (privacy, utility)
 */
public interface Measure extends Comparable<Measure>{

	/**
	 * Gets a measure value for a set of new tuples
	 * 
	 * @param newTuples
	 * @return the measure value given new tuples
	 */
	double getValue(TuplesGroup newTuples);

	/**
	 * @param tuples
	 * @return the minimum found value that may be obtained with this measure
	 */
	double getMinValue(Tuple[] tuples);

	/**
	 * @param tuples
	 * @return the maximum found value that may be obtained with this measure
	 */
	double getMaxValue(Tuple[] tuples);

	/**
	 * 
	 * @param leftValue
	 * @param rightValue
	 * @return combined measure value (usually: min)
	 */
	double getCombinedMeasureValue(double leftValue, double rightValue);
	
	/**
	 * 
	 * @param score1
	 * @param score2
	 * @return better of the two provided scores
	 */
	double getBetterScore(double score1, double score2);
	
	/**
	 * 
	 * @return name of the measure, unique key for the measure
	 */
	String getName();
}
