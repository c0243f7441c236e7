package com.soldetix.muse.factory.infobase.request;

import com.soldetix.muse.factory.infobase.MuseInfoBaseException;

import java.util.Hashtable;
import java.util.List;

/**
 *  This class holds in memory an infobase query request.
 * 
 * 
 */
public class InfoBaseRequest {
       
    protected String type = null;       
    /**
     * Values are a String, a String[] or a List of Strings; the getters below accept all three
     * shapes under one name.
     */
    protected Hashtable parameters = new Hashtable();
    
    public InfoBaseRequest(){
        
    }
    public InfoBaseRequest(String type) throws MuseInfoBaseException{
        this.type = type;
    }
    
    /**
     * The given table is kept as is, not copied, so later puts through this request show up in the
     * caller's table and the other way round.
     */
    public InfoBaseRequest(String type, java.util.Hashtable parameters) throws MuseInfoBaseException{    
        this.type = type;
        this.parameters = parameters;     
    }           
    
    public String getType(){
        return type;
    }
    public String getReference(){
        Object referenceID = null;
        if (parameters!=null){
            referenceID = parameters.get("REFERENCE_ID");                   
            // A non-String value under REFERENCE_ID, such as a String[], yields null rather than a
            // cast error.
            if ( (referenceID!=null) && (referenceID instanceof String) ){
                return (String)referenceID;
            }
        }
        return null;
    }
    /**
     *  Set the REFERENCE_ID parameter element
     * @param referenceID - the referenceID value
     */
    public void setReference(String referenceID){
        // Parameters can be null when a null table was passed in, so the table is made on demand
        // before storing.
        if (parameters==null){
            parameters = new Hashtable();            
        }
        parameters.put("REFERENCE_ID",referenceID);        
    }
    /**
     * If a parameter with the same name has several values returns the first one.
     * 
     * @param name - the parameter name
     * @return  value for specified parameter name.
     * @throws MuseInfoBaseException
     */
    public String getParameterValue(String name) throws MuseInfoBaseException{
        if (parameters==null) throw new MuseInfoBaseException("No parameters available.");
        Object _parameterValue = parameters.get(name);
        if (_parameterValue==null) throw new MuseInfoBaseException("No such parameter ["+name+"].");
        // An empty array or list here throws an index error rather than MuseInfoBaseException.
        if (_parameterValue instanceof String[]) return ((String[])_parameterValue)[0];
        if (_parameterValue instanceof List) return (String)((List)_parameterValue).get(0);
        // Any other value type fails with a ClassCastException.
        return (String)_parameterValue;
    }

    /**
     * Return all values for parameter identified by name
     * 
     * @param name - the parameter name
     * @return  values for specified parameter name.
     * @throws MuseInfoBaseException
     */
    public String[] getParameterValues(String name) throws MuseInfoBaseException{
        if (parameters==null) throw new MuseInfoBaseException("No parameters available.");
        Object _parameterValue = parameters.get(name);
        if (_parameterValue==null) throw new MuseInfoBaseException("No such parameter ["+name+"].");
        if (_parameterValue instanceof String[]) return ((String[])_parameterValue);
        // The list must hold only Strings, or toArray throws ArrayStoreException.
        if (_parameterValue instanceof List) return (String[])((List)_parameterValue).toArray(new String[0]);
        return new String[]{(String)_parameterValue};
    }
    
    
}
