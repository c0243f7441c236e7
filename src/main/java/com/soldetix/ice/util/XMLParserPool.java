package com.soldetix.ice.util;

import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Pool for the reusable objects of XML Parser
 * @class XMLParserPool
 */
public class XMLParserPool
{
   /**
    * Bundles a factory and the builder it made. The builder is non-validating and namespace-aware,
    * drops whitespace in element-only content, and resolves entities through ICEXmlEntityResolver.
    */
   public static class XMLCreator
   {
      public DocumentBuilderFactory factory = null;
      public DocumentBuilder        builder = null;
      
      public XMLCreator() throws ParserConfigurationException
      {
         factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
         factory.setIgnoringElementContentWhitespace(true);
         factory.setValidating(false);
         factory.setNamespaceAware(true);
         
         ICEXmlEntityResolver entityResolver = new ICEXmlEntityResolver();
         builder = factory.newDocumentBuilder();
         builder.setEntityResolver(entityResolver);
         // empty error handler
         builder.setErrorHandler(new MyErrorHandler());
      }
   }
   
   /**
    * Each callback returns without logging or rethrowing, so nothing is reported through this
    * handler.
    */
   static class MyErrorHandler implements ErrorHandler
   {
      public void error(SAXParseException saxException) throws SAXException {}
      public void fatalError(SAXParseException saxException) throws SAXException {}
      public void warning(SAXParseException saxException) throws SAXException {}
   } 
   
   /**
    * Idle creators, guarded by synchronizing on the list itself. get takes from the front and put
    * adds to the back.
    */
   private LinkedList free = new LinkedList();
   /**
    * Caps only the idle list. get never waits and builds a new creator whenever the list is empty.
    */
   private int poolSize = 5;
   private int maxSize = 200;
   private int minSize = 3;
   private volatile int hits = 0;
   private volatile int misses = 0;
   private int returned = 0;
   private int hitMissRatioIncreaseThreshold = 100;
   private int hitMissRatioIncreaseUrgent    = 20;
   private int hitMissRatioMinValToEvaluate  = 100;
   private int hitMissRatioDecreaseThreshold = 1000;
   /**
    * 1000 << 4 = 16000, recomputed whenever the decrease threshold is set.
    */
   private int maxHits = (hitMissRatioDecreaseThreshold << 4);
   private boolean dynamic = true;
   
   /**
    * The argument sets poolSize, not the maxSize field, and skips the minSize..maxSize check that
    * setPoolSize applies.
    */
   public XMLParserPool(int maxSize)
   {
      // This pool is thread-safe
      // -- owns an object when needs one from
      // the pool and puts it back into the pool
      poolSize = maxSize;
   }

   public XMLParserPool() {    }
   
   public XMLCreator get() throws ParserConfigurationException
   {
      XMLCreator obj = null;
      synchronized (free)
         {
         if (free.size() == 0)
         {
            obj = new XMLCreator(); 
            misses ++;
         }
         else
         {
            obj = (XMLCreator) free.removeFirst();
            hits ++;
         }
      }
      
      // every 100 requests check the hit/miss statistics
      // to detect if we need to update the size of the pool
      if ( ((hits+misses)%100 == 0) && dynamic)
      {
         // the hit/miss ratio is compared with the thresholds:
         // -- a low ratio (too many misses) increases the pool size,
         //    with a step depending on how low the ratio is
         // -- a high ratio (or no misses) with enough hits decreases it by one
         // the mutex keeps 2 threads from resizing at the same time
         // (i.e pool size above the max size, etc.)
         synchronized (resizeMutex)
         {
            // Default used when there are no misses: (1000 + 100) >> 1 = 550, between both
            // thresholds, so no growth. Below it is integer division, e.g. 250 hits / 5 misses =
            // 50.
            int ratio = (hitMissRatioDecreaseThreshold+hitMissRatioIncreaseThreshold)>>1;
            if (misses > 0) ratio = (hits/misses);
            // Grows only while below maxSize with a ratio under 100, and then only with over 1000
            // hits, or with a ratio under 20 and over 100 hits or misses.
            if ( (ratio < hitMissRatioIncreaseThreshold) && (poolSize < maxSize) && (hits > hitMissRatioDecreaseThreshold || (ratio < hitMissRatioIncreaseUrgent && (hits > hitMissRatioMinValToEvaluate || misses > hitMissRatioMinValToEvaluate)) ) )
            {
               // More misses than hits gives a ratio of 0, and forcing 1 avoids dividing by zero.
               if (ratio == 0) ratio = 1;
               // increase the step depending on
               // how much out of the bounds the ratio is
               // but never do an increase greater than 4*minSize
               int incr = (minSize*hitMissRatioIncreaseThreshold)/ratio;
               // The step is 3*100/ratio capped at 4*minSize = 12, so ratio 50 gives 6 and ratio
               // 10 gives 30, cut to 12.
               if (incr > (minSize<<2)) incr = (minSize<<2);
               poolSize += incr;
               if (poolSize > maxSize) poolSize = maxSize;
               // start all over again
               hits = 0;
               misses = 0;
            }
            // Right after a growth both counters are 0, so hits > 1000 fails and the pool never
            // shrinks in the same round.
            if ( (ratio > hitMissRatioDecreaseThreshold) || misses == 0) 
            {
               if ( (poolSize > minSize) 
                  && (hits > hitMissRatioDecreaseThreshold) )
               {
                  poolSize --;
                  hits = 0;
                  misses = 0;
               }
            }
            // Once the pool is at minSize with no misses, the shrink branch no longer resets the
            // counters; this stops them growing without bound.
            if (hits > maxHits)
            {
               hits = 0;
               misses = 0;
            }
         }
      }
      return obj;
   }
   
   // guards the resizing of the pool
   Object resizeMutex = new Object();
   
   /**
    * Null is ignored, and creators beyond poolSize are dropped though still counted in returned.
    * Lowering poolSize never removes idle creators; the list just stops growing.
    */
   public void put(XMLCreator obj)
   {
      if (obj == null) return;
      synchronized(free)
      {
         returned ++;
         // i.e not more than the pool size is allowed
         if ( (poolSize > 0) && (free.size() < poolSize) )
         free.addLast(obj);
      }
   }
   
   /**
    * Returns the threshold of hit/miss ratio that decreases the
    * size of the pool  
    *
    */
   public int getHitMissRatioDecrease()
   {
      return hitMissRatioDecreaseThreshold;
   }
   
   public void setHitMissRatioDecreaseThreshold(int hitMissRatioDecreaseThreshold_)
   {
      // Values under 10 are ignored, and maxHits stays 16 times the threshold.
      if (hitMissRatioDecreaseThreshold_ >= 10)
      {
         hitMissRatioDecreaseThreshold = hitMissRatioDecreaseThreshold_;
         maxHits = (hitMissRatioDecreaseThreshold<<4);
      }
   }
   
   public int getHitMissRatioIncrease()
   {
      return hitMissRatioIncreaseThreshold;
   }
   
   public void setHitMissRatioIncreaseThreshhold(int hitMissRatioIncreaseThreshhold_)
   {
      // Values under 5 are ignored. For example, 100 sets the urgent level to 20 and the minimum
      // sample to 100.
      if (hitMissRatioIncreaseThreshhold_ >= 5)
      {
         hitMissRatioIncreaseThreshold = hitMissRatioIncreaseThreshhold_;
         hitMissRatioIncreaseUrgent    = hitMissRatioIncreaseThreshhold_/5;
         hitMissRatioMinValToEvaluate = hitMissRatioIncreaseThreshhold_;
      }
   }
   
   public int getPoolSize()
   {
      return poolSize;
   }
   
   public void setPoolSize(int poolSize)
   {
      // Values outside minSize..maxSize are ignored without error.
      if ( (poolSize >= minSize) && (poolSize <= maxSize) )
      { 
        this.poolSize = poolSize;
      }
   }
   
   public int getMaxSize()
   {
      return maxSize;
   }
   
   public void setMaxSize(int maxSize_)
   {
      // Does not clamp the current poolSize to the new maximum.
      if (maxSize_ > 1)
      {
         this.maxSize = maxSize_;
      }
   }
   
   public int getMinSize()
   {
      return minSize;
   }
   
   public void setMinSize(int minSize_)
   {
      if (minSize_ > 0)
      {
         this.minSize = minSize_;
      }
   }
   
   public boolean isDynamic()
   {
      return dynamic;
   }
   
   public void setDynamic(boolean val)
   {
      this.dynamic = val;
   }
   
}
