/*
 * Declares a section of a record as a node tree. Each section has a name, local name, namespace
 * and prefix, an optional text value, and attributes with or without a namespace. It also has
 * fields, and nested sections that can be added, imported from another section, looked up and
 * removed. Lookups and removals by namespace can also take an attribute table, and a section can
 * be serialised with toXML or toString.
 */
package com.soldetix.ice.util.data;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;

public interface ICERecordSection
{
    
    public void setNSMappings(Hashtable<String, String> nsMappings);
        
    public String getPrefix();
    
    public void setPrefix(String prefix);

    public String getNamespace();

    public String getName();
    
    public String getLocalName();

    public String getValue();
    /**
     * setValue, setAttribute and the add and import methods return an ICERecordSection rather than
     * void.
     */
    public ICERecordSection setValue(String value);
    
    public ICERecordSection addSection(String name);
    

    public ICERecordSection addSection(String name, String value);

    public ICERecordSection importSection(ICERecordSection s);
    
    public ICERecordSection setAttribute(String attr, String value);
    
    public ICERecordSection setAttributeNS(String namespace, String attr, String value);
    
    public String getAttribute(String attr);
    
    public String getAttributeNS(String namespace, String attr);
    
    public void removeAttribute(String attr);

    public void removeAttributeNS(String namespace, String attr);

    public ICERecordSection addField(String name, String value);

    public ICERecordSection addFieldNS(String namespace, String name, String value);
    
    public ICERecordSection addFieldNS(String namespace, String name, String prefix, String type, String value, String valueNamespace);
    
    public ICERecordSection addField(String name, String type, String value, String valueNamespace);
    
    public String getField(String name);
    
    /**
     * Here and below, the namespace-and-attribute-table forms take the table as part of the lookup
     * alongside the namespace; getFieldNS returns one String, getFieldsNS an array.
     */
    public String getFieldNS(String namespace, Hashtable<String, String> attributes);
    
    public String[] getFieldsNS(String namespace, Hashtable<String, String> attributes);
    
    public String[] getFields(String name);
    
    public Vector<ICERecordSection> getSections();
    
    public ICERecordSection getSection(String namespace, Hashtable<String, String> attributes);

    public ICERecordSection getSection(String namespace);
    
    public void removeSection(String namespace, Hashtable<String, String> attributes);
    
    public void removeSection(String namespace);

    public void removeFields(String namespace, Hashtable<String, String> attributes);
    
    public void removeFields(String namespace);
    
    public Document toXML();

    public String toString();
}
