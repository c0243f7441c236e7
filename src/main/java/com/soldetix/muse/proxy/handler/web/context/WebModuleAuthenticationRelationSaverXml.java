/*
 * Builds a WEB_MODULE_AUTHENTICATION_RELATION DOM element from a relation, in the same layout the
 * loader reads. It holds a WEB_MODULE_IDENTIFIER child followed by AUTHENTICATED_BY with one
 * WEB_MODULE_IDENTIFIER per authenticating module, in set order. setDocument must precede save,
 * and the result is read back through getSavedElement.
 */
package com.soldetix.muse.proxy.handler.web.context;

import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WebModuleAuthenticationRelationSaverXml implements Cloneable
{
  private WebModuleAuthenticationRelation webModuleAuthenticationRelation = null;
  private Document document = null;
  private Element savedElement = null;

  public WebModuleAuthenticationRelationSaverXml(WebModuleAuthenticationRelation webModuleAuthenticationRelation)
  {
    this.webModuleAuthenticationRelation = webModuleAuthenticationRelation;
  }

  public void setDocument(Document document)
  {
    this.document = document;
  }

  public Element getSavedElement()
  {
    return savedElement;
  }

  public void save() throws Exception
  {
    // The element is created by the document but not attached to it, so the caller appends it
    // where needed.
    this.savedElement = this.document.createElement("WEB_MODULE_AUTHENTICATION_RELATION");
    Element webModuleIdentifierElement = document.createElement("WEB_MODULE_IDENTIFIER");
    this.savedElement.appendChild(webModuleIdentifierElement);
    webModuleIdentifierElement.appendChild(document.createTextNode(webModuleAuthenticationRelation.getWebModuleIdentifier()));
    Element authenticatedByElement = document.createElement("AUTHENTICATED_BY");
    this.savedElement.appendChild(authenticatedByElement);
    Set<String> authenticatedByWebModules = this.webModuleAuthenticationRelation.getAuthenticatedByWebModuleIdentifiers();
    // With an empty set, AUTHENTICATED_BY is still written, just with no children.
    for (String webModuleIdentifier : authenticatedByWebModules)
    {
      Element authenticatedByWebModuleElement = document.createElement("WEB_MODULE_IDENTIFIER");
      authenticatedByElement.appendChild(authenticatedByWebModuleElement);
      authenticatedByWebModuleElement.appendChild(document.createTextNode(webModuleIdentifier));
    }
  }

  @Override
  protected Object clone() throws CloneNotSupportedException
  {
    // The copy shares the relation but starts with no document and no saved element, so
    // setDocument must be called on it before save.
    return new WebModuleAuthenticationRelationSaverXml(this.webModuleAuthenticationRelation);
  }

  public void reset()
  {
    this.savedElement = null;
  }

}
