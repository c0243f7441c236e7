package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.ICEXslUtil;
import com.soldetix.ice.util.data.ICEDataException;
import com.soldetix.ice.util.data.ICEFormat;
import com.soldetix.ice.util.data.ICERecord;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.xml.sax.SAXException;

/**
 * The ICEXmlFormat class formats data to some style. The data is the 
 * given parameter and is formatted using the specified XML style sheets.
 */
public class ICEXmlFormat implements ICEFormat {
    
    /**
     * A ';' separated directory list; when null, stylesheet names are used as given and two of the
     * format methods skip rendering.
     */
    private String  styleSheetsLocation = null;
    
    public ICEXmlFormat() {
        
    }
    
    /**
     * Create an ICEXmlFormat object that knows style sheets location.
     * @param styleSheetsLocation A ';' separated list of style sheet directories.
     */
    public ICEXmlFormat(String styleSheetsLocation) {
        this.styleSheetsLocation = styleSheetsLocation;
    }
    
    /**
     * Formats an ICERecord into the given style.
     * @param styleSheetFile styleSheets file location.
     * @param iceRecord the xml to be transformed.
     * @param parameters Hashtable with params for xsl default null.
     */
    public String format(String styleSheetFile, ICERecord iceRecord, Hashtable parameters) throws ICEDataException {

        String tmpStyleSheetFile = styleSheetFile;
        // A name without ".xsl" gets it added, so "brief" and "brief.xsl" resolve to the same
        // file.
        if( !tmpStyleSheetFile.endsWith(".xsl")) {
            tmpStyleSheetFile = tmpStyleSheetFile + ".xsl";
        }

        if(styleSheetsLocation != null) {
            String builtStyleSheetFile = null;
            // Directories are tried in list order and the first one holding the file wins. For
            // "a;b" and "brief", a/brief.xsl is used if it exists, else b/brief.xsl. Empty tokens
            // are skipped by StringTokenizer.
            StringTokenizer stringTokenizer = new StringTokenizer(styleSheetsLocation, ";");
            while(stringTokenizer.hasMoreTokens()) {
                String theStyleSheetsLocation = stringTokenizer.nextToken();
                builtStyleSheetFile = theStyleSheetsLocation + File.separator + tmpStyleSheetFile;
                // If no directory holds the file, the bare name is kept and resolved against the
                // working directory by the renderer.
                if(new File(builtStyleSheetFile).exists()) {
                    tmpStyleSheetFile = builtStyleSheetFile;
                    break;
                }
            }
        }

        // The record is converted to its XML form so its string can be fed to the stylesheet.
        ICEXmlRecord iceXmlRecord = new ICEXmlRecordFactory().createICEXmlRecord(iceRecord);

        String xmlStr =iceXmlRecord.toString();

        Reader xmlReader = new StringReader(xmlStr);
        Writer out = null;
        try {
            out = ICEXslUtil.renderXmlDocument(xmlReader, tmpStyleSheetFile, parameters);
        }
        catch(SAXException e) {
            throw new ICEDataException(e.getMessage());
        }
        catch (FileNotFoundException e) {
            throw new ICEDataException(e.getMessage());
        }

        // Only SAX and file-not-found failures are turned into ICEDataException here.
        return out.toString();
    }

    /**
     * Formats an ICERecord into the given style.
     * @param styleSheetFile styleSheets file location.
     * @param iceRecord the xml to be transformed.
     */
    public String format(String styleSheetFile, ICERecord iceRecord) throws ICEDataException {
        return (format(styleSheetFile, iceRecord, null));
    }
    
    
    /**
     * formats a string : useful for error messages
     * @param styleSheetFile styleSheets file location.
     * @param message the string to be transformed.
     * @return String
     */
    public String format(String styleSheetFile, String message) throws ICEDataException {
        // Without stylesheet directories the message comes back unformatted, so error text is
        // never lost.
        if(styleSheetsLocation == null){
            return message;
        }
        
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        // A null message is left out of the parameters, since Hashtable rejects null values.
        if(message != null){
            parameters.put("message", message);
        }
        
        String tmpStyleSheetFile = styleSheetFile;
        if( !tmpStyleSheetFile.endsWith(".xsl")) {
            tmpStyleSheetFile = tmpStyleSheetFile + ".xsl";
        }

        if(styleSheetsLocation != null) {
            String builtStyleSheetFile = null;
            StringTokenizer stringTokenizer = new StringTokenizer(styleSheetsLocation, ";");
            while(stringTokenizer.hasMoreTokens()) {
                String theStyleSheetsLocation = stringTokenizer.nextToken();
                builtStyleSheetFile = theStyleSheetsLocation + File.separator + tmpStyleSheetFile;
                if(new File(builtStyleSheetFile).exists()) {
                    tmpStyleSheetFile = builtStyleSheetFile;
                    break;
                }
            }
        }

        // A placeholder document; all output content comes from the stylesheet and its parameters.
        String xmlStr = "<?xml version=\"1.0\"?> <DUMMY/>";

        Reader xmlReader = new StringReader(xmlStr);
        Writer out = null;
        try {
            out = ICEXslUtil.renderXmlDocument(xmlReader, tmpStyleSheetFile, parameters);
        }
        catch(SAXException e) {
            throw new ICEDataException(e.getMessage());
        }
        catch (FileNotFoundException e) {
            throw new ICEDataException(e.getMessage());
        }

        return out.toString();
        
    }    
    
    /** 
     * This method is used in order to invoke a xsl file
     * which returns as result a xml formatted String just
     * replacing the occurences of specified parameters 
     * @param styleSheetFile short xsl file name
     * @param parameters hashtable with params for xsl default null
     * @return the xml string from file interpreting elements and tags in params
     */
    
    public String format(String styleSheetFile, Hashtable parameters) throws ICEDataException {
        // Both a missing location and missing parameters yield an empty string, not an exception.
        if ( (styleSheetsLocation == null)
                || ( parameters == null))
        
            return "";

        String tmpStyleSheetFile = styleSheetFile;
        if( !tmpStyleSheetFile.endsWith(".xsl")) {
            tmpStyleSheetFile = tmpStyleSheetFile + ".xsl";
        }

        if(styleSheetsLocation != null) {
            String builtStyleSheetFile = null;
            StringTokenizer stringTokenizer = new StringTokenizer(styleSheetsLocation, ";");
            while(stringTokenizer.hasMoreTokens()) {
                String theStyleSheetsLocation = stringTokenizer.nextToken();
                builtStyleSheetFile = theStyleSheetsLocation + File.separator + tmpStyleSheetFile;
                if(new File(builtStyleSheetFile).exists()) {
                    tmpStyleSheetFile = builtStyleSheetFile;
                    break;
                }
            }
        }

        // Same placeholder input as the message variant: the stylesheet works only from the
        // parameters.
        String xmlStr = "<?xml version=\"1.0\"?> <DUMMY/>";

        Reader xmlReader = new StringReader(xmlStr);
        Writer out = null;
        try {
            out = ICEXslUtil.renderXmlDocument(xmlReader, tmpStyleSheetFile, parameters);
        }
        catch(SAXException e) {
            throw new ICEDataException(e.getMessage());
        }
        catch (FileNotFoundException e) {
            throw new ICEDataException(e.getMessage());
        }

        return out.toString();

    }    
}
