/*
 * Holds one extracted term: its text, weight, count and entity type ("Term" unless given), the
 * record IDs it was found in, its textual variants and optional resource list types. Each
 * constructor stamps the current system time in milliseconds, which setTimeStamp can replace.
 * Equality and hashing look only at count, weight, value and entity type, so terms that differ
 * only in locations, variants or time compare equal. The sets are taken and handed out by
 * reference, so a caller that changes one changes this object.
 */
package com.soldetix.ice.util.data;

import java.util.HashSet;

public class ICESingleTermExtracted {
    
    protected String value = null;
    /**
     * A value of -1 marks count and weight as not given; constructors that omit them leave -1.
     */
    protected int count = -1;
    protected int weight = -1;
    protected long timeStamp = 0;
    protected String entityType = "Term";
    protected HashSet<String> locations = new HashSet<String>();
    protected HashSet<String> variants =  new HashSet<String>();
    /**
     * Unlike locations and variants, this set starts as null, so getResourceListTypes returns null
     * until a set is given.
     */
    protected HashSet<String> resourceListTypes =  null;
    
    public ICESingleTermExtracted(){
        timeStamp = getCurrentTimeStamp();
    }
    
    public ICESingleTermExtracted(String pValue, int pWeight){
        value = pValue;
        weight = pWeight;
        timeStamp = getCurrentTimeStamp();
    }
    
    
    
    public ICESingleTermExtracted(String pValue, int pWeight, int pCount){
        value = pValue;
        weight = pWeight;
        count = pCount;
        timeStamp = getCurrentTimeStamp();
    }    
    
    
    public ICESingleTermExtracted(String pValue, int pWeight, String pEntityType){
        value = pValue;
        weight = pWeight;     
        entityType = pEntityType;
        timeStamp = getCurrentTimeStamp();
    }
    
    
    public ICESingleTermExtracted(String pValue, int pWeight, int pCount, String pEntityType){
        value = pValue;
        weight = pWeight;
        count = pCount;
        entityType = pEntityType;
        timeStamp = getCurrentTimeStamp();
    }    
    
    public ICESingleTermExtracted(String pValue, int pWeight, int pCount, String pEntityType, String pRecordIDLocation){
        value = pValue;
        weight = pWeight;
        count = pCount;
        entityType = pEntityType;
        // Starts the locations with one record ID, so getRecordsCount is then 1.
        locations.add(pRecordIDLocation);
        timeStamp = getCurrentTimeStamp();
    }    
    
    public ICESingleTermExtracted(String pValue, int pWeight, int pCount, String pEntityType, HashSet pLocations){
        value = pValue;
        weight = pWeight;
        count = pCount;
        entityType = pEntityType;        
        // Uses the caller's set itself in place of the default empty one; if null is passed, later
        // addLocation or getRecordsCount calls throw NullPointerException.
        locations = pLocations;
        timeStamp = getCurrentTimeStamp();
    }    
    
    public void setCount(int pCount){
        count = pCount;
    }

    public void setWeight(int pWeight){
        weight = pWeight;
    }
    
    public void setValue(String pValue){
        value = pValue;
    }        

    public void setTimeStamp(long pTimeStamp){
        timeStamp = pTimeStamp;
    }
    
    public void setEntityType(String pEntityType){
        entityType = pEntityType;
    }    

    public void addLocation(String id){
        locations.add(id);
    }
    
    /**
     * Removes one record ID; an ID that is not present leaves the set unchanged.
     */
    public void removeLocations(String id){
        locations.remove(id);
    }
    
    public void setLocations(HashSet pLocations){
        locations = pLocations;
    }  
    
    public void setResourceListTypes(HashSet<String> pResourceListTypes){
        resourceListTypes = pResourceListTypes;
    }       
    
    public int getCount(){
        return count;
    }
    
    /**
     * Counts distinct record IDs, since the set keeps a repeated ID once; this is separate from
     * the count field.
     */
    public int getRecordsCount(){
        return locations.size();
    }
    
    public int getWeight(){
        return weight;
    }
    
    public long getTimeStamp(){
        return timeStamp;
    }    
    
    public String getValue(){
        return value;
    }    
    
    public static long getCurrentTimeStamp(){
        return System.currentTimeMillis();
    }       
    
    public String getEntityType(){
        return entityType;
    }        
    
    public HashSet<String> getResourceListTypes(){
        return resourceListTypes;
    }      
    public HashSet<String> getLocations(){   
        return locations;
    }   
    
    public void addVariant(String variant){
        variants.add(variant);
    }
    
    public void removeVariant(String variant){
        variants.remove(variant);
    }     
    public HashSet<String> getVariants(){
        return variants;
    }
    
    @Override
    public boolean equals(Object pObject) {
        
        // The instanceof test also rejects null before any field is read.
        if (!(pObject instanceof ICESingleTermExtracted)) {
            return false;
        }

        if(pObject == this)
            return true;
                
        // Fields are read through the getters; value and entityType match when both are null, the
        // same reference, or equal by String.equals.
        ICESingleTermExtracted term2 = (ICESingleTermExtracted)pObject;

        // Equality uses count, weight, value and entityType, the fields of hashCode; timestamp,
        // locations and variants are ignored.
        if(  count != term2.getCount()
             || weight != term2.getWeight()
             || (value != term2.getValue() && !(value != null && value.equals(term2.getValue())))
             || (entityType != term2.getEntityType() && !(entityType != null && entityType.equals(term2.getEntityType())))) { 
            return false;
        }
        else {
            return true;
        }
    }   
    
    @Override
    public int hashCode() {
        // Example: count 2, weight 5 and null strings give ((7*31+2)*31+5)*31*31 = 6529034; large
        // string hashes wrap around in int arithmetic.
        int hash = 7;
        hash = 31 * hash + count;
        hash = 31 * hash + weight;
        // Hash uses the same fields as equals; the 7 and 31 constants are the usual mixing scheme.
        hash = 31 * hash + (null == value ? 0 : value.hashCode());
        hash = 31 * hash + (null == entityType ? 0 : entityType.hashCode());
        return hash;
    }    
     
}
