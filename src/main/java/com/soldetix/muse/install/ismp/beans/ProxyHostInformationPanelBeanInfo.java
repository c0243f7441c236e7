/*
 * Bean metadata for ProxyHostInformationPanel. It declares six properties with their accessor
 * names and a details description, and hides the build-time hosts path and the baseline list from
 * the property editor.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ProxyHostInformationPanelBeanInfo extends SimpleBeanInfo{

    Class beanClass = ProxyHostInformationPanel.class;
    private BeanDescriptor bd = null;


    PropertyDescriptor[] pds = null;


    /**
     * Builds the descriptors once and caches them. If introspection fails it returns null and
     * leaves the cache empty, so the next call tries again.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        if ( pds != null ) return ( pds );
        try {
            PropertyDescriptor _title = new PropertyDescriptor( "title", beanClass, "getTitle", "setTitle");
            PropertyDescriptor _userRuleID = new PropertyDescriptor( "userRuleID", beanClass, "getUserRuleID", "setUserRuleID");
            PropertyDescriptor _pathToXMLDoc = new PropertyDescriptor( "pathToXMLDoc", beanClass, "getPathToXMLDoc", "setPathToXMLDoc");
            PropertyDescriptor _pathToMuseProxyXml = new PropertyDescriptor( "pathToMuseProxyXml", beanClass, "getPathToMuseProxyXml", "setPathToMuseProxyXml");
            PropertyDescriptor _hostsFileAtBuild = new PropertyDescriptor( "hostsFileAtBuild", beanClass, "getHostsFileAtBuild", "setHostsFileAtBuild");
            PropertyDescriptor _hostsAllowXmlEntries = new PropertyDescriptor( "hostsAllowXmlEntries", beanClass, "getHostsAllowXmlEntries", "setHostsAllowXmlEntries");

            pds = new PropertyDescriptor[] { _title, _userRuleID, _pathToXMLDoc, _pathToMuseProxyXml, _hostsFileAtBuild, _hostsAllowXmlEntries };

            // Hiding after the array is built still works, because the array holds these same
            // descriptor objects.
            _hostsFileAtBuild.setHidden( true );
            _hostsAllowXmlEntries.setHidden( true );

          return pds;
        }
        catch( IntrospectionException ex ) {
            ex.printStackTrace();
            return null;
        }
    }

    public BeanDescriptor getBeanDescriptor() {
        if( bd == null ) {
            // SimpleBeanInfo returns null here, so the fallback descriptor built for beanClass is
            // the one normally used.
            bd = super.getBeanDescriptor();
            if ( bd == null ) bd = new BeanDescriptor( beanClass );

             bd.setValue( "details",
                         "This is a custom wizard bean for editing values of allowed IPs in hosts files."
            );
        }
        return bd;
    }
}
