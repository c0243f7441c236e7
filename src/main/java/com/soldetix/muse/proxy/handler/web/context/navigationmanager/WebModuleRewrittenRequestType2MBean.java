/*
 * Declares the JMX management view of a RewrittenRequestType2 web module. A static ModelMBeanInfo
 * describes nine attributes, eleven operations, no constructors and no notifications, and passes
 * null as the MBean-level descriptor. Each attribute's descriptor names its getter through
 * getMethod, and every getter it names also appears as an INFO operation with the same return
 * type. Only MAX_SUBSEQUENT_CLIENTS is marked writable, and its setMethod points to the one setter
 * operation, which takes a single int parameter. The abstract methods below, together with the
 * ones inherited from WebModuleMBean, are the calls that these descriptors and operation entries
 * name. The MAX_SUBSEQUENT_CLIENTS description text embeds the value of
 * Constants.getProperty("PRODUCT_NAME"), which is read once when the interface's static field is
 * initialised.
 */
package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.handler.web.context.WebModuleMBean;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * This is the management interface of the web module
 * of type <i>RewrittenRequestType2</i>.
 *
 */
public interface WebModuleRewrittenRequestType2MBean extends WebModuleMBean
{
       //JMX additions - begin

    public static ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport ("WebModuleRewrittenRequestType2",
                                      "It implements the actions specific for the RewrittenRequestType2 web module",
                                      new ModelMBeanAttributeInfo[]
                                      {
                                          new ModelMBeanAttributeInfo ("IDENTIFIER",
                                                                        "java.lang.String",
                                                                        "The identifier of this web module.",
                                                                        true, // isReadable
                                                                        false, // isWritable
                                                                        false, // isIs
                                                                        new DescriptorSupport (new String[] {
                                                                             ("name=IDENTIFIER"),
                                                                             ("descriptorType=attribute"),
                                                                             ("getMethod=getIdentifier")
                                                                        } )
                                                                       ),
                                          new ModelMBeanAttributeInfo ("DESCRIPTION",
                                                                        "java.lang.String",
                                                                        "The description of this web module.",
                                                                        true, // isReadable
                                                                        false, // isWritable
                                                                        false, // isIs
                                                                        new DescriptorSupport (new String[] {
                                                                             ("name=DESCRIPTION"),
                                                                             ("descriptorType=attribute"),
                                                                             ("getMethod=getDescription")
                                                                        } )
                                                                       ),
                                          new ModelMBeanAttributeInfo ("JAAS_CONTEXT",
                                                                        "java.lang.String",
                                                                        "The JAAS context to be used in the request "
                                                                        + "authentication process, by this particular web module.",
                                                                        true, // isReadable
                                                                        false, // isWritable
                                                                        false, // isIs
                                                                        new DescriptorSupport (new String[] {
                                                                             ("name=JAAS_CONTEXT"),
																			 ("descriptorType=attribute"),
																			 ("getMethod=getJAASContext")
                                                                        } )
                                                                       ),
                                          new ModelMBeanAttributeInfo ("JAAS_USER_GROUP",
                                                                        "java.lang.String",
                                                                        "The JAAS user group to be used in the request "
                                                                        + "authentication process.",
                                                                        true, // isReadable
                                                                        false, // isWritable
                                                                        false, // isIs
                                                                        new DescriptorSupport (new String[] {
                                                                             ("name=JAAS_USER_GROUP"),
																			 ("descriptorType=attribute"),
																			 ("getMethod=getJAASUserGroup")
                                                                        } )
                                                                       ),
                                          new ModelMBeanAttributeInfo ("DEFAULT_JAAS_USER_NAME",
                                                                        "java.lang.String",
                                                                        "The default JAAS user name to be used. In case no other "
                                                                        + "JAAS user name is specified by the request, this is the JAAS user "
                                                                        + "name that will be used in the authentication process.",
                                                                       true, // isReadable
                                                                        false, // isWritable
                                                                        false, // isIs
                                                                        new DescriptorSupport (new String[] {
                                                                             ("name=DEFAULT_JAAS_USER_NAME"),
																			 ("descriptorType=attribute"),
																			 ("getMethod=getDefaultJAASUserName")
                                                                        } )
                                                                       ),
                                          new ModelMBeanAttributeInfo ("DEFAULT_JAAS_USER_PASSWORD",
                                                                        "java.lang.String",
                                                                        "The default JAAS user password to be used. In case no other "
                                                                        + "JAAS user password is specified by the request, this is the "
                                                                        + "JAAS user password that will be used in the authentication process.",
                                                                        true, // isReadable
                                                                        false, // isWritable
                                                                        false, // isIs
                                                                        new DescriptorSupport (new String[] {
                                                                             ("name=DEFAULT_JAAS_USER_PASSWORD"),
																			 ("descriptorType=attribute"),
																			 ("getMethod=getDefaultJAASUserPassword")
                                                                        } )
                                                                       ),
                                          new ModelMBeanAttributeInfo ("FILTERS_CONFIGURATION_FILE",
                                                                        "java.lang.String",
                                                                        "The path of the configuration file that defines settings with "
                                                                        + "regard to the filters behavior.",
                                                                        true, // isReadable
                                                                        false, // isWritable
                                                                        false, // isIs
                                                                        new DescriptorSupport (new String[] {
                                                                             ("name=FILTERS_CONFIGURATION_FILE"),
																			 ("descriptorType=attribute"),
																			 ("getMethod=getFiltersConfigurationFile")
                                                                        } )
                                                                       ),
                                          new ModelMBeanAttributeInfo ("NAVIGATION_SESSION_CONFIGURATION_FILE",
                                                                        "java.lang.String",
                                                                        "The path of the configuration file that defines "
                                                                        + "settings with regard to the navigation sessions behavior.",
                                                                        true, // isReadable
                                                                        false, // isWritable
                                                                        false, // isIs
  																		new DescriptorSupport (new String[] {
                                                                             ("name=NAVIGATION_SESSION_CONFIGURATION_FILE"),
																			 ("descriptorType=attribute"),
																			 ("getMethod=getNavigationSessionConfigurationFile")
                                                                        } )
                                                                      ),
                                          new ModelMBeanAttributeInfo ("MAX_SUBSEQUENT_CLIENTS",
                                                                        "int",
                                                                        "The maximum number of clients allowed to navigate on Type 2 "
                                                                        + "links generated by another client. This element can have only "
                                                                        + "integer values greater or equal to -1. Depending on its values "
                                                                        + "the " + Constants.getProperty ("PRODUCT_NAME") + " has the "
                                                                        + "following behavior: -1 (any number of clients are allowed to navigate on Type "
                                                                        + "2 links generated by another client), 0 (no client is allowed to "
                                                                        + "navigate on Type 2 links generated by another client),  "
                                                                        + "other value greater than 0 (that integer represents the maximum "
                                                                        + "number of clients allowed to navigate on Type 2 links generated "
                                                                        + "by another client).",
                                                                        true, // isReadable
                                                                        true, // isWritable
                                                                        false, // isIs
                                                                        new DescriptorSupport (new String[] {
                                                                             ("name=MAX_SUBSEQUENT_CLIENTS"),
																			 ("descriptorType=attribute"),
																			 ("getMethod=getMaxSubsequentClients"),
																			 ("setMethod=setMaxSubsequentClients")
                                                                        } )
                                                                       )
                                      },
                                      new ModelMBeanConstructorInfo[]
                                       {
                                       },
                                      new ModelMBeanOperationInfo[]
                                       {
                                          new ModelMBeanOperationInfo ("saveToDisk",
                                                                        "Saves the current web module configuration to the disk.",
                                                                        null, //signature
                                                                        "void", //return type
	                                                                    MBeanOperationInfo.INFO),
                                          new ModelMBeanOperationInfo ("getIdentifier",
                                                                        "Retrieves the name of this web module.",
                                                                        null, //signature
                                                                        "java.lang.String", //return type
                                                                        MBeanOperationInfo.INFO),
                                          new ModelMBeanOperationInfo ("getDescription",
                                                                        "Retrieves the description of this web module.",
                                                                        null, //signature
                                                                        "java.lang.String", //return type
                                                                        MBeanOperationInfo.INFO),
                                          new ModelMBeanOperationInfo ("getJAASContext",
                                                                        "Retrieves the JAAS context to be used in the request "
                                                                        + "authentication process, by this particular web module.",
                                                                        null, //signature
                                                                        "java.lang.String", //return type
                                                                        MBeanOperationInfo.INFO),
                                          new ModelMBeanOperationInfo ("getJAASUserGroup",
                                                                        "Retrieves the JAAS user group to be used in the request "
                                                                        + "authentication process.",
                                                                        null, //signature
                                                                        "java.lang.String", //return type
                                                                        MBeanOperationInfo.INFO),
                                          new ModelMBeanOperationInfo ("getDefaultJAASUserName",
                                                                        "Retrieves the default JAAS user name to be used. In case no other "
                                                                        + "JAAS user name is specified by the request, this is the JAAS user "
                                                                        + "name that will be used in the authentication process.",
                                                                        null, //signature
                                                                        "java.lang.String", //return type
                                                                        MBeanOperationInfo.INFO),
                                          new ModelMBeanOperationInfo ("getDefaultJAASUserPassword",
                                                                        "Retrieves the default JAAS user password to be used. In case no other "
                                                                        + "JAAS user password is specified by the request, this is the "
                                                                        + "JAAS user password that will be used in the authentication process.",
                                                                        null, //signature
                                                                        "java.lang.String", //return type
                                                                        MBeanOperationInfo.INFO),
                                          new ModelMBeanOperationInfo ("getFiltersConfigurationFile",
                                                                        "Retrieves the path of the configuration file that defines settings with "
                                                                        + "regard to the filters behavior.",
                                                                        null, //signature
                                                                        "java.lang.String", //return type
                                                                        MBeanOperationInfo.INFO),
                                          new ModelMBeanOperationInfo ("getNavigationSessionConfigurationFile",
                                                                       "Retrieves the path of the configuration file that defines "
                                                                       + "settings with regard to the navigation sessions behavior.",
                                                                        null, //signature
                                                                        "java.lang.String", //return type
                                                                        MBeanOperationInfo.INFO),
                                          new ModelMBeanOperationInfo ("getMaxSubsequentClients",
                                                                       "Retrieves the maximum number of clients allowed to navigate on type 2 "
                                                                       + "links generated by another client.",
                                                                        null, //signature
                                                                        "int", //return type
                                                                        MBeanOperationInfo.INFO),
                                          new ModelMBeanOperationInfo ("setMaxSubsequentClients",
                                                                       "Specifies the maximum number of clients allowed to navigate on type 2 "
                                                                       + "links generated by another client.",
                                          						       new MBeanParameterInfo[]
                                     									{
                                          									new MBeanParameterInfo ("maxSubsequentClients", "int",
                                           									               "The maximum number of clients allowed to navigate on type 2 "
                                           									               + "links generated by another client.")
                                          								},
                                                                        "void", //return type
                                                                        MBeanOperationInfo.INFO)
                                      },
                                      new ModelMBeanNotificationInfo[]
                                       {
                                       },
                                      null);

	/**
	 * Backs the read-only JAAS_CONTEXT attribute, whose descriptor names this exact method through
	 * getMethod=getJAASContext. It is also listed as an INFO operation with no parameters that
	 * returns java.lang.String, so the attribute name and this method name must stay in step with
	 * those strings.
	 */
	public String getJAASContext ();
	/**
	 * Backs the read-only JAAS_USER_GROUP attribute through getMethod=getJAASUserGroup, and is
	 * listed as a parameterless INFO operation returning java.lang.String. Renaming it requires
	 * changing both string entries in mBeanInfo.
	 */
	public String getJAASUserGroup ();
	/**
	 * Backs the read-only DEFAULT_JAAS_USER_NAME attribute. Its description calls this the
	 * fallback user name used for authentication when the request gives none. The descriptor entry
	 * getMethod=getDefaultJAASUserName and the matching operation entry must keep this spelling.
	 */
	public String getDefaultJAASUserName ();
	/**
	 * Backs DEFAULT_JAAS_USER_PASSWORD, which is marked readable and not writable, so the value is
	 * exposed through JMX as a plain java.lang.String. The descriptor reaches it through
	 * getMethod=getDefaultJAASUserPassword, and it is also listed as a parameterless INFO
	 * operation.
	 */
	public String getDefaultJAASUserPassword ();
	/**
	 * Backs the read-only FILTERS_CONFIGURATION_FILE attribute, described as the path of the
	 * filters configuration file. It is reached through getMethod=getFiltersConfigurationFile and
	 * a parameterless operation of the same name returning java.lang.String.
	 */
	public String getFiltersConfigurationFile ();
    /**
     * Backs the read-only NAVIGATION_SESSION_CONFIGURATION_FILE attribute through
     * getMethod=getNavigationSessionConfigurationFile. The attribute name is singular "SESSION",
     * while the descriptions speak of navigation sessions, so the exact strings matter when this
     * method is renamed.
     */
    public String getNavigationSessionConfigurationFile ();
	/**
	 * Backs MAX_SUBSEQUENT_CLIENTS, the only attribute declared with type "int" and the only
	 * writable one. Per its description, -1 lets any number of other clients follow Type 2 links
	 * created by a client, 0 lets none, and a positive n allows at most n. For example, 3 allows
	 * three other clients.
	 */
	public int getMaxSubsequentClients ();
	/**
	 * Named by setMethod=setMaxSubsequentClients and listed as the one operation with a signature:
	 * a single MBeanParameterInfo "maxSubsequentClients" of type int, returning void. The
	 * interface declares no range check, and the description gives -1 as the lowest meaningful
	 * value.
	 */
	public void setMaxSubsequentClients (int maxSubsequentClients);

} // end WebModuleRewrittenRequestType2MBean
