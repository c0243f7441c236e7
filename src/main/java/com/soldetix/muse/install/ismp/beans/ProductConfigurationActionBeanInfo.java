/*
 * Describes ProductConfigurationAction's bean properties to the installer's builder. It declares
 * ten properties, each bound to explicitly named getter and setter methods. The six entry arrays
 * are hidden, so only productName, productConfigurationDocumentFileName, productContextPath and
 * keystoreNode are shown. The property array and the bean descriptor are each built on first
 * request and cached in fields.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ProductConfigurationActionBeanInfo extends SimpleBeanInfo {

    /**
     * Class the descriptors are built against; every getter and setter name below must exist on
     * it, or introspection fails.
     */
    Class beanClass = ProductConfigurationAction.class;

    private BeanDescriptor bd = null;
    PropertyDescriptor[] pds = null;

    public ProductConfigurationActionBeanInfo()
    {
        super();
    }

    /**
     * Returns the cached array after the first success. If any method name does not match, the
     * IntrospectionException is printed and null is returned; pds stays null, so the next call
     * tries again.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        if(pds != null) return pds;
        try {
            // productName
            PropertyDescriptor _productName = new PropertyDescriptor("productName",beanClass,"getProductName","setProductName");

            // productConfigurationDocumentFileName
            PropertyDescriptor _productConfigurationDocumentFileName = new PropertyDescriptor("productConfigurationDocumentFileName",beanClass,"getProductConfigurationDocumentFileName","setProductConfigurationDocumentFileName");

            // httpConfContextsXmlUserEntries
            PropertyDescriptor _httpConfContextsXmlUserEntries = new PropertyDescriptor("httpConfContextsXmlUserEntries",beanClass,"getHttpConfContextsXmlUserEntries","setHttpConfContextsXmlUserEntries");

            // tomcatServerXmlConnectorEntries
            PropertyDescriptor _tomcatServerXmlConnectorEntries = new PropertyDescriptor("tomcatServerXmlConnectorEntries",beanClass,"getTomcatServerXmlConnectorEntries","setTomcatServerXmlConnectorEntries");

            // tomcatServerXmlContextEntries
            PropertyDescriptor _tomcatServerXmlContextEntries = new PropertyDescriptor("tomcatServerXmlContextEntries",beanClass,"getTomcatServerXmlContextEntries","setTomcatServerXmlContextEntries");

            // keystoreUserEntries
            PropertyDescriptor _keystoreUserEntries = new PropertyDescriptor("keystoreUserEntries",beanClass,"getKeystoreUserEntries","setKeystoreUserEntries");
            
            // museJaasPolicyEntries
            PropertyDescriptor _museJaasPolicyEntries = new PropertyDescriptor("museJaasPolicyEntries",beanClass,"getMuseJaasPolicyEntries","setMuseJaasPolicyEntries");

            // tomcatJaasPolicyEntries
            PropertyDescriptor _tomcatJaasPolicyEntries = new PropertyDescriptor("tomcatJaasPolicyEntries",beanClass,"getTomcatJaasPolicyEntries","setTomcatJaasPolicyEntries");
            
            // productContextPath
            PropertyDescriptor _productContextPath = new PropertyDescriptor("productContextPath",beanClass,"getProductContextPath","setProductContextPath");
            
            // keystoreNode
            PropertyDescriptor _keystoreNode = new PropertyDescriptor("keystoreNode",beanClass,"getKeystoreNode","setKeystoreNode");

            // These six are the arrays build fills from the configuration files. Hiding them marks
            // them as not for direct editing in a property list.
            _httpConfContextsXmlUserEntries.setHidden( true );
            _tomcatServerXmlConnectorEntries.setHidden( true );
            _tomcatServerXmlContextEntries.setHidden( true );
            _keystoreUserEntries.setHidden( true );
            _museJaasPolicyEntries.setHidden( true );
            _tomcatJaasPolicyEntries.setHidden( true );

			// The order here is the order in which the properties are listed, with the four
			// visible ones first.
			pds = new PropertyDescriptor[] {
				_productName,
				_productConfigurationDocumentFileName,
				_productContextPath,
				_keystoreNode,
				_httpConfContextsXmlUserEntries,
				_tomcatServerXmlConnectorEntries,
				_tomcatServerXmlContextEntries,
				_keystoreUserEntries,
				_museJaasPolicyEntries,
				_tomcatJaasPolicyEntries,
            };
            return pds;
        }
        catch(IntrospectionException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * SimpleBeanInfo supplies no descriptor by default, so a BeanDescriptor for the action class
     * is created. Its "details" text is set once and cached.
     */
    public BeanDescriptor getBeanDescriptor() {
        if(bd == null) {
            bd = super.getBeanDescriptor();
	        if(bd == null) bd = new BeanDescriptor(beanClass);
	        bd.setValue("details", "Handles product configuration entries.");
        }
        return bd;
    }



}
