/*
 * Turns the data-module configuration held by the parent handler into a detached DOM subtree
 * rooted at ICE-CONFIG. save() reads the data from the parent on each call and writes a default
 * type element, then one section each for sources, sources groups and authentication groups. Each
 * section holds a DATA_MODULE_TYPE element followed by one MAP element per data module map. The
 * subtree is built with the document passed to setDocument, so that call must come before save().
 * The result is not attached to the document; callers fetch it through getSavedElement and insert
 * it themselves.
 */
package com.soldetix.muse.proxy.handler.web.context.application.conf.impl;

import com.soldetix.muse.proxy.handler.web.context.application.conf.model.AuthenticationGroupsDataModuleMapIndex;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.SourcesDataModuleMapIndex;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.SourcesGroupsDataModuleMapIndex;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataModulesSaverXml {

  /**
   * Owning handler; its getDataModulesData() is read again on every save, so the output reflects
   * the data as it is at call time.
   */
  private DataModulesHandlerXml parent = null;
  private Document configurationDocument = null;
  /**
   * Replaced by a new element on each save(); it is null until the first save().
   */
  private Element savedElement = null;

  public DataModulesSaverXml(DataModulesHandlerXml parent) {
    this.parent = parent;
  }

  /**
   * Every element and text node is created through this document, so the saved element can only be
   * inserted into it.
   */
  public void setDocument(Document configurationDocument) {
    this.configurationDocument = configurationDocument;
  }

  public Element getSavedElement() {
    return savedElement;
  }

  /**
   * Throws NullPointerException if setDocument was not called, or if the parent's data or any of
   * its three index objects is null.
   */
  public  void save() throws Exception {
    savedElement = configurationDocument.createElement("ICE-CONFIG");

    String defaultDataModuleType = parent.getDataModulesData().getDefaultDataModuleType();
    // A missing value is written as an empty text node rather than omitted, so
    // DEFAULT_DATA_MODULE_TYPE is always present.
    if(defaultDataModuleType ==null) {
      defaultDataModuleType ="";
    }
    Element defaultDataModuleTypeElement = configurationDocument.createElement("DEFAULT_DATA_MODULE_TYPE");
    savedElement.appendChild(defaultDataModuleTypeElement);
    defaultDataModuleTypeElement.appendChild(configurationDocument.createTextNode(defaultDataModuleType));
    // The three sections are appended in this fixed order after the default type, giving
    // ICE-CONFIG the children DEFAULT_DATA_MODULE_TYPE, SOURCES, SOURCES_GROUPS,
    // AUTHENTICATION_GROUPS.
    saveSourcesXml(configurationDocument,savedElement);
    saveSourcesGroupsXml(configurationDocument,savedElement);
    saveAuthenticationGroupsXml(configurationDocument,savedElement);
  }

  private void saveSourcesXml(Document document,Element parentElement) {
    Element sourcesElement = document.createElement("SOURCES");
    parentElement.appendChild(sourcesElement);
    SourcesDataModuleMapIndex sourcesDataModuleMapIndex = parent.getDataModulesData().getSources();

    // The section's type element is written before any MAP, and an empty string stands in for a
    // null type.
    String sourcesDataModuleType = sourcesDataModuleMapIndex.getDataModuleType();
    if(sourcesDataModuleType ==null) {
      sourcesDataModuleType ="";
    }
    Element sourcesDataModuleTypeElement = document.createElement("DATA_MODULE_TYPE");
    sourcesElement.appendChild(sourcesDataModuleTypeElement);
    sourcesDataModuleTypeElement.appendChild(document.createTextNode(sourcesDataModuleType));

    List<DataModuleMap> sourcesDataModuleMapList = sourcesDataModuleMapIndex.getDataModuleMapList();
    // A null list leaves the section with only its DATA_MODULE_TYPE child, and an empty list does
    // the same.
    if(sourcesDataModuleMapList !=null) {
      for(DataModuleMap dataModuleMap : sourcesDataModuleMapList) {
        saveDataModuleMapXml(document,sourcesElement,dataModuleMap);
      }
    }
  }

  private void saveSourcesGroupsXml(Document document,Element parentElement) {
    Element sourcesGroupsElement = document.createElement("SOURCES_GROUPS");
    parentElement.appendChild(sourcesGroupsElement);

    // Same layout as the SOURCES section, read from the sources-groups index.
    SourcesGroupsDataModuleMapIndex sourcesGroupsDataModuleMapIndex = parent.getDataModulesData().getSourcesGroups();

    String sourcesGroupsDataModuleType = sourcesGroupsDataModuleMapIndex.getDataModuleType();
    if(sourcesGroupsDataModuleType ==null) {
      sourcesGroupsDataModuleType ="";
    }
    Element sourcesGroupsDataModuleTypeElement = document.createElement("DATA_MODULE_TYPE");
    sourcesGroupsElement.appendChild(sourcesGroupsDataModuleTypeElement);
    sourcesGroupsDataModuleTypeElement.appendChild(document.createTextNode(sourcesGroupsDataModuleType));

    List<DataModuleMap> sourcesGroupsDataModuleMapList = sourcesGroupsDataModuleMapIndex.getDataModuleMapList();
    if(sourcesGroupsDataModuleMapList !=null) {
      for(DataModuleMap dataModuleMap : sourcesGroupsDataModuleMapList) {
        saveDataModuleMapXml(document,sourcesGroupsElement,dataModuleMap);
      }
    }
  }

  private void saveAuthenticationGroupsXml(Document document,Element parentElement) {
    Element authenticationGroupsElement = document.createElement("AUTHENTICATION_GROUPS");
    parentElement.appendChild(authenticationGroupsElement);

    // Same layout as the SOURCES section, read from the authentication-groups index.
    AuthenticationGroupsDataModuleMapIndex  authenticationGroupsDataModuleMapIndex = parent.getDataModulesData().getAuthenticationGroups();

    String authenticationGroupsDataModuleType = authenticationGroupsDataModuleMapIndex.getDataModuleType();
    if(authenticationGroupsDataModuleType ==null) {
      authenticationGroupsDataModuleType ="";
    }
    Element authenticationGroupsDataModuleTypeElement = document.createElement("DATA_MODULE_TYPE");
    authenticationGroupsElement.appendChild(authenticationGroupsDataModuleTypeElement);
    authenticationGroupsDataModuleTypeElement.appendChild(document.createTextNode(authenticationGroupsDataModuleType));

    List<DataModuleMap> authenticationGroupsDataModuleMapList = authenticationGroupsDataModuleMapIndex.getDataModuleMapList();
    if(authenticationGroupsDataModuleMapList !=null) {
      for(DataModuleMap dataModuleMap : authenticationGroupsDataModuleMapList) {
        saveDataModuleMapXml(document,authenticationGroupsElement,dataModuleMap);
      }
    }
  }

  /**
   * Writes a MAP with TYPE, CLASS and PARAMETERS children in that order; null type or class
   * becomes empty text.
   */
  private void saveDataModuleMapXml(Document document,Element parentElement,DataModuleMap dataModuleMap) {
    Element mapElement = document.createElement("MAP");
    parentElement.appendChild(mapElement);

    String mapType = dataModuleMap.getType();
    if(mapType ==null) {
      mapType ="";
    }
    Element mapTypeElement = document.createElement("TYPE");
    mapElement.appendChild(mapTypeElement);
    mapTypeElement.appendChild(document.createTextNode(mapType));

    String mapClass = dataModuleMap.getClassName();
    if(mapClass ==null) {
      mapClass ="";
    }
    Element mapClassElement = document.createElement("CLASS");
    mapElement.appendChild(mapClassElement);
    mapClassElement.appendChild(document.createTextNode(mapClass));

    // PARAMETERS is written even when the map has no parameters, leaving it empty.
    Element mapParametersElement = document.createElement("PARAMETERS");
    mapElement.appendChild(mapParametersElement);
    Map<String, Object> mapParameters = dataModuleMap.getConfigurationParameters();
    if(mapParameters !=null) {
      for(String mapParameterName : mapParameters.keySet()) {
        // Each parameter name becomes an element name, so a key that is not a legal XML name makes
        // createElement throw a DOMException; the output order follows the map's key iteration
        // order.
        Element mapParameterElement = document.createElement(mapParameterName);
        mapParametersElement.appendChild(mapParameterElement);
        // The value is written via toString, so a null value throws NullPointerException; for
        // example a key timeout with Integer 30 yields a timeout element containing 30.
        mapParameterElement.appendChild(document.createTextNode(mapParameters.get(mapParameterName).toString()));
      }
    }
  }
}
