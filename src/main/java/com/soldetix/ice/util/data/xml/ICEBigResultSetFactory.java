package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICEInvalidResultSetException;
import com.soldetix.ice.util.data.ICEResultSet;
import com.soldetix.ice.util.data.ICEResultSetFactory;
import com.soldetix.ice.util.data.workroom.ICEWorkroomItemRepository;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The ICEBigResultSetFactory is used for creating new {@link ICEBigResultSet} objects.
 * For details about dealing with {@link ICEBigResultSet} objects, see {@link ICEResultSet}.
 * <br><br>
 * <b>Warning!</b> You must not use ICEBigResultSetFactory directly, instead use 
 * {@link com.soldetix.ice.util.data.ICEResultSetFactoryFactory ICEResultSetFactoryFactory}, 
 * and only when instructed to do otherwise.
 */
public class ICEBigResultSetFactory implements ICEResultSetFactory {

    /**
     * Null until the public constructor sets it; every set this factory builds gets this
     * repository, and a null one leaves records without workroom fields.
     */
    private ICEWorkroomItemRepository repository = null;
    
    /**
     * Private so callers cannot build a factory without going through the repository constructor.
     */
    private ICEBigResultSetFactory() {
        super();
    }
    
    public ICEBigResultSetFactory(ICEWorkroomItemRepository repository) {
        this.repository = repository;
    }
    
    // from ICEResultSetFactory interface
    public ICEResultSet createEmptyResultSet() {
        return new ICEBigResultSet(repository);
    }

    /**
     * Uses the repository argument, not the field, so a caller can parse into a different
     * repository than the one this factory holds.
     */
    public ICEBigResultSet createBigResultSet(ICEWorkroomItemRepository repository, String resultSetString, boolean validateDTD ) throws ICEInvalidResultSetException{
        try {
            Document xmlDocument = ICEXmlUtil.createXmlDocument(resultSetString, validateDTD);
            // Normalizing merges adjacent text nodes, so the set built next sees each text value
            // as a single node.
            xmlDocument.getDocumentElement().normalize();
            
            return new ICEBigResultSet(repository, xmlDocument);
        }
        catch(IOException e) {
            // IO and SAX failures both surface as ICEInvalidResultSetException carrying only the
            // message; the original cause is not kept.
            throw new ICEInvalidResultSetException(e.getMessage());
        }
        catch (SAXException e) {
            throw new ICEInvalidResultSetException(e.getMessage());
        }
    }

    /**
     * Creates an ICEBigResultSet based on the specified XML string. If no repository is set then 
     * records can not use workroom fields (i.e. binary data).
     * @param resultSetString XML string describing the resulting ICEResultSet.
     * @param validateDTD true  - the sent XML must comply to the resultset DTD
     *                    false - the sent XML need not comply to the resultset DTD
     * @return the specified XML represented as an ICEResultSet.
     */
    public ICEResultSet createResultSet(String resultSetString, boolean validateDTD) throws ICEInvalidResultSetException {
        return createBigResultSet(repository, resultSetString, validateDTD);
    }
    
    /**
     * Creates an ICEBigResultSet based on the specified XML string. 
     * The XML is not validated.
     * @param resultSetString XML string describing the resulting ICEResultSet.
     * @return the specified XML represented as an ICEResultSet.
     */
    public ICEResultSet createResultSet(String resultSetString) throws ICEInvalidResultSetException {
        return createBigResultSet(repository, resultSetString, false);
    }
    
    public ICEResultSet createResultSet(File fileResultSet, boolean validateDTD) throws ICEInvalidResultSetException {
        BufferedReader bf;
        try {
            // A missing file fails before any reading, with the same exception type as bad XML.
            bf = new BufferedReader(new FileReader(fileResultSet));
        } catch (FileNotFoundException e) {
            throw new ICEInvalidResultSetException( e.getMessage() );
        }
        String line = null;
        StringBuffer buffer = new StringBuffer();
        try {
            // readLine drops line terminators, so each line is followed by a line break when
            // joined.
            while ((line = bf.readLine()) != null) { 
                buffer.append(line).append('\n');
            } 
            // The reader is closed only on success; if readLine throws, it stays open.
            bf.close();
        } catch (IOException e) {
            throw new ICEInvalidResultSetException( e.getMessage() );
        }
        // Goes through createResultSet so the field repository is used, as for string input.
        return createResultSet(buffer.toString(), validateDTD);
    }
    
    
    public ICEBigResultSet createICEBigResultSet(ICEResultSet originSet) {
        return new ICEBigResultSet(repository, originSet);
    }
    
    
    public ICEBigResultSet createICEBigResultSet(ICEResultSet originSet, String newName) {
        return new ICEBigResultSet(repository, originSet, newName);
    }
}
