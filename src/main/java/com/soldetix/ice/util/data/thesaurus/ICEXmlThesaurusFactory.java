/*
 * Produces ICEXmlThesaurus instances, either empty or built from XML text or an XML file. Both
 * building methods pass the parsed document to the ICEXmlThesaurus constructor, which loads it.
 * Any exception from parsing or loading is rethrown as an ICEDataException carrying the original's
 * text, so an ICEDataException from the load is wrapped once more.
 */
package com.soldetix.ice.util.data.thesaurus;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICEDataException;

import java.io.File;

import org.w3c.dom.Document;

public class ICEXmlThesaurusFactory implements ICEThesaurusFactory
{
    public ICEThesaurus createEmptyThesaurus()
    {
        return new ICEXmlThesaurus();
    } 
        
    public ICEThesaurus createThesaurus(String thesaurusString) throws ICEDataException
    {
        try
        {
            Document document = ICEXmlUtil.createXmlDocument(thesaurusString, false);            
            return new ICEXmlThesaurus(document);
        }
        
        catch(Exception e)
        {                    
            throw new ICEDataException(e.toString());      
        }                
    }
    
    public ICEThesaurus createThesaurus(File file) throws ICEDataException
    {
        try
        {
            Document document = ICEXmlUtil.createXmlDocument(file, false);            
            return new ICEXmlThesaurus(document);
        }
        
        catch(Exception e)
        {                    
            throw new ICEDataException(e.toString());      
        }                
    }   
}
