/*
 * Holds the preferences of one proxy filter and writes edited values back into that filter's XML
 * configuration file. createFilterPrefs picks the subclass by filter name. saveToDisk replaces the
 * text of each top-level element under ICE-CONFIG that has a non-empty raw value. registerMBean
 * exposes the two known subclasses over JMX.
 */
package com.soldetix.muse.proxy.filter.prefs;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.jmx.NavigationPrefsMBean;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FilterPrefs extends Prefs
{
    private String filterName = "";

    /**
     * Constructs an instance of a FilterPrefs object that is already set to reading from & writing to the filter configuration file.
     *
     * @param filterName the name of the filter
     */
    static public FilterPrefs createFilterPrefs(String filterName) {
        // A null name yields a plain FilterPrefs whose name stays the empty default, so
        // registerMBean returns at once for it.
        FilterPrefs fp = null;

        if (filterName == null) {
            fp = new FilterPrefs();
        } else if (filterName.equals("Navigation")) {
            fp = new NavigationPrefs();
            fp.setFilterName(filterName);
        } else if (filterName.equals("MuseProxyAuthenticationToken")) {
            fp = new MuseProxyAuthenticationTokenPrefs();
            fp.setFilterName(filterName);
        } else {
            fp = new FilterPrefs();
            fp.setFilterName(filterName);
        }

        return fp;
    }

    public String getFilterName() {
        return this.filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    /**
     * Save the current values back to the disk.
     *
     */
    public void saveToDisk() {
        // With no configured file, the call returns without writing anything.
        String configurationFile = MuseProxy.getFilterManager().getConfigFile(filterName);

        if (configurationFile == null || configurationFile.length() == 0) {
            return;
        }

        Document document = null;
        BufferedInputStream bufferedInputStream = null;

        // A parse or read failure is logged and aborts the save. The finally block closes the
        // stream on every path, and a failure to close is only logged at debug level.
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(configurationFile));
            document = ICEXmlUtil.createXmlDocument(bufferedInputStream, false);
        } catch (SAXException e) {
            MuseProxy.log(ICELog.ERROR, getClass().getName(), "Could not load configuration file " + configurationFile + ": " + e.getMessage());
            return;
        } catch (IOException e) {
            MuseProxy.log(ICELog.ERROR, getClass().getName(), "Could not load configuration file " + configurationFile + ": " + e.getMessage());
            return;
        } finally {
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    MuseProxy.log(ICELog.DEBUG, getClass().getName(), "Could not close " + configurationFile + ": " + e.getMessage());
                }
            }
        }

        if (document == null)
            return;

        Element iceConfig = ICEXmlUtil.getElementByTagName(document, "ICE-CONFIG", 0);

        NodeList childs = iceConfig.getChildNodes();

        // Only element children of ICE-CONFIG are considered; text and comment nodes are skipped,
        // and nested elements are not visited.
        for (int i = 0; i < childs.getLength(); i++) {
            Node node = childs.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;

            String nodeName = node.getNodeName();

            // A missing or empty raw value keeps the element's current text, so an empty value is
            // never written through this method.
            String newValue = getRawString(nodeName);
            if (newValue == null || newValue.length() == 0)
                continue;

            // The child list is live, so children are removed from the end to keep the remaining
            // indexes stable and no old content survives next to the new text.
            NodeList values = node.getChildNodes();
            for (int j = values.getLength() - 1; j >= 0; j--) {
                node.removeChild(values.item(j));
            }

            // The element ends with a single text node holding the new value; for example,
            // <PORT>80</PORT> with a raw value of 8080 becomes <PORT>8080</PORT>.
            node.appendChild(document.createTextNode(newValue));
        }//end for

        // The serialized document is passed to MuseProxyServerUtils.twoStageSaveToDisk with the
        // TEMPORARY_DIRECTORY option as its second argument; only a true result is logged, and a
        // false one passes silently.
        boolean saved = MuseProxyServerUtils.twoStageSaveToDisk(new File(configurationFile),
                                                                new File(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY")),
                                                                ICEXmlUtil.documentToString(document, false));
        if (saved)
            MuseProxy.log(ICELog.NOTICE, getClass().getName(), "FilterPrefs file \"" + configurationFile + "\" was successfully saved.");
    }

    /**
     * Register the MBean.
     *
     * @param mbeanServer the MBeanServer
     *
     * @throws Exception if something goes wrong
     */
    public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception {
        // Only the Navigation and MuseProxyAuthenticationToken names register an MBean, each with
        // its own MBeanInfo; an empty name or any other name registers nothing.
        if (filterName == null || filterName.length() == 0)
            return;

        if (filterName.equals("Navigation")) {
            // The object name is rootObjectName with ",   name=" and the filter name appended.
            ProxyMBeanUtil.registerModelMBean(mbeanServer, NavigationPrefsMBean.mBeanInfo, this, rootObjectName +
                                              ",   name=" + filterName);
            MuseProxy.log(ICELog.NOTICE, getClass().getName(),
                          "Registered JMX monitoring for the \"" + filterName + "\" filter MBean.");
        } else if (filterName.equals("MuseProxyAuthenticationToken")) {
            ProxyMBeanUtil.registerModelMBean(mbeanServer, MuseProxyAuthenticationTokenPrefs.mBeanInfo, this, rootObjectName +
                                              ",   name=" + filterName);
            MuseProxy.log(ICELog.NOTICE, getClass().getName(),
                          "Registered JMX monitoring for the \"" + filterName + "\" filter MBean.");
        }
    }

}
