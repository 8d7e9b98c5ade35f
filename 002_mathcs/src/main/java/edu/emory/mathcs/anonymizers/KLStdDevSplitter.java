package edu.emory.mathcs.anonymizers;

import edu.emory.mathcs.Tools;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.privacy.AndCheckers;
import edu.emory.mathcs.privacy.K_anonymity;
import edu.emory.mathcs.privacy.L_diversity;
import edu.emory.mathcs.privacy.PrivacyChecker;

/**
 * Mondrian splitting that ranks per-attribute median splits by normalized range width and by the
 * smaller standard deviation of the two halves' node distributions. A lower deviation is
 * preferred.
 */
public class KLStdDevSplitter implements Anonymizer {
	private int k;
	private int l;
	private double alpha = 0.5d; // It gives priority (more weight) to either distribution of attributes options among site (in range [0, 0.5)) or distance between points (in range (0.5, 1.0]);
	
	public KLStdDevSplitter(int k, int l, double alpha) {
		this.k = k;
		this.l = l;
		this.alpha = alpha;
	}

	@Override
	public void splitGroup(TuplesGroup group) {
		// Fewer than 2k tuples cannot give two halves of at least k each.
		if(group.getNumTuples() < 2*k)
			return;
		
		// Find median in all directions
		double[] median = new double[group.getNumAttributes()];
		for(int i=0; i < median.length; i++) {
			median[i] = Tools.findMedian(i, group.getData());
		}
		
		// Mondrian splitting - select spliting direction
		int[] rangeLen = new int[median.length];
		// Seeding max with 0 and min with Integer.MAX_VALUE lets the loop take every attribute,
		// the first included.
		int maxRange = 0;
		int minRange = Integer.MAX_VALUE;
		
		for(int i = 0; i < rangeLen.length; i++) {
			rangeLen[i] = group.getAttributeRange(i).getMax() - group.getAttributeRange(i).getMin();
			if(rangeLen[i] > maxRange)
				maxRange = rangeLen[i];
			if(rangeLen[i] < minRange)
				minRange = rangeLen[i];
		}

		
		// Split group along every possible hyper-plane 
		TuplesGroup[][] groups = new TuplesGroup[median.length][];	// two subgroups for each splitting direction
		int[] minNodes = new int[median.length];	// smaller count of distinct nodes of the two subgroups for each direction
		int min = Integer.MAX_VALUE;
		int max = 0;
		// devMin and devMax span both halves of every split, so each deviations[i], the smaller of
		// its pair, falls inside them.
		double devMin = Integer.MAX_VALUE;
		double devMax = 0;
		double[] deviations = new double[median.length];
		for(int i=0; i < groups.length; i++) {
			// Split group for i'th median
			groups[i] = group.split(i, median[i], k, null);	// order doesn't matter if subgroups are in [0] and [1] or otherwise
			minNodes[i] = Math.min(	groups[i][0].getCountOfDistinctNodes(false),
									groups[i][1].getCountOfDistinctNodes(false));
			if(min > minNodes[i])
				min = minNodes[i];
			
			int lMax = Math.max(	groups[i][0].getCountOfDistinctNodes(false), 
									groups[i][1].getCountOfDistinctNodes(false));
			if(max < lMax)
				max = lMax;
			
			double localDevMin = Math.min(	groups[i][0].getStdDeviationForNodesDistribution(), 
											groups[i][1].getStdDeviationForNodesDistribution());
			double localDevMax = Math.max(	groups[i][0].getStdDeviationForNodesDistribution(), 
											groups[i][1].getStdDeviationForNodesDistribution());
			deviations[i] = localDevMin;
			
			if(localDevMin < devMin)
				devMin = localDevMin;
			if(localDevMax > devMax) 
				devMax = localDevMax;
		}
		
		// Select direction with the highest score or stop if can't split
		int best = -1;
		double bestScore = -1.0d;
		for(int i=0; i < minNodes.length; i++) {
			// Only the l distinct-node rule gates a split here; k is enforced inside group.split.
			if(	groups[i][0].getCountOfDistinctNodes(false) >= l && groups[i][1].getCountOfDistinctNodes(false) >= l) {
				
				double factorRange = getProjectedTo01(minRange, maxRange, rangeLen[i]);
				double factorDistribution = getProjectedTo01(devMin, devMax, deviations[i]);
				// Subtracting from 1 makes a lower deviation raise the score. For example, alpha
				// 0.5, factorRange 1.0 and factorDistribution 0.2 give 0.5 + 0.4 = 0.9.
				double score = this.alpha * factorRange + (1.0d - this.alpha) * (1.0d - factorDistribution);
				
				// Strict comparison keeps the lowest attribute index when scores tie.
				if(score > bestScore) {
					bestScore = score;
					best = i;
				}
			}
		}
		
		// best stays -1 when no direction leaves l distinct nodes on both sides.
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
		return max == min ? 1 : (val - min) / (max - min);
	}

	@Override
	public String getOutFileName() {
		return "StdDev";
	}

	@Override
	public PrivacyChecker getPrivacyChecker() {
		// Joins l-diversity and k-anonymity, each weighted 1.0.
		return new AndCheckers.AndCheckersBuilder()
				.addChecker(new L_diversity(l), 1.0d)
				.addChecker(new K_anonymity(k), 1.0d)
				.build("KL_std_dev_splitter_checker");
	}
}
