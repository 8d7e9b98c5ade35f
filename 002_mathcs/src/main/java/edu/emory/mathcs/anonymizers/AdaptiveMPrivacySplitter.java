/*
 * Splits a group of tuples into smaller groups. A stack-driven loop pops a group, tries a median
 * cut on each attribute plus one split by sites, keeps the candidates whose both halves pass the
 * privacy checker, and applies the one with the best score, pushing both halves back to be split
 * further. The two split counters are set only in the constructor, so they add up over every call
 * on the same instance and feed getLastPrivateSplitEfficiency. getPrivacyChecker joins the given
 * checker with k-anonymity at the minimum group size.
 */
package edu.emory.mathcs.anonymizers;

import edu.emory.mathcs.CombinationsGenerator;
import edu.emory.mathcs.Site;
import edu.emory.mathcs.Tools;
import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.privacy.AndCheckers;
import edu.emory.mathcs.privacy.K_anonymity;
import edu.emory.mathcs.privacy.PrivacyChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

public class AdaptiveMPrivacySplitter implements Anonymizer
{
	private enum SPLIT_SITE 
	{
		/**
		 * Splits sites into two parts by filling the first part until it holds half of the tuples.
		 */
		SORT_VALUES;
	};
	
	/**
	 * Minimum number of tuples every produced group must have.
	 */
	private int minNumTuplesInGroup;
	
	/**
	 * Decides which candidate halves are acceptable and scores them with getPrivacyFitness.
	 */
	private PrivacyChecker checker;
	
	private long lastPrivateSplitsNum;
	
	/**
	 * Counts every split tried: one per attribute cut, and one per splitSites call that gets past
	 * the single-site check.
	 */
	private long lastSplitsNum;
	
	
	public AdaptiveMPrivacySplitter(int minNumTuplesInGroup, PrivacyChecker checker)
	{
		this.minNumTuplesInGroup = minNumTuplesInGroup;
		this.checker = checker;
		lastPrivateSplitsNum = 0;
		lastSplitsNum = 0;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see edu.emory.mathcs.anonymizers.Anonymizer#splitGroup(edu.emory.mathcs.TuplesGroup)
	 */
	@Override
	public void splitGroup(TuplesGroup group) 
	{
		// The raw split builds the tree of groups first; reduceRedundantGroups then runs on the
		// root.
		rawSplitGroup(group);
		group.reduceRedundantGroups();
	}
	
	
	/**
	 * Splits group iteratively. For each group, median cuts on every attribute and a split by sites
	 * are considered; among the splits whose both parts are private the one with the best privacy
	 * fitness is applied and its parts are split further.
	 * @param group
	 */
	private void rawSplitGroup(TuplesGroup group) 
	{
		int numAttributes = group.getNumAttributes();
		Stack<TuplesGroup> groupsToConsider = new Stack<TuplesGroup>();
		groupsToConsider.push(group);
		
		while (groupsToConsider.size() > 0) {
			
			group = groupsToConsider.pop(); 
			
			// A group with fewer than twice the minimum cannot give two halves that each reach the
			// minimum, so it stays unsplit. For example, with a minimum of 5, a group of 9 is
			// skipped.
			if (group.getNumTuples() < 2 * minNumTuplesInGroup) {
				continue;
            }
			
			double[] median = new double[numAttributes];
			for (int i = 0; i < median.length; i++)
				median[i] = Tools.findMedian(i, group.getData());
			
			List<TuplesGroup[]> groups = new ArrayList<TuplesGroup[]>(numAttributes);
			List<Double> splittingMeasureValues = new ArrayList<Double>();
			TuplesGroup[] split = null;
			
			List<TuplesGroup[]> siteSplits = null;
			
			// Median cut on each attribute; keep the cuts whose both parts are private.
			for (int i = 0; i < median.length; i++) {
				split = group.split(i, median[i], minNumTuplesInGroup, null);
				lastSplitsNum++;
	            boolean isLeftPrivate = checker.isAnonymized(split[0]);
	            boolean isRightPrivate = checker.isAnonymized(split[1]);
	            if (isLeftPrivate && isRightPrivate) {
	            	lastPrivateSplitsNum++;
	            	groups.add(split);
	            }
	        }
			
			// Gives null, or a list holding a single pair of groups.
			siteSplits = splitSites(group, SPLIT_SITE.SORT_VALUES);
			if (siteSplits != null) {
				for (int i = 0; i < siteSplits.size(); i++) {
					TuplesGroup[] sg = siteSplits.get(i);
			        if (sg == null)
			        	continue;
			        boolean isLeftPrivate = checker.isAnonymized(sg[0]);
			        boolean isRightPrivate = checker.isAnonymized(sg[1]);
			        if (isLeftPrivate && isRightPrivate) {
			        	lastPrivateSplitsNum++;
			        	groups.add(sg);
			        }
			    }
			}
			
			// Measure privacy of all legal (private) splits to find the most anonymous.
			for (int i = 0; i < groups.size(); i++) {
				TuplesGroup[] sg = groups.get(i);
				if (sg == null)
		        	continue;
				double leftMeasureValue = checker.getPrivacyFitness(sg[0]);
	            double rightMeasureValue = checker.getPrivacyFitness(sg[1]);
	            // The score of a split is its weaker half's fitness, so the chosen split is the
	            // one whose less private half is most private.
	            splittingMeasureValues.add(Math.min(leftMeasureValue, rightMeasureValue));
			}
			
			// Each entry of groups has one score at the same index. If there are no candidates,
			// best stays -1 and the group is left as a leaf.
			int best = -1;
			double bestScore = -1;
			for (int i = 0; i < groups.size(); i++) {
				if (groups.get(i) != null) {
					double score = splittingMeasureValues.get(i);
					if (score > bestScore) {
						bestScore = score;
						best = i;
					}
				}
			}

			if (best != -1) {
				// Records the halves as the group's children; pushing both continues the splitting
				// depth-first.
				group.setTuplesGroups(groups.get(best)[0], groups.get(best)[1]);
				groupsToConsider.push(groups.get(best)[0]);
				groupsToConsider.push(groups.get(best)[1]);
			}
	    }

		// Prints the counts summed over every call on this instance, not just this one.
		System.out.println("MNUM: " + lastSplitsNum + " splits, with " + lastPrivateSplitsNum + " private.");
	}
	
	
	/**
	 * @return ratio of private splits to all considered splits
	 */
	public double getLastPrivateSplitEfficiency()
	{
		// If no split was ever counted, this is 0.0 / 0 and gives NaN.
		return (double) lastPrivateSplitsNum / lastSplitsNum;
	}
	
	
	@SuppressWarnings(value = "unused")
	private boolean isSitePrivate(TuplesGroup tuples, PrivacyChecker siteChecker) 
	{
        // True only if the tuples of each site, taken alone, pass siteChecker; it stops at the
        // first site that fails and is true for an empty map.
        boolean isPrivate = true;
        Map<Site, List<Tuple>> site2tuples = tuples.getTuplesSplittedToSites();
        for (Site site : site2tuples.keySet()) {
            isPrivate = isPrivate && siteChecker.isAnonymized(new TuplesGroup(site2tuples.get(site)));
            if (!isPrivate)
            	break;
        }
        return isPrivate;
    }
    
	
	/**
	 * @param group
	 * @return
	 */
	private List<TuplesGroup[]> splitSites(TuplesGroup group, SPLIT_SITE sortValues)
	{
		// Adds whole sites to the left part, in the map's iteration order, until it holds at least
		// half of the tuples; the rest go right. For example, sites of 4, 3 and 5 tuples (12 in
		// all, half is 6) give 7 on the left and 5 on the right.
		TuplesGroup[] groups = new TuplesGroup[2];
        List<Tuple> rightTuples = new ArrayList<Tuple>();
        List<Tuple> leftTuples = new ArrayList<Tuple>();
		Map<Site, List<Tuple>> site2tuples = group.getTuplesSplittedToSites();
		
		if (sortValues == SPLIT_SITE.SORT_VALUES) {
		    Map<Site, Double> site2Values = new TreeMap<Site, Double>();
			// A single site gives no split by sites.
			if (site2tuples.size() == 1)
				return null;
		    
		    int numAllTuples = 0;
		    for (Site site : site2tuples.keySet()) {
		        numAllTuples = numAllTuples + site2tuples.get(site).size();
		    }
		    
		    List<Site> sites = new ArrayList<Site>(site2tuples.keySet());
		    int i = 0;
		    while (i < sites.size() && leftTuples.size() < numAllTuples / 2) {
		        leftTuples.addAll(site2tuples.get(sites.get(i++)));
		    }
		    
		    for (;i < sites.size();i++) {
		        rightTuples.addAll(site2tuples.get(sites.get(i)));
		    }
		}

		// Counted even when the size check below rejects the split.
		lastSplitsNum++;
		// Either part below the minimum makes the site split unusable, so null is returned.
		if (rightTuples.size() < minNumTuplesInGroup  ||  leftTuples.size() < minNumTuplesInGroup) {
			return null;
		} else {
			groups[0] = new TuplesGroup(leftTuples);
			groups[1] = new TuplesGroup(rightTuples);
		}
		
		List<TuplesGroup[]> tg = new ArrayList<TuplesGroup[]>(1);
		tg.add(groups); 
		return tg;
	}
    
	
	/**
     * Splits sites using all combinations of up to half of the sites and keeps the splits
     * whose both parts are private.
     * @param group
     */
    @SuppressWarnings(value = "unused")
	private List<TuplesGroup[]> splitSitesBruteForce(TuplesGroup group)
    {
        // Collects every split by site combination whose parts both reach the minimum size and
        // both pass the checker.
        List<TuplesGroup[]> groups = new ArrayList<TuplesGroup[]>();
        Map<Site, List<Tuple>> site2tuples = group.getTuplesSplittedToSites();
        int totalNumSites = site2tuples.size();
        int totalNumTuples = group.getNumTuples();
        
        CombinationsGenerator<Site> cg = new CombinationsGenerator<Site>(site2tuples.keySet());
        // Combinations go up to half of the sites.
        for (int numSites = 1;numSites <= totalNumSites / 2;numSites++) {
            cg.setCardinality(numSites);
            while (cg.hasNext()) {
            	Set<Site> sites = cg.next();
            	
            	// Select current combination
            	int numTuples = 0;
                for (Site s : sites) {
                    numTuples = numTuples + site2tuples.get(s).size();
                }

                if (numTuples < minNumTuplesInGroup  ||  totalNumTuples - numTuples < minNumTuplesInGroup) {
                	continue;
                }
            	
                TuplesGroup[] ts = new TuplesGroup[2];
                @SuppressWarnings("unchecked")
				Set<Tuple>[] tss = Site.splitTuples(sites, site2tuples);
                ts[0] = new TuplesGroup(tss[0]);
                ts[1] = new TuplesGroup(tss[1]);                
                // When ts[1] fails, the generator is told through forbidCurrentAndAllSuper before
                // moving on.
                if (!checker.isAnonymized(ts[1])) {
                	cg.forbidCurrentAndAllSuper();
                	continue;
                } else if (!checker.isAnonymized(ts[0])) {
                	continue;
                } else {
                    groups.add(ts);
                }               
            }
        }
        
        return groups;
    }
    

	@Override
	public String getOutFileName() 
	{
		return "KAttributeMondrian";
	}


	@Override
	public PrivacyChecker getPrivacyChecker() 
	{
		// Both checkers get weight 1, so produced groups are judged against the given privacy rule
		// and against k-anonymity at minNumTuplesInGroup.
		return new AndCheckers.AndCheckersBuilder().addChecker(checker, 1).addChecker(new K_anonymity(minNumTuplesInGroup), 1).build("K_mondrian_splitter_checker");
	}
}
