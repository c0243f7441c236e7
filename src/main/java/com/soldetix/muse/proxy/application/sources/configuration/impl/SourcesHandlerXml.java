package com.soldetix.muse.proxy.application.sources.configuration.impl;

import com.soldetix.muse.proxy.application.sources.configuration.SourcesHandler;
import com.soldetix.muse.proxy.application.sources.model.SourcesData;

/**
* <code>SourcesHandlerXml</code>
*
*/
public class SourcesHandlerXml extends SourcesHandler {
   
   //==================================================================================================================
   // class member variables
   //================================================================================================================== 
   
   /** The source handler xml loader object */
   private SourcesLoaderXml sourcesLoaderXml = null;
   
   /** The source handler xml saver object */
   private SourcesSaverXml sourcesSaverXml = null;
   
   /** The source handler xml filter object */
   private SourcesFilterXml sourcesFilterXml = null;
   
   
   //==================================================================================================================
   // Constructor
   //==================================================================================================================
   
   /**
    * The constructor method, which invokes basic SourcesHandler's constructor, and
    * initializes the source handler' loader, filter and saver associated objects
    */   
   public SourcesHandlerXml(SourcesData sources) {
      // The loader, saver and filter all receive this handler as parent, so they share its sources
      // data and web context.
      super(sources);
      sourcesLoaderXml = new SourcesLoaderXml(this);
      sourcesSaverXml = new SourcesSaverXml(this);
      sourcesFilterXml = new SourcesFilterXml(this);
   } // SourcesHandlerXml(...)  

   //==================================================================================================================
   // public member functions
   //==================================================================================================================
   
   /**
    * @throws Exception if the invoked method generates an exception
    */
   public void load() throws Exception {
      // The same CONFIGURATION_FILE parameter drives both load() and filter(); its path variables
      // are resolved by the loader or filter.
      String configurationFile = (String) getConfigurationParameter("CONFIGURATION_FILE");
      sourcesLoaderXml.load(configurationFile);
   } // load(...)
  
   /**
    * @throws Exception if the invoked method generates an exception
    */  
   public void filter() throws Exception {
      String configurationFile = (String) getConfigurationParameter("CONFIGURATION_FILE");      
      // The filter reads the identifier list the caller put into the action parameters before this
      // call.
      sourcesFilterXml.filter(configurationFile);
   } // filter(...)    
     
   
   
   /**
    * @throws Exception if the invoked method generates an exception
    */
   public void save() throws Exception {
      // The saver is built without sources data or a document here, so save() writes an empty
      // SOURCES element unless these are set on the saver first.
      sourcesSaverXml.save();
   } // save(...)

} // end of 'SourcesHandlerXml' class
