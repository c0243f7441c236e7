/*
 * Describes XmlFieldOrderValue to JavaBeans introspection: three string properties bound to
 * explicit getter and setter names, plus a bean descriptor whose details text repeats the action's
 * purpose. Both are built on first request and cached in fields for later calls.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class XmlFieldOrderValueBeanInfo extends SimpleBeanInfo{

    Class beanClass = XmlFieldOrderValue.class;

    private BeanDescriptor bd = null;
    PropertyDescriptor[] pds = null;
    
    public XmlFieldOrderValueBeanInfo(){
        super();
    }
   
    public PropertyDescriptor[] getPropertyDescriptors(){

        // The cached array is returned on later calls without rebuilding.
        if( pds != null ) return pds;
            
            try{
                PropertyDescriptor _xmlPathAtInstall = new PropertyDescriptor("xmlPathAtInstall",beanClass,"getXmlPathAtInstall","setXmlPathAtInstall");		
                PropertyDescriptor _unorderedFieldPath = new PropertyDescriptor("unorderedFieldPath",beanClass,"getUnorderedFieldPath","setUnorderedFieldPath");		
                PropertyDescriptor _orderPatternFieldPath = new PropertyDescriptor("orderPatternFieldPath",beanClass,"getOrderPatternFieldPath","setOrderPatternFieldPath");		
	   		
                pds = new PropertyDescriptor[]{ _xmlPathAtInstall, _unorderedFieldPath, _orderPatternFieldPath };
                
            }catch( IntrospectionException ex ){
                ex.printStackTrace( );
                // pds stays null on failure, so a later call tries again.
                return null;
            }
	
          return pds;
    }

   
	public BeanDescriptor getBeanDescriptor(){

            if( bd == null ) {
                bd = super.getBeanDescriptor( );
                // Falls back to a descriptor built from the bean class when the superclass
                // supplies none.
                if( bd == null ){
                    bd = new BeanDescriptor( beanClass );
                }
                // Set only when the descriptor is first created, so it is never reapplied to the
                // cached descriptor.
                bd.setValue( "details", "Order an xml field using another field as pattern." );
            }
		
            return bd;
	}

		
        
}
