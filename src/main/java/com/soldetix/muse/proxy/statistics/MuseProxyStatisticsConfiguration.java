package com.soldetix.muse.proxy.statistics;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.statistics.server.ServerIPsCustomStatistics;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>
 * This class is used to load the statistics configuration file content.
 * <p>
 * The following options are processed, in the options list, from the statistics configuration file:
 * <ul>
 *  <li> SERVER_IPS_CUSTOM_STATISTICS_CONFIGURATION_FILE - the server IPs custom statistics configuration file
 * </ul>
 */
public class MuseProxyStatisticsConfiguration
{

    /**
     * the statistics configuration file
     */
    private File configurationFile = null;

    /**
     * the <code>MuseProxyStatistics</code> configured instance
     */
    private MuseProxyStatistics museProxyStatistics = null;

    /**
     * Constructor.
     * @param museProxyStatistics the statistics instance to configure
     * @param configurationFilePath the configuration file path
     * @throws Exception
     */
    public MuseProxyStatisticsConfiguration(MuseProxyStatistics museProxyStatistics, String configurationFilePath) throws Exception
    {
        this.museProxyStatistics = museProxyStatistics;
        configurationFile = new File(configurationFilePath);
    }

    /**
     * Load the configuration file.
     */
    public void load() throws Exception
    {
        loadConfigurationFile();
    }

    /**
     * Load the configuration file and check for errors.
     */
    private void loadConfigurationFile() throws Exception
    {
        //check if the configuration exists
        if (!configurationFile.exists())
        {
            // A missing file is reported as an IOException before any parsing is attempted.
            throw new IOException("Cannot load \"" + configurationFile.getAbsolutePath() + "\" file. The file does not exist on disk.");
        }

        //load the configuration

        /* parse the file */

        Document configurationDocument = null;

        try
        {
            configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
        }
        catch (Exception e)
        {
            // The full stack trace goes to the main log, while the thrown exception carries only
            // the parser message.
            MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(e));
            throw new IOException("Cannot load \"" + configurationFile.getAbsolutePath() + "\" file. Invalid XML file: " + e.getMessage());
        }

        /* configuration file loaded */

        Element documentRootElement = configurationDocument.getDocumentElement();

        /* parse the configuration document */

        parseDocumentElement(documentRootElement);

    }

    /**
     * Loads the server IPs custom statistics named by the
     * SERVER_IPS_CUSTOM_STATISTICS_CONFIGURATION_FILE element.
     * @param node the document root element
     * @throws Exception
     */
    private void parseDocumentElement(Node node) throws Exception
    {

        // Only direct children of the root element are scanned. All other element names are
        // ignored.
        for (Node currentNode = node.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling())
        {
            if ((Node.ELEMENT_NODE == currentNode.getNodeType()))
            {
                String currentNodeName = currentNode.getNodeName();
                // Each matching element loads a new statistics object. If the element appears more
                // than once, the last one replaces the earlier ones.
                if ((currentNodeName != null) && ("SERVER_IPS_CUSTOM_STATISTICS_CONFIGURATION_FILE".equals(currentNodeName)))
                {
                    String currentNodeValue = ICEXmlUtil.getNodeValue(currentNode);
                    // The option keeps the raw value, while loading uses the value after variable
                    // resolution.
                    MuseProxy.getOptions().put("SERVER_IPS_CUSTOM_STATISTICS_CONFIGURATION_FILE", currentNodeValue);
                    ServerIPsCustomStatistics serverIPsCustomStatistics = new ServerIPsCustomStatistics();
                    serverIPsCustomStatistics.load(ICEConfiguration.resolveVariables(currentNodeValue));
                    // The field is assigned only after load succeeds, so a failed load leaves the
                    // previous value in place.
                    museProxyStatistics.serverIPsStatistics = serverIPsCustomStatistics;
                }
            }
        }
    }
}
