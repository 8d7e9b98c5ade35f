package edu.emory.mathcs;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * This class generate a set of combinations starting from a list of objects.
 * Every generated element of the combination is both all possible single objects, i.e. of cardinality 1, and 
 * all possible set of objects of any cardinality. 
 * 
 * Elements in objects cannot be null or duplicated.
 * 
 * This class allows to generate combinations, and if a sub-combination or super-combination is forbidden, 
 * the combinational node will be ignored, together with each possible super-combination if a sub-combination is 
 * forbidden and all its possible sub-combinations, if a super-combination is forbidden.
 * If one combination (and all its sub-combinations) is forbidden, there might be two possible behaviors. 
 * If we forbid one combination with a call to forbidThisAndAllSub(), the object will regenerate combinations 
 * immediately advancing to the first next valid combination. If we use forbidCurrentAndAllSub(), the object 
 * will not regenerate the next combination, and the behaviour is undefined but most likely will generate an
 * exception or an invalid element.
 * Elements in sets are assumed to be ordered in an consistent manner, meaning every call to a native 
 * Iterator of a Set with the same elements will generate a List with the elements in the same same order.
 * 
 * @param <T> The type of elements to combine
 */
public class CombinationsGenerator<T> {
	/**
	 * Bit i of every BitSet in this class stands for items.get(i), so this order must stay fixed
	 * while the generator is in use.
	 */
	private final List<T> items;
	private List<Integer> itemsIndexes;
	/**
	 * The pending combination: the one next() or peek() will hand out.
	 */
	private BitSet bitItems;
	/**
	 * The combination last returned, cloned in nextCombination() before advancing; null until the
	 * first advance.
	 */
	private BitSet current;
	private int cardinality;
	private boolean hasNext;
	/**
	 * Each entry forbids itself and every superset; entries stay minimal, since
	 * forbidThisAndAllSuper drops stored supersets of a new entry.
	 */
	private Set<BitSet> forbiddenSuperCombinations;
	/**
	 * Each entry forbids itself and every subset; entries stay maximal in the same way.
	 */
	private Set<BitSet> forbiddenSubCombinations;
	/**
	 * Only read back by areAllAllCombinationsForbidden(); next() and hasNext() ignore it.
	 */
	private boolean allForbidden;
	
	/**
	 * The constructor of the generator is done with a Set of elements
	 * used to maintain the same possible order of elements in the elements generation.
	 * It assumes that the Set has its own Iterator and the order is consistent, i.e. two 
	 * Iterators called on the same Set are in the same order.
	 * 
	 * @param elements The items to combine 
	 */
	public CombinationsGenerator(Set<T> elements) {
		// The set is copied, so the item order is fixed by one pass of its iterator.
		this(new ArrayList<T>(elements));
	}
	
	/**
	 * The constructor of the generator is done with a List of elements
	 * used to maintain the same possible order of elements in the elements generation.
	 * It assumes that the List has a fixed order of its elements.
	 * 
	 * @param elements The items to combine
	 */
	public CombinationsGenerator(List<T> elements) {
		// The list is kept, not copied; changing it afterwards shifts what each bit means.
		this.items = elements;
		this.itemsIndexes = new ArrayList<Integer>(items.size());
		for (int i=0; i<items.size(); i++) {
			this.itemsIndexes.add(i);
		}
		this.bitItems = new BitSet(elements.size());
		this.cardinality = 0;
		// Nothing is generated until setCardinality() is called.
		this.hasNext = false;
		this.forbiddenSuperCombinations = new HashSet<BitSet>();
		this.forbiddenSubCombinations = new HashSet<BitSet>();
		current = null;
		allForbidden = false;
	}
	
	private synchronized void setNextWithPreferences(Set<T> nextCandidate, int change) {
		
		bitItems.clear();
		for (int i=0; i<items.size(); i++) {
			if (nextCandidate.contains((items.get(i)))) {
				bitItems.set(i);
			}
		}
		
		if (change < 0) {
			int numChanges = 0;
			
			for (int i = itemsIndexes.size(); i >= 0 && numChanges < (change); i--) {
				if (bitItems.get(itemsIndexes.get(i))) { //could be used directly nextSetBit
					bitItems.set(itemsIndexes.get(i), false);
					numChanges++;
				}
			}
		}
		else if (change > 0) {
			int numChanges = 0;
			
			for (int i = 0; i < itemsIndexes.size() && numChanges < change; i++) {
				if (!bitItems.get(itemsIndexes.get(i))) { //could be used directly nextClearBit
					bitItems.set(itemsIndexes.get(i), true);
					numChanges++;
				}
			}
		}
		cardinality = bitItems.cardinality();
		hasNext = (cardinality > 0);
		//generate the next legit element in the list
		if (change == 0 || isForbidden(bitItems)) {
			nextCombination();
			if (!hasNext()) { //if there is no next available, try to use the whole set
				bitItems.clear();
				for (int i=0; i<items.size(); i++) {
					if (nextCandidate.contains((items.get(i)))) {
						bitItems.set(i);
					}
				}
				if (change < 0) {
					int numChanges = 0;
					
					for (int i=0; i<getMaxCardinality() && numChanges < (-change); i++) {
						if (bitItems.get(i)) { //could be used directly nextSetBit
							bitItems.set(i, false);
							numChanges++;
						}
					}
				}
				else if (change > 0) {
					int numChanges = 0;
					
					for (int i=0; i<getMaxCardinality() && numChanges < change; i++) {
						if (!bitItems.get(i)) { //could be used directly nextClearBit
							bitItems.set(i, true);
							numChanges++;
						}
					}
				}
				//generate the first valid combination from this set, and stop
				if (change == 0 || isForbidden(bitItems)) {
					nextCombination();
				}
			}
		}
		
	}
	
	/**
	 * Moves the pending combination to nextCandidate, then clears the lowest -change set bits or
	 * sets the lowest change clear bits, stopping early if too few exist. Example with 5 items and
	 * {1,3}: change +1 gives {0,1,3}, change -1 gives {3}. With change 0, or a forbidden result,
	 * it advances, so next() returns the successor instead.
	 */
	private synchronized void setNext(Set<T> nextCandidate, int change) {
		
		bitItems = convertToBitSet(nextCandidate);
		//generate the next legit element in the list
		
		if (change < 0) {
			int numChanges = 0;
			
			for (int i=0; i<getMaxCardinality() && numChanges < (-change); i++) {
				if (bitItems.get(i)) { //could be used directly nextSetBit
					bitItems.set(i, false);
					numChanges++;
				}
			}
		}
		else if (change > 0) {
			int numChanges = 0;
			
			for (int i=0; i<getMaxCardinality() && numChanges < change; i++) {
				if (!bitItems.get(i)) { //could be used directly nextClearBit
					bitItems.set(i, true);
					numChanges++;
				}
			}
		}
		cardinality = bitItems.cardinality();
		hasNext = (cardinality > 0);
		if (change == 0 || isForbidden(bitItems)) {
			nextCombination();
		}
	}
	
	private synchronized double getWeight(Set<T> current, T candidate) {
		double weight = 0;
		BigInteger numCombinations = BigInteger.ZERO;
		Set<T> currentWithCandidate = new HashSet<T>(current);
		currentWithCandidate.add(candidate);
		BitSet currentBitSet = convertToBitSet(currentWithCandidate);
		BigInteger overallNumCombinations = getNumSubsets(currentBitSet);
		
		boolean toAdd = true;
		
		List<BitSet> forbiddenSubsets = getForbiddenSubsets(currentBitSet);
		
		while (forbiddenSubsets.size() > 1) { //all combinations of power set of size >1
			for (BitSet forbidden: forbiddenSubsets) {
				BigInteger numSupersets = getNumSupersets(forbidden);
				System.out.print((toAdd)?("+"):("-"));
				System.out.print(numSupersets);
				if (toAdd) {
					numCombinations = numCombinations.add(numSupersets);
				}
				else {
					numCombinations = numCombinations.subtract(numSupersets);
				}
			}
			forbiddenSubsets = getOverlappingSupersets(forbiddenSubsets);
			toAdd = !toAdd;
			
		}
		
		System.out.println();
		
		double overall = overallNumCombinations.doubleValue();
		if (overall == 0) {
			return 0;
		}
		double num = numCombinations.doubleValue();
		weight =  num/overall;
		return 1-weight;
	}
	
	private synchronized List<BitSet> getOverlappingSupersets(List<BitSet> currentBitSets) {
		List<BitSet> forbiddenSupersets = new ArrayList<BitSet>();
		
		if (currentBitSets.size() < 2) {
			return forbiddenSupersets;
		}
		
		CombinationsGenerator<BitSet> pairsGenerator = new CombinationsGenerator<BitSet>(currentBitSets);
		pairsGenerator.setCardinality(2);
		
		while (pairsGenerator.hasNext()) {
			BitSet[] setsToOverlap = pairsGenerator.next().toArray(new BitSet[]{});
			if (setsToOverlap.length < 2) {
				forbiddenSupersets.add(setsToOverlap[0]);
				break;
			}
			BitSet commonSet = ((BitSet) setsToOverlap[0].clone());
			commonSet.or(setsToOverlap[1]);
			forbiddenSupersets.add(commonSet);
		}
		
		return forbiddenSupersets;
	}

	/**
	 * Return a list of all forbidden supersets from a given set
	 * 
	 * @param currentBitSet The set in bitmap representation
	 * @return List of forbidden sets
	 */
	private synchronized List<BitSet> getForbiddenSupersets(BitSet currentBitSet) {
		List<BitSet> forbiddenSupersets = new ArrayList<BitSet>();
		for (BitSet bs: forbiddenSuperCombinations) { //every combination must be checked
			if (currentBitSet.cardinality() > bs.cardinality()) {
				continue; // the forbidden set is smaller than the current set
			}
			BitSet bs2 = ((BitSet)bs.clone());
			bs2.and(currentBitSet);
			if (bs2.cardinality() == currentBitSet.cardinality()) {
				forbiddenSupersets.add(bs);
			}
		}
		return forbiddenSupersets;
	}

	/**
	 * Return a list of all forbidden sub-combinations that contain the given set
	 * 
	 * @param currentBitSet The set in bitmap representation
	 * @return List of forbidden sub-combinations
	 */
	private synchronized List<BitSet> getForbiddenSubsets(BitSet currentBitSet) {
		List<BitSet> forbiddenSubsets = new ArrayList<BitSet>();
		for (BitSet bs: forbiddenSubCombinations) { //every combination must be checked
			if (currentBitSet.cardinality() > bs.cardinality()) {
				continue; // the forbidden set is smaller than the current set
			}
			BitSet bs2 = ((BitSet)bs.clone());
			bs2.and(currentBitSet);
			if (bs2.cardinality() == currentBitSet.cardinality()) {
				forbiddenSubsets.add(bs);
			}
		}
		return forbiddenSubsets;
	}
	
	private synchronized BigInteger getNumSupersets(BitSet current) {
		BigInteger numSupersets = BigInteger.ONE;
		int maxNumItems = getMaxCardinality();
		int numItems = current.cardinality();
		for (long i=1; i<=maxNumItems-numItems; i++) {
			numSupersets = numSupersets.multiply(BigInteger.valueOf(i));
		}
		return numSupersets;
	}
	
	private synchronized BigInteger getNumSubsets(BitSet current) {
		BigInteger numSupersets = BigInteger.ONE;
		int numItems = current.cardinality();
		for (long i=numItems; i>0; i--) {
			numSupersets = numSupersets.multiply(BigInteger.valueOf(i));
		}
		return numSupersets;
	}
	
	private synchronized void setNextSmart(Set<T> nextCandidate, int change) {
		
		bitItems = convertToBitSet(nextCandidate);
		//generate the next legit element in the list
		
		if (change < 0) {
			int numChanges = 0;
			
			for (int i=0; i<getMaxCardinality() && numChanges < (-change); i++) {
				if (bitItems.get(i)) { //could be used directly nextSetBit
					bitItems.set(i, false);
					numChanges++;
				}
			}
		}
		else if (change > 0) {
			int numChanges = 0;
			
			for (int i=0; i<getMaxCardinality() && numChanges < change; i++) {
				if (!bitItems.get(i)) { //could be used directly nextClearBit
					bitItems.set(i, true);
					numChanges++;
				}
			}
		}
		cardinality = bitItems.cardinality();
		hasNext = (cardinality > 0);
		if (change == 0 || isForbidden(bitItems)) {
			nextCombination();
		}
	}
	
	/**
	 * Returns the next maximum combination with matching items, if the cardinality is higher 
	 * of the other sets, remove one item, if is lower, add one item. If the combination is 
	 * forbidden, the next is automatically returned, if the generation has no more elements, the method
	 * hasNext() will return false. Any Set that will be too big will be trimmed and any set that cannot
	 * be reach the desired cardinality will be ignored.
	 * 
	 * @param toIntersectWith the set used as reference for the intersection
	 * @return Set of the intersection of matching size
	 */
	@Deprecated
	public synchronized Set<T> nextMaxIntersecting(Set<T> toIntersectWith) {
		//disregard whatever is in bitItems
		bitItems = convertToBitSet(toIntersectWith);
		// Trims or fills from the lowest index to reach getCardinality(). Example with cardinality
		// 2: {0,2,3} becomes {2,3}, and {3} becomes {0,3}.
		int itemsToRemove = bitItems.cardinality() - getCardinality();
		while (itemsToRemove > 0) {
			bitItems.clear(bitItems.nextSetBit(0));
			itemsToRemove--;
		}
		while (itemsToRemove < 0) {
			bitItems.set(bitItems.nextClearBit(0));
			itemsToRemove++;
		}
		hasNext = (cardinality > 0);
		if (isForbidden(bitItems)) {
			nextCombination();
		}
		return next();
	}
	
	/**
	 * Returns the same-size combination that follows current in generation order, not current
	 * itself.
	 */
	public synchronized Set<T> next(Set<T> current) {
		setNext(current, 0);
		return next();
	}
	
	/**
	 * Returns current grown by up to add items from the lowest free indexes, or the next valid
	 * combination of that size if the result is forbidden.
	 */
	public synchronized Set<T> nextSuperSet(Set<T> current, int add) {
		setNext(current, add);
		return next();
	}
	
	/**
	 * Returns current shrunk by up to remove items from the lowest indexes, or the next valid
	 * combination of that size if the result is forbidden.
	 */
	public synchronized Set<T> nextSubSet(Set<T> current, int remove) {
		setNext(current, -remove);
		return next();
	}

	/**
	 * Gives the next combination of the generator. If the combination is forbidden, it will generate
	 * the next one until it is not forbidden.
	 * 
	 * @return A Set of the objects in the current combination
	 */
	public synchronized Set<T> next() {
		// After exhaustion this returns null instead of throwing.
		if (!hasNext()) {
			return null;
		}
		Set<T> combination = new HashSet<T>();
		// Stops at cardinality items; bits at or beyond items.size() are never read.
		for (int i=0; combination.size() < cardinality && i<items.size(); i++) {
			if (bitItems.get(i)) {
				combination.add(items.get(i));
			}
		}
		// Advances only after the result is built, so bitItems always holds the next combination
		// to hand out.
		nextCombination();
		return combination;
	}
	
	/**
	 * Returns true if there is at least one more valid combination available. In case of one combination 
	 * and all its derived become forbidden it will return false.
	 * 
	 * @return True if the are other valid combinations; false otherwise
	 */
	public synchronized boolean hasNext() {
		return hasNext;
	}
	
	
	/**
	 * Sets the size of the combination to generate. This class will generate only elements of given
	 * size.
	 * 
	 * @param cardinality The number of elements to have in the set
	 */
	public synchronized void setCardinality(int cardinality) {
		// Restarts from the first combination of this size, indexes 0 to cardinality-1. Zero or
		// less leaves hasNext() false.
		this.cardinality = cardinality;
		hasNext = (cardinality > 0);
		bitItems.clear();
		bitItems.set(0, this.cardinality);
		if (hasNext && isForbidden(bitItems)) {
			nextCombination();
		}
	}
	
	/**
	 * Return the cardinality of the elements in the generator
	 * 
	 * @return The size of the combinations
	 */
	public synchronized int getCardinality() {
		return cardinality;
	}
	
	/**
	 * Return the maximum cardinality of the elements 
	 * 
	 * @return The maximum cardinality of the combinations
	 */
	public synchronized int getMaxCardinality() {
		// The number of items, which bounds every bit index.
		return items.size();
	}
	
	/**
	 * Set the current set and every superset to forbidden, i.e. it cannot be sub-set of another set
	 * 
	 */
	public synchronized void forbidCurrentAndAllSuper() {
		// Acts on the combination last returned by next(), not the pending one, and does not
		// advance past pending combinations this makes forbidden.
		forbidThisAndAllSuper(current);
	}
	
	/**
	 * A set already covered by a stored entry is not added; stored entries that strictly contain
	 * bs become redundant and are removed.
	 */
	private synchronized void forbidThisAndAllSuper(BitSet bs) {
		if (isForbiddenSuper(bs)) {
			return;
		}
		//remove any forbidden super-combination that contains this one
		Set<BitSet> toBeRemoved = new HashSet<BitSet>();
		for (BitSet b : forbiddenSuperCombinations) { //every combination must be checked
			if (b.cardinality() <= bs.cardinality()) {
				continue;
			}
			BitSet b2 = (BitSet) b.clone();
			b2.and(bs);
			if (b2.cardinality() == bs.cardinality()) {
				toBeRemoved.add(b);
			}
		}
		forbiddenSuperCombinations.removeAll(toBeRemoved);
		forbiddenSuperCombinations.add(bs);
	}
	
	/**
	 * Sets the current set and every subset to forbidden, i.e. it cannot be super-set of another set
	 * 
	 */
	public synchronized void forbidCurrentAndAllSub() {
		// Acts on the combination last returned by next() and does not advance past pending
		// combinations this makes forbidden.
		forbidThisAndAllSub(current);
	}
	
	/**
	 * Skipped if bs lies inside a stored entry; otherwise stored subsets of bs are dropped as
	 * redundant.
	 */
	private synchronized void forbidThisAndAllSub(BitSet bs) {
		if (isForbiddenSub(bs)) {
			return;
		}
		//remove any forbidden sub-combination included in this one
		Set<BitSet> toBeRemoved = new HashSet<BitSet>();
		for (BitSet b : forbiddenSubCombinations) { //every combination must be checked
			if (b.cardinality() > bs.cardinality()) {
				continue;
			}
			BitSet b2 = (BitSet) b.clone();
			b2.and(bs);
			if (b2.cardinality() == b.cardinality()) {
				toBeRemoved.add(b);
			}
		}
		forbiddenSubCombinations.removeAll(toBeRemoved);
		forbiddenSubCombinations.add(bs);
	}
	
	private synchronized boolean isForbidden(BitSet bs) {
		if (isForbiddenSuper(bs) || isForbiddenSub(bs)) {
			return true;
		}
		return false;
	}
	
	/**
	 * True when bs is a subset of some stored entry; entries smaller than bs cannot contain it and
	 * are skipped.
	 */
	private synchronized boolean isForbiddenSub(BitSet bs) {
		for (BitSet b : forbiddenSubCombinations) { //every combination must be checked
			if (b.cardinality() < bs.cardinality()) {
				continue;
			}
			BitSet b2 = (BitSet) b.clone();
			b2.and(bs);
			if (b2.cardinality() == bs.cardinality()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True when bs contains some stored entry; entries larger than bs cannot fit inside it and are
	 * skipped.
	 */
	private synchronized boolean isForbiddenSuper(BitSet bs) {
		for (BitSet b : forbiddenSuperCombinations) { //every combination must be checked
			if (b.cardinality() > bs.cardinality()) {
				continue;
			}
			BitSet b2 = (BitSet) bs.clone();
			b2.and(b);
			if (b2.cardinality() == b.cardinality()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the number of the forbidden elements 
	 * 
	 * @return The number of forbidden elements
	 */
	public synchronized int getNumForbiddenCombinations() {
		// Counts stored entries only; one entry can forbid many combinations.
		return forbiddenSubCombinations.size() + forbiddenSuperCombinations.size();
	}
	
	/**
	 * Advances to the next combination of the same size in increasing binary order, skipping
	 * forbidden ones. Example with 4 items and size 2: {0,1}, {0,2}, {1,2}, {0,3}. Needs at least
	 * one set bit, since nextSetBit(0) returns -1 on an empty set and nextClearBit(-1) throws.
	 */
	private synchronized void nextCombination() {
		current = (BitSet) bitItems.clone();
		do {
			int firstSetBit = bitItems.nextSetBit(0);
			int firstClearBit = bitItems.nextClearBit(firstSetBit);
			// Once the carry reaches items.size() no combination is left; the step still runs and
			// leaves a bit beyond the items, which next() and peek() never read.
			if (firstClearBit>=getMaxCardinality()) {
				hasNext = false;
			}
			bitItems.set(firstClearBit);
			bitItems.clear(0, firstClearBit);
			int currentCardinality = bitItems.cardinality();
			// Refills the lowest bits so the cardinality is unchanged; set(0, 0) does nothing.
			bitItems.set(0, cardinality - currentCardinality);
		} while (hasNext && isForbidden(bitItems));
	}
	
	/**
	 * Returns true if the union of the forbidden super-combinations of cardinality at most m covers
	 * all items, or if any forbidden sub-combination has cardinality at least m; false otherwise.
	 * @param m Cardinality of the combinations to decide
	 * @return True if the combinations with cardinality m can be decided
	 */
	@Deprecated
	public synchronized boolean canMcombinationsBeDecided(int m) {
		
		//if the union of all forbidden super-combinations of cardinality at most m covers all items, return true
		BitSet superSet = new BitSet(getMaxCardinality());
		for (BitSet superSets : this.forbiddenSuperCombinations) {
			if (superSets.cardinality() > m) {
				continue;
			}
			superSet.or(superSets);
		}
		if (superSet.cardinality() == getMaxCardinality()) {
			return true;
		}
		
		//or if a forbidden sub-combination has at least m items
		for (BitSet subSets : this.forbiddenSubCombinations) {
			if (subSets.cardinality() < m) {
				continue;
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Looks only at stored forbidden sub-combinations with at least k items; the pending
	 * combination is not consulted.
	 */
	public synchronized boolean isThisOrAnySuperCombinationForbidden(int k) {
		//true if a forbidden sub-combination has at least k items
		for (BitSet subSets : this.forbiddenSubCombinations) {
			if (subSets.cardinality() < k) {
				continue;
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Elements not among the items are dropped; indexOf matches by equals and, with duplicate
	 * items, finds only the first position.
	 */
	private synchronized BitSet convertToBitSet(Set<T> prevSites) {
		BitSet bs = new BitSet(getMaxCardinality());
		for (T s : prevSites) {
			int i = items.indexOf(s);
			if (i >= 0) {
				bs.set(i);
			}
		}
		return bs;
	}
	
	/**
	 * null is ignored. If the pending combination becomes forbidden, it advances at once, as the
	 * class comment describes.
	 */
	public synchronized void forbidThisAndAllSub(Set<T> sites) {
		if (sites == null) {
			return;
		}
		forbidThisAndAllSub(convertToBitSet(sites));
		if (hasNext() && isForbidden(bitItems)) { //if the pending combination became forbidden, skip to the next valid one
			nextCombination();
		}
	}

	public synchronized void forbidThisAndAllSuper(Set<T> sites) {
		if (sites == null) {
			return;
		}
		forbidThisAndAllSuper(convertToBitSet(sites));
		if (hasNext() && isForbidden(bitItems)) { //if the pending combination became forbidden, skip to the next valid one
			nextCombination();
		}
	}
	
	/**
	 * A copy; changing it does not affect the generator.
	 */
	public synchronized Set<T> all() {
		return new HashSet<T>(items);
	}

	/**
	 * Same as !hasNext().
	 */
	public synchronized boolean areThisAndAllNextDecided() {
		if (!hasNext()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the pending combination without advancing and without checking hasNext().
	 */
	public synchronized Set<T> peek() {
		Set<T> list = new HashSet<T>(bitItems.cardinality());
		for (int i=0; i<items.size(); i++) {
			if (bitItems.get(i)) {
				list.add(items.get(i));
			}
		}
		return list;
	}

	/**
	 * Like setNext, but changes prefer indexes in approxTarget: removals first take items in both
	 * sets, additions first take free items of approxTarget, each from the lowest index. Example
	 * with 5 items, {0,1}, approxTarget {3,4} and change +1: the result is {0,1,3}. The result
	 * stays pending, so a following next() returns it again; hasNext is not reset here.
	 */
	public synchronized Set<T> nextSet(Set<T> nextCandidate, int change, Set<T> approxTarget) {
			
			bitItems.clear();
			for (int i=0; i<items.size(); i++) {
				if (nextCandidate.contains((items.get(i)))) {
					bitItems.set(i);
				}
			}
			
			BitSet approx = convertToBitSet(approxTarget);
			
			if (change < 0) {
				int numChanges = 0;
				//change the items also in approx first, then any other
				BitSet possibleChange = new BitSet(getMaxCardinality());
				possibleChange.or(bitItems);
				// approx is a fresh BitSet from convertToBitSet, so narrowing it in place leaves
				// approxTarget as it was.
				BitSet preferedChange = approx;
				preferedChange.and(possibleChange);
				for (int i=0; i<getMaxCardinality() && numChanges < (-change); i++) {
					if (preferedChange.get(i)) {
						bitItems.set(i, false);
						possibleChange.set(i, false);
						numChanges++;
					}
				}
				for (int i=0; i<getMaxCardinality() && numChanges < (-change); i++) {
					if (possibleChange.get(i)) {
						bitItems.set(i, false);
						possibleChange.set(i, false);
						numChanges++;
					}
				}
			}
			else if (change > 0) {
				int numChanges = 0;
				//change the items also in approx first, then any other
				BitSet possibleChange = new BitSet(getMaxCardinality());
				// XOR into an empty set copies bitItems; flipping within the item range then
				// leaves exactly the free items.
				possibleChange.xor(bitItems);
				possibleChange.flip(0, getMaxCardinality());
				BitSet preferedChange = approx;
				preferedChange.and(possibleChange);
				
				for (int i=0; i<getMaxCardinality() && numChanges < change; i++) {
					if (preferedChange.get(i)) {
						bitItems.set(i, true);
						possibleChange.set(i, false);
						numChanges++;
					}
				}
				for (int i=0; i<getMaxCardinality() && numChanges < change; i++) {
					if (possibleChange.get(i)) {
						bitItems.set(i, true);
						possibleChange.set(i, false);
						numChanges++;
					}
				}
			}
			cardinality = bitItems.cardinality();
			
			if (isForbidden(bitItems)) {
				nextCombination();
			}
			
			if (!hasNext()) {
				return null;
			}
			
			Set<T> combination = new HashSet<T>();
			for (int i=0; combination.size() < cardinality && i<items.size(); i++) {
				if (bitItems.get(i)) {
					combination.add(items.get(i));
				}
			}
			return combination;
	}
	
	
	
	public synchronized Set<T> nextFlipped() {
		if (!hasNext()) {
			return null;
		}
		Set<T> combination = new HashSet<T>();
		for (int i=0; combination.size() < cardinality && i<items.size(); i++) {
			if (bitItems.get(i)) {
				combination.add(items.get(i));
			}
		}
		BitSet original = bitItems;
		int numChanges = 0;
		BitSet flipped = new BitSet(getMaxCardinality());
		for (int i=getMaxCardinality()-1;i >= 0 && numChanges < cardinality; i--) {
			if (!bitItems.get(i)) {
				flipped.set(i, true);
				numChanges++;
			}
		}
		bitItems = flipped;
		
		if (flipped.isEmpty()) {
			hasNext = false; // every item is in the combination, so nothing is left to flip to
		} else {
			nextCombination();
		}
		if (!hasNext()) {
			bitItems = original;
			hasNext = true;
			nextCombination();
		}
		
		return combination;
	}

	public synchronized boolean areAllAllCombinationsForbidden() {
		return allForbidden;
	}

	public synchronized void forbidAllCombinations() {
		allForbidden = true;
	}
	
	public synchronized Set<Set<Site>> nextCombinations(int numThreads) {
		
		throw new NotImplementedException();
	}
	
}
