package com.soldetix.ice.util.data.workroom;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICEResultSetFactory;
import com.soldetix.ice.util.data.vocabulary.ICEVocabularyFactory;
import com.soldetix.ice.util.data.xml.ICEXmlResultSetFactory;
import com.soldetix.ice.util.data.xml.ICEXmlSavedSearch;
import com.soldetix.ice.util.data.xml.ICEXmlVocabularyFactory;

import org.w3c.dom.Document;

/**
 * This class creates a workroom resource using its type
 */
public class ICEWorkroomItemFactory{

    /**
     * Shared by every call that passes no result set factory of its own; the vocabulary factory
     * below is always this shared one, even when a result set factory is passed.
     */
    protected static final ICEResultSetFactory resultSetFactory = new ICEXmlResultSetFactory();
    protected static final ICEVocabularyFactory vocabularyFactory = new ICEXmlVocabularyFactory();

    /**
     * Creates a new workroom item.
     * @param resourceType the resource type
     */
    public static ICEWorkroomItem newWorkroomItem(ICEWorkroomItemTypes resourceType){
        return ICEWorkroomItemFactory.newWorkroomItem(resourceType, ICEWorkroomItemFactory.resultSetFactory);
    }
    /**
     * Creates a new workroom item according to the resource type and the result set factory.
     * @param resourceType a <code>ICEWorkroomItemTypes</code> - the resource type
     * @param resultSetFactory a result set factory which will be used
     */
    public static ICEWorkroomItem newWorkroomItem(ICEWorkroomItemTypes resourceType, ICEResultSetFactory resultSetFactory){
        // A null resourceType throws NullPointerException from the switch; LIST_TYPE and any other
        // type without a case give null.
        switch(resourceType){
            case RESULT_SET_TYPE : return resultSetFactory.createEmptyResultSet();
            case SAVED_SEARCH_TYPE : return new ICEXmlSavedSearch();
            case VOCABULARY_TYPE: return ICEWorkroomItemFactory.vocabularyFactory.createEmptyVocabulary();
            default: return null;
        }

    }

    /**
     * Creates a new workroom item according to the resource type and the given data.
     * @param resourceType a <code>ICEWorkroomItemTypes</code> - the resource type
     * @param data the data that defines the workroom item
     */
    public static ICEWorkroomItem newWorkroomItem(ICEWorkroomItemTypes resourceType, String data){
        return ICEWorkroomItemFactory.newWorkroomItem(resourceType, data, ICEWorkroomItemFactory.resultSetFactory);
    }
    /**
     * Creates a new workroom item according to the resource type, the given data and the result set factory.
     * @param resourceType a <code>ICEWorkroomItemTypes</code> - the resource type
     * @param data a data that defines the workroom item
     * @param resultSetFactory a result set factory which will be used
     */
    public static ICEWorkroomItem newWorkroomItem(ICEWorkroomItemTypes resourceType, String data, ICEResultSetFactory resultSetFactory){
        // Any failure while parsing the data, including a NullPointerException for a null
        // resourceType, is swallowed and reported only as a null return.
        try{
            switch(resourceType){
            case RESULT_SET_TYPE : return resultSetFactory.createResultSet(data);
            case SAVED_SEARCH_TYPE : {
                // The saved search is built from a parsed DOM document, while result sets and
                // vocabularies are handed the raw string.
                Document document = ICEXmlUtil.createXmlDocument(data, false);
                return new ICEXmlSavedSearch(document);
            }
            case VOCABULARY_TYPE: return ICEWorkroomItemFactory.vocabularyFactory.createVocabulary(data);
            default: return null;
            }
        }
        catch(Exception e){
            return null;
        }

    }
    
    /**
     * Gives the root element name of the index document for a type; null only for a type with no
     * case, and a null type throws from the switch.
     */
    public static String getMetaDataRootTag(ICEWorkroomItemTypes resourceType){
        String tag = null;
        switch(resourceType){
            case RESULT_SET_TYPE : tag ="RESULT-SETS-INDEX"; break;
            case SAVED_SEARCH_TYPE : tag ="SAVED-SEARCHES-INDEX"; break;
            case VOCABULARY_TYPE: tag ="VOCABULARIES-INDEX"; break;
            case LIST_TYPE: tag ="LISTS-INDEX"; break;
        }
        return tag;
    }
    
    /**
     * Gives the element name for one metadata entry of a type; same null rules as
     * getMetaDataRootTag.
     */
    public static String getMetaDataTag(ICEWorkroomItemTypes resourceType){
        String tag = null;
        switch(resourceType){
            case RESULT_SET_TYPE : tag ="RESULT-SET-METADATA"; break;
            case SAVED_SEARCH_TYPE : tag ="SAVED-SEARCH-METADATA"; break;
            case VOCABULARY_TYPE: tag ="VOCABULARY-METADATA"; break;
            case LIST_TYPE: tag ="LIST-METADATA"; break;
        }
        return tag;
    }
}
