/*
 * Pairs a string identifier with an arbitrary data object; both are set in the constructor, and
 * the class has no setters.
 */
package com.soldetix.ice.util.data.key;

public class ICEKeyExtraData 
{
    private Object data;
    private String identifier;
    
    public ICEKeyExtraData(String identifier, Object data) 
    {
        this.identifier = identifier;
        this.data = data;
    }
    
    public String getID() 
    {
        return identifier;
    }
    
    public Object getData() 
    {
        return data;
    }
}
