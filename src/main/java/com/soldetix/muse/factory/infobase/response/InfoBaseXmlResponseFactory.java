/*
 * Turns a response string into a response object: it parses the string into a DOM document,
 * normalizes it, and passes it to the InfoBaseXmlResponse parsing constructor.
 */
package com.soldetix.muse.factory.infobase.response;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.factory.infobase.MuseInfoBaseException;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 *  This is an XML InfoBase Factory. it provides the implementation of methods from makeInfoBaseResponse.
 * 
 */

public class InfoBaseXmlResponseFactory implements InfoBaseResponseFactory{     
    
    private String styleSheetsLocation = File.separator;
    
    public InfoBaseXmlResponseFactory(){
        
    }
    
    public InfoBaseXmlResponseFactory(String styleSheetsLocation){
        this.styleSheetsLocation = styleSheetsLocation;
    }

    
    
    public InfoBaseResponse makeInfoBaseResponse(String infobaseResponseString) throws MuseInfoBaseException{
                            
        Document xmlDocument = null;
        
        try{
            xmlDocument = ICEXmlUtil.createXmlDocument(infobaseResponseString,false);        
            // normalize merges adjacent text nodes so that later value reads see each text as one
            // node.
            xmlDocument.getDocumentElement().normalize();                        
                    
        }catch (IOException ioe){
            // IO and SAX failures are rethrown as MuseInfoBaseException, keeping only the message.
            throw new MuseInfoBaseException(ioe.getMessage());
                 
        }catch (SAXException sxe){          
            throw new MuseInfoBaseException(sxe.getMessage());
        
        }
        return new InfoBaseXmlResponse(xmlDocument);
    }

    

}
