package edu.emory.mathcs;

import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Tuple is a set of attributes with values. One attribute is special and is called sensitive attribute.
 * The last field in tuple is sensitive attribute. The rest are quasi attributes (sort of domains).
 */
public class  Tuple 
{
    /**
     * Strategy codes for setSite(int, int). Any other value throws after the tuple has already
     * been taken off its old site.
     */
    public static final int RANDOM_UNIFORM = 1;
    public static final int RANDOM_GAUSIAN = 2;
    public static final int RANDOM_PARTITIONED = 3;
    public static final int RANDOM_ONE_MAJOR = 4;
    public static final int RANDOM_ATTR_TO_SITE = 5;
    public static final int RANDOM_BA_MODEL = 6;
    @SuppressWarnings(value = "unused")
    public double R = 4.0;
    
    /**
     * ID of the major site
     */
    private static int majorSite = -1;
    
    /**
     * Shared by all tuples. -1 means the value-to-site map is not built yet; the first
     * RANDOM_ATTR_TO_SITE call builds it.
     */
    private static int attributeNumber = -1;
    
    /**
     * Maps each value of the chosen attribute to its favoured site. The first value seen gets site
     * 0, the next gets 1, and so on, starting again at 0 after the last site.
     */
    private static Map<Integer, Integer> attributeValue2SiteID = null;
    
    private static int nextSite = 0;
    
    private int[] data;
    
    private static Random rand = new Random();
    
    // Site where this tuple resides
    private Site site;
    
    private boolean isCorrupted;

    
    /**
     * The array is kept as given, not copied, so later changes by the caller show through.
     */
    public Tuple(int[] data, Site site)
    {
    	this.data = data;
        isCorrupted = false;
        this.site = site;
    }

    
    /**
     * Set site. Removes the tuple from its previous site and adds it to the newly chosen one.
     * @param type
     * @param sitesNum
     *
     */
    public void setSite(int type, int sitesNum)
    {
        // Site can be initially null in several scenarios.
        if (site != null) 
        	site.removeTuple(this);

        if (type == RANDOM_UNIFORM) {
        	 site = SitesFactory.getSite(randomOwner(sitesNum));
        } else if (type == RANDOM_GAUSIAN) {
        	 site = SitesFactory.getSite(randomGausianOwner(sitesNum));
        } else if (type == RANDOM_PARTITIONED) {
        	site = SitesFactory.getSite(randomPartitionedOwner(data, sitesNum));
        } else if (type == RANDOM_ONE_MAJOR) {
            // Picked once and shared by all tuples. Later calls with a different sitesNum keep the
            // first pick.
            if (majorSite == -1) {
                majorSite = (int) (Math.random() * sitesNum); 
            }
            site = SitesFactory.getSite(randomOneMajorOwner(sitesNum));
        } else if (type == RANDOM_ATTR_TO_SITE) {
            if (attributeNumber == -1)
            	setAttributeValues2SiteMap(data, sitesNum);
            site = SitesFactory.getSite(randomOneAttrToSiteOwner(sitesNum));
        } else {
            throw new RuntimeException("Type undefined: " + type);
        }
        // Inform site about this tuple.
        site.addTuple(this);
    }

    
    /**
     * Allows to set site explicitly.
     * @param site
     */
    public void setSite(Site site) 
    {
        // Unlike setSite(int, int), this does not remove the tuple from its previous site.
        this.site = site;
        this.site.addTuple(this);
    }
    
    
    private void setAttributeValues2SiteMap(int[] data, @SuppressWarnings(value = "unused") int sitesNum) 
    {
        // Fixes the attribute read by randomOneAttrToSiteOwner, so data must hold at least eight
        // fields.
        attributeNumber = 7;
        attributeValue2SiteID = new TreeMap<Integer, Integer>();
        nextSite = 0;
    }
    
    
    private int randomOneAttrToSiteOwner(int sitesNum) 
    {
        int highProb = -1;
        double majority = 0.9;
        
        if (attributeValue2SiteID.containsKey(data[attributeNumber])) {
            highProb = attributeValue2SiteID.get(data[attributeNumber]);
        } else {
            highProb = nextSite++ % sitesNum;
            attributeValue2SiteID.put(data[attributeNumber], highProb);
        }
        
        // randNum falls in [0, 1.9*sitesNum). About 0.9/1.9 of draws land at or above sitesNum and
        // go to the favoured site. With 10 sites, draws of 10..18 go to highProb and 0..9 stay
        // uniform.
        int randNum = (int) (Math.random() * 1.9 * sitesNum);
        if (randNum >= sitesNum)
            randNum = highProb;
        return randNum;
    }
    

    private int randomOneMajorOwner(int sitesNum) 
    {
        double majority = 0.8;
        
        // Same scheme with factor 1.8. With 10 sites, draws of 10..17 go to majorSite, on top of
        // its uniform share.
        int randNum = (int) (Math.random() * 1.8 * sitesNum);
        if (randNum >= sitesNum)
            randNum = majorSite;
        return randNum;
    }
    

    /**
     * Allocates data to a range of sites chosen by data[1]; within that range
     * the sub-range is chosen by data[0].
     * @param values
     * @param numSites
     * @return
     */
    private int randomPartitionedOwner(int[] values, int numSites) 
    {
    	// Example: 30 sites gives step 5. data[1] = 2 gives nodes 10..15 and range 1. values[0] <
    	// 25 picks 10, < 55 picks 11, otherwise 12..15. With fewer than 6 sites step is 0 and
    	// every tuple goes to site 0.
    	int step = numSites / 6; 
        int nodeMin = values[1] * step;
        int nodeMax = (data[1] + 1) * step;
        if (nodeMin >= numSites) 
        	nodeMin = numSites - 1;
        if (nodeMax >= numSites) 
        	nodeMax = numSites - 1;
        int range = (nodeMax - nodeMin) / 3;
        int node = -1;

        if (range > 0) {
            int lastRange = nodeMax - nodeMin - (range * 2) + 1;
            if (values[0] < 25) {
                node = rand.nextInt(range);
            } else if (values[0] < 55) {
                node = rand.nextInt(range) + range;
            } else {
                node = rand.nextInt(lastRange) + (2 * range);
            }
        } else {
            node = rand.nextInt(nodeMax - nodeMin + 1);
        }
        return node + nodeMin;
    }

    
    /**
     * Assigns data randomly based on the gaussian distribution.
     * @param numSites
     * @return
     */
    private int randomGausianOwner(int numSites)
    {
        // The draw is clipped to [-R, R] and then mapped to [0, 1], so 0 lands on the middle site.
        // With R 4 and 10 sites, r = 1 gives 0.625, which is site 6. Only r == R reaches numSites,
        // and that is pulled back to the last site.
        double r = rand.nextGaussian();
        
        if (r < -R)
        	r = -R;
        
        if (r > R)
        	r = R;
        
        r = (r + R) / R / 2.0;
        int index = (int) (numSites * r);

        if (index == numSites) 
        	index--;
        return index;
    }

    
    /**
     * Random owner assignment.
     * @return
     */
    private static int randomOwner(int sitesNum)
    {
        // sitesNum must be positive, or nextInt throws.
        return rand.nextInt(sitesNum);
    }

    
    ///////////////// GETTERS AND SETTERS ///////////////////////////
    
    
    public int getSiteID() 
    {
        // Fails if no site has been set.
        return getSite().getID();
    }
    
    
    public Site getSite() 
    {
        return site;
    }

    
    @Override
    public String toString()
    {
        StringBuffer s = new StringBuffer();
        for(int i = 0; i < data.length; i++) 
            s.append("[").append(data[i]).append("]");
        return s.toString();
    }
    
    
    public int[] getData()
    {
        // Returns the internal array, not a copy.
        return data;
    }
    
    
    public int getData(int index)
    {
    	// TuplesGroup.SENSITIVE selects the sensitive attribute, which is always the last field.
    	if (index == TuplesGroup.SENSITIVE) // sensitive data is located in last field
    		return data[data.length - 1];
    	
        return  data[index];
    }
    
    
    public int getSensitiveData()
    {
        return getData(TuplesGroup.SENSITIVE);
    }
    
    
    public boolean isCorrupted()
    {
        return isCorrupted;
    }

    
    public void setCorrupted(boolean v)
    {
        isCorrupted = v;
    }

    /**
     * The sensitive attribute is not counted.
     */
    public int getAttributesNumber()
    {
    	return data.length - 1;
    }
}
