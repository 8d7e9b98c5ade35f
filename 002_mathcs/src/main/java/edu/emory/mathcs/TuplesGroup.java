/*
 * Keeps tuples in a binary tree of groups: leaves hold tuples with a per-site index, and inner
 * nodes hold none but derive tuples, counts, sites and attribute ranges from their two children by
 * recursion. Per-attribute min/max ranges are cached and computed lazily, from uncorrupted tuples
 * at a leaf or as the union of the children's ranges. Groups are split on one attribute value so
 * that both sides try to reach a minimum size, can be collapsed back when the children's ranges
 * match, and are measured by per-site statistics over leaves. The tree is written as tagged lines
 * by printAllGroups and rebuilt from those lines by readGroups.
 */
package edu.emory.mathcs;

import edu.emory.mathcs.privacy.PrivacyChecker;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 
 * Represents group of tuples similar to each other
 * 
 */
public class TuplesGroup implements BinaryTreeNode<TuplesGroup>{
	/**This is identificator of sensitive attribute*/
	public final static int SENSITIVE=-1;
	
	/**
	 * Tags for the lines printAllGroups writes and readGroups parses: a left link, a right link,
	 * or a leaf with its ranges.
	 */
	private final static String LEFT_CHILD="L",RIGHT_CHILD="R",DATA="D";
	
	/**
	 * Shared by all instances; every constructor call, copies included, takes the next value as
	 * its groupID.
	 */
	private static int currentID=0;
	
	/** This data is loaded only at leaves*/
	private List<Tuple> data;
	/**Map of sites to list of tuples for each site - it is for fast access of tuples per site (requires memory which is not used here otherwise)
	 * this information must always be synchronized with data*/
	private Map<Site,List<Tuple>> sites2tuples;
	/**This is only if I need to have enumerated/fixed sites (used sites which are not represented by any tuples)*/
	private Set<Site> sites;
	
	/**
	 * Null means not computed yet; getAttributeRanges fills it on demand. addTuple and addTuples
	 * widen it in place.
	 */
	private IntAttributeRange[] attributeRanges;
	private TuplesGroup parent=null;
	private TuplesGroup left=null;
	private TuplesGroup right=null;
	/**
	 * Cached attribute count; getNumAttributes rewrites it from the first tuple or from the left
	 * child.
	 */
	private int attributeNumber;
	private int groupID=currentID++;
	
	public TuplesGroup(Tuple[] data){
		this(Arrays.asList(data));
	}

	
	
	/**
	 * Ranges are computed right away from the given tuples; the constructor below would otherwise
	 * leave them null.
	 */
	public TuplesGroup(Collection<Tuple> data){
		this(data,null);
		this.attributeRanges=this.computeAttributeRanges();
	}
	
	public TuplesGroup(RawTuples stats) {
		this(stats.getTuples());
	}
	
	/**
	 * The given ranges are kept as they are, not recomputed from the tuples; readGroups relies on
	 * this for leaves that carry ranges but no tuples.
	 */
	public TuplesGroup(Collection<Tuple> data,IntAttributeRange[] ranges){
		this(data,null,ranges);
	}

	/**
	 * With fixed sites, every fixed site gets an entry even without tuples, and tuples of other
	 * sites are dropped. For example, fixed sites {A,B} and tuples from A and C give data with the
	 * A tuple only, and sites2tuples with A holding one tuple and B an empty list.
	 */
	public TuplesGroup(Collection<Tuple> data,Set<Site> sites,IntAttributeRange[] ranges){
		this.sites2tuples=new HashMap<>();
		this.sites=new HashSet<>();
		
		if(sites!=null){
			this.sites.addAll(sites);
			for(Site site : sites){
				this.sites2tuples.put(site, new ArrayList<Tuple>());
			}
		}
		this.data=new ArrayList<>();
		
		if(data!=null){
			for(Tuple t : data){
				Site site=t.getSite();
				List<Tuple> siteTuples=this.sites2tuples.get(site);
				
				//if sites are fixed and we have a site which is not in list of fixed sites then we do not add this tuple
				if(sites!=null && siteTuples==null){
					continue;
				}
				
				this.data.add(t);
				
				if(siteTuples==null){
					this.sites.add(site);
					siteTuples=new ArrayList<>();
					this.sites2tuples.put(site, siteTuples);
				}
				siteTuples.add(t);
			}		
		}
		
		// The count is the raw data length minus one, taken from the first kept tuple.
		this.attributeNumber=data==null || data.size()==0 ? 0 : this.data.get(0).getData().length-1;
		this.attributeRanges=ranges;
		
		this.left=null;
		this.right=null;
		this.parent=null;
	}
	
	public TuplesGroup(TuplesGroup tuples){
		this.sites=new HashSet<Site>();
		this.sites2tuples=new HashMap<>();
		
		// The tuple list is copied but the Tuple objects are shared. Children are copied
		// recursively and take this copy as their parent; this copy's parent is the original's.
		if(tuples.data!=null){
			this.data=new ArrayList<>(tuples.data.size());
			this.data.addAll(tuples.data);
			
			for(Tuple t : this.data){
				Site site=t.getSite();
				List<Tuple> siteTuples=this.sites2tuples.get(site);		
				if(siteTuples==null){
					siteTuples=new ArrayList<>();
					this.sites2tuples.put(site, siteTuples);
				}
				siteTuples.add(t);
			}
		}else{
			this.data=new ArrayList<>();
		}
		
		this.sites.addAll(this.sites2tuples.keySet());
		
		this.attributeNumber=tuples.getNumAttributes();
		// Each range is copied, so adding a tuple to one group leaves the other's ranges as they
		// are; an empty group has none.
		IntAttributeRange[] ranges=tuples.getAttributeRanges();
		this.attributeRanges=ranges==null ? null : new IntAttributeRange[ranges.length];
		for(int i=0;ranges!=null && i<ranges.length;i++){
			this.attributeRanges[i]=new IntAttributeRange(ranges[i].getMin(), ranges[i].getMax());
		}
		
		// The original's parent keeps its own child links, so it still points to the original
		// nodes, not to this copy.
		this.parent=tuples.getParent();
		if(tuples.getLeftChild()!=null){
			this.left=new TuplesGroup(tuples.getLeftChild());
			this.left.parent=this;
		}
		
		if(tuples.getRightChild()!=null){
			this.right=new TuplesGroup(tuples.getRightChild());
			this.right.parent=this;
		}
	}
	
	
	
	/**
	 * The domain is the key set of the value-probability map that Tools builds for this group.
	 */
	public Set<Integer> getDomain(int attributeID, boolean onlyUncorrupted){
		Map<Integer,Double> values2prob=getAttributeValueProbabilities(attributeID, onlyUncorrupted);
		return values2prob.keySet();
	}

	
	/**
	 * True only if the ranges intersect on every attribute, counted by the argument's attribute
	 * number; with zero attributes it is true. Both groups need non-null ranges.
	 */
	public boolean doOverlap(TuplesGroup group){
		boolean doOverlap=true;
		
		for(int i=0;i<group.attributeNumber;i++){
			doOverlap=doOverlap && this.doOverlap(group,i);
		}
		return doOverlap;
	}
	
	public boolean doOverlap(TuplesGroup group,int attributeID){
		IntAttributeRange attrRange1=group.getAttributeRange(attributeID);
		IntAttributeRange attrRange2=this.getAttributeRange(attributeID);
		
		IntAttributeRange intersection=attrRange1.intersect(attrRange2);
		
		if(intersection.isEmpty()){
			return false;
		}
		
		return true;
	}

	
	/**
	 * Each of the tuple's attribute values must lie within this group's range for that attribute.
	 */
	public boolean doOverlap(Tuple tuple){
		for(int i=0;i<tuple.getAttributesNumber();i++){
			if(!this.doOverlap(tuple, i)){
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Repeats single reduction passes until a pass changes nothing.
	 */
	public void reduceRedundantGroups(){
		while(reduceRedundantGroupsIfPossible()){}
	}
	
	/**
	 * When both children are inner nodes, it only recurses and reports no change. Otherwise it
	 * compares the children's ranges index by index. When none differ, this node becomes one leaf
	 * holding every tuple below it, and true is returned; the next loop pass then sees a leaf and
	 * stops.
	 */
	private boolean reduceRedundantGroupsIfPossible(){
		if(this.hasSubGroups()){
			if(this.getLeftChild().hasSubGroups() && this.getRightChild().hasSubGroups()){
				this.getLeftChild().reduceRedundantGroups();
				this.getRightChild().reduceRedundantGroups();
			}else{
				IntAttributeRange[] leftAttributes=this.getLeftChild().getAttributeRanges();
				IntAttributeRange[] rightAttributes=this.getRightChild().getAttributeRanges();
				
				boolean areEqual=true;
				
				if(leftAttributes.length==rightAttributes.length){
					for(int i=0;i<leftAttributes.length && areEqual;i++){
						areEqual=leftAttributes[i].isEqualTo(rightAttributes[i]);
					}
				}
				
				if(areEqual){
					// The tuple array is gathered from the children before setTuples drops them,
					// because the argument is evaluated first.
					this.setTuples(this.getTuples());
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean doOverlap(Tuple tuple, int attributeID){
		int attr1=tuple.getData(attributeID);
		IntAttributeRange attrRange2=this.getAttributeRange(attributeID);
		
		return attrRange2.isWithin(attr1);
	}
	
	/**
	 * This splits particular group into two without creating group structure
	 */
	public TuplesGroup[] split(int attribute,double value,int minNumTuples, Site site){
		List<Tuple> lGroup=new ArrayList<Tuple>();
		List<Tuple> rGroup=new ArrayList<Tuple>();
		List<Tuple> mGroup=new ArrayList<Tuple>();
		
		for(int i=0;i<data.size();i++){
			int rawData=this.data.get(i).getData()[attribute];
			
			if(site!=null && this.data.get(i).getSite()!=site){
				rGroup.add(this.data.get(i));
				continue;
			}
			
			if(rawData<value){
				lGroup.add(this.data.get(i));
			}else if(rawData>value){
				rGroup.add(this.data.get(i));
			}else{
				mGroup.add(this.data.get(i));
			}
		}
		
		if(lGroup.size()<minNumTuples && rGroup.size()<minNumTuples){
			int splitIndex=mGroup.size() - ((minNumTuples-lGroup.size()) + (minNumTuples-rGroup.size()));
			splitIndex=splitIndex/2;
			splitIndex=splitIndex+(minNumTuples-lGroup.size());
			
			// The index leaves the middle group when the two shortfalls exceed it; it is clamped
			// to 0, so all middle tuples go right, or to the middle group's size, so all go left.
			splitIndex=Math.min(mGroup.size(), Math.max(0, splitIndex));

			lGroup.addAll(mGroup.subList(0, splitIndex));
			rGroup.addAll(mGroup.subList(splitIndex,mGroup.size()));
			
		}else if(lGroup.size()<minNumTuples){
			lGroup.addAll(mGroup);
		}else{
			rGroup.addAll(mGroup);
		}		
		
		// Both parts are new parentless leaves with their own ranges; this group is not changed.
		return new TuplesGroup[]{ new TuplesGroup(lGroup.toArray(new Tuple[0])), new TuplesGroup(rGroup.toArray(new Tuple[0]))};
	}
	

	/**
	 * Uses the same partition as split, but joins the two leaves under a new inner node.
	 * setTuplesGroups gives that node the union of the sites and ranges.
	 */
	public TuplesGroup splitToOneGroup(int attribute,double value,int minNumTuples, Site site){
		List<Tuple> lGroup=new ArrayList<Tuple>();
		List<Tuple> rGroup=new ArrayList<Tuple>();
		List<Tuple> mGroup=new ArrayList<Tuple>();
		
		for(int i=0;i<data.size();i++){
			int rawData=this.data.get(i).getData()[attribute];
			
			if(site!=null && this.data.get(i).getSite()!=site){
				rGroup.add(this.data.get(i));
				continue;
			}
			
			if(rawData<value){
				lGroup.add(this.data.get(i));
			}else if(rawData>value){
				rGroup.add(this.data.get(i));
			}else{
				mGroup.add(this.data.get(i));
			}
		}

		if(lGroup.size()<minNumTuples && rGroup.size()<minNumTuples){
			int splitIndex=mGroup.size() - ((minNumTuples-lGroup.size()) + (minNumTuples-rGroup.size()));
			splitIndex=splitIndex/2;
			splitIndex=splitIndex+(minNumTuples-lGroup.size());
			
			splitIndex=Math.min(mGroup.size(), Math.max(0, splitIndex));
			
			lGroup.addAll(mGroup.subList(0, splitIndex));
			rGroup.addAll(mGroup.subList(splitIndex,mGroup.size()));
			
		}else if(lGroup.size()<minNumTuples){
			lGroup.addAll(mGroup);
		}else{
			rGroup.addAll(mGroup);
		}	
		
		TuplesGroup group=new TuplesGroup(null,null);
		group.setTuplesGroups( new TuplesGroup(lGroup.toArray(new Tuple[0])), new TuplesGroup(rGroup.toArray(new Tuple[0])));
		
		return group;
	}

	
	
	/**
	 * Represents all sites (owners) represented in group - may include sites without tuples in this group
	 */
	public Set<Site> getSites(){
		return this.sites;
	}
	
	/**
	 * Returns the sites of this group sorted by the privacy fitness of their tuples
	 */
	public List<Site> getSitesSortedByAPrivacyLevel(final PrivacyChecker checker){
		List<Site> sortedSites=new ArrayList<Site>(sites2tuples.size());
		
		final Map<Site,Double> site2privacyLevel=new HashMap<Site, Double>();
		Set<Site> sites=sites2tuples.keySet();
		
		for(Site s : sites){
			TuplesGroup group=new TuplesGroup(sites2tuples.get(s));
			site2privacyLevel.put(s, checker.getPrivacyFitness(group));
		}
		
		sortedSites.addAll(sites);
		
		final Map<Site,Double> finalSite2privacyLevel=new HashMap<Site, Double>(site2privacyLevel);
		Collections.sort(sortedSites, new Comparator<Site>() {
						@Override
						public int compare(Site site0, Site site1) {
							return -(int) Math.signum(finalSite2privacyLevel.get(site1)-finalSite2privacyLevel.get(site0));
						}
					});
		
		return sortedSites;
	}

	
	/**
	 * Turns this node into an inner node. Its own tuples are dropped, sites become the union of
	 * the children's sites, and sites2tuples keeps only the keys, mapped to null. With either
	 * child null, hasSubGroups is false and data is null, so the computed ranges are null.
	 * readGroups relies on this while it attaches children one line at a time.
	 */
	public void setTuplesGroups(TuplesGroup left, TuplesGroup right){
		this.sites=new HashSet<Site>();
		this.sites2tuples=new HashMap<>();
		
		this.left=left;
		if(this.left!=null){
			this.left.parent=this;
			
			this.sites.addAll(left.getSites());
			
			for(Site site : left.getSites()){
				this.sites2tuples.put(site, null);
			}
		}
		this.right=right;
		if(this.right!=null){
			this.right.parent=this;
			this.sites.addAll(right.getSites());
			
			for(Site site : right.getSites()){
				this.sites2tuples.put(site, null);
			}
		}
		this.data=null;
		
		this.attributeNumber=Math.max(left==null ? 0 : left.getNumAttributes(),right==null ? 0 : right.getNumAttributes());
		this.attributeRanges=this.computeAttributeRanges();
	}
	
	public Map<Integer,Integer> getAttributeFrequenciesUncorrupted(int attributeID){
		return Tools.getUncorruptedFrequencies(this, attributeID);
	}

	public Map<Integer,Double> getAttributeValueProbabilities(int attributeID, boolean onlyUncorrupted){
		return Tools.getValueProbabilities(this, attributeID, onlyUncorrupted);
	}

	/**
	 * The next getAttributeRanges call recomputes them from the current tuples or children.
	 */
	public void clearAttributeRanges(){
		this.attributeRanges=null;
	}
	
	/**
	 * An inner node takes the union per index, e.g. [2-5] and [4-9] give [2-9], and returns null
	 * if either child has no ranges. A leaf scans only uncorrupted tuples. Values 3, 7, 5 give
	 * [3-7]; if every tuple is corrupted, each range is left as [Integer.MAX_VALUE,
	 * Integer.MIN_VALUE]. An empty or dropped tuple list gives null.
	 */
	private IntAttributeRange[] computeAttributeRanges(){
		if(this.hasSubGroups()){
			IntAttributeRange[] leftAttributeRanges=this.getLeftChild().getAttributeRanges();
			IntAttributeRange[] rightAttributeRanges=this.getRightChild().getAttributeRanges();
			
			if(leftAttributeRanges==null || rightAttributeRanges==null){
				return null;
			}
			
			IntAttributeRange[] ranges=new IntAttributeRange[leftAttributeRanges.length];
			
			for(int i=0;i<ranges.length;i++){
				ranges[i]=new IntAttributeRange(Math.min(leftAttributeRanges[i].getMin(),rightAttributeRanges[i].getMin()), Math.max(leftAttributeRanges[i].getMax(),rightAttributeRanges[i].getMax()));
			}
			
			return ranges;
		}else{
			if(data==null || data.size()==0){
				return null;
			}
			
			int numQIDs=getNumAttributes();
			int minmax[][]=new int[numQIDs][2];
			
			int[] rawData=this.data.get(0).getData();
			
			for(int j=0;j<numQIDs;j++){
				minmax[j][0]=Integer.MAX_VALUE;
				minmax[j][1]=Integer.MIN_VALUE;
				
			}
			
			for(int i=0;i<data.size();i++){

				if(data.get(i).isCorrupted()){
					continue;
				}
				
				rawData=this.data.get(i).getData();
				
				for(int j=0;j<numQIDs;j++){
					
					if(minmax[j][0]>rawData[j]){
						minmax[j][0]=rawData[j];
					}
					
					if(minmax[j][1]<rawData[j]){
						minmax[j][1]=rawData[j];
					}
				}
			}
			
			IntAttributeRange[] range=new IntAttributeRange[numQIDs];
			
			for(int i=0;i<range.length;i++){
				range[i]=new IntAttributeRange(minmax[i][0],minmax[i][1]);
			}
			
			return range;
		}
	}
	
	/**
	 * Null also stands for an empty group, so for such a group the computation reruns on each call
	 * and still returns null.
	 */
	public IntAttributeRange[] getAttributeRanges(){
		if(this.attributeRanges==null){
			this.attributeRanges=this.computeAttributeRanges();
		}
		
		return this.attributeRanges;
	}
	
	/**
	 * One "[min-max]" per attribute, e.g. "[20-30][1-5]". getGroups and getNodesDistribution use
	 * this string as a key, so leaves with identical ranges are merged there.
	 */
	public String getStringRanges(){
		StringBuffer builder=new StringBuffer();
		for(int i=0;i<this.getAttributeRanges().length;i++){
			builder.append("[").append(this.getAttributeRange(i).getMin()).append("-").append(this.getAttributeRange(i).getMax()).append("]");
		}
		
		return builder.toString();
	}
	
	/**
	 * Prints one line per tuple, leaf by leaf from left to right: the leaf's ranges, the tuple,
	 * then its site ID.
	 */
	public void printRangesAndTuples(PrintStream out){
		if(this.hasSubGroups()){
			left.printRangesAndTuples(out);
			right.printRangesAndTuples(out);
		}else{
			for(int i=0;i<data.size();i++){
				out.print(this.getStringRanges());
				out.print(",");
				out.print(data.get(i));
				out.print(",");
				out.print(data.get(i).getSiteID());
				
				out.println();
			}
		}
	}
	
	/**
	 * Writes in preorder a "[id][L][childId]" line before the left subtree and a
	 * "[id][R][childId]" line before the right subtree, plus "[id][D]" followed by the ranges for
	 * each leaf. readGroups parses these lines.
	 */
	public void printAllGroups(PrintStream out){
		if(this.hasSubGroups()){
			out.println(new StringBuilder("[").append(this.getGroupID()).append("][").append(LEFT_CHILD).append("][").append(left.getGroupID()).append("]").toString());
			left.printAllGroups(out);
			out.println(new StringBuilder("[").append(this.getGroupID()).append("][").append(RIGHT_CHILD).append("][").append(right.getGroupID()).append("]").toString());
			right.printAllGroups(out);
		}else{
			out.println(new StringBuilder("[").append(this.getGroupID()).append("][").append(DATA).append("]").append(this.getStringRanges()).toString());
		}
	}
	
	private int getGroupID(){
		return this.groupID;
	}
	
	/**
	 * For each sensitive value, the uncorrupted count is divided by all tuples in the leaf,
	 * corrupted ones included: 2 of 4 prints 0.5.
	 */
	public void printGroupsWithProbs(PrintStream out){
		if(this.hasSubGroups()){
			left.printGroupsWithProbs(out);
			right.printGroupsWithProbs(out);
		}else{
			out.print(this.getStringRanges());
			out.print(",");
			out.print(data.size());
			
			Map<Integer,Integer> sensitiveAttrValue2freq=this.getAttributeFrequenciesUncorrupted(TuplesGroup.SENSITIVE);
			double probs=0;
			for(Integer sensitiveAttrValue : sensitiveAttrValue2freq.keySet()){
				probs=(double)sensitiveAttrValue2freq.get(sensitiveAttrValue)/data.size();
				out.print(new StringBuilder(",").append(sensitiveAttrValue).append("(").append(probs).append(")").toString());
			}
			
			out.println();
		}
	}
	
	/**
	 * With stats, each leaf line also carries its total and uncorrupted tuple counts and the raw
	 * uncorrupted count of each sensitive value.
	 */
	public void printGroups(Writer out, boolean withStats) throws IOException{
		if(this.hasSubGroups()){
			left.printGroups(out,withStats);
			right.printGroups(out,withStats);
		}else{
			out.write(this.getStringRanges());
			
			if(withStats){
				out.write(",");
				out.write(String.valueOf(this.data.size()));
				out.write(",");
				out.write(String.valueOf(this.getNumUncorruptedTuples()));
				
				Map<Integer,Integer> sensitiveAttrValue2freq=this.getAttributeFrequenciesUncorrupted(TuplesGroup.SENSITIVE);
				for(Integer sensitiveAttrValue : sensitiveAttrValue2freq.keySet()){
					out.write(new StringBuilder(",").append(sensitiveAttrValue).append("(").append(sensitiveAttrValue2freq.get(sensitiveAttrValue)).append(")").toString());
				}
			}
				
			out.write("\n");
		}
	}
	
	/**
	 * Counts the histogram slots that are not zero, i.e. the sites that own at least one counted
	 * tuple.
	 */
	public int getCountOfDistinctNodes(boolean onlyUncorrupted){
		int[] hist=this.getNodesHistogram(onlyUncorrupted);
		int count=0;
		for(int i=0;i<hist.length;i++){
			if(hist[i]!=0){
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * Sample standard deviation with an n-1 divisor over all slots, zero slots included. For a
	 * histogram [2,4], the mean is 3 and the sum is (1+1)/1 = 2, giving sqrt(2) ≈ 1.414.
	 */
	public double getStdDeviationForNodesDistribution(){
		int[] histogram=this.getNodesHistogram(false);
		
		double avg=0.0;
		
		for(int i=0;i<histogram.length;i++){
			avg+=histogram[i];
		}
		
		avg/=histogram.length;
		
		double sum=0.0;
		
		for(int i=0;i<histogram.length;i++){
			sum+=(avg-histogram[i])*(avg-histogram[i])/(histogram.length-1);
		}
		
		return Math.sqrt(sum);
	}
	
	public int[] getNodesHistogram(boolean onlyUncorrupted){
		// Site IDs are used as array indices, so the histogram runs up to the largest site ID in
		// this group; a child's shorter histogram counts 0 past its end.
		int numSites=0;
		for(Site site : this.getSites()){
			numSites=Math.max(numSites, site.getID()+1);
		}
		int[] hist=new int[numSites];
		
		// A leaf counts its own tuples; an inner node adds up its children's histograms slot by
		// slot.
		if(!this.hasSubGroups()){
			for(int i=0;i<data.size();i++){
				if(onlyUncorrupted && data.get(i).isCorrupted()){
					continue;
				}
				hist[data.get(i).getSiteID()]++;
			}
			
			return hist;
		}
		
		int[] histLeft=this.left.getNodesHistogram(onlyUncorrupted);
		int[] histRight=this.right.getNodesHistogram(onlyUncorrupted);

		for(int i=0;i<hist.length;i++){
			hist[i]=(i<histLeft.length ? histLeft[i] : 0)+(i<histRight.length ? histRight[i] : 0);
		}
		
		return hist;
	}
	
	/**
	 * A snapshot array of this node's own list only, not of its children.
	 */
	public Tuple[] getData(){
		return this.data.toArray(new Tuple[0]);
	}
	
	@Override
	public TuplesGroup getLeftChild(){
		return this.left;
	}
	
	@Override
	public TuplesGroup getRightChild(){
		// Right child, or null at a leaf.
		return this.right;
	}
	
	@Override
	public TuplesGroup getParent(){
		return this.parent;
	}
	
	public void printHistogramOfNodes(){
		int[] hist=this.getNodesHistogram(false);
		for(int i=0;i<hist.length;i++){
			System.out.println(new StringBuilder("\"Node ").append(i).append("\",").append(hist[i]).toString());
		}
	}
	
	/**
	 * Leaves are keyed by their range string, so leaves with equal ranges count as one group.
	 * Leaves [0-5] with 3 tuples, [0-5] with 1 tuple and [6-9] with 2 tuples give 6/2 = 3.0.
	 */
	public double getAvgGroupSize(boolean onlyUncorrupted){
		Map<String,Num> groups=new HashMap<String,Num>();
		this.getGroups(groups,onlyUncorrupted);
		int sum=0;
		
		Num n;
		for(Iterator<Num> iterator=groups.values().iterator();iterator.hasNext();){
			n=iterator.next();
			sum+=n.cnt;
		}
		
		return (double)sum/groups.size();
	}
	
	/**
	 * Site counts come from getSites, so fixed sites without tuples are counted, and the divisor
	 * counts every leaf.
	 */
	public double getAvgSitesPerGroup(boolean onlyUncorrupted){
		long sites=this.countSitesInGroups();
		long groups=this.countGroups(false);
		
		return (double)sites/groups;
	}
	
	/**
	 * Sums each leaf's distinct sites and divides by the number of leaves.
	 */
	public double getAvgNumOfNodesInGroup(boolean onlyUncorrupted){
		int sum=this.sumDistinctNodes(onlyUncorrupted);
		int cnt=this.countGroups(false);
		
		return ((double)sum)/cnt;
	}
	
	private int sumDistinctNodes(boolean onlyUncorrupted){
		if(!this.hasSubGroups()){
			return this.getCountOfDistinctNodes(onlyUncorrupted);
		}else{
			return left.sumDistinctNodes(onlyUncorrupted)+right.sumDistinctNodes(onlyUncorrupted);
		}
	}
	
	/**
	 * With onlyUncorrupted, a leaf counts 1 only if the scan reaches an uncorrupted tuple before
	 * the end of its tuples; an all-corrupted or empty leaf counts 0.
	 */
	public int countGroups(boolean onlyUncorrupted){
		if(!this.hasSubGroups()){
			if(!onlyUncorrupted){
				return 1;
			}else{
				int i=0;
				for(i=0;i<this.getNumTuples() && this.getTuples()[i].isCorrupted();i++){}
				return i==this.getNumTuples() ? 0:1;
			}
		}else{
			return left.countGroups(onlyUncorrupted)+right.countGroups(onlyUncorrupted);
		}
	}
	
	public int countSitesInGroups(){
		if(!this.hasSubGroups()){
			return this.getSites().size();
		}else{
			return left.countSitesInGroups()+right.countSitesInGroups();
		}
	}
	
	/**
	 * Adds each leaf's tuple count to the counter for its range string, creating the counter the
	 * first time a string appears.
	 */
	private void getGroups(Map<String,Num> map,boolean onlyUncorrupted){
		if(!this.hasSubGroups()){
			String grp=this.getStringRanges();
			Num num=map.get(grp);
			if(num==null){
				num=new Num();
				map.put(grp,num);
			}
			
			for(Tuple t : data){
				if(onlyUncorrupted && t.isCorrupted()){
					continue;
				}
				num.cnt++;
			}
		}else{
			left.getGroups(map,onlyUncorrupted);
			right.getGroups(map,onlyUncorrupted);
		}
	}
	
	/**
	 * Mutable counter, so map values can be incremented in place.
	 */
	private class Num{
		int cnt=0;
	}
	
	/**
	 * Prints, for each distinct range string, how many different sites own tuples in it.
	 */
	public void printNumberOfOwnersDistribution(PrintStream ps){
		Map<String,Map<Integer,Integer>> map=new HashMap<String,Map<Integer,Integer>>();
		this.getNodesDistribution(map);
		
		for(String s : map.keySet()){
			ps.print(s + ": " + map.get(s).keySet().size());
			ps.println();
		}
	}
	
	public void printNodesDistribution(PrintStream ps){
		Map<String,Map<Integer,Integer>> map=new HashMap<String,Map<Integer,Integer>>();
		this.getNodesDistribution(map);
		
		for(String s : map.keySet()){
			ps.print(s + ": ");
			Map<Integer,Integer> owner2freq=map.get(s);
			for(Integer ownerID : owner2freq.keySet()){
				ps.print(ownerID + "(" + owner2freq.get(ownerID) + "), ");
			}
			ps.println();
		}
	}
	
	/**
	 * Counts per site ID are kept in a TreeMap, so IDs print in ascending order. An existing entry
	 * for the same range string is reused, so leaves with identical ranges add up into one map.
	 */
	public void getNodesDistribution(Map<String,Map<Integer,Integer>> map){
		if(!this.hasSubGroups()){
			String grp=this.getStringRanges();
			Map<Integer,Integer> owner2freq=map.get(grp);
			if(owner2freq==null){
				owner2freq=new TreeMap<Integer,Integer>();
			}
			
			for(int i=0;i<this.data.size();i++){
				Integer currentOwner=this.data.get(i).getSiteID();
				Integer currentFreq=owner2freq.get(currentOwner);
				if(currentFreq==null){
					currentFreq=0;
				}
				currentFreq++;
				owner2freq.put(currentOwner, currentFreq);
			}
			map.put(grp, owner2freq);
		}else{
			this.left.getNodesDistribution(map);
			this.right.getNodesDistribution(map);
		}
	}
	
	/**
	 * For each range string, the mean of its per-site counts is taken, then each count's distance
	 * from that mean is truncated to an int before its absolute value is added. Counts 1, 2, 4
	 * have mean 2.333 and add 1 + 0 + 1 = 2. The total is divided by the number of leaves, not by
	 * the number of distinct strings.
	 */
	public double getSumOfStdDeviationForNodesDistribution(){
		Map<String,Map<Integer,Integer>> distribution=new TreeMap<>();
		this.getNodesDistribution(distribution);
		
		double totalSum=0;
		
		for(Map<Integer,Integer> groupStats : distribution.values()){
			double avg=0;
			double sum=0;
			//calculate avg
			for(Integer freq : groupStats.values()){
				avg+=freq;
			}
			
			avg=avg/groupStats.values().size();
			
			//calculate sum
			for(Integer freq : groupStats.values()){
				sum+=Math.abs((int)(avg-freq));
			}
			
			totalSum+=sum;
		}
		
		return totalSum/this.countGroups(false);
	}
	
	public int getNumTuples(){
		if(this.hasSubGroups()){
			return this.getLeftChild().getNumTuples()+this.getRightChild().getNumTuples();
		}else{
			return this.data.size();
		}
	}
	
	/**
	 * At a leaf this holds the same tuples as data; the array itself is new.
	 */
	public Tuple[] getTuples(){
		return this.getTuplesAsList().toArray(new Tuple[0]);
	}
	
	/**
	 * A leaf returns its own list, not a copy, so changing it bypasses sites2tuples and the cached
	 * ranges. An inner node builds a new list with left tuples before right ones.
	 */
	public List<Tuple> getTuplesAsList(){
		if(this.hasSubGroups()){
			List<Tuple> allTuples=new ArrayList<>();
			allTuples.addAll(Arrays.asList(this.getLeftChild().getTuples()));
			allTuples.addAll(Arrays.asList(this.getRightChild().getTuples()));
			
			return allTuples;
		}else{
			return this.data;
		}
	}
	
	/**
	 * A node with only one child counts as a leaf.
	 */
	public boolean hasSubGroups(){
		if(this.left!=null && this.right!=null){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * An inner node reports its left child's count. A leaf reads the count from its first tuple,
	 * or 0 if it has none, and caches it in attributeNumber.
	 */
	public int getNumAttributes(){
		if(this.hasSubGroups()){
			return this.getLeftChild().getNumAttributes();
		}else{
			if(data==null || data.size()==0){
				this.attributeNumber=0;
				return this.attributeNumber;
			}
			this.attributeNumber=this.data.get(0).getAttributesNumber();
			return this.attributeNumber;
		}		
	}

	public IntAttributeRange getAttributeRange(int i){
		return this.getAttributeRanges()[i];
	}
	
	public int getNumUncorruptedTuples(){
		if(this.hasSubGroups()){
			return this.getLeftChild().getNumUncorruptedTuples()+this.getRightChild().getNumUncorruptedTuples();
		}else{
			int counter=0;
			for(Tuple t : this.data){
				if(!t.isCorrupted()){
					counter++;
				}
			}
			return counter;
		}
	}
	
	/**
	 * Only the tuples not marked corrupted, left subtree first.
	 */
	public Tuple[] getUncorruptedTuples(){
		return this.getUncorruptedTuplesAsList().toArray(new Tuple[0]);
	}
	
	public List<Tuple> getUncorruptedTuplesAsList(){
		if(this.hasSubGroups()){
			List<Tuple> allTuples=new ArrayList<>();
			allTuples.addAll(Arrays.asList(this.getLeftChild().getUncorruptedTuples()));
			allTuples.addAll(Arrays.asList(this.getRightChild().getUncorruptedTuples()));
			
			return allTuples;
		}else{
			ArrayList<Tuple> uncorruptedTuples=new ArrayList<Tuple>();
			for(Tuple t : this.data){
				if(!t.isCorrupted()){
					uncorruptedTuples.add(t);
				}
			}
			
			return uncorruptedTuples;
		}
	}
	
	/**
	 * The ranges are cleared so that the next request rebuilds them from the children.
	 */
	public void clearTuples(){
		this.data=null;
		// sites2tuples keeps its keys; only sites is refilled from the children.
		this.sites.clear(); 
		
		if(this.getLeftChild()!=null){
			this.sites.addAll(this.getLeftChild().getSites());
		}
		
		if(this.getRightChild()!=null){
			this.sites.addAll(this.getRightChild().getSites());
		}
		
		this.clearAttributeRanges();
	}

	/**
	 * Makes this node a leaf: it drops both children (their parent links are left as they are),
	 * copies the tuples, rebuilds the per-site index and recomputes the ranges.
	 */
	public void setTuples(Tuple[] data){
		this.left=null;
		this.right=null;
		
		this.data=new ArrayList<>(data.length);
		this.data.addAll(Arrays.asList(data));
		
		this.sites=new HashSet<>();
		this.sites2tuples=new HashMap<>();
		
		//update tuples set
		for(Tuple t : data){
			Site site=t.getSite();
			List<Tuple> siteTuples=this.sites2tuples.get(site);			
			if(siteTuples==null){
				siteTuples=new ArrayList<>();
				this.sites2tuples.put(site, siteTuples);
			}
			siteTuples.add(t);
		}
		
		// sites holds the same sites as sites2tuples, in a set of its own that addTuple can grow.
		this.sites.addAll(this.sites2tuples.keySet());
		
		this.attributeNumber=this.data==null || this.data.size()==0 ? 0 : this.data.get(0).getData().length-1;
		this.attributeRanges=this.computeAttributeRanges();
	}
	
	public Map<Site,Integer> getSiteFrequencies(){
		return Tools.getSitesFrequencies(this);
	}
	
	/**
	 * Same as the call below without adding empty sites.
	 */
	public Map<Site,List<Tuple>> getTuplesSplittedToSites(){
		return this.getTuplesSplittedToSites(false);
	}
	
	/**
	 * Corrupted tuples are left out, so a site whose tuples are all corrupted is missing unless
	 * withEmptySites adds it, from the keys of sites2tuples, with an empty list.
	 */
	public Map<Site,List<Tuple>> getTuplesSplittedToSites(boolean withEmptySites){
		Map<Site,List<Tuple>> sites2tuples=new HashMap<>();
		for(Tuple t : this.getTuples()){
			//we have to ignore all corrupted tuples
			if(t.isCorrupted()){
				continue;
			}
			
			Site site=t.getSite();
			List<Tuple> tuples=sites2tuples.get(site);
			if(tuples==null){
				tuples=new ArrayList<Tuple>();
				sites2tuples.put(site, tuples);
				tuples=sites2tuples.get(site);
			}
			tuples.add(t);
		}
		
		if(withEmptySites){
			for(Site s : this.sites2tuples.keySet()){
				if(!sites2tuples.containsKey(s)){
					sites2tuples.put(s, new ArrayList<Tuple>());
				}
			}
		}
		
		return sites2tuples;
	}
	
	/**
	 * Unlike getSites, only sites that own at least one uncorrupted tuple are returned.
	 */
	public Set<Site> getRepresentedSites(){
		Set<Site> sites=new HashSet<Site>();
		
		for(Tuple t : this.getTuples()){
			if(!t.isCorrupted()){
				//counting only uncorrupted tuples
				sites.add(t.getSite());
			}
		}
		return sites;
	}
	
	public int getNumRepresentedSites(){
		return this.getRepresentedSites().size();
	}
	
	/**
	 * Compares sites with equals and includes corrupted tuples.
	 */
	public List<Tuple> getTuplesFromSite(Site site){
		ArrayList<Tuple> ownedTuples=new ArrayList<Tuple>();
		
		for(Tuple tuple : this.getTuples()){
			if(tuple.getSite().equals(site)){
				ownedTuples.add(tuple);
			}
		}
		
		return ownedTuples;
	}
	
	/**
	 * Needs a leaf with a tuple list. Cached ranges are widened in place. If they were not
	 * computed yet, they stay null and the later computation includes this tuple.
	 */
	public void addTuple(Tuple tuple){
		this.data.add(tuple);
		
		Site site=tuple.getSite();
		sites.add(site);
		List<Tuple> siteTuples=this.sites2tuples.get(site);			
		if(siteTuples==null){
			siteTuples=new ArrayList<>();
			this.sites2tuples.put(site, siteTuples);
		}
		siteTuples.add(tuple);
		
		//updating attribute ranges
		if(this.attributeRanges!=null){
			for(int i=0;i<this.attributeRanges.length;i++){
				this.attributeRanges[i].updateFor(tuple.getData(i));
			}
		}
	}
	
	/**
	 * A node without a list of its own, e.g. after setTuplesGroups or clearTuples, first gets a
	 * new list, a new site set and a new index, replacing the earlier sites.
	 */
	public void addTuples(List<Tuple> tuples){
		if(this.data==null){
			this.data=new ArrayList<>(tuples.size());
			this.sites=new HashSet<>();
			this.sites2tuples=new HashMap<>();
		}
		
		this.data.addAll(tuples);
		
		for(Tuple t : tuples){
			Site site=t.getSite();
			sites.add(site);
			List<Tuple> siteTuples=this.sites2tuples.get(site);			
			if(siteTuples==null){
				siteTuples=new ArrayList<>();
				this.sites2tuples.put(site, siteTuples);
			}
			siteTuples.add(t);
			
			//updating attribute ranges
			if(this.attributeRanges!=null){
				for(int i=0;i<this.attributeRanges.length;i++){
					this.attributeRanges[i].updateFor(t.getData(i));
				}
			}
		}
		
	}
	
	
	
	/**
	 * Collects, in left-to-right order, the leaves whose ranges intersect the given group's ranges
	 * on every attribute.
	 */
	public List<TuplesGroup> getIntersectingLeafGroups(TuplesGroup tuples){
		if(this.hasSubGroups()){
			List<TuplesGroup> leftGroups=this.getLeftChild().getIntersectingLeafGroups(tuples);
			List<TuplesGroup> rightGroups=this.getRightChild().getIntersectingLeafGroups(tuples);
			
			List<TuplesGroup> tg=new ArrayList<TuplesGroup>(leftGroups.size()+rightGroups.size());
			tg.addAll(leftGroups);
			tg.addAll(rightGroups);
			
			return tg;
		}else{
			List<TuplesGroup> tg=new ArrayList<TuplesGroup>(1);
			if(this.doOverlap(tuples)){
				tg.add(this);
			}
			
			return tg;
		}
	}
	
	/**
	 * Rebuilds a tree from the lines that printAllGroups writes. Groups are created on their first
	 * mention, as parent, child or leaf, so a line may refer to a group defined further down.
	 * Leaves get ranges but no tuples.
	 */
	public static TuplesGroup  readGroups(String fileName) throws NumberFormatException, IOException{
		BufferedReader reader=new BufferedReader(new FileReader(fileName));
		String line;
		
		Map<Integer,TuplesGroup> ids2Groups=new HashMap<>();
		
		try{
			while((line=reader.readLine())!=null){
				// "[3][L][5]" becomes the pieces "[3", "L" and "5]".
				String[] attrs=line.replaceAll(" ","").split("\\]\\[");
			
				String lastAttr=attrs[attrs.length-1];
				// Drops the trailing "]" of the last piece; the leading "[" is dropped when the ID
				// is parsed below.
				attrs[attrs.length-1]=lastAttr.substring(0,lastAttr.length()-1);
			
				TuplesGroup parent;
				TuplesGroup child;
			
				int childID;
				int thisID=Integer.parseInt(attrs[0].substring(1));
			
				if(!attrs[1].equals(TuplesGroup.DATA)){
					parent=ids2Groups.get(thisID);
					if(parent==null){
						parent=new TuplesGroup(null,null);
						ids2Groups.put(thisID, parent);
					}
			
					childID=Integer.parseInt(attrs[2]);
					child=ids2Groups.get(childID);
			
					if(child==null){
						child=new TuplesGroup(null,null);
						ids2Groups.put(childID, child);
					}
			
					child.parent=parent;
			
					// The other child is kept, so a parent's L and R lines may come in either
					// order. Each call recomputes the sites and ranges from the children present.
					if(attrs[1].equals(TuplesGroup.RIGHT_CHILD)){
						parent.setTuplesGroups(parent.getLeftChild(), child);
						continue;
					}else if(attrs[1].equals(TuplesGroup.LEFT_CHILD)){
						parent.setTuplesGroups(child, parent.getRightChild());
						continue;
					}
				}else{
					// Each piece after the tag gives one attribute range, in order.
					IntAttributeRange[] vals=new IntAttributeRange[attrs.length-2];
					for(int i=2;i<attrs.length;i++){
						vals[i-2]=new IntAttributeRange(attrs[i]);
					}
				
					TuplesGroup leaf=ids2Groups.get(thisID);
				
					if(leaf==null){
						leaf=new TuplesGroup(null,vals);
						ids2Groups.put(thisID, leaf);
					}else{
						// This group was already created as a child placeholder, so only its
						// ranges are set.
						leaf.attributeRanges=vals;
					}
				
				}
			}	
		}finally{
			reader.close();
		}
		
		// The root is picked from the map values, whose order is that of the HashMap.
		return findRoot(ids2Groups.values());
	}
	
	/**
	 * Returns the first group met in iteration order that has no parent, or null if none is found.
	 * Needs at least one group, since next() on an empty iterator throws NoSuchElementException.
	 */
	public static TuplesGroup findRoot(Collection<TuplesGroup> values){
		Iterator<TuplesGroup> it=values.iterator();
		TuplesGroup root=it.next();
		
		while(root.getParent()!=null && it.hasNext()){
			root=it.next();
		}
		
		if(!it.hasNext() && root.getParent()!=null){
			return null;
		}
		
		return root;
	}

	/**
	 * Reads the ranges field directly, not through the getter, so the ranges must already be
	 * computed or set. True only when every attribute value of the tuple lies within its range.
	 */
	public boolean canContainTuple(Tuple t) {
		int i;
		for(i=0;i<t.getAttributesNumber();i++){
			if(!this.attributeRanges[i].isWithin(t.getData(i))){
				break;
			}
		}
		
		if(i==t.getAttributesNumber()){
			return true;
		}
		
		return false;
	}
}
