package edu.emory.mathcs.anonymizers;

import edu.emory.mathcs.Tools;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.measures.Measure;
import edu.emory.mathcs.privacy.AndCheckers;
import edu.emory.mathcs.privacy.K_anonymity;
import edu.emory.mathcs.privacy.PrivacyChecker;

/**
 * Recursively splits a group at per-attribute medians. A split is allowed only if both halves have
 * at least l distinct nodes and pass the checker. Splits are ranked by a blend of normalized range
 * width and normalized splitting measure, weighted by alpha.
 */
public class KLSiteMondrianSplitter implements Anonymizer {
	private int k;
	private int l;
	private double alpha = 0.5d; // It gives priority (more weight) to either distribution of attributes options among site (in range [0, 0.5)) or distance between points (in range (0.5, 1.0]);
	
	private PrivacyChecker checker;
	private Measure splittingMeasure;
	
	public KLSiteMondrianSplitter(int k, int l, double alpha, Measure splittingMeasure, PrivacyChecker checker) {
		this.k = k;
		this.l = l;
		this.alpha = alpha;
		this.checker = checker;
		this.splittingMeasure = splittingMeasure;
	}

	@Override
	public void splitGroup(TuplesGroup group) {
		// Fewer than 2k tuples cannot give two halves of at least k each, so recursion ends here
		// and the group stays a leaf.
		if(group.getNumTuples() < 2*k)
			return;
		
		// Find median in all directions
		double[] median = new double[group.getNumAttributes()];
		for(int i=0; i < median.length; i++) {
			median[i] = Tools.findMedian(i, group.getData());
		}
		
		// Mondrian splitting - select spliting direction
		int[] rangeLen = new int[median.length];
		// Min and max are seeded from attribute 0, so the group must have at least one attribute.
		rangeLen[0] = group.getAttributeRange(0).getMax() - group.getAttributeRange(0).getMin();
		int maxRange = rangeLen[0];
		int minRange = rangeLen[0];
		
		for(int i = 1; i < rangeLen.length; i++) {
			rangeLen[i] = group.getAttributeRange(i).getMax() - group.getAttributeRange(i).getMin();
			if(rangeLen[i] > maxRange)
				maxRange = rangeLen[i];
			if(rangeLen[i] < minRange)
				minRange = rangeLen[i];
		}

		
		// Split group along every possible hyper-plane 
		TuplesGroup[][] groups = new TuplesGroup[median.length][];	// two subgroups for each splitting direction
		double[] splittingMeasureValues = new double[median.length];
		double minMeasureValue = Double.MAX_VALUE;
		double maxMeasureValue = 0;
		for(int i=0; i < groups.length; i++) {
			// Split group for i'th median
			groups[i] = group.split(i, median[i], k, null);
			double leftMeasureValue = splittingMeasure.getValue(groups[i][0]);
			double rightMeasureValue = splittingMeasure.getValue(groups[i][1]);
			splittingMeasureValues[i] = splittingMeasure.getCombinedMeasureValue(leftMeasureValue, rightMeasureValue);
			
			maxMeasureValue = Math.max(maxMeasureValue, splittingMeasureValues[i]);
			minMeasureValue = Math.min(minMeasureValue, splittingMeasureValues[i]);
		}
		
		// Select direction with the best score or stop if can't split
		int best = -1;
		double bestScore = Double.NaN;
		
		for(int i=0; i < splittingMeasureValues.length; i++) {
			if(	groups[i][0].getCountOfDistinctNodes(false) >= l && groups[i][1].getCountOfDistinctNodes(false) >= l && 
				checker.isAnonymized(groups[i][0]) && checker.isAnonymized(groups[i][1])) {
				
				// Both factors are mapped to [0,1] so that alpha weighs them on a common scale.
				// For example, with ranges 0..10 and rangeLen 5, factorRange is 0.5.
				double factorRange = getProjectedTo01(minRange, maxRange, rangeLen[i]);
				double factorDistribution = getProjectedTo01(minMeasureValue, maxMeasureValue, splittingMeasureValues[i]);
				double score = this.alpha * factorRange + (1.0d - this.alpha) * factorDistribution;
				
				// The measure decides whether higher or lower is better. A candidate replaces the
				// current best only when getBetterScore returns something other than bestScore;
				// nothing equals the starting NaN, so the first candidate is taken.
				if(splittingMeasure.getBetterScore(score, bestScore) != bestScore) {
					bestScore = score;
					best = i;
				}
			}
		}
		
		// best stays -1 when no direction passes both the l check and the checker.
		if(best == -1)	// Can't split that group for now
			return;
		else {
			// Split group along best direction
			group.setTuplesGroups(groups[best][0], groups[best][1]);
			// Recursively split resulting groups
			splitGroup(groups[best][0]);
			splitGroup(groups[best][1]);
		}
	}
	
	/** 
	 * Since ranges are not within the same range (e.g [0,5] split in dim1, and [0,500] in dim2) it projects value val to the new 
	 * range in [0,1] range
	 * @param min - minimum value in range within which value val should be located
	 * @param max - maximum value in range within which value val should be located
	 * @param val - value to project to range
	 * @return value in range 0,1
	 */
	private double getProjectedTo01(double min, double max, double val) {
		// Example: min 0, max 500, val 250 gives 0.5. Equal min and max give 1, so a degenerate
		// range still scores.
		return max == min ? 1 : (val - min) / (max - min);
	}

	@Override
	public String getOutFileName() {
		return "KLSiteMondrianSplitter";
	}

	@Override
	public PrivacyChecker getPrivacyChecker() {
		// Joins the supplied checker with k-anonymity, each weighted 1.0.
		return new AndCheckers.AndCheckersBuilder()
				.addChecker(checker, 1.0d)
				.addChecker(new K_anonymity(k), 1.0d)
				.build("KL_site_mondrian_splitter_checker");
	}
}
