/*
 * Splits a group recursively by dividing its sites, not its values. Every trial split puts sites
 * whose ID lies below the median site ID in one half and the rest in the other. Each attribute is
 * tried in turn, and splits that the checker accepts are scored by the lower privacy fitness of
 * their halves. The best split is redone and its halves pushed on a stack for further splitting,
 * while groups left without a private split stay leaves.
 */
package edu.emory.mathcs.anonymizers;

import edu.emory.mathcs.Site;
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

public class KSiteMondrianSplitterMID implements Anonymizer
{
	private int minNumTuplesInGroup;
	private double alpha = 0.5;
	private double beta = 0;
	private PrivacyChecker checker;
	private Measure splittingMeasure;
	private Measure sitesCounter;
	
	
	
	public KSiteMondrianSplitterMID(int minNumTuplesInGroup, double alpha, double beta, Measure splittingMeasure, PrivacyChecker checker)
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
			// Below twice the minimum no split can leave both halves at the minimum size.
			if(group.getNumTuples() < 2*minNumTuplesInGroup)
				continue;
			
			int[] rangeLen = new int[group.getNumAttributes()];
			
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
			
			// The map is taken once, before the trial splits clear the group's tuples, and is
			// reused by the final split.
			Map<Site, List<Tuple>> site2tuples = group.getTuplesSplittedToSites();
			double[] splittingMeasureValues = new double[group.getNumAttributes()];
			
			//score each attribute's split by the lower privacy fitness of its two halves
			for(int attributeID=0; attributeID<group.getNumAttributes(); attributeID++)
			{
				// Every trial call replaces the group's children and clears its tuples; the final
				// call below sets the chosen children last.
				TuplesGroup splittedGroup = attributeSplitGroup(group, site2tuples, attributeID);
				if(splittedGroup!=null && checker.isAnonymized(splittedGroup))
				{
					double leftMeasureValue = checker.getPrivacyFitness(splittedGroup.getLeftChild());
					double rightMeasureValue = checker.getPrivacyFitness(splittedGroup.getRightChild());
					splittingMeasureValues[attributeID] = Math.min(leftMeasureValue, rightMeasureValue);
				}
				else
				{
					splittingMeasureValues[attributeID] = Double.NaN;
				}
			}
			
			int best = -1;
			double bestScore = Double.NaN;
			for(int i=0; i<splittingMeasureValues.length; i++)
			{
				if(!Double.isNaN(splittingMeasureValues[i]))
				{
					double score = splittingMeasureValues[i];
					// Only a strictly higher score replaces the best, so the lowest attribute ID
					// wins a tie.
					if(	Double.isNaN(bestScore) || score > bestScore)
					{
						best = i;
						bestScore = score;
					}
				}
			}
			
			
			if(best != -1)
			{
				TuplesGroup splittedGroup = attributeSplitGroup(group, site2tuples, best);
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
		// attributeID is not read here, so every attribute produces the same site partition.
		List<Integer> siteIDs = new ArrayList<Integer>(site2tuples.size());
		for(Site s : site2tuples.keySet())
			siteIDs.add(s.getID());
		// A single site cannot be divided.
		if(siteIDs.size()==1)
			return null;
		
		Collections.sort(siteIDs);
		// For example, IDs 1, 3, 4, 7 give 4 and then the mean 3.5, so sites 1 and 3 go to
		// smallTuples and 4 and 7 to moreTuples; with 2, 5, 9 the median is 5.
		double medianSiteID = siteIDs.get(siteIDs.size()/2);
		if( siteIDs.size()%2==0 && siteIDs.size()>1)
			medianSiteID = (medianSiteID + siteIDs.get(siteIDs.size()/2-1))/2;
		
		List<Tuple> smallTuples = new ArrayList<Tuple>();
		List<Tuple> moreTuples = new ArrayList<Tuple>();
		for(Site s : site2tuples.keySet())
		{
			List<Tuple> tuples = site2tuples.get(s);
			
			// A site whose ID equals the median joins whichever list is smaller at that point, so
			// the result depends on key iteration order.
			if(s.getID() < medianSiteID)
				smallTuples.addAll(tuples);
			else if(s.getID() > medianSiteID)
				moreTuples.addAll(tuples);
			else
			{
				//equals median, so put it in the smaller set
				if(smallTuples.size()>moreTuples.size())
					moreTuples.addAll(tuples);
				else
					smallTuples.addAll(tuples);
				
			}
		}
		
		// Each half must reach the minimum size.
		if(smallTuples.size() < minNumTuplesInGroup || moreTuples.size() < minNumTuplesInGroup)
			return null;
		
		TuplesGroup smallTuplesGroup = new TuplesGroup(smallTuples);
		TuplesGroup moreTuplesGroup = new TuplesGroup(moreTuples);
		
		//maintain the children+parent structure
		group.setTuplesGroups(smallTuplesGroup, moreTuplesGroup);
		group.clearTuples();
		
		// A separate holder with the same two children is returned, so callers read the halves
		// through getLeftChild and getRightChild.
		TuplesGroup medianTuples = new TuplesGroup(null, null);
		medianTuples.setTuplesGroups(smallTuplesGroup, moreTuplesGroup);
		
		return medianTuples;
	}

	@Override
	public PrivacyChecker getPrivacyChecker()
	{
		return checker;
	}
}
