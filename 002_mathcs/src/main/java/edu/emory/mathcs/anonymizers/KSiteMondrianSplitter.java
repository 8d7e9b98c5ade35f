package edu.emory.mathcs.anonymizers;

import edu.emory.mathcs.IntAttributeRange;
import edu.emory.mathcs.Site;
import edu.emory.mathcs.Tools;
import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.measures.CountSites;
import edu.emory.mathcs.measures.Measure;
import edu.emory.mathcs.privacy.PrivacyChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Splits a group on one attribute only where every site's tuples allow it. It picks the attribute
 * by a weighted score of range width, the splitting measure and the site count.
 */
public class KSiteMondrianSplitter implements Anonymizer
{
	private int minNumTuplesInGroup;
	private double alpha = 0.5;
	private double beta = 0;
	private PrivacyChecker checker;
	private Measure splittingMeasure;
	private Measure sitesCounter;
	
	
	
	public KSiteMondrianSplitter(int minNumTuplesInGroup, double alpha, double beta, Measure splittingMeasure, PrivacyChecker checker)
	{
		this.minNumTuplesInGroup = minNumTuplesInGroup;
		this.alpha = alpha;
		this.beta = beta;
		this.checker = checker;
		this.splittingMeasure = splittingMeasure;
		this.sitesCounter = new CountSites();
	}

	@Override
	public String getOutFileName()
	{
		return "KSiteMondrianSplitter";
	}

	@Override
	public void splitGroup(TuplesGroup tuplesToSplit)
	{
		Stack<TuplesGroup> groupsToConsider = new Stack<TuplesGroup>();
		groupsToConsider.push(tuplesToSplit);
		
		while(groupsToConsider.size()>0)
		{
			TuplesGroup group = groupsToConsider.pop();
			if(group.getNumTuples() < 2*minNumTuplesInGroup)
				continue;
			
			int[] rangeLen = new int[group.getNumAttributes()];
			
			// This reads attribute 0 directly, so the group needs at least one attribute.
			rangeLen[0] = group.getAttributeRange(0).getMax() - group.getAttributeRange(0).getMin();
			int maxRange = rangeLen[0];
			int minRange = maxRange;
			
			for(int i=1; i<rangeLen.length; i++)
			{
				rangeLen[i] = group.getAttributeRange(i).getMax() - group.getAttributeRange(i).getMin();
				if(rangeLen[i] > maxRange)
					maxRange = rangeLen[i];
				if(rangeLen[i] < minRange)
					minRange = rangeLen[i];
			}
			
			// Splitting sorts the sites' tuple lists in place, and ties then keep the order of the
			// previous sort. Each split therefore gets fresh lists in the group's order, so the final
			// split repeats the chosen trial.
			Tuple[] groupTuples = group.getTuples();
			double[] splittingMeasureValues = new double[group.getNumAttributes()];
			
			double minMeasureValue = Double.MAX_VALUE;
			double maxMeasureValue = 0;
			
			double[] sitesNum = new double[group.getNumAttributes()];
			double minNumSites = Double.MAX_VALUE;
			double maxNumSites = 0;
			
			for(int attributeID=0; attributeID<group.getNumAttributes(); attributeID++)
			{
				TuplesGroup splittedGroup = attributeSplitGroup(group, new TuplesGroup(groupTuples).getTuplesSplittedToSites(), attributeID);
				if(splittedGroup!=null && checker.isAnonymized(splittedGroup))
				{
					splittingMeasureValues[attributeID] = splittingMeasure.getValue(splittedGroup);
					sitesNum[attributeID] = sitesCounter.getValue(splittedGroup);
					
					maxMeasureValue = Math.max(maxMeasureValue, splittingMeasureValues[attributeID]);
					minMeasureValue = Math.min(minMeasureValue, splittingMeasureValues[attributeID]);
					
					minNumSites = Math.min(minNumSites, sitesNum[attributeID]);
					maxNumSites = Math.max(maxNumSites, sitesNum[attributeID]);
				}
				else
				{
					// NaN marks an attribute that gives no private split; the scoring loop skips
					// it.
					splittingMeasureValues[attributeID] = Double.NaN;
				}
			}
			
			int best = -1;
			double bestScore = Double.NaN;
			for(int i=0; i<splittingMeasureValues.length; i++)
			{
				if(!Double.isNaN(splittingMeasureValues[i]))
				{
					//normalized factors
					double factorRange = (minRange==maxRange) ? 1 : Tools.getProjectedTo01(minRange, maxRange, rangeLen[i]);
					double factorDistribution = (minMeasureValue==maxMeasureValue) ? 1 : Tools.getProjectedTo01(minMeasureValue, maxMeasureValue, splittingMeasureValues[i]);
					double factorSiteDistribution = (minNumSites==maxNumSites) ? 1 : Tools.getProjectedTo01(minNumSites, maxNumSites, sitesNum[i]);
					
					// The weights are 1-alpha-beta on range, alpha on the measure and beta on
					// sites. With alpha=0.5 and beta=0 this gives 0.5*range + 0.5*measure.
					double score = (1-alpha-beta)*factorRange + alpha*factorDistribution + beta*factorSiteDistribution;
					// getBetterScore decides direction, so the measure decides whether higher or
					// lower scores win.
					if(	Double.isNaN(bestScore) || splittingMeasure.getBetterScore(score,bestScore)!=bestScore)
					{
						best = i;
						bestScore = score;
					}
				}
			}
			
			
			if(best != -1)
			{
				// The split is redone from the tuples captured before scoring. Each trial call
				// already re-parented and cleared group, and this call leaves the chosen
				// attribute's children in place.
				TuplesGroup splittedGroup = attributeSplitGroup(group, new TuplesGroup(groupTuples).getTuplesSplittedToSites(), best);
				if(splittedGroup != null)
				{
					//push to stack groups to consider
					if(splittedGroup.getLeftChild() != null)
						groupsToConsider.push(splittedGroup.getLeftChild());
					if(splittedGroup.getRightChild() != null)
						groupsToConsider.push(splittedGroup.getRightChild());
				}
			}
			else
				// no private split: the group drops the children of its trial splits and stays a leaf
				group.setTuples(group.getTuples());
		}
		
		tuplesToSplit.reduceRedundantGroups();
	}	
	
	/**
	 * @param group
	 * @param site2tuples
	 * @param attributeID
	 * @return null if can not separate, otherwise - split group (that also maintain parents-children relations)
	 */
	protected TuplesGroup attributeSplitGroup(TuplesGroup group, Map<Site, List<Tuple>> site2tuples, int attributeID)
	{
		Set<Site> notSplittableSites = new TreeSet<Site>();
		int notSplittableSites_numTuples = 0;
		
		Set<Site> splittableSites = new TreeSet<Site>();
		int splittableSites_numTuples = 0;
		
		for (Site site : site2tuples.keySet())
		{
			List<Tuple> tuples = site2tuples.get(site);
			if(tuples==null)
				continue;
			
			//small pre-filter, thus save the heavy task of finding intersections of all sites
			if(tuples.size() < minNumTuplesInGroup)
				return null;
			
			if( ! site.isBiMdiverse(tuples, minNumTuplesInGroup, attributeID) )
			{
				notSplittableSites.add(site);
				notSplittableSites_numTuples += tuples.size();
			}
			else
			{
				splittableSites.add(site);
				splittableSites_numTuples += tuples.size();
			}
		}
		
		//check 1st minimum condition that should satisfy in order to split the group to 2 parts
		//2*minNumTuplesInGroup > splittableSites_numTuples > 0 - so can not split group in given attribute, and can check another attribute.
		//number of tuples in the most diverse site that meet BI-mdiversity condition should be >=  minNumTuplesInGroup, and thus can be a split-point in a certain attribute 
		if(splittableSites_numTuples < 2*minNumTuplesInGroup  ||  notSplittableSites_numTuples>0)
			return null;
		
		//check the TRI-mdiversity of the 'splittableSites' relative to the 'notSplittableSites'
		Iterator<Site> sitesIterator = splittableSites.iterator();
		while(sitesIterator.hasNext() && notSplittableSites_numTuples < minNumTuplesInGroup  && notSplittableSites_numTuples > 0)
		{
			Site site = sitesIterator.next();
			int numTuples = site2tuples.get(site).size();
			
			if(!site.isTriMdiverse(site2tuples.get(site), minNumTuplesInGroup, attributeID))
			{
				notSplittableSites.add(site);
				notSplittableSites_numTuples += numTuples;
				
				splittableSites_numTuples -= numTuples;
			}
		}
		
		splittableSites.removeAll(notSplittableSites);
		
		//check final splittable minimum condition
		//2*minNumTuplesInGroup > splittableSites_numTuples > 0 - so can not split group in given attribute, and can check another attribute.
		if(splittableSites_numTuples >= 2*minNumTuplesInGroup  &&   (notSplittableSites_numTuples >= minNumTuplesInGroup || notSplittableSites_numTuples<=0) )
		{
			//if given group meet the requirements of preventing intra-attribute disclosure 
			IntAttributeRange common = new IntAttributeRange(Integer.MIN_VALUE,Integer.MAX_VALUE);
			Map<Site, IntAttributeRange> site2MdivIntersectionRange = new TreeMap<Site, IntAttributeRange>();
			
			TuplesGroup lowestValueTuples = new TuplesGroup(new ArrayList<Tuple>(), null);
			TuplesGroup higherValueTuples = new TuplesGroup(new ArrayList<Tuple>(), null);
			// Holder with no tuples of its own. Its two children start empty and receive the final
			// halves.
			TuplesGroup medianTuples = new TuplesGroup(null, null);
			medianTuples.setTuplesGroups(lowestValueTuples, higherValueTuples);
			
			for(Site site : splittableSites)
			{
				IntAttributeRange range = site.getMdivIntersectionBothExclusiveRange(site2tuples.get(site),minNumTuplesInGroup,attributeID,medianTuples);
				site2MdivIntersectionRange.put(site, range);
				
				common = common.intersect(range);
			}
			
			//check intersection of ranges in the attribute
			if(common.isEmpty())
			{
				common.reverseEnds();
				return null;
			}
			
			List<Tuple> commonTuples = new ArrayList<Tuple>();
			commonTuples.addAll(getTuplesWithinBothInclusiveRange(Arrays.asList(medianTuples.getData()), common, attributeID) );
			
			//if we got here, that splitting is allowed, so need to finish splitting this group to 2 groups
			//(with no tuple within the common range, its middle is the pivot)
			double median = (commonTuples.size() > 0) ? Tools.findMedian(attributeID, commonTuples) : (common.getMax() + common.getMin()) / 2.0;
			
			for (Tuple t : medianTuples.getData())
			{
				if(t.getData(attributeID) < median)
					medianTuples.getLeftChild().addTuple(t);
				else if(t.getData(attributeID) > median)
					medianTuples.getRightChild().addTuple(t);
				else
				{
					//equals median, so put it in the smaller set
					if(medianTuples.getLeftChild().getNumTuples()>medianTuples.getRightChild().getNumTuples())
						medianTuples.getRightChild().addTuple(t);
					else
						medianTuples.getLeftChild().addTuple(t);
					
				}
			}
			
			// Emptying the holder leaves the tuples only in the two children.
			medianTuples.clearTuples();
			
			//maintain the children+parent structure
			group.setTuplesGroups(medianTuples.getLeftChild(), medianTuples.getRightChild());
			// group keeps the children and drops its own tuples, so each tuple sits in exactly one
			// leaf.
			group.clearTuples();
			
			return medianTuples;
		}
		else
			return null;
	}

	/**
	 * @param tuples
	 * @param range
	 * @param attributeID
	 * @return tuples within inclusive both side range using the 'attributeID' dimension
	 */
	private List<Tuple> getTuplesWithinBothInclusiveRange(List<Tuple> tuples, IntAttributeRange range, int attributeID)
	{
		List<Tuple> withinRange = new ArrayList<Tuple>();
		
		for(int i=0; i<tuples.size(); i++)
		{
			Tuple t = tuples.get(i);
			if(range.isWithin(t.getData(attributeID)) )
			{
				withinRange.add(t);
			}
		}
		
		return withinRange;
	}

	@Override
	public PrivacyChecker getPrivacyChecker() {
		return checker;
	}
}
