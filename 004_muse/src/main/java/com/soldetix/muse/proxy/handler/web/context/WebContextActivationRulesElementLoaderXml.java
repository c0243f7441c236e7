/*
 * Reads a CONTEXT_ACTIVATION_RULES element into the activation rules object held by the parent
 * handler. load walks the element's children and hands SERVER_IP_RULES and URL_RULES to the two
 * private loaders. It checks EXPIRY as an ISO date before storing it. Every result goes into the
 * parent's shared rules object: IP rules and URL patterns are appended to its lists, and expiry is
 * set as a string.
 */
package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.core.MuseProxy;

import java.text.SimpleDateFormat;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 
 *         Loads the {@link WebContextActivationRules} from an XML file
 */
public class WebContextActivationRulesElementLoaderXml {

  /**
   * Parent handler that supplies the rules object receiving every loaded value, and the
   * configuration file path used in the log message.
   */
  private WebContextActivationRulesElementHandlerXml  elementHandlerXmlParent = null;

  public WebContextActivationRulesElementLoaderXml(WebContextActivationRulesElementHandlerXml elementHandlerXmlParent) {
    this.elementHandlerXmlParent = elementHandlerXmlParent;
  }

  /**
   * Loads the Web Contexts' Activation Rules
   * 
   * @param activationRulesElement
   * @throws Exception
   */
  protected void load(Element activationRulesElement) throws Exception {

    // Children are visited sibling by sibling, and text or comment nodes are skipped. Unknown
    // element names are ignored, so the three sections may appear in any order.
    Node currentNode = activationRulesElement.getFirstChild();

    while (currentNode != null) {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
        String currentNodeName = currentNode.getNodeName();
        if ("SERVER_IP_RULES".equals(currentNodeName)) {
          loadIPRulesElement((Element) currentNode);
        }
        else if ("URL_RULES".equals(currentNodeName)) {
          loadURLRulesElement((Element) currentNode);
        }
        else if ("EXPIRY".equals(currentNodeName)) {
          String expiry = ICEXmlUtil.getNodeValue(currentNode).trim();
          if (expiry.length() == 0) {
            elementHandlerXmlParent.getWebContextActivationRules().setExpiry(expiry);
          }
          else {
            // The value is padded only to validate it. For example, "2030" becomes "2030-01" and
            // then, through the second check, "2030-01-01", while "2030-05" gets one append. The
            // trimmed text as written, not the padded copy, is what gets stored.
            StringBuffer expiryBuffer = new StringBuffer(expiry);
            // see if yyyy or yyyy-mm is used
            if (expiryBuffer.length() == 4) {
              expiryBuffer.append("-01");
            }
            if (expiryBuffer.length() == 7) {
              expiryBuffer.append("-01");
            }
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
              isoFormat.parse(expiryBuffer.toString());
              elementHandlerXmlParent.getWebContextActivationRules().setExpiry(expiry);
            }
            catch (Exception e) {
              MuseProxy.log(1,
                            this,
                            "The \"CONTEXT_ACTIVATION_RULES/EXPIRY\" node from the \""
                                + elementHandlerXmlParent.getConfigurationFilePath()
                                + "\" configuration file cannot be parsed. The node will be ignored and the application will never expire.");
              // A value that cannot be parsed is treated like an empty EXPIRY node: it is logged
              // and reset to an empty string.
              elementHandlerXmlParent.getWebContextActivationRules().setExpiry("");
            }
          }
        }
      }
      currentNode = currentNode.getNextSibling();
    }
  }

  /**
   * Loads IP Rules
   * 
   * @param ipRulesElement The IP Rules Element
   * @throws Exception
   */
  private void loadIPRulesElement(Element ipRulesElement) throws Exception {

    // Rules are appended to the existing list rather than replacing it, so loading the same
    // element twice duplicates entries.
    List<IPRule> ipRules = elementHandlerXmlParent.getWebContextActivationRules().getServerIpRules();

    Node currentNode = ipRulesElement.getFirstChild();

    while (currentNode != null) {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
        String currentNodeName = currentNode.getNodeName();
        if ("ALLOW".equals(currentNodeName) || "DENY".equals(currentNodeName)) {
          // The element name becomes the rule type, so only ALLOW or DENY reach IPRule. The text
          // is passed without the trim applied to EXPIRY.
          IPRule ipRule = new IPRule(currentNodeName, ICEXmlUtil.getNodeValue(currentNode));
          ipRules.add(ipRule);
        }
      }
      currentNode = currentNode.getNextSibling();
    }
  }

  /**
   * Loads URL Rules
   * 
   * @param urlRulesElement The URL Rules Element
   * @throws Exception
   */
  private void loadURLRulesElement(Element urlRulesElement) throws Exception {

    // As with IP rules, patterns are appended to the rules object's existing list.
    List<String> urlPatterns = elementHandlerXmlParent.getWebContextActivationRules().getUrlRules();

    Node currentNode = urlRulesElement.getFirstChild();

    while (currentNode != null) {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
        String currentNodeName = currentNode.getNodeName();
        if ("URL_PATTERN".equals(currentNodeName)) {
          urlPatterns.add(ICEXmlUtil.getNodeValue(currentNode));
        }
      }
      currentNode = currentNode.getNextSibling();
    }
  }

}
