/*
 * Tests entropy L-diversity recursively: a group with subgroups passes only if both children pass,
 * and a leaf passes when the entropy measure of its tuples is at least ln(l).
 */
package edu.emory.mathcs.privacy;

import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.measures.Measure;
import edu.emory.mathcs.measures.utility.Entropy;

/** Check whether the group has Entropy L-diversity */
public class Entropy_L_diversity implements PrivacyChecker{

	public final static String NAME = "Entropy_L_diversity";
	
	/** diversity parameter */
	private double l;
	/** used to quantify the diversity */
	protected Measure entropyMeasure;
	
	public Entropy_L_diversity(double l){
		this.l = l;
		entropyMeasure = new Entropy();
	}
	
	@Override
	public boolean isAnonymized(TuplesGroup tuples) {
		boolean isAnonymized = false; 
		if (tuples.hasSubGroups()) {
			isAnonymized = isAnonymized(tuples.getLeftChild()) && isAnonymized(tuples.getRightChild());
		} else {
			double entropy = entropyMeasure.getValue(tuples);
			isAnonymized = entropy >= Math.log(l);
		}
		return isAnonymized; 

	}
	
	@Override
	public boolean isMonotonic() {
		return true;
	}

	@Override
	public double getPrivacyFitness(TuplesGroup tuples) {
		double privacyFitness = 0d;
		if (!tuples.hasSubGroups()){
			// exp(entropy)/l reaches 1 exactly when entropy >= ln(l), so fitness and isAnonymized
			// agree; e.g. entropy ln 3 with l = 2 gives 1.5, and inner groups take the weaker
			// child.
			privacyFitness = Math.exp(entropyMeasure.getValue(tuples)) / l;
		}
		else 
			privacyFitness = Math.min(getPrivacyFitness(tuples.getLeftChild()), 
					getPrivacyFitness(tuples.getRightChild()));

		return privacyFitness;	
	}
}
