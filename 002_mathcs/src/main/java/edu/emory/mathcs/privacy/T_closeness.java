/*
 * Passes a group when its DeltaGrowthGroup value is at most the threshold t.
 */
package edu.emory.mathcs.privacy;

import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.measures.privacy.DeltaGrowthGroup;

public class T_closeness implements PrivacyChecker {

	private double t;
	public DeltaGrowthGroup emed;

	public T_closeness(double at, DeltaGrowthGroup aemed ) {
		t = at;
		emed = aemed;
	}

	public boolean isAnonymized(TuplesGroup tuplesGroup) {

		if ((emed.getValue(tuplesGroup) <= t)){
			return true;
		}else {
			return false;
		}
	}

	public boolean isMonotonic() {
		return false;
	}

	public double getPrivacyFitness(TuplesGroup tuplesGroup) {

		double privacyLevel = 0d;

		if (!tuplesGroup.hasSubGroups()) {

			// For example, t=0.2 and value 0.1 give 2.0; a value within t gives a ratio of at
			// least 1.
			privacyLevel = t / (emed.getValue(tuplesGroup));

		} else {
			// A split group takes its weaker child's fitness.
			privacyLevel = Math.min(getPrivacyFitness(tuplesGroup.getLeftChild()), getPrivacyFitness(tuplesGroup.getRightChild()));
		}

		return privacyLevel;
	}
}
