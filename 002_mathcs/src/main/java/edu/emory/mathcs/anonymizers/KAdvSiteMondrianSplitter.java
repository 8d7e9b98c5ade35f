package edu.emory.mathcs.anonymizers;

import edu.emory.mathcs.IntAttributeRange;
import edu.emory.mathcs.Site;
import edu.emory.mathcs.Tools;
import edu.emory.mathcs.Tuple;
import edu.emory.mathcs.TuplesGroup;
import edu.emory.mathcs.measures.CountSites;
import edu.emory.mathcs.measures.Measure;
import edu.emory.mathcs.privacy.AndCheckers;
import edu.emory.mathcs.privacy.K_anonymity;
import edu.emory.mathcs.privacy.PrivacyChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Splits groups Mondrian-style, one attribute at a time, keeping whole sites together. Each side
 * must hold at least k tuples and each site at least m. Candidate attributes are scored by a
 * weighted mix of range width, splittingMeasure and site count.
 */
public class KAdvSiteMondrianSplitter implements Anonymizer {

	private int k, m;
	/**
	 * alpha weights the splitting measure, beta the site count, and the rest (1 - alpha - beta)
	 * the range width. The constructor always overwrites these defaults.
	 */
	private double alpha = 0.5, beta = 0;
	private PrivacyChecker checker;
	private Measure splittingMeasure;
	private Measure sitesCounter;

	public KAdvSiteMondrianSplitter(int k, int m, double alpha, double beta,
			Measure splittingMeasure, PrivacyChecker checker) {
		this.k = k;
		this.m = m;
		this.alpha = alpha;
		this.beta = beta;
		this.checker = checker;
		this.splittingMeasure = splittingMeasure;
		// The site-count factor always uses CountSites, whatever splittingMeasure is.
		this.sitesCounter = new CountSites();
	} // ~ KAdv

	@Override
	public String getOutFileName() {
		return "KAdvSiteMondrianSplitter";
	} // ~ getOutFileName

	@Override
	public void splitGroup(final TuplesGroup tuplesToSplit) {

		Stack<TuplesGroup> groupsToConsider = new Stack<TuplesGroup>();
		groupsToConsider.push(tuplesToSplit);

		while (groupsToConsider.size() > 0) {
			TuplesGroup group = groupsToConsider.pop();

			if (group.getNumTuples() < 2 * k) {
				continue;
			} // ~ if

			// ------------- cache ranges and min-max values -------------
			int[] rangeLen = new int[group.getNumAttributes()];
			// Reading index 0 here requires the group to have at least one attribute.
			rangeLen[0] = group.getAttributeRange(0).getMax()
					- group.getAttributeRange(0).getMin();
			int maxRange = rangeLen[0];
			int minRange = rangeLen[0];

			for (int i = 1; i < rangeLen.length; i++) {
				rangeLen[i] = group.getAttributeRange(i).getMax()
						- group.getAttributeRange(i).getMin();
				if (rangeLen[i] > maxRange) {
					maxRange = rangeLen[i];
				} // ~ if
				if (rangeLen[i] < minRange) {
					minRange = rangeLen[i];
				} // ~ if
			} // ~ for i

			// ------------- find partitions and keep track -------------
			// Splitting sorts the sites' tuple lists in place, and ties then keep the order of the
			// previous sort. Each split therefore gets fresh lists in the group's order, so the final
			// split repeats the chosen trial.
			Tuple[] groupTuples = group.getTuples();

			// NaN marks an attribute whose trial split failed or was not anonymized; the scoring
			// loop skips it.
			double[] splittingMeasureValues = new double[group
					.getNumAttributes()];
			double minMeasureValue = Double.MAX_VALUE;
			double maxMeasureValue = 0;

			double[] sitesNum = new double[group.getNumAttributes()];
			double minNumSites = Double.MAX_VALUE;
			double maxNumSites = 0;

			TuplesGroup splittedGroup;

			for (int attributeID = 0; attributeID < group.getNumAttributes(); attributeID++) {
				splittedGroup = attributeSplitGroup(group,
						new TuplesGroup(groupTuples).getTuplesSplittedToSites(), attributeID);

				// Each successful trial sets the group's children and clears its tuples. Later
				// trials and the final split therefore read the tuples taken before this loop, not
				// the group.
				if ((splittedGroup == null)
						|| (!getPrivacyChecker().isAnonymized(group))) {
					// This indicates that splitting cannot happen!
					splittingMeasureValues[attributeID] = Double.NaN;

				} else {
					// It is anonymized, getting the split measure value
					splittingMeasureValues[attributeID] = splittingMeasure
							.getValue(splittedGroup);
					sitesNum[attributeID] = sitesCounter
							.getValue(splittedGroup);

					maxMeasureValue = Math.max(maxMeasureValue,
							splittingMeasureValues[attributeID]);
					minMeasureValue = Math.min(minMeasureValue,
							splittingMeasureValues[attributeID]);

					minNumSites = Math.min(minNumSites, sitesNum[attributeID]);
					maxNumSites = Math.max(maxNumSites, sitesNum[attributeID]);
				} // ~ if

			} // ~ for attributeID

			/*
			 * finding the attribute with the highest score
			 */
			int best = -1;
			double bestScore = Double.NaN;

			for (int i = 0; i < splittingMeasureValues.length; i++) {
				if (!Double.isNaN(splittingMeasureValues[i])) {
					// If min and max are equal the span is zero, so the factor is fixed at 1
					// instead of projected.
					double factorRange = (minRange == maxRange) ? 1
							: Tools.getProjectedTo01(minRange, maxRange,
									rangeLen[i]);
					double factorDistribution = (minMeasureValue == maxMeasureValue) ? 1
							: Tools.getProjectedTo01(minMeasureValue,
									maxMeasureValue,
									splittingMeasureValues[i]);
					double factorSiteDistribution = (minNumSites == maxNumSites) ? 1
							: Tools.getProjectedTo01(minNumSites, maxNumSites,
									sitesNum[i]);

					// For example, alpha 0.5, beta 0, factorRange 1 and factorDistribution 0.2
					// give 0.5 * 1 + 0.5 * 0.2 = 0.6.
					double score = (1 - alpha - beta) * factorRange
							+ alpha * factorDistribution + beta
							* factorSiteDistribution;
					// getBetterScore decides whether higher or lower is better. A new score wins
					// only if the result differs from bestScore, so on ties the earlier attribute
					// is kept.
					if ((Double.isNaN(bestScore))
							|| (splittingMeasure.getBetterScore(score,
									bestScore) != bestScore)) {

						bestScore = score;
						best = i;

					} // ~ if

				} // ~ if

			} // ~ for

			/*
			 * Performing split as indicated by best. Recursion - pushing the
			 * new groups to the groupsToConsider stack.
			 */
			if (best != -1) {
				// Redone for the chosen attribute, because the trials left the group holding the
				// children of the last attribute whose trial split it.
				splittedGroup = attributeSplitGroup(group,
						new TuplesGroup(groupTuples).getTuplesSplittedToSites(), best);
				if (splittedGroup == null) {
					continue;
				}
				// Only the median group's children are pushed. The constant group of
				// non-splittable sites is never split further.
				if (splittedGroup.getLeftChild() != null) {
					groupsToConsider.push(splittedGroup.getLeftChild());
				} // ~ if
				if (splittedGroup.getRightChild() != null) {
					groupsToConsider.push(splittedGroup.getRightChild());
				} // ~ if
			} else {
				// No private split: the group drops the children of its trial splits and stays a
				// leaf.
				group.setTuples(group.getTuples());
			} // ~ if

		} // ~ while

		tuplesToSplit.reduceRedundantGroups();
	} // ~ splitGroup

	/**
	 * Splits by attributeID, with the median of the tuples within the common
	 * range of the splittable sites as pivot. Returns null without splitting
	 * when splitting is impossible.
	 * 
	 * @param group
	 *            - The TuplesGroup to split
	 * @param site2tuples
	 *            - The tuples of the group, split by sites. Each Site is
	 *            associated with its corresponding tuples list.
	 * @param attributeID
	 *            - The attribute used for the split.
	 * @return The group splitted (actually, the median group), returns null if
	 *         splitting is impossible.
	 */
	protected TuplesGroup attributeSplitGroup(TuplesGroup group,
			Map<Site, List<Tuple>> site2tuples, int attributeID) {
		// TreeSet orders the sites, so Site must be comparable.
		Set<Site> notSplittableSites = new TreeSet<Site>();
		int notSplittableSites_numTuples = 0;
		Set<Site> splittableSites = new TreeSet<Site>();
		int splittableSites_numTuples = 0;

		/*
		 * dividing sites to splittable and non-splittable ones.
		 */
		for (Site site : site2tuples.keySet()) {
			List<Tuple> tuples = site2tuples.get(site);
			if (tuples == null) {
				continue;
			}
			// One site with fewer than m tuples makes this attribute unusable.
			if (tuples.size() < m) {
				// there is a site with fewer than m tuples: split fails.
				return null;
			}
			// Sites that are not bi-m-diverse on this attribute go whole to the constant side.
			if (!site.isBiMdiverse(tuples, m, attributeID)) {
				notSplittableSites.add(site);
				notSplittableSites_numTuples += tuples.size();
			} else {
				splittableSites.add(site);
				splittableSites_numTuples += tuples.size();
			} // ~ if
		} // ~ for

		if (splittableSites_numTuples < 2 * k) {
			// too little tuples in splittable sites
			return null;
		} // ~ if

		// if there are too few tuples in non-splittable sites, splittable
		// sites that are not tri-m-diverse are moved to the non-splittable ones
		Iterator<Site> sitesIterator = splittableSites.iterator();
		// Runs only while the constant side is non-empty but under k. An empty constant side is
		// acceptable, since then no constant group is made.
		while (sitesIterator.hasNext()
				&& (notSplittableSites_numTuples < k && notSplittableSites_numTuples > 0)) {
			Site site = sitesIterator.next();
			int numTuples = site2tuples.get(site).size();
			if (!site.isTriMdiverse(site2tuples.get(site), m, attributeID)) {
				notSplittableSites.add(site);
				notSplittableSites_numTuples += numTuples;
				splittableSites_numTuples -= numTuples;
			} // ~ if
		} // ~ while

		// Removal is done after the loop because removing from splittableSites while iterating it
		// would throw ConcurrentModificationException.
		splittableSites.removeAll(notSplittableSites);

		if (splittableSites_numTuples < 2 * k) {
			return null;
		} // ~ if

		if (notSplittableSites_numTuples < k && notSplittableSites_numTuples > 0) {
			/*
			 * still too few non-splittable tuples: move whole sites to the
			 * non-splittable side, the ones that are not tri-m-diverse first.
			 */
			ArrayList<Site> biSiteLdiv = new ArrayList<Site>();
			ArrayList<Site> triSiteLdiv = new ArrayList<Site>();
			for (Site site : splittableSites) {
				if (!site.isTriMdiverse(site2tuples.get(site), m, attributeID)) {
					biSiteLdiv.add(site);
				} else {
					triSiteLdiv.add(site);
				}
			} // ~ for

			// Orders sites by ascending tuple count. List sizes are non-negative, so the
			// subtraction cannot overflow.
			Comparator<Site> siteComp = new Comparator<Site>() {
				@Override
				public int compare(Site s1, Site s2) {
					return site2tuples.get(s1).size()
							- site2tuples.get(s2).size();
				}
			};
			/*
			 * sort the list, so the smaller sites will appear in the
			 * not-splittable side
			 */
			Collections.sort(biSiteLdiv, siteComp);
			Collections.sort(triSiteLdiv, siteComp);

			int i = 0;
			while (i < biSiteLdiv.size()
					&& notSplittableSites_numTuples < k) {
				Site s = biSiteLdiv.get(i);
				notSplittableSites.add(s);
				notSplittableSites_numTuples += site2tuples.get(s).size();

				splittableSites.remove(s);
				splittableSites_numTuples -= site2tuples.get(s).size();
				i++;
			}

			i = 0;
			while (i < triSiteLdiv.size()
					&& notSplittableSites_numTuples < k) {
				Site s = triSiteLdiv.get(i);
				notSplittableSites.add(s);
				notSplittableSites_numTuples += site2tuples.get(s).size();

				splittableSites.remove(s);
				splittableSites_numTuples -= site2tuples.get(s).size();
				i++;
			}

			// After the moves, the constant side must still reach k, and the splittable side,
			// which is cut again at the median, 2k.
			if (notSplittableSites_numTuples < k
					|| splittableSites_numTuples < 2 * k) {
				return null;
			}
		} // ~ if-not enough tuples on one side

		/*
		 * tuples of non-splittable sites form a constant left group, tuples
		 * of splittable sites are collected in rightTuples
		 */
		List<Tuple> constLeftTuples = new ArrayList<Tuple>(k);
		List<Tuple> rightTuples = new ArrayList<Tuple>(k);
		for (Site site : site2tuples.keySet()) {
			if (splittableSites.contains(site)) {
				rightTuples.addAll(site2tuples.get(site));
			} else {
				constLeftTuples.addAll(site2tuples.get(site));
			} // ~ if
		} // ~ for

		IntAttributeRange common;

		// Starts as the full int range, so the first intersect yields the first site's range.
		common = new IntAttributeRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
		/*
		 * the range of every splittable site; their intersection is kept in
		 * common
		 */
		Map<Site, IntAttributeRange> site2MdivIntersectionRange = new TreeMap<Site, IntAttributeRange>();
		/*
		 * medianTuples collects the candidate tuples; its children receive
		 * the ones below the median (lowestValueTuples) and above it
		 * (higherValueTuples)
		 */
		TuplesGroup lowestValueTuples = new TuplesGroup(new ArrayList<Tuple>(),
				null);
		TuplesGroup higherValueTuples = new TuplesGroup(new ArrayList<Tuple>(),
				null);
		// medianTuples is passed to each site's range computation below. Its data are the tuples
		// later distributed around the median.
		TuplesGroup medianTuples = new TuplesGroup(null, null);
		medianTuples.setTuplesGroups(lowestValueTuples, higherValueTuples);

		for (Site site : splittableSites) {
			IntAttributeRange range = site
					.getMdivIntersectionBothExclusiveRange(
							site2tuples.get(site), m, attributeID, medianTuples);

			site2MdivIntersectionRange.put(site, range);
			common = common.intersect(range);
		} // ~ for

		// Without a common range there is no pivot valid for every splittable site.
		if (common.isEmpty()) {
			common.reverseEnds();
			/*
			 * no common range: cancel the split
			 */
			return null;

		} // ~ if

		List<Tuple> commonTuples = new ArrayList<Tuple>();

		/*
		 * we put from median-tuples only the ones who fall into common range
		 */
		commonTuples.addAll(getTuplesWithinBothInclusiveRange(
				Arrays.asList(medianTuples.getData()), common, attributeID));

		/*
		 * find pivot (median range)
		 */
		double median = (commonTuples.size() > 0) ? Tools.findMedian(
				attributeID, commonTuples)
				: (common.getMax() + common.getMin()) / 2.0;

		// now, distributing the tuples to both sides of the median;
		// tuples equal to it go to the smaller side
		for (Tuple t : medianTuples.getData()) {
			if (t.getData(attributeID) < median) {
				medianTuples.getLeftChild().addTuple(t);
			} else if (t.getData(attributeID) > median) {
				medianTuples.getRightChild().addTuple(t);
			} else {
				// Ties with the median go to the smaller child, and to the left one when sizes are
				// equal.
				if (medianTuples.getLeftChild().getNumTuples() > medianTuples
						.getRightChild().getNumTuples()) {
					medianTuples.getRightChild().addTuple(t);
				} else {
					medianTuples.getLeftChild().addTuple(t);
				}
			} // ~ if-else
		} // ~ for

		// clearing medianTuples, its tuples are now held by its children.
		medianTuples.clearTuples();

		// If there are non-splittable tuples, they become the left child and the median group the
		// right. Otherwise the median group's children attach directly.
		if (constLeftTuples.size() > 0) {
			group.setTuplesGroups(new TuplesGroup(constLeftTuples), medianTuples);
		} else {
			group.setTuplesGroups(medianTuples.getLeftChild(),
					medianTuples.getRightChild());
		} // ~ if
		// clear tuples list from parent, now that seperated to groups
		group.clearTuples();

		// The caller measures this returned group, and checks the parent, whose children include
		// any constant group.
		return medianTuples;
	} // ~ attributeSplitGroup

	private List<Tuple> getTuplesWithinBothInclusiveRange(List<Tuple> tuples,
			IntAttributeRange range, int attributeID) {
		List<Tuple> withinRange = new ArrayList<Tuple>();
		for (Tuple t : tuples) {
			if (range.isWithin(t.getData(attributeID))) {
				withinRange.add(t);
			}
		}

		return withinRange;
	} // ~ getTuplesWithinBothInclusiveRange

	@Override
	public PrivacyChecker getPrivacyChecker() {
		// Results must pass both the supplied checker and k-anonymity, each with weight 1.
		return new AndCheckers.AndCheckersBuilder()
				.addChecker(checker, 1)
				.addChecker(new K_anonymity(k), 1)
				.build("adv_site_mondrian_splitter_checker");
	} // ~ getPrivacyChecker

} // ~ KAdvSiteMondrianSplitter
