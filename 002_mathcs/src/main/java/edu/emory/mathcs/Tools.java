package edu.emory.mathcs;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Tools class containing various frequently used methods
 * 
 *
 */
public class Tools {

	/**
	 * Returns the sum up of all attribute values in the given tuples group.
	 * Note: only the numerical values have meaningful sum up.
	 * 
	 * @param tuples the group representing the starting point
	 * @param attributeIndex the index of the attribute
	 * @return the sum of the attribute values
	 */
	public static double sumUpAttributeValues(TuplesGroup tuples, int attributeIndex) {
		// A leaf sums its own tuples; a group with subgroups sums only its two children.
		double sum = 0;
		
		if (!tuples.hasSubGroups()) { //it is a leaf
			for (Tuple tuple : tuples.getData()) {
				sum += tuple.getData(attributeIndex);
			}
			
			return sum;
		}
		
		//not a leaf
		sum = 
			sumUpAttributeValues(tuples.getLeftChild(), attributeIndex) +
			sumUpAttributeValues(tuples.getRightChild(), attributeIndex);
		
		return sum;
	}
	
	
	/**
	 * Calculates the average of the attribute values under the given tuples group
	 * 
	 * @param tuples the tuples group to consider
	 * @param attributeIndex the index of the attribute to be considered
	 * @return the average
	 */
	public static double avgAttributeValues(TuplesGroup tuples, int attributeIndex) {
		// An empty group gives 0 / 0, which is NaN.
		return sumUpAttributeValues(tuples, attributeIndex) / tuples.getNumTuples();
	}
	
	
	/**
	 * Projects the given value to a [0, 1] scale, given a minimum value and a maximum value
	 * of a list.
	 * 
	 * @param min the minimum value
	 * @param max the maximum value
	 * @param val the value to be projected to the [0, 1] interval
	 * @return the projected value
	 */
	public static double getProjectedTo01(double min, double max, double val) {
		// For min 10, max 20 and val 15 the result is 0.5; values outside [min, max] land outside
		// [0, 1]. Equal min and max give 1, so a degenerate range still scores.
		return max == min ? 1 : (val - min) / (max - min);
	}
	
	/**
	 * Finds the median of the attribute values of a collection of tuples
	 * 
	 * @param bestAttr the attribute to be considered
	 * @param data the collection of tuples to calculate the median from
	 * @return the median of the attribute values
	 */
	public static double findMedian(final int bestAttr, List<Tuple> data) {
		List<Data> items = new ArrayList<Data>();
		
		for (int i=0; i < data.size(); i++) {
			items.add(new Data(data.get(i).getData()[bestAttr]));
		}
		
		// Sorted descending; the median is the same either way.
		Collections.sort(items, new Comparator<Data>() {

			@Override
			public int compare(Data o1, Data o2) {

				if (o1.value<o2.value) return 1;
				else if (o1.value>o2.value) return -1;
				return 0;
			}
			
		});
		
		double median;
		
		// Even counts average the two middle values: 1, 3, 5, 7 gives 4. Empty input throws
		// IndexOutOfBoundsException.
		if (data.size()%2 == 0) {
			int i = data.size()/2;
			median = (items.get(i).value+items.get(i-1).value)/2.0;
		}
		else median = items.get(data.size()/2).value;
		
		return median;
	}
	
	/**
	 * Finds the median of the attribute values of a collection of tuples
	 * 
	 * @param bestAttr the attribute to be considered
	 * @param data the collection of tuples to calculate the median from
	 * @return the median of the attribute values
	 */
	public static double findMedian(final int bestAttr, Tuple[] data) {
		List<Data> items = new ArrayList<Data>();
		
		for (int i=0; i < data.length; i++) {
			items.add(new Data(data[i].getData()[bestAttr]));
		}
		
		Collections.sort(items, new Comparator<Data>() {

			@Override
			public int compare(Data o1, Data o2) {

				if (o1.value<o2.value) return 1;
				else if (o1.value>o2.value) return -1;
				return 0;
			}
			
		});
		
		double median;
		
		// Same rules as the list version, including the exception on empty input.
		if (data.length%2 == 0) {
			int i = data.length/2;
			median = (items.get(i).value+items.get(i-1).value)/2.0;
		}
		else median = items.get(data.length/2).value;
		
		return median;
	}
	
	/**
	 * An abstract representation of an attribute data 
	 */
	private static class Data {
		int value;
		public Data(int value) {
			this.value = value;
		}
	}
	
	/**
	 * Returns the frequencies of attribute values of the tuples in a tuples group.
	 * The returned map will consist of pairs of the form <attributeValue, frequency>
	 * 
	 * @param tuples the group of tuples to consider
	 * @param attributeIndex the attribute to consider
	 * @return the frequencies of the attribute values
	 */
	public static Map<Integer, Integer> getFrequencies(TuplesGroup tuples, int attributeIndex) {
		// TreeMap keeps values ascending; each new value starts at count 1.
		Map<Integer, Integer> freqs = new TreeMap<Integer, Integer>();
		for (Tuple tuple : tuples.getTuples()) {
			int value = tuple.getData(attributeIndex);
			Integer currentFreq = freqs.get(value);
			if (currentFreq == null)
				currentFreq = 0;
			freqs.put(value, currentFreq + 1);
		}

		return freqs;
	}
	
	/**
	 * Returns the frequencies of attribute values of the uncorrupted tuples in a tuples group.
	 * The returned map will consist of pairs of the form <attributeValue, frequency>
	 * 
	 * @param tuples the group of tuples to consider
	 * @param attributeIndex the attribute to consider
	 * @return the frequencies of the attribute values
	 */
	public static Map<Integer, Integer> getUncorruptedFrequencies(TuplesGroup tuples, int attributeIndex) {
		Map<Integer, Integer> freqs = new TreeMap<Integer, Integer>();
		Tuple[] ts = tuples.getTuples(); 
		// Null or empty input yields an empty map; corrupted tuples are not counted.
		if (ts == null || ts.length == 0) 
			return freqs;
		
		for (Tuple tuple : ts) {
			if (tuple.isCorrupted())
				continue;
			
			int value = tuple.getData(attributeIndex);
			Integer currentFreq = freqs.get(value);
			if (currentFreq == null)
				currentFreq = 0;
			freqs.put(value, currentFreq + 1);
		}

		return freqs;
	}
	
	/**
	 * Returns the value probabilities, i.e., the probability of a value being in the corresponding tuples group
	 * Note: all the values are available in a tuples group
	 * 
	 * @param tuples the tuples group to be considered
	 * @param attributeIndex the attribute to consider
	 * @param onlyUncorrupted whether to consider only the uncorrupted tuples or not
	 * @return the value probabilities
	 */
	public static Map<Integer, Double> getValueProbabilities(TuplesGroup tuples, int attributeIndex,
			boolean onlyUncorrupted) {
		// first, calculates the frequencies
		Map<Integer, Integer> freqs = null;
		if (onlyUncorrupted)
			freqs = getUncorruptedFrequencies(tuples, attributeIndex);
		else
			freqs = getFrequencies(tuples, attributeIndex);
		
		
		// then, calculates sum up of all frequencies
		double sum = 0;
		// The sum is at least 1 whenever freqs has entries, so the division below never divides by
		// zero; no entries give an empty map. Counts {3: 1, 7: 3} give 0.25 and 0.75.
		for (Integer f : freqs.values())
			sum += f;
		
		// calculates the probabilities
		Map<Integer, Double> probs = new TreeMap<Integer, Double>();
		for (Integer value : freqs.keySet()) {
			Integer freq = freqs.get(value);
			if (freq == 0)
				continue;
			probs.put(value, freq / sum);
		}
		
		return probs;		
	}
		
	/**
	 * Gets the entropy of the frequencies of in a list
	 * 
	 * @param freqs the frequencies of the collection of events
	 * @return the entropy of the group of events
	 */
	public static double getEntropy(Collection<? extends Number> freqs) {
		// Each value is divided by the total of the entries: counts 3 and 1 give probabilities
		// 0.75 and 0.25, about 0.562. An empty collection gives NaN, and a zero entry adds
		// nothing, as 0 * log(0) counts 0.
		int size = freqs.size();
		if (size == 0)
			return Double.NaN;
		
		double sum = 0.0;
		for (Number freq : freqs)
			sum += freq.doubleValue();
		
		double entropy = 0.0;
		for (Number freq : freqs) {
			if (freq.doubleValue() == 0)
				continue;
			entropy -= ((freq.doubleValue() / sum) * Math.log(freq.doubleValue() / sum)); 
		}
		
		return entropy;
	}
	
	/**
	 * Gets the powerset of a set, i.e., all the subsets of the input set.
	 * For example, for a set {a, b, c}, the returned power set is
	 * {{}, {a}, {b}, {c}, {a, b}, {b, c}, {a, c}, {a, b, c}}  
	 * 
	 * @param set the set, whose powerset is desired
	 * @return the powerset
	 */
	public static <T> Set<Set<T>> getPowerSet(Set<T> set) {
		Set<Set<T>> powerSet = new HashSet<Set<T>>();
		// Unions the subsets of every size from 0 to n, 2^n in all.
		for (int i = 0; i <= set.size(); i++)
			powerSet.addAll(getPowerSet(set, i));
		
		return powerSet;
	}
	
	
	/**
	 * Gets all the subsets of a set that have exactly the given number of elements.
	 * For example, for a set {a, b, c} and two elements, the returned set is
	 * {{a, b}, {b, c}, {a, c}}
	 * 
	 * @param set the set whose subsets to find
	 * @param numElements the number of elements of each returned subset
	 * @return the subsets
	 */
	public static <T> Set<Set<T>> getPowerSet(Set<T> set, int numElements) {
		Set<Set<T>> powerSet = new HashSet<Set<T>>();
		Set<T> current = new HashSet<T>();
		
		return getPowerSet(new ArrayList<T>(set), numElements, powerSet, current);
	}
	
        
	private static<T> Set<Set<T>> getPowerSet(List<T> set, int numElements, Set<Set<T>> power, Set<T> current) {
		// A copy is stored because current keeps changing as the recursion backtracks.
		if (current.size() == numElements) {
			power.add(new HashSet<T>(current));
			return power;
		}
		
		// Every ordering of a subset is built and the HashSet keeps one, so work grows with k! per
		// subset. A numElements above the set size never fills current and yields an empty set.
		for (int i = 0; i < set.size(); i++) {
			T a = set.get(i);
			if (current.contains(a))
				continue;
			current.add(a);
			power = getPowerSet(set, numElements, power, current);
			current.remove(a);
		}
		
		return power;
	}
	 

	/**
	 * Bit-mask variant of getPowerSetB, based on a long instead of a BitSet
	 */
	@Deprecated
	public static <T> Set<Set<T>> getPowerSet_old(Set<T> set, int numElements) {
		if (set == null)
			return null;
		
		ArrayList<T> list = new ArrayList<T>(set);

		Set<Set<T>> powerSet = new HashSet<Set<T>>();
		if (numElements == 0) {
			powerSet.add(new HashSet<T>());
			return powerSet;
		}
		
		// Bit i stands for list element i, so elements must fit in a long's bits. Counting down
		// from the pattern with the top numElements bits set visits every smaller one: for 4
		// elements and 2, it starts at 12 (1100) and keeps 12, 10, 9, 6, 5, 3.
		long bits = 0;
		for (int i = set.size() - numElements; i < set.size(); i++)
			bits += (long) Math.pow(2, i);
		
		Set<T> currentSet = null;
		int i = 0;
		while (bits > 0) {
			if (countBits(bits) == numElements) {
				long currentBits = bits;
				i = 0;
				currentSet = new HashSet<T>();
				while (currentBits > 0) {
					if ((currentBits & 1L) > 0)
						currentSet.add(list.get(i));
					currentBits >>= 1;
					i++;
				}
						
				powerSet.add(currentSet);
			}
			bits--;
		}
		
		return powerSet;
	}
	
	public static <T> Set<Set<T>> getPowerSetB(Set<T> set, int numElements) {
		if (set == null)
			return null;
		
		Set<Set<T>> powerSet = new HashSet<Set<T>>();
		if (numElements == 0) {
			powerSet.add(new HashSet<T>());
			return powerSet;
		}
		
		ArrayList<T> list = new ArrayList<T>(set);
		BitSet bitS = new BitSet(list.size());
		
		// Starts with the top numElements bits set; a numElements above the set size makes the
		// start index negative, which BitSet rejects with IndexOutOfBoundsException.
		bitS.set(list.size() - numElements, list.size(), true);
		
		Set<T> currentSet = null;
		int i;
		while (!bitS.isEmpty()) {
			if (bitS.cardinality() != numElements) {
				// Flipping bits 0 through the lowest set bit subtracts one from the pattern: 1100
				// becomes 1011.
				bitS.flip(0, bitS.nextSetBit(0) + 1);
				continue;
			}
			
			currentSet = new HashSet<T>();
			for (i = bitS.nextSetBit(0); i >= 0; i = bitS.nextSetBit(i+1)) {
				currentSet.add(list.get(i));
			}
			powerSet.add(currentSet);
			if (bitS.cardinality() > 0)
				bitS.flip(0, bitS.nextSetBit(0) + 1);
		}
		
		return powerSet;
	}
	
	public static int countBits(long x) {
		int count = 0;
		// Counts 1 bits by shifting right; 10 (1010) gives 2.
		while (x != 0) {
			if (x % 2 == 1)
				count++;
			x >>= 1;
		}
			
		return count;
	}
	
	/**
	 * Returns the uncorrupted tuples from a list of tuples
	 * 
	 * @param tuples the list of tuples to retrieve the uncorrupted ones from
	 * @return the collection of the uncorrupted tuples within the input list
	 */
	public static ArrayList<Tuple> getUncorruptedTuples(ArrayList<Tuple> tuples) {
		// Returns a new list and leaves the input unchanged, which Site relies on before sorting.
		ArrayList<Tuple> ts = new ArrayList<Tuple>();
		for (Tuple t : tuples) {
			if (!t.isCorrupted())
				ts.add(t);
		}
		return ts;
	}

	public static Map<Site, Integer> getSitesFrequencies(TuplesGroup tuples) {
		return getSitesFrequencies(tuples.getTuplesAsList());
	}
	
	public static Map<Site, Integer> getSitesFrequencies(List<Tuple> tuples) {
		// Keys order by Site.compareTo, so sites with equal IDs merge; corrupted tuples and tuples
		// without a site are skipped.
		Map<Site, Integer> freqs = new TreeMap<Site, Integer>();
		Tuple[] ts = tuples.toArray(new Tuple[0]);
		if (ts == null || ts.length == 0) 
			return freqs;
		
		for (Tuple tuple : ts) {
			if (tuple.isCorrupted())
				continue;
			
			Site site = tuple.getSite();
			if (site == null)
				continue; // TODO: all tuples should have sites associated (normally)
			
			Integer currentFreq = freqs.get(site);
			if (currentFreq == null)
				currentFreq = 0;
			freqs.put(site, currentFreq + 1);			
		}

		return freqs;
	}
	
	public static double getMin(Map<?, Double> values) {
		// NaN entries are skipped; a null, empty or all-NaN map gives NaN.
		double min = Double.NaN;
		
		if (values == null)
			return Double.NaN;
		
		for (Double d : values.values()) {
			if (Double.isNaN(d))
				continue;
			if (Double.isNaN(min) || d < min)
				min = d;
		}
		
		return min;
	}
	
	public static double getAvg(Map<?, Double> values) {
		double sum = 0;
		int count = 0;
		
		if (values == null)
			return Double.NaN;
		
		for (Double d : values.values()) {
			if (Double.isNaN(d))
				continue;
			sum += d;
			count++;
		}
		
		// NaN entries are left out of both the sum and the divisor: {1.0, 3.0, NaN} gives 2. An
		// empty map, or one of NaN only, gives NaN.
		return sum / count;
	}
	
	public static double getMax(Map<?, Double> values) {
		// Same NaN rules as getMin.
		double max = Double.NaN;
		
		if (values == null)
			return Double.NaN;
		
		for (Double d : values.values()) {
			if (Double.isNaN(d))
				continue;
			if (Double.isNaN(max) || d > max)
				max = d;
		}

		return max;
	}
	
	public static double getMinMin(Map<?, Map<Tuple, Double>> site2tuple2prob) {
		// Sites whose inner minimum is NaN are skipped; NaN if none remain.
		Double minmin = Double.NaN;
		
		if (site2tuple2prob == null)
			return Double.NaN;
		
		for (Object o : site2tuple2prob.keySet()) {
			Double min = getMin(site2tuple2prob.get(o));
			if (Double.isNaN(min))
				continue;
			if (Double.isNaN(minmin) || min < minmin)
				minmin = min;			
		}

		return minmin;
	}
	
	public static double getMaxMax(Map<?, Map<Tuple, Double>> site2tuple2probs) {
		// Sites whose inner maximum is NaN are skipped; NaN if none remain.
		Double maxmax = Double.NaN;
		
		if (site2tuple2probs == null)
			return Double.NaN;
		
		for (Object o : site2tuple2probs.keySet()) {
			Double max = getMax(site2tuple2probs.get(o));
			if (Double.isNaN(max))
				continue;
			if (Double.isNaN(maxmax) || max > maxmax)
				maxmax = max;			
		}

		return maxmax;
	}
	
	public static double getAvgAvg(Map<?, Map<Tuple, Double>> site2tuple2probs) { // always keep in mind that all these rely on the same underlying tuples
		Double avgavg = 0.0;
		int count = 0;
		
		if (site2tuple2probs == null)
			return Double.NaN;
		
		for (Object o : site2tuple2probs.keySet()) {
			Double avg = getAvg(site2tuple2probs.get(o));
			if (Double.isNaN(avg))
				continue;
			avgavg += avg;			
			count++;
		}

		// Unweighted mean of per-site averages; a site with a NaN average is left out, and an
		// empty map gives NaN.
		return avgavg / count;
	}
	
	public static double getMinForTuple(Map<Site, Map<Tuple, Double>> site2tuple2prob, Tuple t) {
		// Collects t's value from each site map that holds it; if none does, the result is NaN.
		Map<Site, Double> site2probs = new HashMap<Site, Double>();
		for (Site site : site2tuple2prob.keySet()) {
			Map<Tuple, Double> tuple2probs = site2tuple2prob.get(site);
			if (tuple2probs.containsKey(t)) {
				site2probs.put(site, tuple2probs.get(t));
			}
		}
		
		return getMin(site2probs);
	}
	
	public static double getMaxForTuple(Map<Site, Map<Tuple, Double>> site2tuple2prob, Tuple t) {
		// Same collection as getMinForTuple; NaN if no site holds t.
		Map<Site, Double> site2probs = new HashMap<Site, Double>();
		for (Site site : site2tuple2prob.keySet()) {
			Map<Tuple, Double> tuple2probs = site2tuple2prob.get(site);
			if (tuple2probs.containsKey(t)) {
				site2probs.put(site, tuple2probs.get(t));
			}
		}
		
		return getMax(site2probs);
	}
	
	public static double getAvgForTuple(Map<Site, Map<Tuple, Double>> site2tuple2prob, Tuple t) {
		// Same collection as getMinForTuple; NaN if no site holds t.
		Map<Site, Double> site2probs = new HashMap<Site, Double>();
		for (Site site : site2tuple2prob.keySet()) {
			Map<Tuple, Double> tuple2probs = site2tuple2prob.get(site);
			if (tuple2probs.containsKey(t)) {
				site2probs.put(site, tuple2probs.get(t));
			}
		}
		
		return getAvg(site2probs);
	}

}
