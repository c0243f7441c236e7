/*
 * Describes one view by id, name, path, type and level, with optional extra attributes and child
 * elements, and turns it into a VIEW element through toXML. The extra attribute map and element
 * list start as null, are created on the first add call, and are skipped by toXML while still
 * null. A separate table of init parameters is kept alongside but is not written by toXML.
 */
package com.soldetix.muse.factory.infobase.views;

import com.soldetix.ice.util.ICEXmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class <code>MuseInfoBaseViewEntry</code> is a placeholder for a view of an Infobase. 
 * <br>Used as entry in the ViewBar structure.
 */
public class MuseInfoBaseViewEntry {

  protected String id;
  protected String name;
  protected String type;
  protected String level;
  protected String path;

  /**
   * Both stay null until the matching add method runs; null means nothing was added.
   */
  protected ArrayList customElements = null;
  protected HashMap customAttributes = null;

  public MuseInfoBaseViewEntry() {
  }

  public MuseInfoBaseViewEntry( String id, String path, String type, String level, String name) {
    this.id = id;
    this.name = name;
    this.type = type;
    this.path = path;
    this.level = level;
  }

  public MuseInfoBaseViewEntry( String id, String path, String type, String name) {
    // Same as the five-argument form with the level set to "full".
    this( id, path, type, "full", name);
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getPath() {
    return path;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }

  public String getLevel() {
    return level;
  }

  public void setLevel(String level) {
    this.level = level;
  }

  public void addCustomElement( Element el) {
    if( customElements == null) {
      customElements = new ArrayList();
    }
    customElements.add( el);
  }

  public void addCustomAttributes( String attrName, String attrVal) {
    if( customAttributes == null) {
      customAttributes = new HashMap();
    }
    // Adding an existing attribute name again replaces its earlier value.
    customAttributes.put( attrName, attrVal);
  }

  public Element toXML( Document doc) {
    Element viewElement = doc.createElement( "VIEW");
    
    // ID, NAME and TYPE are appended first and in this order, before any custom elements.
    viewElement.appendChild( ICEXmlUtil.createNode( doc, "ID", id));
    viewElement.appendChild( ICEXmlUtil.createNode( doc, "NAME", name));
    
    Element typeElement = ICEXmlUtil.createNode( doc, "TYPE", type);
    // The level is written as an attribute of TYPE, not of VIEW.
    typeElement.setAttribute( "level", level);
    viewElement.appendChild( typeElement);
    
    if( customAttributes != null) {
      Iterator it = customAttributes.keySet().iterator();
      while( it.hasNext()) {
        String key = (String)it.next();
        String val = (String)customAttributes.get(key);
        // Custom attributes are set on the VIEW element itself, in whatever order the HashMap
        // iterates its keys.
        viewElement.setAttribute( key, val);
      }
    }
    
    if( customElements != null) {
      Iterator it = customElements.iterator();
      while( it.hasNext()) {
        Element el = (Element)it.next();
        // importNode makes a deep copy owned by doc, so stored elements from another document can
        // be appended and the stored originals are left untouched.
        viewElement.appendChild( doc.importNode( el, true));
      }
    }
    return viewElement;
 }

  /**
   * Package-visible table of init parameters, not written out by toXML.
   */
  Hashtable<String, String> initParameters = new Hashtable<String, String>();

  public Hashtable getInitParameters() {
    return initParameters;
  }

  public void setInitParameters(Hashtable<String, String> initParameters) {
    // Keeps the given table itself, not a copy.
    this.initParameters = initParameters;
  }
}
