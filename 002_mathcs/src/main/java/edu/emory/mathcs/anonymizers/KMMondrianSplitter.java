package edu.emory.mathcs.anonymizers;

import edu.emory.mathcs.IntAttributeRange;
import edu.emory.mathcs.Site;
import edu.emory.mathcs.Tools;
import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.measures.Measure;
import edu.emory.mathcs.privacy.AndCheckers;
import edu.emory.mathcs.privacy.K_anonymity;
import edu.emory.mathcs.privacy.L_site_diversity;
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
 * Mondrian splitting that places the cut so that each site's tuples stay m-diverse on both sides.
 * Groups are processed iteratively from a stack.
 */
public class KMMondrianSplitter implements Anonymizer {
	private int k;
	private int m;
	
	private double alpha = 0.5d; // It gives priority (more weight) to either distribution of attributes options among site (in range [0, 0.5)) or distance between points (in range (0.5, 1.0]);
	
	private PrivacyChecker checker;
	private Measure splittingMeasure;
	
	public KMMondrianSplitter(int k, int m, double alpha, Measure splittingMeasure, PrivacyChecker checker) {
		this.k = k;
		this.m = m;
		this.alpha = alpha;
		this.checker = checker;
		this.splittingMeasure = splittingMeasure;
	}
	
	@Override
	public String getOutFileName() {
		return "KMMondrianSplitter";
	}

	@Override
	public void splitGroup(TuplesGroup tuplesToSplit) {
		// An explicit stack replaces recursion, so deep splitting does not grow the call stack.
		// Each popped group is split at most once.
		Stack<TuplesGroup> groupsToConsider = new Stack<TuplesGroup>();
		groupsToConsider.push(tuplesToSplit);
		
		while(groupsToConsider.size() > 0) {
			TuplesGroup group = groupsToConsider.pop();
			
			// A group under 2k tuples cannot give two halves of k, so it is left as a leaf.
			if(group.getNumTuples() < 2*k)
				continue;
		
			// Mondrian splitting - select spliting direction
			int[] rangeLen = new int[group.getNumAttributes()];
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
		
			// Evaluate splitting measure of the split along each dimension
			// Splitting sorts the sites' tuple lists in place, and ties then keep the order of the
			// previous sort. Each split therefore gets fresh lists in the group's order, so the final
			// split repeats the chosen trial.
			Tuple[] groupTuples = group.getTuples();
			
			// NaN marks an attribute that gives no private split; the scoring loop skips it.
			double[] splittingMeasureValues = new double[group.getNumAttributes()];
			double minMeasureValue = Double.MAX_VALUE;
			double maxMeasureValue = 0;
			
			for(int attributeID=0; attributeID < group.getNumAttributes(); attributeID++) {
				TuplesGroup splittedGroup = attributeSplitGroup(group, new TuplesGroup(groupTuples).getTuplesSplittedToSites(), attributeID);
				// If can't be split in this dimension than don't try to split by it :]
				if(splittedGroup != null && getPrivacyChecker().isAnonymized(splittedGroup)) {
					splittingMeasureValues[attributeID] = splittingMeasure.getValue(splittedGroup);
				
					maxMeasureValue = Math.max(maxMeasureValue, splittingMeasureValues[attributeID]);
					minMeasureValue = Math.min(minMeasureValue, splittingMeasureValues[attributeID]);
				} else
					splittingMeasureValues[attributeID] = Double.NaN;
			}
		
			// Select direction with the best score
			int best = -1;
			double bestScore = Double.NaN;
		
			for(int i=0; i < splittingMeasureValues.length; i++) {
				if(Double.isNaN(splittingMeasureValues[i]))
					continue;
				double factorRange = Tools.getProjectedTo01(minRange, maxRange, rangeLen[i]);
				double factorDistribution = Tools.getProjectedTo01(minMeasureValue, maxMeasureValue, splittingMeasureValues[i]);
				double score = this.alpha * factorRange + (1.0d - this.alpha) * factorDistribution;
			
				// Nothing equals the starting NaN, so the first candidate is taken.
				if(splittingMeasure.getBetterScore(score, bestScore) != bestScore) {
					bestScore = score;
					best = i;
				}
			}
		
			if(best != -1) {
				// Split group along best direction
				TuplesGroup splittedGroup = attributeSplitGroup(group, new TuplesGroup(groupTuples).getTuplesSplittedToSites(), best);
				group.setTuplesGroups(splittedGroup.getLeftChild(), splittedGroup.getRightChild());
			
				// Split resulting groups further
				groupsToConsider.push(splittedGroup.getLeftChild());
				groupsToConsider.push(splittedGroup.getRightChild());
			}
		}
	}
	
	/**
	 * Split group in `attributeID` dimension.
	 * @param group - grup of tuples to split
	 * @param site2tuples - map of lists of tuples for each site
	 * @param attributeID - ID of attribute along which we want to split
	 * @return If splittable in that direction - TuplesGroup object whose children hold the split tuples.
	 * If not splittable return null.
	 */
	protected TuplesGroup attributeSplitGroup(TuplesGroup group, Map<Site, List<Tuple>> site2tuples, int attributeID) {
		// Divide sites into those that can and can't be split in an m-diverse way
		Set<Site> notSplittableSites = new TreeSet<Site>();
		int notSplittableSites_numTuples = 0;
		
		Set<Site> splittableSites = new TreeSet<Site>();
		int splittableSites_numTuples = 0;
		
		for(Site site: site2tuples.keySet()) {
			List<Tuple> tuples = site2tuples.get(site);
			
			if(tuples == null)
				continue;
			
			// One site with fewer than m tuples makes the whole attribute unsplittable, not just
			// that site.
			if(tuples.size() < m)	
				return null;		// Can't protect this group with m-diversity - not enough tuples ...
			
			if(site.isBiMdiverse(tuples, m, attributeID)) {
				splittableSites.add(site);
				splittableSites_numTuples += tuples.size();
			}
			else {
				notSplittableSites.add(site);
				notSplittableSites_numTuples += tuples.size();
			}
		}
		
		// If splitting (two sets of splittable site each having at least k elements) at m-diverse sites is not possible
		if(splittableSites_numTuples < 2*k)
			return null;

		// While not splittable sites hold some but fewer than k tuples, move splittable sites that are not
		// tri m-diverse to the not splittable ones
		Iterator<Site> sitesIterator = splittableSites.iterator();
		// Runs only while the non-splittable pool holds between 1 and k-1 tuples. An empty pool
		// needs no topping up, and once the pool reaches k it can stand on its own.
		while(sitesIterator.hasNext() && notSplittableSites_numTuples < k && notSplittableSites_numTuples > 0) {
			Site site = sitesIterator.next();
			int numTuples = site2tuples.get(site).size();
			
			if(!site.isTriMdiverse(site2tuples.get(site), m, attributeID)) {
				notSplittableSites.add(site);
				notSplittableSites_numTuples += numTuples;
				splittableSites_numTuples -= numTuples;
			}
		}
		
		// Sites are removed after iterating rather than during it, so the iterator is not
		// invalidated.
		splittableSites.removeAll(notSplittableSites);
		
		// Moving sites above may have dropped the splittable count below 2k.
		if(splittableSites_numTuples < 2*k)
			return null;
		
		List<Tuple> notSplittableTuples, splittableTuples;
		
		notSplittableTuples = new ArrayList<Tuple>(k);
		splittableTuples = new ArrayList<Tuple>(k);
		
		for(Site site: site2tuples.keySet()) {
			if(splittableSites.contains(site)) {
				splittableTuples.addAll(site2tuples.get(site));
			} else {
				notSplittableTuples.addAll(site2tuples.get(site));
			}
		}
		
		// Starting with the full int range makes the first intersection equal to that site's own
		// range.
		IntAttributeRange common = new IntAttributeRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
		
		// Possible median's for each site separately
		Map<Site, IntAttributeRange> site2MdivIntersectionRange = new TreeMap<Site, IntAttributeRange>();
		
		TuplesGroup lowestValueTuples = new TuplesGroup(new ArrayList<Tuple>(), null);
		TuplesGroup higherValueTuples = new TuplesGroup(new ArrayList<Tuple>(), null);
		// momentalChildren is handed to every site's range lookup, and its data is read after the
		// loop.
		TuplesGroup momentalChildren = new TuplesGroup(null, null);
		momentalChildren.setTuplesGroups(lowestValueTuples, higherValueTuples);
		
		for(Site site: splittableSites) {
			// Find range that preserves m-diversity of each site
			IntAttributeRange range = site.getMdivIntersectionBothExclusiveRange(site2tuples.get(site), m, attributeID, momentalChildren);
			site2MdivIntersectionRange.put(site, range);
			
			common = common.intersect(range);
		}
		
		if(common.isEmpty())
			common.reverseEnds();

		List<Tuple> commonTuples = new ArrayList<Tuple>();
		commonTuples.addAll(getTuplesWithinBothInclusiveRange(Arrays.asList(momentalChildren.getData()), common, attributeID));
		
		// The median is taken only over tuples whose value lies in common, both ends inclusive;
		// with no tuple within it, its middle is the pivot.
		double median = (commonTuples.size() > 0) ? Tools.findMedian(attributeID, commonTuples) : (common.getMax() + common.getMin()) / 2.0;

		for(Tuple t: momentalChildren.getData()) {
			// A tuple equal to the median goes to the smaller side, or to the left when the sides
			// are equal. For example, with left 4 and right 3 it goes right; with 3 and 3 it goes
			// left.
			if(t.getData(attributeID) < median)
				momentalChildren.getLeftChild().addTuple(t);
			else if(t.getData(attributeID) > median)
				momentalChildren.getRightChild().addTuple(t);
			else {
				// Add to side with lower number of tuples
				if(momentalChildren.getLeftChild().getNumTuples() > momentalChildren.getRightChild().getNumTuples())
					momentalChildren.getRightChild().addTuple(t);
				else
					momentalChildren.getLeftChild().addTuple(t);
			}
		}
		
		// Clean tuples assigned to parent - they are now distributed among children
		momentalChildren.clearTuples();
		// The parent's tuples are cleared, so all tuples now live only in its two children.
		if(notSplittableTuples.isEmpty())
			return momentalChildren;
		// The tuples of the not splittable sites form the left group, the split ones the right.
		TuplesGroup splittedGroup = new TuplesGroup(null, null);
		splittedGroup.setTuplesGroups(new TuplesGroup(notSplittableTuples), momentalChildren);
		return splittedGroup;
	}

	/**
	 * Returns list of tuples within given INCLUSIVE 'both-ends' range in given attribute
	 * @param tuples - list of tuples to check
	 * @param range - range within which tuples are to be retrieved
	 * @param attributeID - ID of the attribute within which values tuples should be in range
	 * @return list of tuples located within given attribute and within given range of values
	 */
	private List<Tuple> getTuplesWithinBothInclusiveRange(List<Tuple> tuples, IntAttributeRange range, int attributeID) {
		// Keeps input order and returns an empty list when no tuple falls in the range.
		List<Tuple> withinRange = new ArrayList<Tuple>();
		
		for(Tuple t: tuples) {
			if(range.isWithin(t.getData(attributeID)))
				withinRange.add(t);
		}
		
		return withinRange;
	}

	@Override
	public PrivacyChecker getPrivacyChecker() {
		// Joins the supplied checker, m site-diversity and k-anonymity, each weighted 1.0.
		return new AndCheckers.AndCheckersBuilder()
				.addChecker(checker, 1.0d)
				.addChecker(new L_site_diversity(m), 1.0d)
				.addChecker(new K_anonymity(k), 1.0d)
				.build("KM_mondrian_splitter_checker");
	}
}
