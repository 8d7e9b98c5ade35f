package edu.emory.mathcs.anonymizers;

import edu.emory.mathcs.Site;
import edu.emory.mathcs.Tools;
import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.measures.CountSites;
import edu.emory.mathcs.measures.Measure;
import edu.emory.mathcs.privacy.PrivacyChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Splits groups in two by the number of tuples per site, choosing the split by
 * a weighted score of attribute range, splitting measure and number of sites.
 * Splitting stops once a group has fewer than 2*minNumTuplesInGroup tuples.
 */
public class KSiteMondrianSplitterMNUM implements Anonymizer{

	/**
	 * Splits each group into two sets of whole sites, dividing at the median of the per-site tuple
	 * counts. Every attribute's candidate is scored by attribute range, splitting measure and
	 * number of sites, and the best one is applied.
	 */
	private int minNumTuplesInGroup;
	private double alpha=0.5;
	//beta compensates against site's distribution when splitting groups to choose by
	private double beta=0;
	private PrivacyChecker checker;
	private Measure splittingMeasure;
	private Measure sitesCounter;
	
	
	/**
	 * @param minNumTuplesInGroup
	 * @param alpha_mscore_rrange: the weight of the splitting measure score
	 * 				(0<=alpha<=1), alpha=0 means use only the range values to choose
	 * 				the split, alpha=1 means use only the measure scores.
	 * @param beta_nsites_range: the weight of the number of sites score.
	 * 				The range gets the remaining weight 1-alpha-beta.
	 * @param splittingMeasure
	 * @param checker
	 */
	public KSiteMondrianSplitterMNUM(int minNumTuplesInGroup, double alpha_mscore_rrange, 
			double beta_nsites_range,
			Measure splittingMeasure, PrivacyChecker checker) {
		super();
		this.minNumTuplesInGroup = minNumTuplesInGroup;
		this.alpha = alpha_mscore_rrange;
		this.beta = beta_nsites_range;
		this.checker = checker;
		this.splittingMeasure=splittingMeasure;
		this.sitesCounter = new CountSites();
	}

	@Override
	public String getOutFileName() {
		return "KSiteMondrianSplitter";
	}

	@Override
	public void splitGroup(TuplesGroup tuplesToSplit) {
		/**
		 * Each item in the stack is a group still to be split.
		 */
		Stack<TuplesGroup> groupsToConsider=new Stack<TuplesGroup>();
		groupsToConsider.push(tuplesToSplit);
		while(groupsToConsider.size()>0){
			/**
			 * Extract a group to be further analyzed.
			 */
			TuplesGroup group=groupsToConsider.pop();
			
			/**
			 * If this group has too few tuples to split, it stays a leaf and the next one is taken.
			 */
			if(group.getNumTuples()<2*minNumTuplesInGroup){
				continue;
			}
			
			/**
			 * Calculate the range for each attribute within the data group
			 */
			int rangeLen[]=new int[group.getNumAttributes()];
			// Assumes the group has at least one attribute.
			rangeLen[0]=group.getAttributeRange(0).getMax()-
					group.getAttributeRange(0).getMin();
			int maxRange=rangeLen[0];
			int minRange=maxRange;
			for(int i=1;i<rangeLen.length;i++){
				rangeLen[i]=group.getAttributeRange(i).getMax()-
						group.getAttributeRange(i).getMin();
				if(rangeLen[i]>maxRange){maxRange=rangeLen[i];}
				if(rangeLen[i]<minRange){minRange=rangeLen[i];}
			}
			
			
			Map<Site, List<Tuple>> site2tuples = group.getTuplesSplittedToSites();
			/**
			 * Check privacy and measure values for each dimension. 
			 * Calculate the min and max values 
			 */
			double[] splittingMeasureValues = new double[group.getNumAttributes()];
			// The minimum starts at MAX_VALUE so the first private candidate sets it. The maximum
			// starts at 0, so it is only correct for non-negative measure values.
			double minMeasureValue=Double.MAX_VALUE, maxMeasureValue=0;
			double[] sitesNum = new double[group.getNumAttributes()];
			double minNumSites = Double.MAX_VALUE, maxNumSites=0;
			for (int attributeID = 0; attributeID < group.getNumAttributes(); attributeID++) {
				TuplesGroup splittedGroup = 
						attributeSplitGroup(group, site2tuples, attributeID);
				if (splittedGroup != null && checker.isAnonymized(splittedGroup)) {
					splittingMeasureValues[attributeID] = splittingMeasure.getValue(splittedGroup);
					sitesNum[attributeID] = sitesCounter.getValue(splittedGroup);
					maxMeasureValue = Math.max(maxMeasureValue, splittingMeasureValues[attributeID]);
					minMeasureValue = Math.min(minMeasureValue, splittingMeasureValues[attributeID]);
					minNumSites = Math.min(minNumSites, sitesNum[attributeID]);
					maxNumSites = Math.max(maxNumSites, sitesNum[attributeID]);
				} else {
					// NaN marks an attribute whose split is missing or not private. Such
					// attributes are skipped when scoring.
					splittingMeasureValues[attributeID]=Double.NaN;
				}
			}
			
			int best=-1; 
			double bestScore=Double.NaN;
			double score=0;
			/**
			 * Select the best dimension based on range and measure space. 
			 */
			for(int i=0;i<splittingMeasureValues.length;i++){
				if(!Double.isNaN(splittingMeasureValues[i])){
					/**
					 * This is to prevent division by 0: If all the groups' range has 
					 * the same len, map the range factor to 1.
					 */
					double factorRange=((minRange==maxRange)?1:
						Tools.getProjectedTo01(minRange,maxRange,rangeLen[i]));
					
					/**
					 * If the predefined measure have the same values over all the groups
					 * then we map the value to 1 for equality
					 */
					double factorDistribution=((minMeasureValue==maxMeasureValue)? 1:
						Tools.getProjectedTo01(minMeasureValue,maxMeasureValue,splittingMeasureValues[i]));
					
					double factorSiteDistribution = ( (minNumSites == maxNumSites)? 1:
						Tools.getProjectedTo01(minNumSites, maxNumSites, sitesNum[i])); 
					
					//the measure decides whether a lower or a higher score is better
					score = (1 - alpha - beta) * factorRange + alpha * factorDistribution
							+ beta * factorSiteDistribution;
					// A return value other than bestScore means the new score won. On a tie the
					// earlier attribute is kept.
					if (Double.isNaN(bestScore)
							|| splittingMeasure.getBetterScore(score, bestScore) != bestScore) {
						bestScore = score;
						best = i;
					}
				}
			}
			if(best!=-1){
				TuplesGroup splittedGroup = attributeSplitGroup(group, site2tuples, best);
				if (splittedGroup == null) {
					// Null means the group holds a single site, so this group stays unsplit.
					continue;
				}
				if (splittedGroup.getLeftChild() != null) {
					groupsToConsider.push(splittedGroup.getLeftChild());
				}
				if (splittedGroup.getRightChild() != null) {
					groupsToConsider.push(splittedGroup.getRightChild());
				}
				
			} else {
				// No private split: the group drops the children of its trial splits and stays a
				// leaf.
				group.setTuples(group.getTuples());
			}
			
		}
		tuplesToSplit.reduceRedundantGroups();
	}
	
	/**
	 * The split depends only on per-site tuple counts, so attributeID does not change the
	 * partition. The group becomes the parent of the two sides and its own tuples are cleared.
	 */
	protected TuplesGroup attributeSplitGroup(TuplesGroup group, Map<Site, List<Tuple>> site2tuples, 
			int attributeID) {
		List<Integer> numTuples = new ArrayList<Integer>(site2tuples.size());
		for (Site s : site2tuples.keySet()) {
			numTuples.add(site2tuples.get(s).size());
		}
		// One site cannot be divided by sites.
		if (numTuples.size() == 1) {
			return null;
		}
		Collections.sort(numTuples);
		// Counts are sorted, so [3,5,8,10] gives (5+8)/2 = 6.5. For an odd number of sites the
		// median is the middle count.
		double median = numTuples.get(numTuples.size() / 2);
		if ((numTuples.size() % 2 == 0) && (numTuples.size() > 1)) {
			median = (median + numTuples.get(numTuples.size() / 2 - 1)) / 2.0;
		}
		TuplesGroup smallTuples = new TuplesGroup(new ArrayList<Tuple>(), null);
		TuplesGroup moreTuples = new TuplesGroup(new ArrayList<Tuple>(), null);
		for (Site s : site2tuples.keySet()) {
			List<Tuple> tuples = site2tuples.get(s);
			if (tuples.size() < median) {
				smallTuples.addTuples(tuples);
			} else if (tuples.size() > median) {
				moreTuples.addTuples(tuples);
			} else {
				// A site exactly at the median goes to whichever side currently holds fewer
				// tuples, which balances the two sides. On equal sizes it goes to the small side.
				if (smallTuples.getNumTuples() > moreTuples.getNumTuples()) {
					moreTuples.addTuples(tuples);
				} else {
					smallTuples.addTuples(tuples);
				}
			}
		}
		group.setTuplesGroups(smallTuples, moreTuples);
		group.clearTuples();
		// The returned wrapper holds the same two children that were set on the group.
		TuplesGroup medianTuples = new TuplesGroup(null, null);
		medianTuples.setTuplesGroups(smallTuples, moreTuples);
		return medianTuples;
	}

	@Override
	public PrivacyChecker getPrivacyChecker() {
		return checker;
	}

}
