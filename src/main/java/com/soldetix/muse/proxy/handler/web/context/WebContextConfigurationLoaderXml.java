/*
 * Loads one web context's XML configuration file into the WebContextConfiguration passed to the
 * constructor. The caller sets the file name and directory, then calls load, which checks that the
 * file exists and parses it into a DOM document. It then walks the root element's direct child
 * elements in document order. Each known name goes either to a private parser here or to the
 * loader object owned by the matching part of the configuration. Unknown names are skipped, and
 * failures reach the caller as HandledException carrying the file path.
 */
package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.mapping.RequestMappingLoaderXml;
import com.soldetix.muse.proxy.handler.web.ConfigurationFileMetadata;
import com.soldetix.muse.proxy.handler.web.HandledException;
import com.soldetix.muse.proxy.handler.web.Pair;
import com.soldetix.muse.proxy.handler.web.WebContextsLoaderXml;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebContextConfigurationLoaderXml
{
  /**
   * Shared target that every parser here writes into; sub-loaders are obtained from its parts
   * rather than created here.
   */
  private WebContextConfiguration webContextConfiguration = null;
  
  /**
   * Relative to configurationFileDirectory; must be set before load, and is read again by
   * parseActivationRules to rebuild the path.
   */
  private String configurationFileName = null;
  
  /**
   * Must be set before load: it is used to resolve the file and appears in every "missing file"
   * message.
   */
  private File configurationFileDirectory = null;
  
  
  public WebContextConfigurationLoaderXml(WebContextConfiguration webContextConfiguration)
  {
    super();
    
    this.webContextConfiguration = webContextConfiguration;
  }
  
  
  /**
   * Precondition: both setters have been called. On success, the file's metadata is stored only
   * after all parsing has finished, so a failed load records none.
   */
  public void load() throws Exception
  {
    // A null or empty name is rejected before the file system is touched; the message names the
    // directory searched.
    if (configurationFileName == null || configurationFileName.length() == 0)
    {
      throw (new HandledException("No configuration file specified for the Web Context from the "
        + configurationFileDirectory.getCanonicalPath() + " directory."));
    }
      
    File configurationFile = new File(configurationFileDirectory, configurationFileName);
    
    // A name that does not resolve to an existing file gets the same message as a missing name.
    if (configurationFile == null || !(configurationFile.exists()))
    {
      throw (new HandledException("No configuration file specified for the Web Context from the "
        + configurationFileDirectory.getCanonicalPath() + " directory."));        
    }
    
    Document configurationDocument = null;
    
    try
    {
      // Any parse failure is rethrown as HandledException naming the canonical path and carrying
      // the parser's message.
      configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
    }
    catch (Exception E)
    {
      throw (new HandledException("Invalid Web Context configuration XML file '"
        + configurationFile.getCanonicalPath() + "': " + E.getMessage()));
    }
    
    Element documentRootElement = configurationDocument.getDocumentElement();
    
    // first parse the root element
    try
    {
      // Global headers are seeded before parsing, so a context with no CUSTOM_HTTP_HEADERS element
      // still gets them when inheritance is on; a CUSTOM_HTTP_HEADERS element met later replaces
      // this list.
      if( webContextConfiguration.isInheritGlobalHttpHeaders() ) {
        webContextConfiguration.setCustomHttpHeaders(webContextConfiguration.getGlobalCustomHttpHeaders());
      }
      
      parseRootElement(documentRootElement);
    }
    catch (HandledException HE)
    {
      // HandledException passes through unchanged so messages from nested loaders are not wrapped
      // twice; any other exception is wrapped with the file path.
      throw (HE);
    }
    catch (Exception E)
    {
      throw (new HandledException("Cannot load Web Context configuration XML file : \""
        + configurationFile.getCanonicalPath() + "\" : " + E.getMessage()));
    }
    
    // save the File metadata
    webContextConfiguration.setConfigurationFileMetadata(ConfigurationFileMetadata.getConfigurationFileMetadata(
      configurationFile));
  }
  
  
  /**
   * Only element children are handled; text and comments are ignored. Later elements win for
   * scalar values, e.g. two NAME elements leave the second name.
   */
  private void parseRootElement(Element rootElement) throws Exception
  {
    for (Node currentNode=rootElement.getFirstChild(); 
      currentNode!=null; 
        currentNode=currentNode.getNextSibling())
    {
      if (currentNode.getNodeType()==Node.ELEMENT_NODE)
      {
        String currentNodeName = currentNode.getNodeName();
        
        if (("NAME".equals(currentNodeName)))
        {
          webContextConfiguration.setName(ICEXmlUtil.getNodeValue(currentNode));
        }
        else if (("DESCRIPTION".equals(currentNodeName)))
        {
          webContextConfiguration.setDescription(ICEXmlUtil.getNodeValue(currentNode));
        }
        else if (("AUTHENTICATION_TIMEOUT".equals(currentNodeName)))
        {
          parseAuthenticationTimeout((Element) currentNode);
        }
        else if (("CONTEXT_ACTIVATION_RULES".equals(currentNodeName)))
        {
          parseActivationRules((Element) currentNode);
        }
        else if (("WEB_MODULE_MAPPINGS".equals(currentNodeName)))
        {
          parseWebModuleMappings((Element) currentNode);
        }
        else if (("WEB_MODULES".equals(currentNodeName)))
        {
          WebModules webModules = webContextConfiguration.getWebModules();
          WebModulesLoaderXml webModulesLoaderXml = webModules.getWebModulesLoaderXml();
          // The element must be set on the shared loader before load, which reads it.
          webModulesLoaderXml.setConfigurationElement((Element) currentNode);
          webModulesLoaderXml.load();
        }
        else if (("WEB_MODULE_AUTHENTICATION_RELATIONS".equals(currentNodeName)))
        {
          WebModuleAuthenticationRelations webModuleAuthenticationRelations = 
            webContextConfiguration.getWebModuleAuthenticationRelations();
          WebModuleAuthenticationRelationsLoaderXml webModuleAuthenticationRelationsLoaderXml = 
            webModuleAuthenticationRelations.getWebModuleAuthenticationRelationsLoaderXml();
          webModuleAuthenticationRelationsLoaderXml.setConfigurationElement((Element) currentNode);
          webModuleAuthenticationRelationsLoaderXml.load();
        }
        else if (("FILE_SETS".equals(currentNodeName)))
        {
          WebContextFileSets webContextFileSets = webContextConfiguration.getFileSets();
          WebContextFileSetsLoaderXml webContextFileSetsLoaderXml = 
            webContextFileSets.getWebContextFileSetsLoaderXml();
          
          webContextFileSetsLoaderXml.setConfigurationElement((Element) currentNode);
          webContextFileSetsLoaderXml.load();
        }
        else if (("MIME_MAPPINGS".equals(currentNodeName)))
        {
          Map<String, WebContextMIMEMapping> mimeMappings = webContextConfiguration.getMimeMappingsMap();
          parseWebContextMIMEMappings(mimeMappings, (Element) currentNode);
        }
        else if (("CUSTOM_HTTP_HEADERS".equals(currentNodeName)))
        {
          // Local headers come first from the element. An absent inheritGlobal attribute yields an
          // empty string, which leaves inherit at true and the stored flag unchanged.
          // Boolean.valueOf turns any value other than a case-insensitive "true" into false, e.g.
          // "yes" gives false.
          List<Pair<String, String>> localCustomHeaders = WebContextsLoaderXml.parseCustomHttpHeaders( (Element) currentNode );
          String inheritStr = ((Element) currentNode).getAttribute("inheritGlobal");
          boolean inherit = true;
          if( inheritStr!= null && inheritStr.length()>0 ) {
            inherit = Boolean.valueOf(inheritStr);
            webContextConfiguration.setInheritGlobalHttpHeaders( inherit );
          }
          if( inherit ) {
            List<Pair<String, String>> globalCustomHeaders = webContextConfiguration.getGlobalCustomHttpHeaders();
            if(globalCustomHeaders!=null && globalCustomHeaders.size()>0 ) {
              // Globals are prepended, so with global [A] and local [B] the result is [A, B].
              localCustomHeaders.addAll( 0 , globalCustomHeaders );
            }
          }
          webContextConfiguration.setCustomHttpHeaders( localCustomHeaders );
        }
      }
    }
  }
  
  
  /**
   * Hands the element and the file's canonical path to the activation rules handler. Any failure
   * becomes an IOException, which load then wraps again with the file path.
   */
  private void parseActivationRules(Element activationRulesElement) throws Exception
  {
    WebContextActivationRules webContextActivationRules = 
      webContextConfiguration.getWebContextActivationRules();
    
    WebContextActivationRulesElementHandlerXml webContextActivationRulesElementHandlerXml = 
      webContextActivationRules.getWebContextActivationRulesElementHandlerXml();
    
    webContextActivationRulesElementHandlerXml.setWebContextActivationRulesElement(activationRulesElement);
    // Rebuilt from the same two fields load used, so it names the same file.
    String configurationFilePath = new File(configurationFileDirectory, configurationFileName).getCanonicalPath();    
    webContextActivationRulesElementHandlerXml.setConfigurationFilePath(configurationFilePath);
    try
    {
      webContextActivationRulesElementHandlerXml.load();
    }
    catch (Exception E)
    {
      throw (new IOException("'ICE-CONFIG/CONTEXT_ACTIVATION_RULES' cannot be loaded: " + E.getMessage() + "'."));
    }
  }
  
  
  /**
   * A missing or empty value leaves the stored timeout unchanged.
   */
  private void parseAuthenticationTimeout(Element authenticationTimeoutElement) throws Exception
  {
    String authenticationTimeoutString = ICEXmlUtil.getNodeValue(authenticationTimeoutElement);
    if (authenticationTimeoutString == null || authenticationTimeoutString.length() == 0)
    {
      return;
    }
    
    try
    {
      // "120" stores 120L; Long.parseLong rejects text such as "30s", which is reported with the
      // offending value.
      webContextConfiguration.setAuthenticationTimeout(Long.parseLong(authenticationTimeoutString));
    }
    catch (NumberFormatException NFE)
    {
      throw (new IOException("'ICE-CONFIG/AUTHENTICATION_TIMEOUT' contains an invalid long value '"
        + authenticationTimeoutString + "'."));
    }
  }
  
  
  /**
   * Each WEB_MODULE_MAPPING child is parsed and appended in document order; other child names are
   * ignored.
   */
  private void parseWebModuleMappings(Element webModuleMappingsElement) throws Exception
  {
    for (Node currentNode=webModuleMappingsElement.getFirstChild(); 
      currentNode!=null; 
        currentNode=currentNode.getNextSibling())
    {
      if (currentNode.getNodeType()==Node.ELEMENT_NODE)
      {
        String currentNodeName = currentNode.getNodeName();
        
        if ("WEB_MODULE_MAPPING".equals(currentNodeName))
        {
          WebModuleMapping webModuleMapping = parseWebModuleMapping((Element) currentNode);
          webContextConfiguration.getWebModuleMappingsList().add(webModuleMapping);
        }
      }
    }
  }
  
  
  /**
   * Parse a WebModuleMapping XML element and return it as an object.
   */
  private WebModuleMapping parseWebModuleMapping(Element webModuleMappingElement) throws Exception
  {
    // Only the first CLASS child is used, because the method returns as soon as that mapping is
    // built.
    for (Node currentNode=webModuleMappingElement.getFirstChild(); 
      currentNode!=null; 
        currentNode=currentNode.getNextSibling())
    {
      if (currentNode.getNodeType()==Node.ELEMENT_NODE)
      {
        String currentNodeName = currentNode.getNodeName();
        
        if ("CLASS".equals(currentNodeName))
        {
          WebModuleMapping requestMapping = null;
          String webModuleMappingClassString = ICEXmlUtil.getNodeValue(currentNode);
          Class<?> webModuleMappingClass = null;
          try
          {
            // The name is resolved with Class.forName; an unknown class becomes a
            // HandledException, which is thrown outside the try below.
            webModuleMappingClass = Class.forName(webModuleMappingClassString);
          }
          catch (ClassNotFoundException CNFE)
          {
            throw (new HandledException("Web Module Mapping class " + webModuleMappingClassString 
              + " cannot be loaded: " + CNFE.getMessage()));          
          }
          
          try
          {
            // The class needs a public constructor taking WebModules. A missing constructor, or a
            // class that is not a WebModuleMapping, lands in the generic catch as "cannot be
            // instantiated".
            Constructor<?> constructor = webModuleMappingClass.getConstructor(new Class[] {WebModules.class});
            requestMapping = (WebModuleMapping) constructor.newInstance(
              new Object[] { webContextConfiguration.getWebModules()});
            
            // call the load method for the new object
            RequestMappingLoaderXml requestMappingLoaderXml = requestMapping.getRequestMappingLoaderXml();
            // The whole WEB_MODULE_MAPPING element is passed, not the CLASS child, so the
            // mapping's loader can read the sibling elements.
            requestMappingLoaderXml.setConfigurationElement(webModuleMappingElement);
            
            requestMapping.getRequestMappingLoaderXml().load();
          }
          catch (HandledException HE)
          {
            // A HandledException from the mapping's loader becomes a plain Exception with the same
            // message, so load's generic catch prefixes the file path.
            throw (new Exception(HE.getMessage()));
          }
          catch (Exception E)
          {
            throw (new Exception("Web Module Mapping class " + webModuleMappingClassString
              + " cannot be instantiated: " + E.getMessage()));
          }
          
          return (requestMapping);
        }  // end if
      } // end if
    } // end for
    
    // Reached only when no CLASS child exists.
    return (null);
  }
  
  
  private void parseWebContextMIMEMappings(Map<String, WebContextMIMEMapping> mimeMappings, 
    Element mimeMappingsElement) throws Exception
  {
    // Each MIME_MAPPING is filled by its own loader and then keyed by its extension. A repeated
    // extension replaces the earlier entry, so the last one in the document wins.
    for (Node currentNode=mimeMappingsElement.getFirstChild(); 
      currentNode!=null; 
        currentNode=currentNode.getNextSibling())
    {
      if (currentNode.getNodeType()==Node.ELEMENT_NODE)
      {
        String currentNodeName = currentNode.getNodeName();
        
        if (("MIME_MAPPING".equals(currentNodeName)))
        {
          WebContextMIMEMapping parsedMIMEMapping = new WebContextMIMEMapping();
          WebContextMIMEMappingLoaderXml webContextMIMEMappingLoaderXml = 
            parsedMIMEMapping.getWebContextMIMEMappingLoaderXml();
          
          webContextMIMEMappingLoaderXml.setConfigurationElement((Element)currentNode);
          webContextMIMEMappingLoaderXml.load();
          
          mimeMappings.put(parsedMIMEMapping.getExtension(), parsedMIMEMapping);
        }
      }
    }
  }
  
  
  public void setConfigurationFileName(String configurationFileName)
  {
    this.configurationFileName = configurationFileName;
  }
  
  
  public void setConfigurationFileDirectory(File configurationFileDirectory)
  {
    this.configurationFileDirectory = configurationFileDirectory;
  }
}
