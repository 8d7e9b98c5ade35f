/*
 * Splits a group of tuples recursively, using a stack of groups still to divide. For each popped
 * group it builds two candidate splits per attribute: one at the attribute's median and one that
 * divides whole sites. Only candidates whose two halves pass the M_privacy checker are kept. The
 * candidate whose weaker half has the highest privacy fitness is applied, and its halves become
 * the group's children and are pushed back for further splitting. Counts of tried and private
 * candidates feed lastPrivateSplitEfficiency.
 */
package edu.emory.mathcs.anonymizers;

import edu.emory.mathcs.Site;
import edu.emory.mathcs.Tools;
import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.privacy.M_privacy;
import edu.emory.mathcs.privacy.PrivacyChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

public class KRealAttrMondrianSplitter implements Anonymizer
{
	private enum SPLIT_SITE { SORT_VALUES }
	
	private int minNumTuplesInGroup;
	private M_privacy checker;
	/**
	 * Share of candidate splits in the last splitGroup call whose two halves both passed the
	 * checker.
	 */
	private double lastPrivateSplitEfficiency;
	
	
	public KRealAttrMondrianSplitter(int minNumTuplesInGroup, M_privacy checker)
	{
		this.minNumTuplesInGroup = minNumTuplesInGroup;
		this.checker = checker;
		lastPrivateSplitEfficiency = 0.0;
	}
	
	public void splitGroup(TuplesGroup group)
	{
		long numSplitGroups = 0;
		long numPrivateSplitGroups = 0;
		int numAttributes = group.getNumAttributes();
		
		Stack<TuplesGroup> groupsToConsider = new Stack<TuplesGroup>();
		groupsToConsider.push(group);
		
		while(groupsToConsider.size()>0)
		{
			group = groupsToConsider.pop();
			// A group with fewer than twice the minimum cannot give two halves of the minimum size
			// each, so it stays a leaf.
			if(group.getNumTuples() < 2*minNumTuplesInGroup)
				continue;
			
			double[] median = new double[numAttributes];
			//find median of each attribute
			for (int i=0; i<median.length; i++)
				median[i] = Tools.findMedian(i,group.getData());
			
			
			// Slot 2i holds the median split of attribute i and slot 2i+1 its site split; a null
			// slot marks a rejected or unbuilt candidate.
			TuplesGroup[][] groups = new TuplesGroup[median.length*2][];
			double[] splittingMeasureValues = new double[groups.length];
			
			
			for (int i=0; i<median.length; i++)
			{
					groups[2*i] = group.split(i, median[i], minNumTuplesInGroup, null);
					
					numSplitGroups++;
					if(checker.isAnonymized(groups[2*i][0]) && checker.isAnonymized(groups[2*i][1]))
					{
						numPrivateSplitGroups++;
					}
					else
					{
						groups[2*i] = null;
					}
					
					Map<TuplesGroup, Boolean > group2certanity = splitSites(group, i, SPLIT_SITE.SORT_VALUES);
					numSplitGroups++;
					if(group2certanity != null  &&  group2certanity.size()==2)
					{
						groups[2*i+1] = new TuplesGroup[2];
						int j=0;
						// HashMap order decides which half lands in slot 0. Halves flagged true by
						// splitSites are accepted as they are; only halves flagged false are sent
						// to the checker.
						for (TuplesGroup tg : group2certanity.keySet())
						{
							groups[2*i + 1][j++] = tg;
							
							if( !group2certanity.get(tg) )
								group2certanity.put(tg, checker.isAnonymized(tg) );
						}
						
						if(group2certanity.get(groups[2*i+1][0]) && group2certanity.get(groups[2*i+1][1]))
							numPrivateSplitGroups++;
						else
							groups[2*i+1] = null;
					}
			}
			
			//calculate quality of each potential groups division
			for (int i=0; i<groups.length; i++)
			{
				if(groups[i] != null)
				{
					double leftMeasureValue = checker.getPrivacyFitness(groups[i][0]);
					double rightMeasureValue = checker.getPrivacyFitness(groups[i][1]);
					splittingMeasureValues[i] = Math.min(leftMeasureValue, rightMeasureValue);
				}
			}
			
			//find best split point and then push it into the stack
			int best = -1;
			// Only scores above -1 can win, and ties keep the lower index, so a median split beats
			// the site split of the same attribute at an equal score.
			double bestScore = -1;
			for (int i=0; i<groups.length; i++)
			{
				if(	groups[i] != null &&
					checker.isAnonymized(groups[i][0]) &&
					checker.isAnonymized(groups[i][1]))
				{
					double score = splittingMeasureValues[i];
					if (score > bestScore)
					{
						best = i;
						bestScore = score;
					}
				}
			}
			
			if (best != -1)
			{
				group.setTuplesGroups( groups[best][0],
				                       groups[best][1] );
				
				groupsToConsider.push(groups[best][0]);
				groupsToConsider.push(groups[best][1]);
			}
		}
		// If no group reached twice the minimum, both counts are zero and the ratio is NaN.
		lastPrivateSplitEfficiency = numPrivateSplitGroups/(double)numSplitGroups;
		System.out.println("MMIN1: " + numSplitGroups + " splits, with " + numPrivateSplitGroups + " private.");
	}
	
	/**
	 * splitSites
	 * @param group
	 * @param attributeID
	 * @return a map of tuples-groups (split of the given group) mapped to their certainty in meeting the privacy-check result (true - private, false - uncertain)
	 */
	private Map<TuplesGroup, Boolean > splitSites(TuplesGroup group, int attributeID, SPLIT_SITE splitType)
	{
		Map<TuplesGroup, Boolean > groups = new HashMap<TuplesGroup, Boolean >();
		
		List<Tuple> list0 = new ArrayList<Tuple>(); boolean list0_private = false;
		List<Tuple> list1 = new ArrayList<Tuple>(); boolean list1_private = false;
		
		Map<Site, List<Tuple> >  site2tuples = group.getTuplesSplittedToSites();
		// With a single site there is nothing to divide between sites.
		if(site2tuples.size()==1)
			return null;
		
		// Each site's list is sorted ascending on the attribute in place, so index tupleNum below
		// holds the first value past the prefix counted by getPrivNumTuples. When that prefix
		// covers the whole list, the site keeps Integer.MAX_VALUE.
		for(List<Tuple> tuples : site2tuples.values())
		{
			Collections.sort(	tuples,
								new Comparator<Tuple>(){
															public int compare(Tuple t1, Tuple t2){ return t1.getData(attributeID) - t2.getData(attributeID);	}
														}
							);
		}
		
		if(splitType==SPLIT_SITE.SORT_VALUES)
		{
			final Map<Site, Integer> site2Values = new TreeMap<Site, Integer>();
			for(Site site : site2tuples.keySet())
			{
				List<Tuple> ts = site2tuples.get(site);
				int tupleNum = Site.getPrivNumTuples(ts, checker.getPrivacyChecker());
				
				int minPrivateSplitPoint = Integer.MAX_VALUE;
				if(tupleNum < ts.size())
					minPrivateSplitPoint = ts.get(tupleNum).getData(attributeID);
				
				site2Values.put(site, minPrivateSplitPoint );
			}
			
			List<Site> sites = new ArrayList<Site>(site2tuples.keySet());
			// Sites are ordered by descending value, so sites holding MAX_VALUE come first.
			Collections.sort(	sites,
								new Comparator<Site>(){
															public int compare(Site o1, Site o2){ return site2Values.get(o2) - site2Values.get(o1); }
														}
							);
			
			// The first half of the sites, rounded down, goes to list1. For example, values MAX,
			// 40, 25, 10 put the first two sites in list1 and the last two in list0, and flag both
			// lists private.
			for(int i=0; i<sites.size()/2; i++)
				list1.addAll(site2tuples.get(sites.get(i)) );
			for(int i=sites.size()/2; i<sites.size(); i++)
				list0.addAll(site2tuples.get(sites.get(i)) );
			
			Site medianSite = sites.get(sites.size()/2 - 1);
			if(site2Values.get(medianSite) < Integer.MAX_VALUE)
				list1_private = true;
			
			Site lastSite = sites.get(sites.size()-1);
			if(site2Values.get(lastSite) < Integer.MAX_VALUE)
				list0_private = true;
		}
		
		// Both halves must reach the minimum size, else no site split is offered.
		if(list0.size() >= minNumTuplesInGroup  && list1.size() >= minNumTuplesInGroup)
		{
			groups.put(new TuplesGroup(list1), list1_private);
			groups.put(new TuplesGroup(list0), list0_private);
			return groups;
		}
		else
			return null;
	}
	
	public double getLastPrivateSplitEfficiency()
	{
		return lastPrivateSplitEfficiency;
	}

	@Override
	public String getOutFileName()
	{
		return "KMondrian";
	}

	@Override
	public PrivacyChecker getPrivacyChecker()
	{
		return checker;
	}
}
