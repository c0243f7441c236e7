/*
 * Pairs a record ID with a key, both mutable strings, and compares two pairs field by field, with
 * two nulls in the same field counting as a match.
 */
package com.soldetix.ice.util.data;

public class ICETermExtractedSource {
    
    
    protected String recordID = null;
    protected String key = null;
    
    public ICETermExtractedSource(String pRecordID, String pKey){
        recordID = pRecordID;
        key = pKey;
    }
    
    public void setRecordID(String pRecordID){
        recordID = pRecordID;
    }
    
    public void setKey(String pKey){
        key = pKey;
    }    
     
    public String getRecordID(){
        return recordID;
    }
    
    public String getKey(){
        return key;
    }    

    
    @Override
    public boolean equals(Object pObject)  {

        if(pObject == null || !(pObject instanceof ICETermExtractedSource) )
            return false;

        ICETermExtractedSource compareTo = (ICETermExtractedSource)pObject;

        boolean Ok = true;

        // Each field matches when both sides are the same reference (including both null) or are
        // both non-null and equal; null against non-null fails the whole comparison.
        Ok &= (key == compareTo.getKey()) ||  (key != null && compareTo.getKey() != null && key.equals(compareTo.getKey()));
        Ok &= (recordID == compareTo.getRecordID()) || (recordID != null && compareTo.getRecordID()!= null && recordID.equals(compareTo.getRecordID()));
        return Ok;
    }      
    
    
}
