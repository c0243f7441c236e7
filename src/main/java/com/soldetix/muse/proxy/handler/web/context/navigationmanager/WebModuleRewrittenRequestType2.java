package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.filter.Filters;
import com.soldetix.muse.proxy.filter.prefs.FilterPrefs;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import java.util.List;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class is used for the RewrittenRequestType2 handling.
 */
public class WebModuleRewrittenRequestType2 extends WebModuleRewrittenRequest implements WebModuleRewrittenRequestType2MBean {
    /**
     * The default value for the maximum number of subsequent clients allowed to an already existing context session.
     */
    public static final int DEFAULT_MAX_SUBSEQUENT_CLIENTS = -1; // Indicates no limit.

    /**
     * The filters attached to this web module.
     */
    private Filters filters = new Filters(this);

    /**
     * The configuration of the navigation session used for NRSS.
     */
    private NavigationSessionConfiguration navigationSessionConfiguration = new NavigationSessionConfiguration(this);


    /**
     * Basic constructor.
     *
     * @param parentContext the context of the current web module.
     */
    public WebModuleRewrittenRequestType2(WebContext parentContext) {
        super(parentContext);
        setWebModuleLoaderXml(new WebModuleRewrittenRequestType2LoaderXml(this));
    }


    /**
     * Retrieves a reference to the filters attached to this web module.
     *
     * @return a reference to the filters attached to this web module.
     */
    public Filters getFilters() {
        return filters;
    }


    /**
     * Replacing the filters does not re-register any MBeans registered from the previous instance.
     */
    public void setFilters(Filters filters) {
        this.filters = filters;
    }


    public String getFiltersConfigurationFile() {
        // Throws if the filters were replaced with null.
        return filters.getFiltersConfiguration().getConfigurationPath();
    }


    /**
     * Retrieves a reference to the configuration that this web module uses for the NRSS session.
     *
     * @return a reference to the configuration that this web module uses for the NRSS session.
     */
    public NavigationSessionConfiguration getNavigationSessionConfiguration() {
        return navigationSessionConfiguration;
    }


    /**
     * Retrieves the path of the configuration that this web module uses for the NRSS session.
     *
     * @return the path of the configuration that this web module uses for the NRSS session.
     */
    public String getNavigationSessionConfigurationFile() {
        return navigationSessionConfiguration.getConfigurationFilePath();
    }


    /**
     * Retrieves the maximum number of subsequent clients allowed to an already existing context session.
     *
     * @return an integer value representing the maximum number of subsequent clients allowed to an already existing context session.
     */
    public int getMaxSubsequentClients() {
        // Read from the global options, so every web module of this type shares one value; -1
        // means no limit.
        return MuseProxy.getOptions().getInteger("MAX_SUBSEQUENT_CLIENTS");
    }


    /**
     * Specifies the maximum number of subsequent clients allowed to an already existing context session.
     *
     * @param maxSubsequentClients an integer value specifying the maximum number of subsequent clients allowed to an already existing context session.
     */
    public void setMaxSubsequentClients(int maxSubsequentClients) {
        // Do nothing if this value is the same.
        long currentValue = getMaxSubsequentClients();
        // Comparing before validating lets a value equal to the current one return early even if
        // it would fail validation.
        if (currentValue == maxSubsequentClients)
            return;

        // Validate the integer.
        if (maxSubsequentClients < -1) {
            // Values below -1 are rejected; -1 means no limit and 0 or more is a count.
            throw new RuntimeException("The input value defines an invalid integer value '" + maxSubsequentClients + "'. " +
                "Only values greater or equal to '-1' are allowed.");
        }

        // Stored as text in the global options, affecting all modules that read this key.
        MuseProxy.getOptions().putString("MAX_SUBSEQUENT_CLIENTS", "" + maxSubsequentClients);
    }


    /**
     * Clones this object.
     *
     * @return a copy of this object.
     */
    public Object clone() throws CloneNotSupportedException {
        // Create the object.
        WebModuleRewrittenRequestType2 webModule = (WebModuleRewrittenRequestType2) super.clone();

        // The copy shares the filters of this web module.
        webModule.setFilters(filters);

        // Only the filters are set explicitly; other fields follow super.clone, and the navigation
        // session configuration is not re-created here.
        return webModule;
    }


    /**
     * Registers the MBeans for Navigation Manager web modules of type RewrittenRequestType2 and its resources.
     *
     * @param server The MBeanServer to use when registering the entry.
     * @param prefix The prefix to use when registering the entry.
     * @exception Exception if registration fails.
     */
    public void registerMBean(MBeanServer server, String prefix) throws Exception {
        // Register the web module itself.
        ProxyMBeanUtil.registerModelMBean(server, WebModuleRewrittenRequestType2MBean.mBeanInfo, this, prefix + ",name=" + getIdentifier());

        // Register the web module filters configuration, navigation session configuration, and filters.
        filters.getFiltersConfiguration().registerMBean(server, prefix + ",name=" + getIdentifier());
        // Filters configuration and navigation session configuration share the module's name in
        // their prefix; the classes they register decide the final names.
        navigationSessionConfiguration.registerMBean(server, prefix + ",name=" + getIdentifier());

        Prefs currentFilterPrefs = null;

        // Uses the proxy-wide enabled filter list, so each module registers the prefs of every
        // enabled filter under its own name.
        List<FilterFactory> lastEnabledFilters = MuseProxy.getFilterManager().getEnabledFilters();

        for (FilterFactory currentEnabledFilterFactory : lastEnabledFilters) {
            // Get its Prefs, if any.
            currentFilterPrefs = currentEnabledFilterFactory.getPrefs();

            // Filters without prefs have nothing to register.
            if (currentFilterPrefs == null) {
                continue;
            }

            // Try to see if we have FilterPrefs that need to be registered with the MBean Server.
            try {
                // Only FilterPrefs can register an MBean; other Prefs types fail the cast and are
                // skipped by the catch below.
                FilterPrefs filterPrefs = (FilterPrefs) currentFilterPrefs;

                filterPrefs.registerMBean(server, prefix + ",name=" + getIdentifier() + ",  type=FiltersPreferences");
            } catch (ClassCastException e) {
                // Otherwise, just ignore it.
            }
        }

        MuseProxy.log(ICELog.NOTICE, this, "Registered JMX monitoring for the \"" + getIdentifier() + "\" Web Module MBean.");
    }


    protected void updateDocumentForSaveToDiskAction(Document configurationDocument, Element parametersElement) {
        super.updateDocumentForSaveToDiskAction(configurationDocument, parametersElement);

        // MAX_SUBSEQUENT_CLIENTS.
        Element maximumNumberOfClientsElement = ICEXmlUtil.getElementByTagName(parametersElement, "MAX_SUBSEQUENT_CLIENTS", 0);

        // If the element is absent from the document nothing is written, so the value is saved
        // only where the file already has the tag.
        if (maximumNumberOfClientsElement != null) {
            // Remove its children; the node list is live, so it shrinks with each removal.
            NodeList values = maximumNumberOfClientsElement.getChildNodes();
            // The child list is live, so always removing item 0 empties it; indexing forward would
            // skip nodes.
            while (values.getLength() > 0) {
                maximumNumberOfClientsElement.removeChild(values.item(0));
            }

            // And regenerate it.
            maximumNumberOfClientsElement.appendChild(configurationDocument.createTextNode("" + getMaxSubsequentClients()));
        }
    }

}
