package edu.emory.mathcs;

import edu.emory.mathcs.privacy.L_diversity;
import edu.emory.mathcs.privacy.PrivacyChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a site which has a collection of tuples
 *
 */
public class Site implements Comparable<Site> {
	
	// the ID of this site
	private int siteID;
	
	// the tuples contained in this site
	private ArrayList<Tuple> tuples;
	
	/**
	 * Constructs a site object
	 * 
	 * @param id the ID of this site
	 */
	public Site(int id) {
		// Each site owns a fresh list; tuples are added and removed only through this object.
		this.siteID = id;
		tuples = new ArrayList<Tuple>();
	}
	
	/**
	 * Adds a tuple to this site
	 * 
	 * @param t the tuple to be added
	 */
	public void addTuple(Tuple t) {
		tuples.add(t);
	}
	
	public void removeTuple(Tuple tuple) {
		tuples.remove(tuple);
	}

	/**
	 * Implementation of the SecSearchN(x, InSite) subprocedure
	 * 
	 * Returns a list of integers representing the smallest partition x,  
	 * >= x + delta_x_min, such that the partition contains n tuples 
	 * whose attribute values are from x to "x + delta_x" in a site (recall 
	 * that a site has a sorted collection of tuples). If n is larger than the 
	 * total number of tuples in the site, then this function returns null
	 * 
	 * @param minLimit the minimum value of the range, i.e., the left side
	 * of the partition
	 * @param n number of tuples to be included in a partition
	 * @param attributeNum the attribute to be considered
	 * @return a list representing the smallest value, the total number of tuples,
	 * and the ID of the site where the partition is
	 */
	public List<Integer> getNthSecureValueGT(double minLimit, final int n, final int attributeNum) {
		// Sorting acts on this new list of uncorrupted tuples, so the site's own list keeps its
		// order.
		ArrayList<Tuple> filteredTuples = Tools.getUncorruptedTuples(this.tuples); // this version only checks for uncorrupted tuples
		
		// sorts the collection of tuples of in this site
		Collections.sort(filteredTuples, new Comparator<Tuple>() {
			@Override
			public int compare(Tuple o1, Tuple o2) {
				return o1.getData(attributeNum) - o2.getData(attributeNum);
			}});
		
		int firstIndex = 0;
		
		// Skips to the first tuple whose value is at least minLimit.
		while (firstIndex < filteredTuples.size()
				&& (filteredTuples.get(firstIndex).isCorrupted() || 
					filteredTuples.get(firstIndex).getData(attributeNum) < minLimit)) {
			firstIndex++;
		}
		
		int lastIndex = firstIndex;
		int counter = 0;
		// Steps over n tuples; lastIndex ends on the tuple right after them.
		while (counter < n && lastIndex < filteredTuples.size()) {
			if (!filteredTuples.get(lastIndex).isCorrupted())
				counter++;
			lastIndex++;
		}
		
		// Null unless at least one tuple follows the first n.
		if (lastIndex == filteredTuples.size())
			return null;
		
		int veryLastIndex = lastIndex;

		counter = 0;
		// A second run of n tuples past lastIndex, plus one more tuple, is required or the result
		// is null. For 10 tuples, firstIndex 0 and n 3, lastIndex is 3 and this stops at 6; with
		// only 6 tuples it reaches 6 and returns null.
		while (counter < n && veryLastIndex < filteredTuples.size()) {
			if (!filteredTuples.get(veryLastIndex).isCorrupted())
				counter++;
			veryLastIndex++;
		}
		
		if (veryLastIndex == filteredTuples.size())
			return null;
		
		// Walks back from lastIndex over tuples sharing its value, stopping below firstIndex.
		veryLastIndex = lastIndex;
		
		while (veryLastIndex >= firstIndex
				&& (filteredTuples.get(veryLastIndex).isCorrupted() ||
					filteredTuples.get(lastIndex).getData(attributeNum) == filteredTuples.get(veryLastIndex).getData(attributeNum)))
			veryLastIndex--;
		
		// Returns [value at lastIndex, number of tuples from firstIndex to lastIndex sharing that
		// value, site ID]. For values 1, 2, 2, 2, 5 and n 2, lastIndex is 2 and the count is 2;
		// the equal value at index 3 is not counted.
		return Arrays.asList(filteredTuples.get(lastIndex).getData(attributeNum),
				lastIndex - veryLastIndex, this.getID());
	}
	
	
	/**
	 * Sites order by ascending ID; TreeMap keys in Tools.getSitesFrequencies use this, so two
	 * sites with one ID share an entry.
	 */
	@Override
	public int compareTo(Site o) {
		return siteID - o.siteID;
	}
	
	/**
	 * Returns the number of tuples in this site
	 * 
	 * @return number of tuples
	 */
	public int getNumTuples() {
		return tuples.size();
	}

	/**
	 * Gets the ID of this site
	 * 
	 * @return the ID
	 */
	public int getID() {
		return siteID;
	}
	
	@Override
	public String toString() {
		return getID() + "(" + getNumTuples() + ")";
	}
	
	
	
	/**
	 * Checks whether a part of the current site satisfies Tri-l-diversity privacy condition 
	 * 
	 * @param tuples tuples to be checked
	 * @param m the l_diversity value/threshold
	 * @param attributeID the attribute to be considered (e.g., Q_R_1)
	 * @return True if the part of the current site is Tri-l-diverse.
	 */
	public boolean isTriMdiverse(List<Tuple> tuples, int m, final int attributeID) {
		
		// Fewer than 2m tuples are rejected up front. The sort below reorders the caller's list in
		// place.
		if (tuples.size() < 2 * m)
			return false;
		
		// Sorts the tuples by their attribute values in ascending order
		Collections.sort(tuples, new Comparator<Tuple>() {
			@Override
			public int compare(Tuple o1, Tuple o2) {
				return o1.getData(attributeID) - o2.getData(attributeID);
			}
		});
		
		// The shortest prefix that L_diversity(m) accepts forms the first group.
		int l1_numTuples = getPrivNumTuples(tuples, new L_diversity(m));
	
		// Keeps the subList bounds below valid.
		if (l1_numTuples < 0 || l1_numTuples > tuples.size())
			return false;
		
		// Gets the second group of sites
		List<Tuple> tuples_l1 = tuples.subList(l1_numTuples, tuples.size());
			
		// The remainder is a view on the caller's list, already sorted by the same attribute, so
		// the stable sort in isBiMdiverse keeps its order.
		return isBiMdiverse(tuples_l1, m, attributeID);
	}
	
	

	/**
	 * Dynamically computes the number of tuples to be allocated in a new partition
	 * 
	 * @param tuples an ascending list of tuples
	 * @param checker updateable privacy checker
	 * 
	 * @return the length of tuples that should be allocated to a new partition
	 */
	// fixme: make to catch cases when total groups produce less than k, or more alternative answers.... or possibly more than one result
	public static int getBiPrivNumTuples(List<Tuple> tuples, PrivacyChecker checker) {
		int l1_numTuples = getPrivNumTuples(tuples, checker);
		
		// the list is reversed to count from the other end, then restored
		Collections.reverse(tuples);
		int l2_numTuples = getPrivNumTuples(tuples, checker);
		Collections.reverse(tuples);
		
		// Non-overlapping low and high groups make the whole list one partition. For 10 tuples,
		// groups of 4 and 5 give 10; groups of 6 and 5 give 6.
		if (l1_numTuples + l2_numTuples <= tuples.size())
			return tuples.size();
		
		return l1_numTuples;
	}
	
	/**
	 * Dynamically computes the number of tuples to be allocated in a new partition
	 * 
	 * @param tuples an ascending list of tuples
	 * @param checker updateable privacy checker
	 * 
	 * @return the length of tuples that should be allocated to a new partition
	 */
	// fixme: make to catch cases when total groups produce less than k, or more alternative answers.... or possibly more than one result
	public static int getPrivNumTuples(List<Tuple> tuples, PrivacyChecker checker) {
		//find how much tuples are needed in order to satisfy the privacy check.
		//using binary search... 
		
		TuplesGroup tg = null; 
		// Binary search for the shortest prefix the checker accepts; exact only if accepting a
		// prefix implies accepting every longer one. For 8 tuples with 3 the shortest accepted, it
		// tests 4, 2, 3 and returns 3. The full length is never tested: if no shorter prefix
		// passes the result is the size, and an empty list gives 0.
		int begin = 0;
		int end = tuples.size();
		while (begin < end) {
			tg = new TuplesGroup(tuples.subList(0, (begin + end) / 2), null);
			if (!checker.isAnonymized(tg)) {
				// With one candidate left, a rejection raises begin to end and ends the loop.
				if (begin == end - 1) {
					begin = begin+1;
					tg = new TuplesGroup(tuples.subList(0, (begin + end) / 2), null);
				} else begin = (begin + end) / 2; //try with larger size next time
			} else {
				// With one candidate left, an acceptance lowers end to begin.
				if (begin == end - 1)
					end = end - 1 ;
				else end = (begin + end) / 2; //try with smaller size next time
			}
		}
		
		return (begin + end) / 2;
	}
	
	
	/**
	 * Checks whether a part of the current site satisfies Bi-l-diversity privacy condition
	 * for left and right partitions.
	 * 
	 * @param tuples tuples, which are not necessarily sorted
	 * @param minNumTuplesInGroup the l-diversity value/threshold
	 * @param attributeID the attribute to be considered (e.g., Q_R_1)
	 * @return True if the part of the current site is Bi-l-diverse.
	 */
	public boolean isBiMdiverse(List<Tuple> tuples, int minNumTuplesInGroup, final int attributeID) {
		if (tuples.size() < 2 * minNumTuplesInGroup)
			return false;
		
		// Only receives the split; the range alone decides the result.
		TuplesGroup tg = new TuplesGroup(null, null);
		tg.setTuplesGroups(new TuplesGroup(null, null), new TuplesGroup(null, null));
		IntAttributeRange mar = getMdivIntersectionBothExclusiveRange(tuples, minNumTuplesInGroup,
				attributeID, tg);
		
		if (mar.isEmpty())
			return false;
		else return true;
	} 

	/**
	 * This method returns both ranges [minLimit, maxLimit] and the corresponding data groups for the both right and left partitions of a site which satisfy
	 * TRI-l-diversity requirements.
	 * 
	 * @param tuples an ascending list of tuples
	 * @param minNumTuplesInGroup the l-diversity value/threshold
	 * @param attributeID the attribute to be considered (e.g., Q_R_1)
	 * @param splittedTuples populated with data groups for the right and left partitions, if return range exists
	 * 
	 * @return The MDIV intersection range [minL2, maxL1]
	 */
	public IntAttributeRange getMdivIntersectionBothExclusiveRange(List<Tuple> tuples, int minNumTuplesInGroup, final int attributeID, TuplesGroup splittedTuples) {
		// Sorts the tuples by their QI attributes
		Collections.sort(tuples,  new Comparator<Tuple>() {
			@Override
			public  int compare(Tuple o1, Tuple o2) {
				return o1.getData(attributeID) - o2.getData(attributeID);
			}
		});

		// First group
		int l1_numTuples = getPrivNumTuples(tuples, new L_diversity(minNumTuplesInGroup));
			
		// Second group, counted from the other end
		Collections.reverse(tuples);
		// Reversed in place to count the high-end group, then restored; the sort above also
		// reorders the caller's list.
		int l2_numTuples = getPrivNumTuples(tuples, new L_diversity(minNumTuplesInGroup));
		Collections.reverse(tuples);

		// Starts as [Integer.MAX_VALUE, Integer.MIN_VALUE] and stays so when the two groups
		// overlap.
		IntAttributeRange range = new IntAttributeRange(Integer.MAX_VALUE, Integer.MIN_VALUE);
		
		// The prefix goes to the left child, the suffix to the right child and the tuples between
		// to splittedTuples itself, so both children must already be set.
		if (l1_numTuples + l2_numTuples <= tuples.size()) {
			splittedTuples.getLeftChild().addTuples(tuples.subList(0, l1_numTuples));
			splittedTuples.addTuples(tuples.subList(l1_numTuples, tuples.size() - l2_numTuples));
			splittedTuples.getRightChild().addTuples(tuples.subList(tuples.size() - l2_numTuples, tuples.size()));
			// For 10 tuples with groups of 3 and 4 the range is [value at 3, value at 5]; if the
			// groups meet exactly, the bounds are the first suffix value and the last prefix
			// value.
			range.setMinMax(tuples.get(l1_numTuples).getData(attributeID), tuples.get(tuples.size() - l2_numTuples - 1).getData(attributeID));
		}
		
		return range;
	} 
	
	
	/**
	 * @param sites the sites to consider
	 * @param site2tuples map of sites to their tuples
	 * @return the set of the tuples resulting from merging the sites' tuples
	 */
	public static Set<Tuple> getTuples(Set<Site> sites, Map<Site, List<Tuple>> site2tuples) {
		// Only sites that are keys of site2tuples contribute; a tuple listed under several sites
		// appears once.
		Set<Tuple> splits = new HashSet<Tuple>();
		for (Site s : site2tuples.keySet()) {
			if (sites.contains(s))  { 
				splits.addAll(site2tuples.get(s));
			}
		}
			
		return splits;
	}
	
	/**
	 * Splits the tuples of the sites into two sets based on the given sites
	 * 
	 * @param sites the sites to be grouped together
	 * @param site2tuples map of sites to their tuples
	 * @return the two sets of tuples
	 */
	public static Set<Tuple>[] splitTuples(Set<Site> sites, Map<Site, List<Tuple>> site2tuples) {
		// Java cannot create generic arrays, so a raw HashSet array is used unchecked.
		@SuppressWarnings("unchecked")
		Set<Tuple>[] splits = new HashSet[2];
		
		splits[0] = new HashSet<Tuple>();
		splits[1] = new HashSet<Tuple>();
		
		// Index 0 gets tuples of the given sites, index 1 those of every other mapped site; sites
		// absent from the map add nothing.
		for (Site s : site2tuples.keySet()) {
			if (sites.contains(s))  { 
				splits[0].addAll(site2tuples.get(s));
			} else {
				splits[1].addAll(site2tuples.get(s));				
			}		
		}
		
		return splits;
	}
	
}
