package com.soldetix.ice.util;

import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Creates a pool for SAXParser or DocumentBuilder objects (from XMLCreator objects)
 */
public class XMLParserPool {
 
  private LinkedList free=new LinkedList();
  private int poolSize=5;
  private int maxSize=200;
  private int minSize=3;

  private volatile int hits=0;
  private volatile int misses=0;
  private int returned=0;
  private int hitMissRatioIncreaseThreshold=100;
  private int hitMissRatioIncreaseUrgent=20;
  private int hitMissRatioMinValToEvaluate=100;
  private int hitMissRatioDecreaseThreshold=1000;
  private int maxHits=hitMissRatioDecreaseThreshold<<4;
  private boolean dynamic=true;

  Object resizeMutex=new Object();

  /**
   * Constructor
   * @param size The initial size for the pool. The default is 5.
   */
  public XMLParserPool(int size) {
    poolSize=size;
  }

  /**
   * Constructor for a dynamic pool.
   */
  public XMLParserPool() {
  }

  /**
   * The get method for the caller to take a XMLCreator object.
   * @return XMLCreator The XMLCreator object from the pool. In case that no object is available anymore
   * to the pool a new XMLCreator object is going to be created and retured to the caller.
   * @throws ParserConfigurationException
   */
  public XMLCreator get() throws ParserConfigurationException {
    XMLCreator obj=null;
    synchronized(free) {
      if(free.size()==0){
        obj=new XMLCreator();
        misses++;
      }else{
          obj=(XMLCreator)free.removeFirst();
          hits++;
        }
  
    }
    // every 100 requests, adjust the pool size based on the hit/miss ratio
    if(((hits+misses)%100==0) && dynamic){
      synchronized(resizeMutex){
        // Used only while there are no misses yet, so it starts between the two thresholds
        // (1000+100)/2 = 550 and triggers neither growth nor shrinking by itself.
        int ratio=(hitMissRatioDecreaseThreshold+hitMissRatioIncreaseThreshold)>>1;
        if(misses>0){
          ratio=hits/misses;
        }
        if(ratio<hitMissRatioIncreaseThreshold){
          if((poolSize<maxSize)&&((hits>hitMissRatioDecreaseThreshold)||(ratio<hitMissRatioIncreaseUrgent && (hits>hitMissRatioMinValToEvaluate||misses>hitMissRatioMinValToEvaluate)))){
            if(ratio==0){ratio=1;}
            // Growth is inversely proportional to the ratio and capped at four times minSize; with
            // the defaults a ratio of 50 gives 3*100/50 = 6, and a ratio of 2 gives 150, capped to
            // 12.
            int incr=minSize*hitMissRatioIncreaseThreshold/ratio;
            if(incr>(minSize<<2)){ incr=minSize<<2;}
            poolSize+=incr;
            if(poolSize>maxSize) poolSize=maxSize;
            hits=0;
            misses=0;
          }
        }
        // Shrinks by one slot only after more than hitMissRatioDecreaseThreshold hits, so the pool
        // never drops below minSize and never shrinks on a short burst.
        if(((ratio>hitMissRatioDecreaseThreshold)||misses==0) && poolSize>minSize  && hits>hitMissRatioDecreaseThreshold){
          poolSize--;
          hits=0;
          misses=0;
        }
        // Clears the counters once hits pass sixteen times the decrease threshold, so an old
        // history does not mask a recent change in demand.
        if(hits>maxHits){
          hits=0;
          misses=0;
        }
      }
    }
    return obj;
  }

  /**
   * The put method for the caller to give back XMLCreator objects.
   * @param obj The XMLCreator
   */
  public void put(XMLCreator obj){
    if(obj==null) return;
    synchronized(free) {
      returned++;
      // Objects beyond poolSize are dropped rather than queued, so the free list never holds more
      // than the current pool size; a pool size of zero keeps nothing.
      if(poolSize>0 && free.size()<poolSize) free.addLast(obj);
    }
  }

  public int getHitMissRatioDecrease(){return hitMissRatioDecreaseThreshold;}
  public void setHitMissRatioDecreaseThreshold(int hmrdt){
    // Below 10 the call is ignored, and maxHits is kept at sixteen times the new threshold.
    if(hmrdt>=10){hitMissRatioDecreaseThreshold=hmrdt;maxHits=hmrdt<<4;}
  }
  public int getHitMissRatioIncrease(){return hitMissRatioIncreaseThreshold;}
  public void setHitMissRatioIncreaseThreshhold(int hmrit){
    if(hmrit>=5){
      hitMissRatioIncreaseThreshold=hmrit;
      // The urgent threshold is one fifth of the increase threshold; for example, 100 gives 20.
      hitMissRatioIncreaseUrgent=hmrit/5;
      hitMissRatioMinValToEvaluate=hmrit;
    }
  }
  public int getPoolSize(){return poolSize;}
  /**
   * A value outside minSize..maxSize is ignored and leaves the pool size unchanged.
   */
  public void setPoolSize(int ps){if(ps>=minSize && ps<=maxSize)poolSize=ps;}
  public int getMaxSize(){return maxSize;}
  public void setMaxSize(int ms){if(ms>1)maxSize=ms;}
  public int getMinSize(){return minSize;}
  public void setMinSize(int ms){if(ms>0)minSize=ms;}
  public boolean isDynamic(){return dynamic;}
  public void setDynamic(boolean d){dynamic=d;}
}
