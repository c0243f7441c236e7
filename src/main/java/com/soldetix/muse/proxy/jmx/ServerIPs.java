/*
 * Backs the ServerIPs management bean that ProxyMBeanManager registers, passing each operation on
 * to the servers manager held by MuseProxy. The info operation builds an XML tree of SERVERS with
 * one BIND_ADDRESS element per pattern, each holding a PATTERN and its IP children. It then
 * serialises the tree and transforms it with the ServersDetails.xsl stylesheet. The operations
 * that change patterns get a status message back, and one that starts with "ERR: " is rethrown as
 * a RuntimeException so the JMX caller sees the failure.
 */
package com.soldetix.muse.proxy.jmx;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.util.BindAddressPattern;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ServerIPs implements ServerIPsMBean{

    public void addIPsPattern(String IPsPattern)
    {
        MuseProxy.getServersManager().addIPsPattern(IPsPattern);
    }

    public String getServerIPsInfo()
    {
        // create xml document to store all bindAddress patterns with the IPs they match
        Document doc = ICEXmlUtil.createXmlDocument();
        Node servers = doc.createElement("SERVERS");

        doc.appendChild(servers);

        try
        {
            // retrieve the full list of bindAddress patterns
            Vector<BindAddressPattern> bindAddressPatternList = MuseProxy.getServersManager().getBindAddressesPatternsList();

            // With no patterns configured, one BIND_ADDRESS element is still produced: its PATTERN
            // holds an explanatory sentence and its IP children list every local address from
            // getLocalIPAddresses(true).
            if ((bindAddressPatternList == null) || (bindAddressPatternList.size() == 0))
            {
                Vector<String> tempBindAddresses = MuseProxyServerUtils.getLocalIPAddresses(true);

                // we add a BIND_AdDRESS element
                Node patternNode = doc.createElement("BIND_ADDRESS");

                // put no bindaddress as PATTERN
                patternNode.appendChild(ProxyUtil.createXmlNode(doc, "PATTERN",
                        "No IP(s) patterns were set. " + Constants.getProperty("PRODUCT_NAME") + " is listening on all IP(s)."));

                for (int j = 0; j < tempBindAddresses.size(); j++)
                {
                    patternNode.appendChild(ProxyUtil.createXmlNode(doc, "IP", tempBindAddresses.get(j)));
                }

                servers.appendChild(patternNode);
            }
            else
            {
                // Patterns are emitted in list order; a pattern matching two addresses yields a
                // BIND_ADDRESS with one PATTERN followed by two IP elements.
                for (int i = 0; i < bindAddressPatternList.size(); i++)
                {
                    BindAddressPattern currentPattern = bindAddressPatternList.get(i);

                    // create a new xml node for the current bindAddress pattern
                    Node patternNode = doc.createElement("BIND_ADDRESS");

                    Vector<String> IPs = currentPattern.getIPs();

                    patternNode.appendChild(ProxyUtil.createXmlNode(doc, "PATTERN", currentPattern.getPattern()));

                    for (int j = 0; j < IPs.size(); j++)
                    {
                        patternNode.appendChild(ProxyUtil.createXmlNode(doc, "IP", IPs.get(j)));
                    }

                    servers.appendChild(patternNode);
                }
            }
        }
        catch (Throwable t)
        {
        }

        // The location is an empty string when the JMX_STYLESHEETS_DIRECTORY option is missing or
        // is not a String.
        String stylesheetLocation = ProxyMBeanUtil.getJmxStylesheetLocation("ServersDetails.xsl");

        String documentAsString = ProxyUtil.writeXMLDocument(doc);
        String result = ProxyUtil.applyXSLtoString(documentAsString,
                stylesheetLocation, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);

        // A null transform result is replaced by a fixed message, so this operation never returns
        // null to the JMX client.
        if (result == null)
        {
            result = "Error applying stylesheet.";
        }

        return result;
    }

    public void removeIPsPattern(String IPsPattern)
    {
        // The servers manager reports failure through the returned text rather than by throwing,
        // so the prefix check is the only error path here.
        String message = MuseProxy.getServersManager().removeIPsPattern(IPsPattern);

        // a message starting with 'ERR' is an error message
        if (message.startsWith("ERR: "))
        {
            message = message.substring("ERR: ".length() - 1);

            throw new RuntimeException(message);
        }
    }

    public void updateIPsPattern(String oldIPsPattern, String newIPsPattern)
    {
        String message = MuseProxy.getServersManager().updateIPsPattern(oldIPsPattern, newIPsPattern);

        // a message starting with 'ERR' is an error message
        if (message.startsWith("ERR: "))
        {
            message = message.substring("ERR: ".length() - 1);

            throw new RuntimeException(message);
        }
    }

    /**
     * Rebuilds the pattern string from the current list and applies it again, which makes the
     * servers manager recompute its matched addresses.
     */
    public void reloadIPsPatterns()
    {
        Vector<BindAddressPattern> bindAddressesPatternsList = MuseProxy.getServersManager().getBindAddressesPatternsList();
        StringBuilder bindAddressesPatternsBuilder = new StringBuilder();

        if (bindAddressesPatternsList != null)
        {
            for (int i = 0; i < bindAddressesPatternsList.size(); i++)
            {
                BindAddressPattern currentBindAddressPattern = bindAddressesPatternsList.get(i);

                // Patterns are separated by semicolons, so patterns A and B become "A;B". A null
                // list leaves the string empty.
                if (i > 0)
                {
                    bindAddressesPatternsBuilder.append(";");
                }

                bindAddressesPatternsBuilder.append(currentBindAddressPattern.getPattern());
            }
        }

        String message = MuseProxy.getServersManager().setBindAddressesPatterns(bindAddressesPatternsBuilder.toString());

        // a message starting with 'ERR' is an error message
        if ((message != null) && message.startsWith("ERR: "))
        {
            message = message.substring("ERR: ".length() - 1);

            throw new RuntimeException(message);
        }
    }
}
