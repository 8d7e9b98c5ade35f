/*
 * Combines several privacy checkers into one that passes only when every member passes, each
 * member carrying a weight. The nested builder collects checkers with raw weights and keeps a
 * running sum. On build it divides each weight by that sum, so the combined object stores
 * normalized weights. Pass/fail and monotonicity require every member to agree, while fitness is a
 * weighted sum of member fitnesses, capped just below 1 when any member falls short.
 */
package edu.emory.mathcs.privacy;

import edu.emory.mathcs.TuplesGroup;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AndCheckers implements PrivacyChecker {

	private Map<PrivacyChecker, Double> checkers;
	private String name;
	
	private AndCheckers(String name, Map<PrivacyChecker, Double> checkers) {
		this.name = name;
		// Copies the given entries into a fresh map, so later changes to the caller's map do not
		// reach this instance.
		this.checkers = new HashMap<PrivacyChecker, Double>();
		this.checkers.putAll(checkers);
		reduceCheckers();
	}
	
	private void reduceCheckers() {
	}
	
	public static class AndCheckersBuilder {
		private Map<PrivacyChecker, Double> checkers;
		private double sumWeights;
		
		public AndCheckersBuilder() {
			checkers = new HashMap<PrivacyChecker, Double>();
			sumWeights = 0;
		}
		
		public AndCheckersBuilder addChecker(PrivacyChecker checker, double weight) {
			// Adding a checker that is already present replaces its weight, and the old weight is
			// taken back out of the sum; e.g. adding A with 2 then A with 5 leaves sumWeights at
			// 5, not 7.
			Double oldWeight = checkers.put(checker, weight);
			if (oldWeight != null)
				sumWeights -= oldWeight;
			sumWeights += weight;
			return this;
		}
		
		public AndCheckersBuilder removeChecker(PrivacyChecker checker) {
			Double weight = checkers.remove(checker);
			if (weight != null)
				sumWeights -= weight;
			return this;
		}
		
		public AndCheckers build(String name) {
			/* build checkers with their weighted occurrences */
			Map<PrivacyChecker, Double> weightedCheckers = new HashMap<PrivacyChecker, Double>();
			for (PrivacyChecker c : checkers.keySet()) {
				// Example: weights 2 and 6 give a sum of 8 and are stored as 0.25 and 0.75.
				weightedCheckers.put(c, checkers.get(c)/sumWeights);
			}
			return new AndCheckers(name, weightedCheckers);
		}
	}
	
	@Override
	public boolean isAnonymized(TuplesGroup tuples) {
		
		// An empty coalition yields true; otherwise the first failing member ends the loop.
		for (PrivacyChecker p: checkers.keySet()){
			if (!p.isAnonymized(tuples))
				return false;
		}
		
		return true;
	}
	
	public String getName() {
		return name;
	}
	
	@Override
	public boolean isMonotonic() {
		for (PrivacyChecker pc: checkers.keySet()) {
			if (!pc.isMonotonic())
				return false;
		}
		return true;
	}

	@Override
	public double getPrivacyFitness(TuplesGroup tuples) {
		double privacyFitness = 0;
		Set<PrivacyChecker> checkers =  this.checkers.keySet();
		Map<PrivacyChecker, Double> checker2fitness = new HashMap<PrivacyChecker, Double>();
		boolean isPrivate = true; /* are the original tuples anonymized by these checkers? */
		double fitness = 0d;
		for (PrivacyChecker p: checkers){
			fitness = p.getPrivacyFitness(tuples);
			checker2fitness.put(p, fitness);
			// A fitness of at least 1 counts as passing, matching the pass mark the single
			// checkers use.
			isPrivate = isPrivate && fitness >= 1d;
		}
		for (PrivacyChecker p: checkers){ 
			fitness = checker2fitness.get(p);
			/* by definition,
			 * privacy fitness of a coalition must be between 0 and 1 
			 * if and only if not anonymized according to the coalition
			 */
			if (!isPrivate)
				fitness = Math.min(0.99999, fitness);
			// Example: fitnesses 1.2 and 0.5 with weights 0.25 and 0.75 are not all passing, so
			// 1.2 is capped and the sum is 0.99999*0.25 + 0.5*0.75 = 0.6249975.
			privacyFitness += fitness*this.checkers.get(p); 
		}	
		return privacyFitness;
	}

}
