package edu.emory.mathcs.privacy;

import edu.emory.mathcs.TuplesGroup;

/**
 * Check if a given group of tuples satisfies some privacy properties.
 */
public interface PrivacyChecker {
     /**
     * Tests whether the given group of tuples satisfies the privacy requirement.
     *
     * @param tuplesGroup the tuples to check
     * @return true if the group is anonymized
     */
    public boolean isAnonymized(TuplesGroup tuplesGroup);

    /**
     * Site_PrivacyChecker passes on its wrapped checker's answer, while T_closeness always answers
     * false.
     */
    public boolean isMonotonic();

    /**
     * Privacy Fitness
     * <p/>
     * Measure how well the given tuples are protected
     *
     * @param tuplesGroup the tuples to measure
     * @return (0,  + oo)
     *         indicates how well the given tuple is protected.
     *         0 stands for totally unprotected. N where (N > 1) stands for N times it should be protected.
     */
    public double getPrivacyFitness(TuplesGroup tuplesGroup);
}
