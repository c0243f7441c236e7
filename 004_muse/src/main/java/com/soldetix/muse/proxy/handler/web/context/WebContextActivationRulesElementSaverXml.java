/*
 * Writes the parent handler's activation rules back into XML as a CONTEXT_ACTIVATION_RULES element
 * under a given container. The layout matches what the loader reads: SERVER_IP_RULES, then
 * URL_RULES, then an optional EXPIRY. Each section is filled from the same shared rules object the
 * loader fills.
 */
package com.soldetix.muse.proxy.handler.web.context;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 *         Saves the {@link WebContextActivationRules} to an XML file
 */
public class WebContextActivationRulesElementSaverXml {

  private WebContextActivationRulesElementHandlerXml  elementHandlerXmlParent = null;

  public WebContextActivationRulesElementSaverXml(WebContextActivationRulesElementHandlerXml elementHandlerXmlParent) {
    this.elementHandlerXmlParent = elementHandlerXmlParent;
  }

  /**
   * Saves the Activation Rules in the configuration file under the container element
   * 
   * @param containerElement The container element
   * @throws Exception
   */
  public void save(Element containerElement) throws Exception {

    Document document = containerElement.getOwnerDocument();

    // A new block is appended on every call, so saving twice into the same container produces two
    // CONTEXT_ACTIVATION_RULES elements.
    Element contextActivationRulesElement = document.createElement("CONTEXT_ACTIVATION_RULES");
    containerElement.appendChild(contextActivationRulesElement);

    // save server ip rules
    Element serverIPRulesElement = document.createElement("SERVER_IP_RULES");
    contextActivationRulesElement.appendChild(serverIPRulesElement);

    List<IPRule> serverIPRules = elementHandlerXmlParent.getWebContextActivationRules().getServerIpRules();
    for (IPRule ipRule : serverIPRules) {
      // The rule type is used as the element name, mirroring the loader, which reads the node name
      // back as the type.
      Element ipRuleElement = document.createElement(ipRule.getType());
      serverIPRulesElement.appendChild(ipRuleElement);
      ipRuleElement.appendChild(document.createTextNode(ipRule.getValue()));
    }

    // save urls rules
    Element urlRulesElement = document.createElement("URL_RULES");
    contextActivationRulesElement.appendChild(urlRulesElement);

    List<String> urlPatterns = elementHandlerXmlParent.getWebContextActivationRules().getUrlRules();
    for (String urlPattern : urlPatterns) {
      Element urlPatternElement = document.createElement("URL_PATTERN");
      urlRulesElement.appendChild(urlPatternElement);
      urlPatternElement.appendChild(document.createTextNode(urlPattern));
    }

    String expiry = elementHandlerXmlParent.getWebContextActivationRules().getExpiry();
    // A null expiry omits the element. An empty string writes an empty EXPIRY, which the loader
    // reads back as empty.
    if (expiry != null) {
      Element expiryElement = document.createElement("EXPIRY");
      contextActivationRulesElement.appendChild(expiryElement);
      expiryElement.appendChild(document.createTextNode(expiry));
    }
  }

}
