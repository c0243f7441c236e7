/*
 * Writes all relations under one WEB_MODULE_AUTHENTICATION_RELATIONS element, the counterpart of
 * the relations loader. For each relation it clones that relation's saver, gives the clone this
 * saver's document, saves it and appends the result. Output order follows the stored list, and
 * setDocument must be called before save.
 */
package com.soldetix.muse.proxy.handler.web.context;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WebModuleAuthenticationRelationsSaverXml implements Cloneable
{
  private WebModuleAuthenticationRelations webModuleAuthenticationRelations = null;
  private Document document = null;
  private Element savedElement = null;

  public WebModuleAuthenticationRelationsSaverXml(WebModuleAuthenticationRelations webModuleAuthenticationRelations)
  {
    this.webModuleAuthenticationRelations = webModuleAuthenticationRelations;
  }

  public void setDocument(Document document)
  {
    this.document = document;
  }

  public Element getSavedElement()
  {
    return this.savedElement;
  }

  public void save() throws Exception
  {
    // Each call creates a fresh element, replacing any earlier saved one. With no relations, the
    // element is empty.
    this.savedElement = this.document.createElement("WEB_MODULE_AUTHENTICATION_RELATIONS");
    List<WebModuleAuthenticationRelation> webModuleAuthenticationRelationsList = this.webModuleAuthenticationRelations.getWebModuleAuthenticationRelations();
    for (WebModuleAuthenticationRelation relation : webModuleAuthenticationRelationsList)
    {
      WebModuleAuthenticationRelationSaverXml currentWebModuleAuthenticationRelationSaverXml = relation.getWebModuleAuthenticationRelationSaverXml();
      // The relation's own saver keeps its document and saved element, because only the clone is
      // used for this save.
      WebModuleAuthenticationRelationSaverXml cloneOfWebModuleAuthenticationRelationSaverXml = (WebModuleAuthenticationRelationSaverXml) currentWebModuleAuthenticationRelationSaverXml.clone();
      cloneOfWebModuleAuthenticationRelationSaverXml.setDocument(this.document);
      cloneOfWebModuleAuthenticationRelationSaverXml.save();
      this.savedElement.appendChild(cloneOfWebModuleAuthenticationRelationSaverXml.getSavedElement());
    }
  }

  @Override
  protected Object clone() throws CloneNotSupportedException
  {
    return new WebModuleAuthenticationRelationsSaverXml(this.webModuleAuthenticationRelations);
  }

  public void reset()
  {
    this.savedElement = null;
  }

}
