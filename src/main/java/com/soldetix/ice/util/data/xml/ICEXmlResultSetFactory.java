package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICEInvalidResultSetException;
import com.soldetix.ice.util.data.ICEResultSet;
import com.soldetix.ice.util.data.ICEResultSetFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Factory that creates XML result sets
 */
public class ICEXmlResultSetFactory implements ICEResultSetFactory{

/**
 * Create an empty result set
 * @return an <code>ICEResultSet</code>
 */
public ICEResultSet createEmptyResultSet(){
    return new ICEXmlResultSet();
}

/**
 * Create a new result set from a string;
 * The string represent the result set XML type;
 * @param resultSetString - the string that represents the result set XML type;
 * @param validate - boolean parameter that specifies whether validate or not the <code>org.w3.dom</code> document
 * @return an <code>ICEResultSet</code>
 * @exception ICEInvalidResultSetException thrown if the result set is invalid
 */
public ICEResultSet createResultSet(String resultSetString, boolean validate) throws ICEInvalidResultSetException{
    // Normalizing merges adjacent text nodes, so tag values read back as a single text node.
    try {
        Document xmlDocument = ICEXmlUtil.createXmlDocument(resultSetString, validate);
        xmlDocument.getDocumentElement().normalize();
        return new ICEXmlResultSet(xmlDocument);
    } catch (IOException e) {
      throw new ICEInvalidResultSetException(e.getMessage());
    } catch (SAXException e) {
      throw new ICEInvalidResultSetException(e.getMessage());
    }
}

/**
 * Create a new result set from a string;
 * The string represent the result set XML type;
 * It does not validate the <code>org.w3.dom</code> document
 * @param resultSetString - the string that represents the result set XML type;
 * @return an <code>ICEResultSet</code>
 * @exception ICEInvalidResultSetException thrown if the result set is invalid
 */
public ICEResultSet createResultSet(String resultSetString) throws ICEInvalidResultSetException{
    return createResultSet(resultSetString, false);
}

/**
 * Create a new result set from a <code>File</code>;
 * The <code>File</code> represent the result set XML type;
 * @param fileResultSet - the <code>File</code> that represents the result set XML type;
 * @param validate - boolean parameter that specifies whether validate or not the <code>org.w3.dom</code> document
 * @return an <code>ICEResultSet</code>
 * @exception ICEInvalidResultSetException thrown if the result set is invalid
 */
public ICEResultSet createResultSet(File fileResultSet, boolean validate) throws ICEInvalidResultSetException{
    // The file is read with the platform default charset.
    BufferedReader bf = null;
    try{
        bf = new BufferedReader(new FileReader(fileResultSet));
    } catch (FileNotFoundException e){
        throw new ICEInvalidResultSetException(e.getMessage());
    }

    String line = null;
    StringBuffer buffer = new StringBuffer();
    try{
        // readLine strips line terminators, so each line is joined back with a line break.
        while ((line = bf.readLine()) != null)
            buffer.append(line).append('\n');
        // The reader is left open when reading fails.
        bf.close();
    }catch(java.io.IOException e){
        throw new ICEInvalidResultSetException(e.getMessage());
    }

    return createResultSet(buffer.toString(), validate);
}
}
