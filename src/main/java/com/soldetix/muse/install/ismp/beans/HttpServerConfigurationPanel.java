/*
 * Configuration panel bean for the proxy's HTTP server settings. It holds four editable
 * description strings for the server name, HTTP port, HTTPS toggle and HTTPS port editors. It
 * looks up the HTTP and Tomcat configurators from getCfgMng by their product keys on first use and
 * caches each one in a field. getProductConfigurator returns the HTTP configurator as this panel's
 * main configurator.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.HTTPConfigurator;
import com.soldetix.muse.install.configurations.ProductConfigurator;
import com.soldetix.muse.install.configurations.TomcatConfigurator;

public class HttpServerConfigurationPanel extends ConfigurationPanel {
    private String serverNameDescr = "Server Name";
    private String httpPortDescr = "HTTP Port";
    private String httpsDisableDescr = "HTTPS Disable";
    private String httpsPortDescr = "HTTPS Port";

    private HTTPConfigurator httpConfigurator = null;
    private TomcatConfigurator tomcatConfigurator = null;

    public HttpServerConfigurationPanel() {
        // Sets the inherited configurationName for this panel.
        configurationName = "Configure Proxy Server";
    }

    public String getHttpPortDescr() {
        return httpPortDescr;
    }

    public void setHttpPortDescr(String httpPortDescr) {
        this.httpPortDescr = httpPortDescr;
    }


    public String getHttpsDisableDescr() {
        return httpsDisableDescr;
    }

    public void setHttpsDisableDescr(String httpsDisableDescr) {
        this.httpsDisableDescr = httpsDisableDescr;
    }

    public String getHttpsPortDescr() {
        return httpsPortDescr;
    }

    public void setHttpsPortDescr(String httpsPortDescr) {
        this.httpsPortDescr = httpsPortDescr;
    }

    public String getServerNameDescr() {
        return serverNameDescr;
    }

    public void setServerNameDescr(String serverNameDescr) {
        this.serverNameDescr = serverNameDescr;
    }

    public HTTPConfigurator getHttpConfigurator() {
        if (httpConfigurator==null) {
            // If the lookup returns null, the field stays null and the next call looks it up
            // again.
            httpConfigurator = (HTTPConfigurator)getCfgMng().getProductConfigurator(HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
        }

        return httpConfigurator;
    }

    public TomcatConfigurator getTomcatConfigurator() {
        if (tomcatConfigurator==null) {
            // May remain null; the console form then skips the Tomcat updates in commitChanges.
            tomcatConfigurator = (TomcatConfigurator)getCfgMng().getProductConfigurator(TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
        }

        return tomcatConfigurator;
    }

    public ProductConfigurator getProductConfigurator() {
        return getHttpConfigurator();
    }
}
