package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.HandledException;

import java.io.IOException;
import java.lang.reflect.Constructor;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The <code>WebModulesLoaderXml</code> class is used to load the WebModules objects into a WebContext.
 */
public class WebModulesLoaderXml
{
  // The WebContext this configuration refers to.
  private WebContext parentWebContext = null;

  // The parent of this object
  private WebModules webModules = null;

  // The configuration element.
  private Element configurationElement = null;

  /**
   * This constructor method initializes the parent web context for the given <code>WebModulesLoaderXml</code> object.
   *
   * @param parentWebContext the WebContext to be loaded
   * @param webModules the WebModules object to be filled
   */
  public WebModulesLoaderXml(WebContext parentWebContext, WebModules webModules)
  {
    this.parentWebContext = parentWebContext;
    this.webModules = webModules;
  } // end of WebModulesLoaderXml()

  /**
   * This method is used to load the configured web modules into the associated <code>WebModules</code> object.
   *
   * @exception Exception If an unexpected problem occurred.
   */
  public void load() throws Exception
  {
    // setConfigurationElement must be called before load.
    if(configurationElement == null)
    {
      throw new IOException("Invalid configuration element 'null'.");
    }

    // the current node which is analyzed
    Node currentNode = configurationElement.getFirstChild();
    // the name of the node which is evaluated
    String currentNodeName = null;

    // while there are other sibling elements to be analyzed
    while(currentNode != null)
    {
      if(currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        currentNodeName = currentNode.getNodeName();
        // Only WEB_MODULE children are loaded, in document order; any other element is ignored.
        if("WEB_MODULE".equals(currentNodeName))
        {
          // Web Module class
          String webModuleClassString = ICEXmlUtil.getChildValue((Element)currentNode, "CLASS");
          // A missing CLASS and an empty CLASS are reported separately so the message shows which
          // one happened.
          if(webModuleClassString == null)
          {
            throw new Exception("The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/CLASS' node is missing from the " + parentWebContext.getIdentifier() + " web context XML configuration file.");
          }
          if(webModuleClassString.length() == 0)
          {
            throw new Exception("The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/CLASS' node is not correctly configured in the " + parentWebContext.getIdentifier() + " web context XML configuration file.");
          }

          Class<?> webModuleClass = null;
          try
          {
            // Loaded by name, so any WebModule subclass on the classpath can be configured.
            webModuleClass = Class.forName(webModuleClassString);
          }
          catch(ClassNotFoundException e)
          {
            throw new Exception("Web Module class " + webModuleClassString + " cannot be loaded: " + e.getMessage());
          }

          // try to instantiate and initialize the current Web Module
          try
          {
            // The module class must have a public constructor taking exactly one WebContext
            // argument.
            Class<?>[] intArgsClass = new Class[] {WebContext.class};
            Object[] initHandlerParameters = new Object[] {parentWebContext};
            // create a new instance of the Web Module
            Constructor<?> intArgsConstructor = webModuleClass.getConstructor(intArgsClass);
            WebModule webModule = (WebModule)intArgsConstructor.newInstance(initHandlerParameters);
            // set the load xml
            WebModuleLoaderXml webModuleLoaderXml = webModule.getWebModuleLoaderXml();
            // The module reads its own settings from its WEB_MODULE element before it is added, so
            // it is only stored after loading succeeds.
            webModuleLoaderXml.setConfigurationElement((Element)currentNode);
            // load the properties related with that web module
            webModuleLoaderXml.load();
            // add the loaded web module
            webModules.addWebModule(webModule.getIdentifier(), webModule);
          }
          catch(HandledException he)
          {
            // A HandledException keeps its own message, without the generic instantiation prefix.
            throw new Exception(he.getMessage());
          }
          catch(Exception e)
          {
            // Any other failure, including a bad cast or a loading error, aborts loading; modules
            // added earlier stay in the map.
            throw new Exception("Web Module class " + webModuleClass + " cannot be instantiated: " + e.getMessage());
          }
        } // end of web module
      } // end if element
      currentNode = currentNode.getNextSibling();
    } // end while
  } // end of load()

  /**
   * Use this method to specify the <code>Element</code> containing the configuration of this <code>WebModulesLoaderXml</code> object
   *
   * @param configurationElement <code>Element</code> the configuration Element.
   */
  public void setConfigurationElement(Element configurationElement)
  {
    this.configurationElement = configurationElement;
  } // end of setConfigurationElement()

} // end of WebModulesLoaderXml class
