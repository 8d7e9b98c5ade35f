/*
 * Returns a fixed verdict set at construction and ignores the tuples; its fitness is 1 or 0, so it
 * agrees with the pass mark of 1 used by the other checkers.
 */
package edu.emory.mathcs.privacy;

import edu.emory.mathcs.TuplesGroup;

public class DummyChecker implements PrivacyChecker {

	public final static String NAME = "DummyChecker";
	private boolean value;
	
	public DummyChecker(boolean value){
		this.value = value;
	}
	@Override
	public boolean isAnonymized(TuplesGroup tuples) {
		return value;
	}

	@Override
	public boolean isMonotonic() {
		return true;
	}
	@Override
	public double getPrivacyFitness(TuplesGroup tuples) {
		if (value)
			return 1d;
		else return 0d;
	}

}
