package com.soldetix.muse.proxy.handler.web.context.services;

import com.soldetix.muse.proxy.handler.web.context.WebModuleMBean;

import javax.management.MBeanOperationInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * Interface defining the MBean methods of this web module.
 * 
 */
public interface WebModuleProxyInformationMBean extends WebModuleMBean {
  //general information about this web module
  /**
   * The ModelMBeanInfo describing this MBean's technical parameters.
   */
  public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
	  "WebModuleProxyInformation", //class
	  "It implements the actions specific for " + 
	  	"the 'ProxyInformation' web module", //description
	  new ModelMBeanAttributeInfo [] { //attributes
	      new ModelMBeanAttributeInfo("IDENTIFIER",
              "java.lang.String",
              "The identifier of this web module.",
              true, //isReadable
              false, //isWritable
              false, //isIs
              new DescriptorSupport(
            	  "name=IDENTIFIER",
                  "descriptorType=attribute",
                  "getMethod=getIdentifier")),
	      new ModelMBeanAttributeInfo("DESCRIPTION",
              "java.lang.String",
              "The description of this web module.",
              true, //isReadable
              false, //isWritable
              false, //isIs
              new DescriptorSupport(
                  "name=DESCRIPTION",
                  "descriptorType=attribute",
                  "getMethod=getDescription")),
          new ModelMBeanAttributeInfo("ROOT_PATH",
              "java.lang.String",
              "The root path associated with this web module. " + 
              	"It makes the web module aware of its URL.",
              true, //isReadable
              false, //isWritable
              false, //isIs
              new DescriptorSupport(
                  "name=ROOT_PATH",
                  "descriptorType=attribute",
                  "getMethod=getRootPath")),
          new ModelMBeanAttributeInfo("JAAS_CONTEXT",
              "java.lang.String",
              "The JAAS context to be used in the request " + 
              	"authentication process, by this particular web module.",
              true, //isReadable
              false, //isWritable
              false, //isIs
              new DescriptorSupport(
                  "name=JAAS_CONTEXT",
                  "descriptorType=attribute",
                  "getMethod=getJAASContext")),
          new ModelMBeanAttributeInfo("JAAS_USER_GROUP",
              "java.lang.String",
              "The JAAS user group to be used in the " +
              	"request authentication process.",
              true, //isReadable
              false, //isWritable
              false, //isIs
              new DescriptorSupport(
                  "name=JAAS_USER_GROUP",
                  "descriptorType=attribute",
                  "getMethod=getJAASUserGroup")),
          new ModelMBeanAttributeInfo("DEFAULT_JAAS_USER_NAME",
              "java.lang.String",
              "The default JAAS user name to be used. " + 
              	"In case no other JAAS user name is specified by the request, this is the " + 
              	"JAAS user name that will be used in the authentication process.",
              true, //isReadable
              false, //isWritable
              false, //isIs
              new DescriptorSupport(
                  "name=DEFAULT_JAAS_USER_NAME",
                  "descriptorType=attribute",
                  "getMethod=getDefaultJAASUserName")),
          new ModelMBeanAttributeInfo("DEFAULT_JAAS_USER_PASSWORD",
              "java.lang.String",
              "The default JAAS user password to be used. " +
              	"In case no other JAAS user password is specified by the request, " +
              	"this is the JAAS user password that will be used in the authentication process.",
              true, //isReadable
              false, //isWritable
              false, //isIs
              new DescriptorSupport(
                  "name=DEFAULT_JAAS_USER_PASSWORD",
                  "descriptorType=attribute",
                  "getMethod=getDefaultJAASUserPassword"))
	  },
	  new ModelMBeanConstructorInfo[0], //constructors
      new ModelMBeanOperationInfo[] { //operations
		new ModelMBeanOperationInfo("getIdentifier", //name
			"Retrieves the identifier of this web module.", //description
			null, //parameters
			"java.lang.String", //ret type
			MBeanOperationInfo.INFO), //impact
		new ModelMBeanOperationInfo("getDescription", //name
			"Retrieves the description of this web module.", //description
			null, //parameters
			"java.lang.String", //ret type
			MBeanOperationInfo.INFO), //impact
		new ModelMBeanOperationInfo("getRootPath", //name
			"Retrieves the path of this web module.", //description
			null, //parameters
			"java.lang.String", //ret type
			MBeanOperationInfo.INFO), //impact
		new ModelMBeanOperationInfo("getJAASContext", //name
			"Retrieves the JAAS context to be used in the request authentication process, " + 
				"by this particular web module.", //description
			null, //parameters
			"java.lang.String", //ret type
			MBeanOperationInfo.INFO), //impact
		new ModelMBeanOperationInfo("getJAASUserGroup", //name
			"Retrieves the JAAS user group to be used in the request authentication process.", //description
			null, //parameters
			"java.lang.String", //ret type
			MBeanOperationInfo.INFO), //impact
		new ModelMBeanOperationInfo("getDefaultJAASUserName", //name
			"Retrieves the default JAAS user name to be used. " + 
          		"In case no other JAAS user name is specified by the request, this is the " + 
          		"JAAS user name that will be used in the authentication process.", //description
			null, //parameters
			"java.lang.String", //ret type
			MBeanOperationInfo.INFO), //impact
		new ModelMBeanOperationInfo("getDefaultJAASUserPassword", //name
			"Retrieves the default JAAS user password to be used. " + 
          		"In case no other JAAS user password is specified by the request, this is the " + 
          		"JAAS user password that will be used in the authentication process."/*description*/,
			null, //parameters
			"java.lang.String", //ret type
			MBeanOperationInfo.INFO)/*impact*/
  	  },
      new ModelMBeanNotificationInfo[0], //event notifiers
      null // no MBean descriptor
  );
  
  //MBean service methods
  /**
   * Retrieves the root path associated with this web module.
   * It makes the web module aware of its URL.
   * @return the root path associated with this web module.
   */
  public String getRootPath();
  
  /**
   * Retrieves the JAAS context to be used in the request 
   * authentication process, by this particular web module.
   * @return the JAAS context to be used in the request 
   * authentication process, by this particular web module.
   */
  public String getJAASContext();
  
  /**
   * Retrieves the JAAS user group to be used in the request 
   * authentication process.
   * @return the JAAS user group to be used in the request 
   * authentication process.
   */
  public String getJAASUserGroup();
  
  /**
   * Retrieves the default JAAS user name to be used. 
   * In case no other JAAS user name is specified by the request, 
   * this is the JAAS user name that will be used in the authentication process.
   * @return the default JAAS user name.
   */
  public String getDefaultJAASUserName();
  
  /**
   * Retrieves the default JAAS user password to be used. 
   * In case no other JAAS user password is specified by the request, 
   * this is the JAAS user password that will be used in the authentication process.
   * @return the default JAAS user password.
   */
  public String getDefaultJAASUserPassword();
  
}
