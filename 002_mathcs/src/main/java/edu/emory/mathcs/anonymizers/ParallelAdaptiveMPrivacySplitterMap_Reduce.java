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

public class ParallelAdaptiveMPrivacySplitterMap_Reduce implements Anonymizer {

	private int minNumTuplesInGroup;
	private PrivacyChecker checker;
	
	private long lastPrivateSplitsNum;
	private long lastSplitsNum;
	
	private enum SPLIT_SITE {SORT_VALUES }
	
	public ParallelAdaptiveMPrivacySplitterMap_Reduce(int minNumTuplesInGroup, PrivacyChecker checker) {
		super();
		this.minNumTuplesInGroup = minNumTuplesInGroup;
		this.checker = checker;
		lastPrivateSplitsNum = 0;
		lastSplitsNum = 0;
	}

	
	public void configHadoopMapReduce(){
		
	}
	
	@Override
	public void splitGroup(TuplesGroup group) {
		rawSplitGroup( group );
		group.reduceRedundantGroups();				
	}
	
	private void rawSplitGroup( TuplesGroup group )
	{
		/**
		 * Each item in the stack is a group still to be split.
		 */
		int numAttributes = group.getNumAttributes();
		Stack<TuplesGroup> groupsToConsider=new Stack<TuplesGroup>();
		groupsToConsider.push(group);
		while(groupsToConsider.size()>0){
			/**
			 * Extract a group to be further analyzed.
			 */
			group=groupsToConsider.pop();
			
			/**
			 * Groups too small to be split in two are skipped.
			 */
			if(group.getNumTuples()<2*minNumTuplesInGroup){
				// Too-small groups stay leaves, and the remaining stacked groups are still
				// processed.
				continue;
			}
			
			double[] median = new double[numAttributes];
			for (int i = 0; i < median.length; i++) {
				median[i] = Tools.findMedian(i, group.getData());
			}
			
			// only the private splits are kept as candidates
			List<TuplesGroup[]> groups = new ArrayList<TuplesGroup[]>(numAttributes);
			List<Double> splittingMeasureValues = new ArrayList<Double>();
			TuplesGroup[] attributeSplit = null;
			List<TuplesGroup[]> siteSplits = null;
			for (int i = 0; i < median.length; i++) {
				attributeSplit = group.split(i, median[i], minNumTuplesInGroup, null);
				// Counts every attempted split, private or not. Together with lastPrivateSplitsNum
				// it forms the efficiency ratio.
				lastSplitsNum++;
				if (checker.isAnonymized(attributeSplit[0])
						&& checker.isAnonymized(attributeSplit[1])) 
				{
					lastPrivateSplitsNum++;
					groups.add(attributeSplit);
				}
			}
			// Adds one site-based candidate alongside the per-attribute median splits.
			siteSplits = splitSites(group, SPLIT_SITE.SORT_VALUES);
			if (siteSplits != null) {
				for (int i = 0; i < siteSplits.size(); i++) {
					TuplesGroup[] sg = siteSplits.get(i);
					if (sg != null && checker.isAnonymized(sg[0]) && checker.isAnonymized(sg[1])) {
						lastPrivateSplitsNum++;
						groups.add(sg);
					}
				}
			}
			
			/**
			 * The score of a split is the lower privacy fitness of its two sides.
			 */
			for (int i = 0; i < groups.size(); i++) {
				TuplesGroup[] sg = groups.get(i);
				if (sg != null) {
					double leftMeasureValue = checker.getPrivacyFitness(sg[0]);
					double rightMeasureValue = checker.getPrivacyFitness(sg[1]);
					// Taking the minimum makes a split only as good as its weaker side.
					splittingMeasureValues.add(Math.min(leftMeasureValue, rightMeasureValue));
				}
			}
			
			/**
			 * Select the split with the best score.
			 */
			int best=-1; 
			// A fitness of -1 or lower can never be selected.
			double bestScore=-1, score;
			for (int i = 0; i < groups.size(); i++) {
				if (groups.get(i) != null) {
					// The indices of groups and splittingMeasureValues line up because groups only
					// ever receives non-null entries.
					score = splittingMeasureValues.get(i);
					if (score > bestScore) {
						bestScore = score;
						best = i;
					}
				}
			}//calculate scores
			
			if(best!=-1){
				/**
				 * Replace the parent group with the private splitted children
				 */
				group.setTuplesGroups(groups.get(best)[0],groups.get(best)[1]);
				/**
				 * Continue splitting the children to groups
				 */
				groupsToConsider.push(groups.get(best)[0]);
				groupsToConsider.push(groups.get(best)[1]);
			}
			
		}
		
		// Both counters accumulate across calls and are never reset.
		System.out.println("MNUM: " + lastSplitsNum + " splits, with "
				+ lastPrivateSplitsNum + " private.");
	}
	
	/** 
	 * @return ratio of private splits to all splits made so far
	 */
	public double getLastPrivateSplitEfficiency(){
		// Before any split both counters are 0, and 0.0/0.0 yields NaN.
		return ((double)lastPrivateSplitsNum)/lastSplitsNum;
	}
	
	/**
	 * True when every site's tuples alone pass siteChecker. Stops at the first site that fails. An
	 * empty site map gives true.
	 */
	private boolean isSitePrivate(TuplesGroup tuples, PrivacyChecker siteChecker) {
		boolean isPrivate=true;
		Map<Site, List<Tuple>> site2tuples=tuples.getTuplesSplittedToSites();
		for(Site site: site2tuples.keySet()){
			isPrivate=isPrivate&&siteChecker.isAnonymized(
					new TuplesGroup(site2tuples.get(site)));
			if (!isPrivate){break;}
		}
		return isPrivate;
	}
	
	private List<TuplesGroup[]> splitSites(TuplesGroup group,SPLIT_SITE sortValues)
	{
		TuplesGroup[] groups = new TuplesGroup[2];
		List<Tuple> list0 = new ArrayList<Tuple>();
		List<Tuple> list1 = new ArrayList<Tuple>();
		
		Map<Site, List<Tuple>> site2tuples=group.getTuplesSplittedToSites();
		if ( sortValues == SPLIT_SITE.SORT_VALUES )
		{
			Map<Site, Double> site2Values = new TreeMap<Site, Double>();
			// A single site gives no split by sites.
			if ( site2tuples.size() == 1 )
			{
				return null;
			}
			int numAllTuples = 0;
			for ( Site site : site2tuples.keySet() )
			{
				numAllTuples += site2tuples.get(site).size();
			}
				
			// the first sites, up to half of all tuples, go to list1, the rest to list0
			List<Site> sites = new ArrayList<Site>(site2tuples.keySet());
			int i = 0;
			// Sites are taken in key-set order until list1 reaches half the tuples. For sites of
			// 30, 30 and 40 out of 100, list1 gets 60 and list0 gets 40.
			while ( i < sites.size() && list1.size() < (numAllTuples/2) )
			{
				list1.addAll(site2tuples.get(sites.get(i++)));
			}
			while ( i < sites.size() )
			{
				list0.addAll(site2tuples.get(sites.get(i++)));
			}
		}
		
		// The site split counts as one split attempt.
		lastSplitsNum++;
		
		if ( list0.size() >= minNumTuplesInGroup && list1.size() >= minNumTuplesInGroup )
		{
			// The first half filled (list1) becomes side 0.
			groups[0] = new TuplesGroup(list1);
			groups[1] = new TuplesGroup(list0);
			List<TuplesGroup[]> tg = new ArrayList<TuplesGroup[]>(1); 
			tg.add(groups);
			return tg;
		}
		
		return null;
	}
	
	/**
	 * Enumerating subsets of up to half the sites covers every two-way partition, since each
	 * larger subset is the complement of a smaller one. The cost grows combinatorially with the
	 * number of sites.
	 */
	private List<TuplesGroup[]> splitSitesBruteForce(TuplesGroup group)
	{
		List<TuplesGroup[]> groups = new ArrayList<TuplesGroup[]>();
		
		Map<Site, List<Tuple>> site2tuples=group.getTuplesSplittedToSites();
		int totalNumSites=site2tuples.size();
		int totalNumTuples=group.getNumTuples();
		CombinationsGenerator<Site> cg=new CombinationsGenerator<Site>(site2tuples.keySet());
		int numSites, numTuples;
		
		for(numSites=1; numSites<=(totalNumSites/2);numSites++){
			cg.setCardinality(numSites);
			while (cg.hasNext()) {
				Set<Site> sites = cg.next();
				numTuples=0;
				for(Site s: sites){
					numTuples+=site2tuples.get(s).size();
				}
				if (numTuples>=minNumTuplesInGroup && totalNumTuples-numTuples>=minNumTuplesInGroup){
					TuplesGroup[] ts= new TuplesGroup[2];
					Set<Tuple>[] tss = Site.splitTuples(sites, site2tuples);
					ts[0]=new TuplesGroup(tss[0]);
					ts[1]=new TuplesGroup(tss[1]);
					if(!checker.isAnonymized(ts[1])){
						//If ts[1] does not meet anonymity requirement no use in 
						//adding new sites, so ignore all supersets of the side ts[1].
						cg.forbidCurrentAndAllSuper();
						continue;
					}
					if(!checker.isAnonymized(ts[0])){
						//If ts[0] does not meet anonymity requirement no use in 
						//removing sites, since the size of ts[0] should only grow from now on 
						//(subsequent iteration over larger subsets)
						continue;	
					}
					groups.add(ts);
				}
			}
		}//for each possible number of sites for the bigger part
		
		return groups;
		
	}

	@Override
	public String getOutFileName() {
		return "KAttributeMondrian";
	}

	@Override
	public PrivacyChecker getPrivacyChecker() {
		// The returned checker requires both the configured privacy checker and k-anonymity with k
		// equal to minNumTuplesInGroup, each with weight 1.
		return  new AndCheckers.AndCheckersBuilder().
			addChecker(checker, 1).
			addChecker(new K_anonymity(minNumTuplesInGroup), 1).
			build("K_mondrian_splitter_checker");
	}

}
