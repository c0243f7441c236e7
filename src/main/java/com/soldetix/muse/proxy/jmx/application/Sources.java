/*
 * Exposes over JMX the sources configured for one application web module as stylesheet-rendered
 * text, along with the XML configuration file of a single source. Each call builds a
 * SourcesHandler by reflection from the class named in the selected sources data module map, gives
 * it an empty SourcesData, and either loads all sources or filters them by a one-element list of
 * identifiers. getSourceByIdentifier writes the result out with SourcesSaverXml and renders it
 * with "SourcesData.xsl"; getSourceConfigurationFileByIdentifier instead resolves the first
 * source's module configuration path, parses that file and renders it with
 * "SourceDataConfigurationFile.xsl". Most failures come back as message strings, while errors from
 * building or loading the handler are thrown as exceptions.
 */
package com.soldetix.muse.proxy.jmx.application;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.application.sources.configuration.SourcesHandler;
import com.soldetix.muse.proxy.application.sources.configuration.impl.SourcesSaverXml;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.application.sources.model.SourcesData;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModulesData;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  It implements the actions specific for the Sources Data of this Application Web Module.
 */
public class Sources implements SourcesMBean
{
      /**
       * Supplies the handler class name, configuration parameters and parent web context; it is
       * read again on every call.
       */
      private DataModulesData dataModulesData = null;


      public Sources(DataModulesData dataModulesData)
      {
          this.dataModulesData = dataModulesData;
      } // ct.




      /**
       * A null identifier means no filter, so every source is loaded and rendered.
       */
      public String getSources() throws Exception
      {
          return this.getSourceByIdentifier(null);
      } //end getSources()




      public String getSourceByIdentifier(String sourceIdentifier) throws Exception
      {
          // An empty identifier is treated like null, so "" returns all sources instead of
          // filtering for an empty name.
          if (sourceIdentifier != null && sourceIdentifier.length() == 0) {
              sourceIdentifier = null;
          }

          // The handler filters by a list, so one identifier is wrapped in a one-element list, for
          // example "abc" becomes ["abc"]; a null list stands for "no filter".
          List<String> sourceIdentifierContainerList = null;
          if (sourceIdentifier != null) {
              sourceIdentifierContainerList = new ArrayList<String>(1);
              sourceIdentifierContainerList.add(sourceIdentifier);
          }

          SourcesHandler sourceHandler = this.getSourceHandlerAndLoadSources(sourceIdentifierContainerList);
          SourcesData sourcesData = sourceHandler.getSourcesData();

          // A missing list and an empty list, such as a filter that matched nothing, both produce
          // this fixed message instead of XML.
          if (sourcesData.getSourcesList() == null || sourcesData.getSourcesList().size() == 0) {
              return "No Source Data has been found.";
          }


          SourcesSaverXml sourcesSaverXml = new SourcesSaverXml();

          sourcesSaverXml.setConfigurationDocument(ICEXmlUtil.createXmlDocument());
          sourcesSaverXml.setSourcesData(sourcesData);
          // The saver receives the parent web context, in addition to the data, before save() is
          // called.
          sourcesSaverXml.setWebContext(dataModulesData.getDataModulesHandler().getParentWebContext());
          sourcesSaverXml.save();
          Element sourcesElement = sourcesSaverXml.getSavedElement();



          String stylesheetLocation = dataModulesData.getDataModulesHandler().getParentWebContext().getJmxStylesheetLocation("SourcesData.xsl");

          String result = ProxyUtil.applyXSLtoString(
                              ICEXmlUtil.nodeToString(sourcesElement),
                              stylesheetLocation,
                              Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE
                          );
          // A null result from the stylesheet step is replaced by a readable message, so the
          // caller always gets a string.
          if (result == null) {
              result = "Error applying stylesheet.";
          }

          return result;
      } // end getSourceByIdentifier()



      private SourcesHandler getSourceHandlerAndLoadSources(List<String> sourcesIdentifier) throws Exception
      {
          return getSourceHandlerAndLoadSources(dataModulesData, sourcesIdentifier);
      } // end getSourceHandlerAndLoadSources()




      /**
       * Unlike getSourceByIdentifier, an empty identifier is rejected here rather than meaning
       * "all". A null identifier still loads every source, and the first one is then used; for
       * example, getSourceConfigurationFileByIdentifier(null) reports the configuration file of
       * whichever source comes first in the loaded list.
       */
      public String getSourceConfigurationFileByIdentifier(String sourceIdentifier) throws Exception
      {
          if (sourceIdentifier != null && sourceIdentifier.length() == 0) {
              return "Invalid Source identifier.";
          }

          List<String> sourceIdentifierContainerList = null;
          if (sourceIdentifier != null) {
              sourceIdentifierContainerList = new ArrayList<String>(1);
              sourceIdentifierContainerList.add(sourceIdentifier);
          }

          SourcesHandler sourceHandler = this.getSourceHandlerAndLoadSources(sourceIdentifierContainerList);
          SourcesData sourcesData = sourceHandler.getSourcesData();

          if (sourcesData.getSourcesList() == null || sourcesData.getSourcesList().size() == 0) {
              return "No Sources found.";
          }


          // Only the first entry is examined: with a one-identifier filter it is the matching
          // source, and with no filter it is the first source loaded.
          SourceData sourceData = sourcesData.getSourcesList().get(0);
          // A source without a module has no configuration path, so the method stops with a
          // message.
          if (sourceData.getModule() == null) {
              return "No Source was found for the provided identifier.";
          }

          String sourceDataConfigurationFilePath = sourceData.getModule().getConfigurationFilePath();

          if (sourceDataConfigurationFilePath == null || sourceDataConfigurationFilePath.length() == 0) {
              return "Source Configuration File cannot be found.";
          }

          WebContext parentWebContext = dataModulesData.getDataModulesHandler().getParentWebContext();
          // Variables in the stored path are expanded by the web context before the file is looked
          // up.
          sourceDataConfigurationFilePath = parentWebContext.resolveVariables(sourceDataConfigurationFilePath);

          File sourceDataConfigurationFile = new File(sourceDataConfigurationFilePath);
          // A missing file and a directory get the same message as an empty path.
          if (!sourceDataConfigurationFile.exists() || sourceDataConfigurationFile.isDirectory()) {
              return "Source Configuration File cannot be found.";
          }

          Document sourceDataConfigurationDocument = null;
          try {
              // Any parse failure is turned into a message string, and the exception text is
              // dropped.
              sourceDataConfigurationDocument = ICEXmlUtil.createXmlDocument(sourceDataConfigurationFile, false);
          } catch (Exception e) {
              return "Source Configuration File is not XML valid.";
          }


          String stylesheetLocation = parentWebContext.getJmxStylesheetLocation("SourceDataConfigurationFile.xsl");

          // The whole parsed document, not just one element, is serialized and passed through the
          // stylesheet.
          String result = ProxyUtil.applyXSLtoString(
                              ICEXmlUtil.documentToString(sourceDataConfigurationDocument),
                              stylesheetLocation,
                              Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE
                          );
          if (result == null) {
              result = "Error applying stylesheet.";
          }

          return result;

      } // end getSourceConfigurationFileByIdentifier()





      /**
       * Static, so a handler can be built for any DataModulesData. It reads the class name, loads
       * the class, constructs it with the SourcesData, sets configuration parameters and parent
       * web context, and only then loads or filters, so the handler is configured before it reads.
       */
      public static SourcesHandler getSourceHandlerAndLoadSources(DataModulesData dataModulesData, List<String> sourcesIdentifier) throws Exception
      {
          SourcesHandler sourcesHandler = null;



          DataModuleMap sourcesDataModuleMap = dataModulesData.getSelectedSourcesMap();
          String className = sourcesDataModuleMap.getClassName();

          Class<SourcesHandler> sourcesHandlerClass = null;
          try {
              // The cast is unchecked; a class that does not implement SourcesHandler fails at the
              // cast below and is reported as "cannot be instantiated".
              sourcesHandlerClass = (Class<SourcesHandler>) Class.forName(className);
          } catch (ClassNotFoundException e) {
              throw new Exception("Sources Handler class \"" + className + "\" cannot be loaded: " + e.getMessage());
          }
          if (sourcesHandlerClass == null) {
              throw new Exception("Sources Handler class \"" + className + "\" cannot be loaded.");
          }

          SourcesData sourcesData = new SourcesData();

          try {
              Class[] intArgsClass = new Class[] {SourcesData.class};
              Object[] initHandlerParameters = new Object[] {sourcesData};
              // Only a public constructor taking exactly one SourcesData is found; its absence or
              // any exception it throws is rethrown with the class name and message, without the
              // cause attached.
              Constructor<?> intArgsConstructor = sourcesHandlerClass.getConstructor(intArgsClass);
              sourcesHandler = (SourcesHandler) intArgsConstructor.newInstance(initHandlerParameters);
          } catch (Exception e) {
              throw new Exception("Sources Handler class \"" + className + "\" cannot be instantiated: " + e.getMessage());
          }
          sourcesHandler.setConfigurationParameters(sourcesDataModuleMap.getConfigurationParameters());
          sourcesHandler.setParentWebContext(dataModulesData.getDataModulesHandler().getParentWebContext());




          // A null list and an empty list both load every source; otherwise the list is handed to
          // filter() through the action parameters map under the key "SOURCES_IDENTIFIERS_LIST".
          if (sourcesIdentifier == null || sourcesIdentifier.size() == 0) {
              sourcesHandler.load();
          } else {
              sourcesHandler.getActionParameters().put("SOURCES_IDENTIFIERS_LIST", sourcesIdentifier);
              sourcesHandler.filter();
          }

          return sourcesHandler;

      } // end getSourceHandlerAndLoadSources()




} // end class
