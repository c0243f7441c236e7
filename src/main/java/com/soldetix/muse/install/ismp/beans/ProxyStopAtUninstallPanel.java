/*
 * Uninstall-time wizard bean that finds which of the proxy's configured ports are still in use. It
 * reads the PORT and SSL_PORT entries from the configuration XML at pathToMuseProxyXml and skips
 * disabled ones. Each remaining port is then tested through IPUtils.isPortFreeMultipleIPs, and the
 * UI implementations turn the result into text. queryExit lets the user leave and marks the panel
 * committed. execute does the same when the panel was not left through queryExit.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.IPUtils;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ProxyStopAtUninstallPanel extends WizardPanel
{
    private String description = "";
    /**
     * Set by queryExit; execute checks it so the commit happens once.
     */
    boolean commited = false;

    /**
     * May contain installer variables; resolveString expands them before the file is read.
     */
    private String pathToMuseProxyXml = "";

    /**
     * Returns an array of two slots, filled from index 0 with the ports that are in use; unfilled
     * slots stay 0. Example: PORT 8080 and SSL_PORT 8443 both busy gives [8080, 8443], and only
     * 8443 busy gives [8443, 0]. A port read as -1 (disabled or unreadable) is not tested.
     */
    public int[] getPortsOnWhichProxyRuns()
    {
        boolean flag = false;
        int port = getProxyPortFromCgfFile("PORT");
        int ssl_port = getProxyPortFromCgfFile("SSL_PORT");
        int [] ports = new int[2];
        int i = 0;
        // Stores the resolved path back in the field, so later reads see the expanded value.
        pathToMuseProxyXml = resolveString(pathToMuseProxyXml);
        if (port != -1 && pathToMuseProxyXml != null && pathToMuseProxyXml.length() > 0)
        {


            if (!IPUtils.isPortFreeMultipleIPs(port, pathToMuseProxyXml))
            {

                flag = true;
                ports[i] = port;
            }
        }

        if (ssl_port != -1 && pathToMuseProxyXml != null && pathToMuseProxyXml.length() > 0)
        {
        	
            if (!IPUtils.isPortFreeMultipleIPs(ssl_port, pathToMuseProxyXml))
            {
                // If PORT already filled slot 0, SSL_PORT goes into slot 1; otherwise it takes
                // slot 0.
                if (flag)
                {
                   i++;
                   ports[i] = ssl_port;
                }
                else
                   ports[i] = ssl_port;

            }
        }
        return ports;
    }


    /**
     * Returns the number of the named configuration entry. It returns -1 when the entry's enabled
     * attribute is not "true", or when parsing or reading fails; such failures are reported
     * through Util.processException.
     */
    private int getProxyPortFromCgfFile(String portName)
    {
        int proxyPort = -1;
        Document museProxyXML;
        String pathToMuseProxyXmlResolved = "";
        try
        {
            // A resolution failure is swallowed and leaves the path as the empty string, which is
            // then passed to the parser.
            try
            {
                pathToMuseProxyXmlResolved = resolveString(pathToMuseProxyXml);
            }
            catch (Throwable t) {}
            museProxyXML = XMLUtils.parseXML(pathToMuseProxyXmlResolved);
            Node cfgNode = IPUtils.getConfigurationNode(museProxyXML, portName);
            Element attr = (Element)cfgNode;
            String enabledPort = attr.getAttribute("enabled");
            // Under DOM, a missing attribute reads as an empty string, so the port counts as
            // disabled.
            if (enabledPort.equals("true"))
            {
                // The element text must be a decimal integer. Anything else throws
                // NumberFormatException, which the handler catches, leaving -1.
                proxyPort = Integer.parseInt(XMLUtils.getXMLElementValue(cfgNode));
            }
        }
        catch (Exception e)
        {
           Util.processException(getServices(), this, e, "err");
        }
        return proxyPort;
    }


    public String getPathToMuseProxyXml() {
        return pathToMuseProxyXml;
    }

    public void setPathToMuseProxyXml(String pathToMuseProxyXml) {
        this.pathToMuseProxyXml = pathToMuseProxyXml;
    }


    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void build(WizardBuilderSupport builder)
    {
        super.build(builder);
    }

    public boolean queryEnter(WizardBeanEvent wizardBeanEvent)
    {
        return super.queryEnter(wizardBeanEvent);
    }

    public boolean queryExit(WizardBeanEvent wizardBeanEvent)
    {
        commited = true;
        return true;
    }

    public void execute(WizardBeanEvent wizardBeanEvent)
    {
        // Outside build time, commits the panel even when it was never left through queryExit,
        // then runs the default execution.
        if (!commited && !Util.isBuildTime())
        {
            queryExit(null);
        }
        super.execute(wizardBeanEvent);
    }


}
