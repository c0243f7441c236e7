/*
 * Exposes the authentication group data of one application web module over JMX as text rendered by
 * an XSL stylesheet. Each call builds a fresh handler by reflection from the class named in the
 * selected authentication groups data module map, gives it an empty AuthenticationGroupsData, and
 * then either loads every group or filters by one identifier. The filled data is written to an XML
 * element by AuthenticationGroupsSaverXml and turned into a string with the
 * "AuthenticationGroup.xsl" stylesheet found through the parent web context. Nothing is cached
 * between calls; the only state kept is the DataModulesData given at construction.
 */
package com.soldetix.muse.proxy.jmx.application;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.authentication.groups.AuthenticationGroupsHandler;
import com.soldetix.muse.proxy.authentication.groups.impl.AuthenticationGroupsSaverXml;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupsData;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModulesData;

import java.lang.reflect.Constructor;

import org.w3c.dom.Element;

/**
 *  It implements the actions specific for the Authentication Groups Data of this Application Web Module.
 */
public class AuthenticationGroups implements AuthenticationGroupsMBean
{
      /**
       * Supplies the handler class name, its configuration parameters and the parent web context,
       * and is read again on every call, so all getters depend on it being set.
       */
      private DataModulesData dataModulesData = null;



      public AuthenticationGroups(DataModulesData dataModulesData)
      {
          this.dataModulesData = dataModulesData;
      } // ct.



      /**
       * Loads all groups (a null identifier means no filter) only to read the default group
       * identifier held in the loaded data; the group list itself is not used.
       */
      public String getDefaultAuthenticationGroup() throws Exception
      {
          AuthenticationGroupsHandler authenticationGroupsHandler = this.getAuthenticationGroupsHandlerAndLoadAuthenticationGroups(null);
          return authenticationGroupsHandler.getAuthenticationGroupsData().getDefaultAuthenticationGroupIdentifier();
      } // end getDefaultAuthenticationGroup()


      public String getAuthenticationGroups() throws Exception
      {
          return this.getAuthenticationGroupByIdentifier(null);
      } //end getAuthenticationGroups()


      /**
       * An empty identifier is treated like null, so it returns all groups instead of filtering
       * for an empty name; for example, getAuthenticationGroupByIdentifier("") gives the same
       * result as getAuthenticationGroups().
       */
      public String getAuthenticationGroupByIdentifier(String authenticationGroupIdentifier) throws Exception
      {
          if (authenticationGroupIdentifier != null && authenticationGroupIdentifier.length() == 0) {
              authenticationGroupIdentifier = null;
          }

          AuthenticationGroupsHandler authenticationGroupsHandler = this.getAuthenticationGroupsHandlerAndLoadAuthenticationGroups(authenticationGroupIdentifier);
          AuthenticationGroupsData authenticationGroupsData = authenticationGroupsHandler.getAuthenticationGroupsData();

          // A missing list and an empty list, such as a filter that matched nothing, both produce
          // this fixed message instead of rendered XML.
          if (authenticationGroupsData.getAuthenticationGroupDataList() == null || authenticationGroupsData.getAuthenticationGroupDataList().size() == 0) {
              return "No Authentication Group Data has been found.";
          }


          // Each call writes into a freshly created XML document, so the element returned by
          // getSavedElement belongs to that new document.
          AuthenticationGroupsSaverXml authenticationGroupsSaverXml = new AuthenticationGroupsSaverXml();

          authenticationGroupsSaverXml.setConfigurationDocument(ICEXmlUtil.createXmlDocument());
          authenticationGroupsSaverXml.setAuthenticationGroupsData(authenticationGroupsData);
          authenticationGroupsSaverXml.save();
          Element authenticationGroupsXmlElement = authenticationGroupsSaverXml.getSavedElement();



          String stylesheetLocation = dataModulesData.getDataModulesHandler().getParentWebContext().getJmxStylesheetLocation("AuthenticationGroup.xsl");

          String result = ProxyUtil.applyXSLtoString(
                              ICEXmlUtil.nodeToString(authenticationGroupsXmlElement),
                              stylesheetLocation,
                              Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE
                          );
          // A null result from the stylesheet step is replaced by a readable message, so the
          // caller always receives a string.
          if (result == null) {
              result = "Error applying stylesheet.";
          }

          return result;
      } // end getAuthenticationGroupByIdentifier()



      /**
       * Passes this object's dataModulesData to the static builder below.
       */
      private AuthenticationGroupsHandler getAuthenticationGroupsHandlerAndLoadAuthenticationGroups(String authenticationGroupIdentifier) throws Exception
      {
          return getAuthenticationGroupsHandlerAndLoadAuthenticationGroups(dataModulesData, authenticationGroupIdentifier);
      } // end getAuthenticationGroupsHandlerAndLoadAuthenticationGroups()



      /**
       * Static, so a handler can be built for any DataModulesData. The steps run in order: read
       * the class name, load the class, construct it, set configuration parameters and parent web
       * context, then load or filter, so the handler is configured before it reads any data.
       */
      public static AuthenticationGroupsHandler getAuthenticationGroupsHandlerAndLoadAuthenticationGroups(DataModulesData dataModulesData, String authenticationGroupIdentifier) throws Exception
      {
          AuthenticationGroupsHandler authenticationGroupsHandler = null;


          DataModuleMap authenticationGroupsDataModuleMap = dataModulesData.getSelectedAuthenticationGroupsMap();
          String className = authenticationGroupsDataModuleMap.getClassName();

          Class<AuthenticationGroupsHandler> authenticationGroupsHandlerClass = null;
          try {
              // The cast is unchecked; a class that does not implement AuthenticationGroupsHandler
              // is not rejected here but fails at the cast below and is reported as "cannot be
              // instantiated".
              authenticationGroupsHandlerClass = (Class<AuthenticationGroupsHandler>) Class.forName(className);
          } catch (ClassNotFoundException e) {
              throw new Exception("The Authentication Groups Handler class \"" + className + "\" cannot be loaded: " + e.getMessage());
          }
          if (authenticationGroupsHandlerClass == null) {
              throw new Exception("The Authentication Groups Handler class \"" + className + "\" cannot be loaded.");
          }

          AuthenticationGroupsData authenticationGroupsData = new AuthenticationGroupsData();

          try {
              Class[] intArgsClass = new Class[] {AuthenticationGroupsData.class};
              Object[] initHandlerParameters = new Object[] {authenticationGroupsData};
              // Only a public constructor taking exactly one AuthenticationGroupsData is found;
              // its absence or any exception it throws is rethrown with the class name and the
              // original message, without the cause attached.
              Constructor<?> intArgsConstructor = authenticationGroupsHandlerClass.getConstructor(intArgsClass);
              authenticationGroupsHandler = (AuthenticationGroupsHandler) intArgsConstructor.newInstance(initHandlerParameters);
          } catch (Exception e) {
              throw new Exception("The Authentication Groups Handler class \"" + className + "\" cannot be instantiated: " + e.getMessage());
          }
          authenticationGroupsHandler.setConfigurationParameters(authenticationGroupsDataModuleMap.getConfigurationParameters());
          authenticationGroupsHandler.setParentWebContext(dataModulesData.getDataModulesHandler().getParentWebContext());


          // A null identifier loads everything; otherwise the identifier is handed to filter()
          // through the action parameters map under the key "AUTHENTICATION_GROUP_IDENTIFIER".
          if (authenticationGroupIdentifier == null) {
              authenticationGroupsHandler.load();
          } else {
              authenticationGroupsHandler.getActionParameters().put("AUTHENTICATION_GROUP_IDENTIFIER", authenticationGroupIdentifier);
              authenticationGroupsHandler.filter();
          }

          return authenticationGroupsHandler;

      } // end getAuthenticationGroupsHandlerAndLoadAuthenticationGroups()


} // end class
