package edu.emory.mathcs.anonymizers;

import edu.emory.mathcs.Tools;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.privacy.AndCheckers;
import edu.emory.mathcs.privacy.K_anonymity;
import edu.emory.mathcs.privacy.PrivacyChecker;

/**
 * Plain Mondrian splitting: among median splits whose halves both pass the checker, the attribute
 * with the widest normalized range wins.
 */
public class KMondrianSplitter implements Anonymizer {
		private int k;
		
		private PrivacyChecker checker;
		
		public KMondrianSplitter(int k, PrivacyChecker checker) {
			this.k = k;
			this.checker = checker;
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
			// Min and max are seeded from attribute 0, so at least one attribute is required.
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
			for(int i=0; i < groups.length; i++) {
				// Split group for i'th median
				groups[i] = group.split(i, median[i], k, null);	// order doesn't matter if subgroups are in [0] and [1] or otherwise
			}
			
			// Select direction with the widest range or stop if can't split
			int best = -1;
			double bestScore = -1.0d;
			
			for(int i=0; i < groups.length; i++) {
				if(checker.isAnonymized(groups[i][0]) && checker.isAnonymized(groups[i][1])) {
					double score = Tools.getProjectedTo01(minRange, maxRange, rangeLen[i]);
					// Strict comparison keeps the lowest attribute index among equal widths.
					if(score > bestScore) {
						bestScore = score;
						best = i;
					}
				}
			}
			
			// best stays -1 when no split passes the checker on both halves, so the group stays a
			// leaf.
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
		

		@Override
		public String getOutFileName() {
			return "KMondrian";
		}

		@Override
		public PrivacyChecker getPrivacyChecker() {
			// Joins the supplied checker and k-anonymity, each weighted 1.0.
			return new AndCheckers.AndCheckersBuilder()
					.addChecker(checker, 1.0d)
					.addChecker(new K_anonymity(k), 1.0d)
					.build("K_mondrian_splitter_checker");
		}
	}
