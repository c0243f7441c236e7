/*
 * Describes the ProxyStopAtUninstallPanel bean to JavaBeans introspection. It exposes the
 * description and pathToMuseProxyXml properties through their named accessors, and gives the bean
 * a descriptor that carries a details text. Both the property array and the descriptor are built
 * on the first request and then cached.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ProxyStopAtUninstallPanelBeanInfo extends SimpleBeanInfo
{
    private Class beanClass = ProxyStopAtUninstallPanel.class;
    private BeanDescriptor bd = null;
    PropertyDescriptor[] pds = null;

    public PropertyDescriptor[] getPropertyDescriptors()
    {
        // The cached array is returned directly. A failed build caches nothing, so a later call
        // retries.
        if (pds != null)
        {
            return (pds);
        }

        try
        {
            
            // Each constructor checks that the named getter and setter exist on the bean class. If
            // one is missing, an IntrospectionException sends control to the handler, and the
            // method returns null.
            PropertyDescriptor _description = new PropertyDescriptor("description", beanClass, "getDescription", "setDescription");
            PropertyDescriptor _pathToMuseProxyXml = new PropertyDescriptor("pathToMuseProxyXml", beanClass, "getPathToMuseProxyXml", "setPathToMuseProxyXml");
	    pds = new PropertyDescriptor[]
                    {

                                _description,
                                _pathToMuseProxyXml
                            };
            return (pds);
        }
        catch (IntrospectionException ex)
        {
            ex.printStackTrace();
        }

        return (null);
    }

    public BeanDescriptor getBeanDescriptor()
    {
        if (bd == null)
        {
            // When the superclass supplies no descriptor, one is made for the bean class, so the
            // details value can always be set.
            bd = super.getBeanDescriptor();
            if (bd == null)
            {
                bd = new BeanDescriptor(beanClass);
            }

            bd.setValue("details", "This is a custom wizard bean.");
        }
        return (bd);
    }
}
