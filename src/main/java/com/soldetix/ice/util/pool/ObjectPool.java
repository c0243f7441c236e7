package com.soldetix.ice.util.pool;

import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;

/**
 * General class for implementing pool for any type of objects
 *
 * @param <T> specify the type of the objects that will be used in each instance ob this class
 */
public class ObjectPool<T>
{
    /**
     * Objects waiting to be handed out again; every read and change of it happens while holding
     * its own monitor.
     */
    private LinkedList<T> free = new LinkedList<T>();
    /**
     * Target number of idle objects kept; put drops returned objects once free holds this many.
     */
    private int           poolSize = 5;
    private int           maxSize = 200;
    private int           minSize = 3;
    /**
     * Hit and miss counters are changed inside the free lock but read and reset under resizeMutex,
     * so the resize step may see a count that is one off.
     */
    private volatile int  hits = 0;
    private volatile int  misses = 0;
    private int           returned = 0;  
    private int           hitMissRatioIncreaseThreshold = 100;
    private int           hitMissRatioIncreaseUrgent = 20; //used when misses * hitMissRatioIncreaseUrgent > hits
    private int           hitMissRatioMinValToEvaluate = 100; // used with hitMissRatioIncreaseUrgent when hits or misses > hitMissRatioMinValToEvaluate
    private int           hitMissRatioDecreaseThreshold = 1000;
    /**
     * Counter ceiling, 16 times the decrease threshold, so 1000 gives 16000; above it both
     * counters are reset.
     */
    private int           maxHits = hitMissRatioDecreaseThreshold << 4;
    
    private boolean       dynamic = true;

    
    /**
     * Serialises the resize evaluation separately from the free lock so get and put are not
     * blocked while the pool size is recomputed.
     */
    Object                resizeMutex = new Object();

    private ObjectFactory<T> factory = null;
    
    /**
     * Constructor for creating a new instance of this class
     * @param factory is a non null value for a class that implements ObjectFactory interface
     * @param maxSize is the initial size of this pool (positive or 0)
     */
    public ObjectPool(ObjectFactory<T> factory, int maxSize)
    {
        // The size given here is not checked against minSize or maxSize, unlike setPoolSize.
        this.poolSize = maxSize;
        this.factory = factory;
    }
    /**
     * Constructor for creating a new instance of this class
     * @param factory is non null value for a class that implements ObjectFactory interface. The pool size is defaulted to 5.
     */
    public ObjectPool(ObjectFactory<T> factory)
    {
        this.factory = factory;
    }

    /**
     * Main method of this class. You can extend it as you wish and specify whether or not and how to create new objects (e.g. do some initializes
     * on the object). 
     * 
     * @return object from the pool or other just created object if the queue is empty
     */
    public T get()
    throws ParserConfigurationException
    {
        T obj = null;
         
        synchronized(free)
        {
            // An empty pool never blocks; it creates a fresh object and counts a miss.
            if (free.size() == 0)
            {
                obj = factory.newInstance();
                misses++;
            }
            else
            {
                obj = free.removeFirst();
                hits++;
            }
        }

        //after 100 gets we evaluate the hit/miss ratio to determine if we have to start the dynamic machanism
        if ((hits + misses) % 100 == 0 && dynamic)
        {
            synchronized(resizeMutex)
            {
                // With no misses the ratio cannot be computed, so the midpoint of the two
                // thresholds is used; with defaults that is (1000 + 100) / 2 = 550.
                int ratio = (hitMissRatioDecreaseThreshold + hitMissRatioIncreaseThreshold) >> 1; //just use average
                if (misses > 0)
                    ratio = hits / misses;
                
                if (ratio < hitMissRatioIncreaseThreshold && poolSize < maxSize)
                {
                    // Grows either after enough hits in total or when misses are high enough to be
                    // urgent, which is a ratio under 20 with more than 100 hits or misses.
                    if (hits  > hitMissRatioDecreaseThreshold || (ratio < hitMissRatioIncreaseUrgent && (hits > hitMissRatioMinValToEvaluate || misses > hitMissRatioMinValToEvaluate )))
                    {
                        // Prevents division by zero when misses outnumber hits.
                        if (ratio == 0)
                            ratio = 1;
                        
                        // Growth is inversely proportional to the ratio; with minSize 3 and ratio
                        // 10 the increment is 3 * 100 / 10 = 30, which is then capped at 12.
                        int incr = minSize * hitMissRatioIncreaseThreshold / ratio; 
                        
                        //check for upper bound for increasing by 4*minSize
                        if (incr > minSize << 2)
                            incr = minSize << 2;
                        
                        poolSize += incr;
                        if (poolSize > maxSize)
                            poolSize = maxSize;
                        // Counters restart after each resize so the next decision reflects only
                        // new traffic.
                        hits = 0;
                        misses = 0;
                    }
                }

                //decrease only if a big difference hit/mis ratio and double this ratio vs hits
                if ((ratio > hitMissRatioDecreaseThreshold || misses == 0) && poolSize > minSize && hits > hitMissRatioDecreaseThreshold)
                {
                    poolSize--;
                    hits = 0;
                    misses = 0;
                }
                //just to ensure that missraio will always have a valid value
                if (hits > maxHits)
                {
                    hits = 0;
                    misses = 0;
                }
            }
        }
        return obj;    
    }

    /**
     * Method for putting objects in the pool (if the pool is full then the object will be gc'ed)
     * @param obj
     */
    public void put(T obj)
    { 
        if (obj == null)
            return;

        synchronized(free)
        {
            // Counted for every non-null return, including objects that are dropped because the
            // pool is full.
            returned++;
            
            // A pool size of 0 or less keeps nothing, so every get becomes a miss.
            if (poolSize > 0 && free.size() < poolSize)
                free.addLast(obj);
        }
        
    }

    /**
     * Returns the hit/miss ratio decrease threshold
     * 
     * @return int value for decrease threshold
     */
    public int getHitMissRatioDecrease()
    {
        return hitMissRatioDecreaseThreshold;
    }

    /**
     * Sets the hitMissRatioDecrease to a new threshold. It should not be set too low. Set it so that the internal counters do not wrap around 2000000000
     * @param hitMissRatioDecreaseThreshold
     */
    public void setHitMissRatioDecreaseThreshold(int hitMissRatioDecreaseThreshold)
    {
        // Values below 10 are ignored, and maxHits always stays at 16 times the threshold.
        if (hitMissRatioDecreaseThreshold >= 10)
        {
        this.hitMissRatioDecreaseThreshold = hitMissRatioDecreaseThreshold;
        this.maxHits = hitMissRatioDecreaseThreshold << 4;
        }
    }

    /**
     * Returns the hit/miss ratio increase threshold
     * @return the hit/miss ratio increase threshold
     */
    public int getHitMissRatioIncrease()
    {
        return hitMissRatioIncreaseThreshold;
    }

    /**
     * Sets the hitMissRatioIncreaseThreshhold to a new threshold. Values below 5 are ignored.
     * @param hitMissRatioIncreaseThreshhold
     */
    public void setHitMissRatioIncreaseThreshhold(int hitMissRatioIncreaseThreshhold)
    {
        if (hitMissRatioIncreaseThreshhold >= 5)
        {
            this.hitMissRatioIncreaseThreshold = hitMissRatioIncreaseThreshhold;
            // The urgent ratio and the minimum sample size follow the increase threshold; for 100
            // they are 20 and 100.
            this.hitMissRatioIncreaseUrgent = hitMissRatioIncreaseThreshhold / 5;
            this.hitMissRatioMinValToEvaluate = hitMissRatioIncreaseThreshhold;
        }
    }

    /**
     * Returns the size of the pool
     * @return the size of the pool
     */
    public int getPoolSize()
    {
        return poolSize;
    }
    /**
     * Sets the pool size to a new value. The only values allowed are between minSize and maxSize
     * @param poolSize
     */
    public void setPoolSize(int poolSize)
    {
        // Values outside the range from minSize to maxSize are silently ignored.
        if (poolSize >= minSize && poolSize <= maxSize)
        {
            this.poolSize = poolSize;
        }
    }

    /**
     * Returns the maximum size of the pool
     * @return the maximum size of the pool
     */
    public int getMaxSize()
    {
        return maxSize;
    }
    /**
     * Sets the maximum size for this pool. It must be greater than 1
     * @param maxSize
     */
    public void setMaxSize(int maxSize)
    {
        // Lowering maxSize does not shrink a poolSize that is already larger.
        if (maxSize > 1)
            this.maxSize = maxSize;
    }

    /**
     * Returns this pool minimum size
     * @return this pool minimum size
     */
    public int getMinSize()
    {
        return minSize;
    }
    /**
     * Sets the minimum size for this pool. It must be greater than 0
     * @param minSize
     */
    public void setMinSize(int minSize)
    {
        if (minSize > 0)
            this.minSize = minSize;
    }
    /**
     * Tells if this poll is dynamic or fixed size
     * @return true if the pool is dynamic (poolSize can be automatically changed) and false otherwise
     */
    public boolean isDynamic()
    {
        return dynamic;
    }
    /**
     * Sets the dynamic state 
     * @param dynamic
     */
    public void setDynamic(boolean dynamic)
    {
        this.dynamic = dynamic;
    }

}
