package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;

import java.text.SimpleDateFormat;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Fills the parent handler's activation rules from a CONTEXT_ACTIVATION_RULES element. Unknown
 * children and non-element nodes are skipped.
 */
public class WebContextActivationRulesElementLoaderXml {


    private WebContextActivationRulesElementHandlerXml elementHandlerXmlParent = null;


    public WebContextActivationRulesElementLoaderXml(WebContextActivationRulesElementHandlerXml elementHandlerXmlParent) {
        
        this.elementHandlerXmlParent = elementHandlerXmlParent;
    }


    /**
     * Loads the Context Activation properties from an XML element.
     *
     * @param activationRulesElement node of the <code>CONTEXT_ACTIVATION_RULES</code> element
     */
    protected void load(Element activationRulesElement) throws Exception {

        // get the first child
        Node currentNode = activationRulesElement.getFirstChild();
        
        while (currentNode != null) {
            
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                
                String currentNodeName = currentNode.getNodeName();
                            
                if ("SERVER_IP_RULES".equals(currentNodeName)) {
                    
                    // load the IP rules
                    loadIPRulesElement((Element) currentNode);
                } else if ("URL_RULES".equals(currentNodeName)) {
                    
                    // Loaded patterns are appended to the existing list, so loading twice
                    // duplicates the rules.
                    loadURLRulesElement((Element) currentNode);
                } else if ("EXPIRY".equals(currentNodeName)) {
                
                    // verify the format of the date                            
                    String expiry = ICEXmlUtil.getNodeValue(currentNode).trim();
                    
                    // The expiry is whitespace-trimmed before this check, so a blank node also
                    // means "no expiry".
                    if (expiry.length() == 0) {
                        
                        // set this WebContext expiry date to the empty value
                        elementHandlerXmlParent.getWebContextActivationRules().setExpiry(expiry);
                    } else {
                        // -- accept the yyyy and yyyy-MM date format for an expiry date

                        StringBuffer expiryBuffer = new StringBuffer(expiry);
                                
                        // check to see if the provided expiry date is in ISO format
                        if (expiryBuffer.length() == 4) {
                            // append a default month representation
                            expiryBuffer.append("-01");
                        }
                                
                        // Padding makes yyyy and yyyy-MM parse as a full date. For example, "2020"
                        // becomes "2020-01" and then "2020-01-01". The value stored afterwards is
                        // the unpadded original.
                        if (expiryBuffer.length() == 7) {
                            // append a default day representation
                            expiryBuffer.append("-01");
                        }
                        
                        // create a simple date format
                        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
                        
                        // SimpleDateFormat is lenient by default and parse() ignores trailing
                        // text, so out-of-range values such as "2020-13-40" are still accepted
                        // here.
                        try {
                            
                            // check to see is the expiry date is valid
                            isoFormat.parse(expiryBuffer.toString());

                            // -- the provided date was successfully parsed
                            
                            // set this WebContext expiry date according to the valid date
                            elementHandlerXmlParent.getWebContextActivationRules().setExpiry(expiry);
                        } catch (Exception e) {
                            
                            // -- the date could not be parsed
                            
                            // log an error and set the expiry to ""
                            MuseProxy.log(
                                ICELog.ERROR,
                                this,
                                "The \"CONTEXT_ACTIVATION_RULES/EXPIRY\" node from the \""
                                + elementHandlerXmlParent.getConfigurationFilePath()
                                + "\" configuration file cannot be parsed. " +
                    "The node will be ignored and the application will never expire."
                            );

                            // clear this WebContext expiry date
                            elementHandlerXmlParent.getWebContextActivationRules().setExpiry("");
                        }
                    }
                }
            }
                
            currentNode = currentNode.getNextSibling();
        }
    }


    /**
     * Loads the details from the <code>SERVER_IP_RULES</code> element.
     *
     * @param   ipRulesElement   - the <code>SERVER_IP_RULES</code> element
     * @exception Exception in cases when the element is improperly formatted
     */
    private void loadIPRulesElement(Element ipRulesElement) throws Exception {

        // Rules are appended in document order, with ALLOW and DENY interleaved as they appear in
        // the file.
        List<IPRule> ipRules = elementHandlerXmlParent.getWebContextActivationRules().getServerIpRules();
        
        // get the child nodes of the SERVER_IP_RULES element
        Node currentNode = ipRulesElement.getFirstChild();
        
        while (currentNode != null) {
            
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                            
                String currentNodeName = currentNode.getNodeName();
                            
                if ("ALLOW".equals(currentNodeName) || "DENY".equals(currentNodeName)) {
                            
                    // The element name itself, "ALLOW" or "DENY", is passed as the rule type.
                    IPRule ipRule = new IPRule(currentNodeName, ICEXmlUtil.getNodeValue(currentNode));
                    
                    // add the IPRule element to the list
                    ipRules.add(ipRule);
                }
            }
                
            currentNode = currentNode.getNextSibling();
        }
    }
    

    /**
     * Loads the details from the <code>URL_RULES</code> element.
     *
     * @param   urlRulesElement   - the <code>URL_RULES</code> element
     * @exception Exception in cases when the element is improperly formatted
     */
    private void loadURLRulesElement(Element urlRulesElement) throws Exception {
        
        List<URLPattern> urlPatterns = elementHandlerXmlParent.getWebContextActivationRules().getUrlRules();
        
        // get the child nodes of the URL_RULES element
        Node currentNode = urlRulesElement.getFirstChild();
        
        while (currentNode != null) {
            
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                            
                String currentNodeName = currentNode.getNodeName();
                            
                if ("URL_PATTERN".equals(currentNodeName)) {

                    // create a URLPattern object
                    URLPattern urlPattern = new URLPattern();

                    urlPattern.pattern = ICEXmlUtil.getNodeValue(currentNode);

                    // getAttribute returns "" for a missing attribute, so only a non-blank
                    // rootPath is set. Otherwise the URLPattern keeps its own default.
                    String rootPath = ((Element) currentNode).getAttribute("rootPath");
                    if (rootPath != null && rootPath.trim().length() > 0) {
                        urlPattern.rootPath = rootPath;
                    }

                    // append the URLPattern to the list of URLPatterns
                    urlPatterns.add(urlPattern);
                }
            }
                
            currentNode = currentNode.getNextSibling();
        }
    }
}
