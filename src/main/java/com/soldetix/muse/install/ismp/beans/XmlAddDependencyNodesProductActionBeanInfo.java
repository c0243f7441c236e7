/*
 * Describes XmlAddDependencyNodesProductAction to JavaBeans introspection through three explicitly
 * named properties, with a bean descriptor carrying a details text; both are built on first
 * request and cached.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class XmlAddDependencyNodesProductActionBeanInfo extends SimpleBeanInfo {

	Class beanClass = XmlAddDependencyNodesProductAction.class;

	private BeanDescriptor bd = null;
	PropertyDescriptor[] pds = null;
		
	public XmlAddDependencyNodesProductActionBeanInfo(){
		super();
	}
   
	public PropertyDescriptor[] getPropertyDescriptors(){
		// The cached array is returned as is on later calls.
		if( pds != null ) return pds;
	   	
		try{
			PropertyDescriptor _xmlPathAtInstall = new PropertyDescriptor("xmlPathAtInstall",beanClass,"getXmlPathAtInstall","setXmlPathAtInstall");		
			PropertyDescriptor _dependencyNodes = new PropertyDescriptor("dependencyNodes",beanClass,"getDependencyNodes","setDependencyNodes");		
			PropertyDescriptor _dependencyNodesValues = new PropertyDescriptor("dependencyNodesValues",beanClass,"getDependencyNodesValues","setDependencyNodesValues");	
			// Hidden because the action fills this property itself at build time from
			// getNodesValues.
			_dependencyNodesValues.setHidden(true);
			
			pds = new PropertyDescriptor[]{ _xmlPathAtInstall, _dependencyNodes, _dependencyNodesValues};	   		
		} catch( IntrospectionException ex ){
			ex.printStackTrace( );
			// pds stays null on failure, so the next call tries again.
			return null;
		}
		return pds;
	}

   
	public BeanDescriptor getBeanDescriptor(){
		if( bd == null ){
			bd = super.getBeanDescriptor( );
			// Falls back to a descriptor built from the bean class when the superclass supplies
			// none.
			if( bd == null ){
				bd = new BeanDescriptor( beanClass );
			}
			bd.setValue( "details", "Handled Factory users." );
		}
		return bd;
	}

		
}
