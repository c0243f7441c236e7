package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.context.WebModuleLoaderXml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the Type1-specific settings from the module's configuration element after the generic Web
 * Module settings.
 */
public class WebModuleRewrittenRequestType1LoaderXml extends WebModuleLoaderXml {

   /**
    * The WebModuleRewrittenRequestType1 associated with this Loader.
    */
   private WebModuleRewrittenRequestType1 webModuleRewrittenRequestType1 = null;

   /**
    * Creates the class for a given Web Module.
    *
    * @param webModuleRewrittenRequestType1 the WebModuleRewrittenRequestType1 associated with this Loader.
    */
   public WebModuleRewrittenRequestType1LoaderXml (WebModuleRewrittenRequestType1 webModuleRewrittenRequestType1) {
      super(webModuleRewrittenRequestType1);
      this.webModuleRewrittenRequestType1 = webModuleRewrittenRequestType1;
   }


   /**
    * Loads the settings aspects specific to current Web Module type.
    *
    * @throws Exception if any problems occur when loading the specific Web Module settings.
    */
   public void load ()
           throws Exception {

      // Load generic Web Module settings.
      super.load();

      // Load specific custom context parameters.
      for (Node currentNode = configurationElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
         // Text, comment and other non-element nodes between tags are skipped.
         if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
            String currentNodeName = currentNode.getNodeName();

            // Every PARAMETERS element is read in order, so when there are several, a later one
            // overrides values set by an earlier one.
            if ("PARAMETERS".equals(currentNodeName)) {
               loadCustomRewrittenRequestType1Parameters((Element)currentNode);
            }
         }
      }
   }


   /**
    * Loads the specific parameters for the WEB_NAVIGATION context.
    *
    * @param parametersElement the configuration element that contains the tags/values.
    */
   private void loadCustomRewrittenRequestType1Parameters (Element parametersElement) {

      // Unknown child tags are ignored without error.
      for (Node currentNode = parametersElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
         if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
            String currentNodeName = currentNode.getNodeName();

            if ("JAAS_CONTEXT".equals(currentNodeName)) {
               webModuleRewrittenRequestType1.setJaasContext(ICEXmlUtil.getNodeValue(currentNode));

            } else if ("JAAS_USER_GROUP".equals(currentNodeName)) {
               webModuleRewrittenRequestType1.setJaasUserGroup(ICEXmlUtil.getNodeValue(currentNode));

            } else if ("DEFAULT_JAAS_USER_NAME".equals(currentNodeName)) {
               webModuleRewrittenRequestType1.setDefaultJaasUserName(ICEXmlUtil.getNodeValue(currentNode));

            } else if ("DEFAULT_JAAS_USER_PASSWORD".equals(currentNodeName)) {
               webModuleRewrittenRequestType1.setDefaultJaasUserPassword(ICEXmlUtil.getNodeValue(currentNode));

            } else if ("LOG_UID".equals(currentNodeName)) {
                // An absent or empty LOG_UID keeps the true default set in the module constructor.
                String value = ICEXmlUtil.getNodeValue(currentNode);
                if (null != value && !value.isEmpty()) {
                   // Boolean.valueOf gives true only for "true" in any case; any other text, such
                   // as "yes" or "1", turns logging off.
                   webModuleRewrittenRequestType1.setLogUID(Boolean.valueOf(value));
                }

            }
         }
      }
   }
}
