/*
 * Describes, for JMX, the management interface of an application-type web module. A single shared
 * ModelMBeanInfo constant lists the module's attributes and operations, with empty constructor and
 * notification sets, and the interface declares the matching accessors. Each attribute descriptor
 * names a getMethod, and each writable one also a setMethod. Each of those names reappears as an
 * operation in the same info, and most of them also as a method declared here, so the three places
 * must stay in step. Nine attributes are read-only; the other nine, covering the session timeout
 * alert window, the next proxy and client session deletion on logout, are read-write.
 */
package com.soldetix.muse.proxy.handler.web.context.application;

import com.soldetix.muse.proxy.handler.web.context.WebModuleMBean;

import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * JMX interface that contains additional  operations implemented for 
 * application type web modules.
 *
 */

public interface WebModuleApplicationMBean extends WebModuleMBean 
{
  
  /**
   * Interface fields are implicitly public, static and final, so this metadata is built once, when
   * the interface is initialized, and every implementer shares it. ModelMBeanAttributeInfo throws
   * unless each descriptor's name equals the attribute name and its descriptorType is attribute.
   * Such a throw inside this initializer surfaces as ExceptionInInitializerError on first use of
   * the field. A null operation signature counts as no parameters. The trailing null is taken as
   * the MBean-level descriptor, for which ModelMBeanInfoSupport builds a default.
   */
  public static ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
             "WebModuleApplication",
             "It implements the actions specific for the Application web module",
              

             //_attributeInfos
             new ModelMBeanAttributeInfo[]
             {
                new ModelMBeanAttributeInfo("IDENTIFIER",    
                                "java.lang.String",       
                                "The identifier of this web module.",  
                                true,         // isReadable              
                                false,        // isWritable               
                                false,        // isIs ("is" methods needed)               
                                new DescriptorSupport(new String[]
                                {
                                  ("name=IDENTIFIER"),         
                                  ("descriptorType=attribute"),         
                                  ("getMethod=getIdentifier")             
                                })  
                ),
                new ModelMBeanAttributeInfo("DESCRIPTION",    
                                "java.lang.String",       
                                "The description of this web module.",  
                                true,         // isReadable              
                                false,        // isWritable               
                                false,        // isIs ("is" methods needed)               
                                new DescriptorSupport(new String[]
                                {
                                  ("name=DESCRIPTION"),         
                                  ("descriptorType=attribute"),         
                                  ("getMethod=getDescription")             
                                })  
                ),
		new ModelMBeanAttributeInfo("ROOT_PATH",    
                                "java.lang.String",       
                                "The root path associated with this web module. "+
                                "It makes the web module aware of its URL.",  
                                true,         // isReadable              
                                false,        // isWritable               
                                false,        // isIs ("is" methods needed)               
                                new DescriptorSupport(new String[]
                                {
                                  ("name=ROOT_PATH"),         
                                  ("descriptorType=attribute"),         
                                  ("getMethod=getRootPath")             
                                })  
                ),
                new ModelMBeanAttributeInfo("INDEX_PAGE_RELATIVE_PATH",    
                                "java.lang.String",       
                                "The start index page that is served to the user "+
                                "when the root of the application is accessed.",  
                                true,         // isReadable              
                                false,        // isWritable               
                                false,        // isIs ("is" methods needed)               
                                new DescriptorSupport(new String[]
                                {
                                  ("name=INDEX_PAGE_RELATIVE_PATH"),         
                                  ("descriptorType=attribute"),         
                                  ("getMethod=getIndexPageRelativePath")             
				})  
                ),
               
                new ModelMBeanAttributeInfo("LOGOUT_PAGE_RELATIVE_PATH",    
                                "java.lang.String",       
                                "The logout page that is served to the user "+
                                "after the logout action is run.",  
                                true,         // isReadable              
                                false,        // isWritable               
                                false,        // isIs ("is" methods needed)               
                                new DescriptorSupport(new String[]
                                {
                                  ("name=LOGOUT_PAGE_RELATIVE_PATH"),         
                                  ("descriptorType=attribute"),         
                                  ("getMethod=getLogoutPageRelativePath")             
                                })  
                ),
                new ModelMBeanAttributeInfo("REQUEST_AUTHENTICATION_MANAGER_CLASS",    
                                "java.lang.String",       
                                 "The fully qualified java class name which is used for implementing"+
                                 " the manager that is managing the authentication to Application web module.",
                                 
                                true,         // isReadable              
                                false,        // isWritable               
                                false,        // isIs ("is" methods needed)               
                                new DescriptorSupport(new String[]
                                {
                                  ("name=REQUEST_AUTHENTICATION_MANAGER_CLASS"),         
                                  ("descriptorType=attribute"),         
                                  ("getMethod=getRequestAuthenticationManagerClass")             
                                })  
                ),

                new ModelMBeanAttributeInfo("REQUEST_SOURCE_MANAGER_CLASS",    
                                "java.lang.String",       
                                 "The fully qualified java class name which is used for implementing the manager that is managing"+
                                 " the source requests from Application web module.",
                                  
                                true,         // isReadable              
                                false,        // isWritable               
                                false,        // isIs ("is" methods needed)               
                                new DescriptorSupport(new String[]
                                {
                                  ("name=REQUEST_SOURCE_MANAGER_CLASS"),         
                                  ("descriptorType=attribute"),         
                                  ("getMethod=getRequestSourceManagerClass")             
				})  
                ),




                new ModelMBeanAttributeInfo("DATA_MODULES_HANDLER_CLASS",    
                                "java.lang.String",       
                                "The fully qualified java class name which is used for implementing the handler"+
                                " that is loading information regarding the Data Modules representation.",
                                  
                                true,         // isReadable              
                                false,        // isWritable               
                                false,        // isIs ("is" methods needed)               
                                new DescriptorSupport(new String[]
                                {
                                  ("name=DATA_MODULES_HANDLER_CLASS"),         
                                  ("descriptorType=attribute"),         
                                  ("getMethod=getDataModulesHandlerClass")             
                                })  
                ),

                new ModelMBeanAttributeInfo("DATA_MODULES_HANDLER_CLASS_CONFIGURATION_FILE",    
                                "java.lang.String",       
                                "The full path of the configuration file of the handler"+
                                " that is loading information regarding the Data Modules representation.",
                                  
                                true,         // isReadable              
                                false,        // isWritable               
                                false,        // isIs ("is" methods needed)               
                                new DescriptorSupport(new String[]
                                {
                                  ("name=DATA_MODULES_HANDLER_CLASS_CONFIGURATION_FILE"),         
                                  ("descriptorType=attribute"),         
                                  ("getMethod=getDataModulesHandlerClassConfigurationFile")             
				})  
                ),
                
                

                new ModelMBeanAttributeInfo("AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION",    
                                "long",       
                                "The period of time, in milliseconds, before the session expiration,"+
                                " when the session timeout alert window pop-up will appear.",
                                  
                                true,         // isReadable              
                                true,        // isWritable               
                                false,        // isIs ("is" methods needed)               
                                new DescriptorSupport(new String[]
                                {
                                  ("name=AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION"),         
                                  ("descriptorType=attribute"),         
                                  ("getMethod=getAuthenticationTimeoutAlertWindowDuration"),             
                                  ("setMethod=setAuthenticationTimeoutAlertWindowDuration") 
                                })  
                ),

                new ModelMBeanAttributeInfo("AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE",    
                                "java.lang.String",       
                                "Specifies the type of the session timeout alert window pop-up. This attribute can have only"+
                                " one of the following values: INTERNAL_JAVASCRIPT_WINDOW (Specifies that will be opened an internal javascript window), "+
                                "BROWSER_WINDOW (Specifies that will be opened a browser window) and BOTH (Specifies that will be "+
                                "opened an internal javascript window and a browser window).",
                                  
                                true,         // isReadable              
                                true,        // isWritable               
                                false,        // isIs ("is" methods needed)               
                                new DescriptorSupport(new String[]
                                {
                                  ("name=AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE"),         
                                  ("descriptorType=attribute"),         
                                  ("getMethod=getAuthenticationTimeoutAlertWindowType"),             
                                  ("setMethod=setAuthenticationTimeoutAlertWindowType") 
                                })  
                ),
                new ModelMBeanAttributeInfo("PROXY_HOST",   
                                "java.lang.String",   
                                "Next proxy host name or IP address (for HTTP and HTTPS).", 
                                true,          // isReadable 
                                true,         // isWritable       
                                false,         // isIs ("is" methods needed)      
                                new DescriptorSupport(new String[]
                                {  
                                   ("name=PROXY_HOST"),// (mandatory)   
                                   ("descriptorType=attribute"),// (mandatory)
                                   ("getMethod=getProxyHost"),// getMethod     
                                   ("setMethod=setProxyHost")// setMethod     
                                })   
                ),
                new ModelMBeanAttributeInfo("PROXY_PORT",   
                                "int",   
                                "Next proxy port number (for HTTP and HTTPS).", 
                                true,          // isReadable 
                                true,         // isWritable       
                                false,         // isIs ("is" methods needed)      
                                new DescriptorSupport(new String[]
                                {  
                                   ("name=PROXY_PORT"),// (mandatory)   
                                   ("descriptorType=attribute"),// (mandatory)
                                   ("getMethod=getProxyPort"),// getMethod     
                                   ("setMethod=setProxyPort")// setMethod     
                                })   
                ),
                new ModelMBeanAttributeInfo("PROXY_PAC",   
                                "java.lang.String",   
                                "Proxy AutoConfiguration file.", 
                                true,          // isReadable 
                                true,         // isWritable       
                                false,         // isIs ("is" methods needed)      
                                new DescriptorSupport(new String[]
                                {  
                                   ("name=PROXY_PAC"),// (mandatory)   
                                   ("descriptorType=attribute"),// (mandatory)
                                   ("getMethod=getProxyPac"),// getMethod     
                                   ("setMethod=setProxyPac")// setMethod     
                                })   
                ),
                new ModelMBeanAttributeInfo("PROXY_AUTHORIZATION_USER_NAME",   
                                "java.lang.String",   
                                "User name to authenticate to next proxy.", 
                                true,          // isReadable 
                                true,         // isWritable       
                                false,         // isIs ("is" methods needed)      
                                new DescriptorSupport(new String[]
                                {  
                                   ("name=PROXY_AUTHORIZATION_USER_NAME"),// (mandatory)   
                                   ("descriptorType=attribute"),// (mandatory)
                                   ("getMethod=getProxyAuthorizationUserName"),// getMethod     
                                   ("setMethod=setProxyAuthorizationUserName")// setMethod     
                                })   
                ),
                new ModelMBeanAttributeInfo("PROXY_AUTHORIZATION_USER_PASSWORD",   
                                "java.lang.String",   
                                "User password to authenticate to next proxy.", 
                                true,          // isReadable 
                                true,          // isWritable       
                                false,         // isIs ("is" methods needed)      
                                new DescriptorSupport(new String[]
                                {  
                                   ("name=PROXY_AUTHORIZATION_USER_PASSWORD"),// (mandatory)   
                                   ("descriptorType=attribute"),// (mandatory)
                                   ("getMethod=getProxyAuthorizationUserPassword"),// getMethod     
                                   ("setMethod=setProxyAuthorizationUserPassword")// setMethod     
                                })   
                ),
                new ModelMBeanAttributeInfo("PROXY_AUTHORIZATION_SCHEME",   
                                "java.lang.String",   
                                "Authorization scheme used to authenticate to next proxy. "+
                                "The supported schemes are \"Basic\" and \"Digest\". The default value if not specified "+
                                "otherwise is \"Basic\". It is needed if the target site service must be accessed through "+
                                "a proxy and that proxy allows access using Proxy Authorization.", 
                                true,          // isReadable 
                                true,          // isWritable       
                                false,         // isIs ("is" methods needed)      
                                new DescriptorSupport(new String[]
                                {  
                                   ("name=PROXY_AUTHORIZATION_SCHEME"),// (mandatory)   
                                   ("descriptorType=attribute"),// (mandatory)
                                   ("getMethod=getProxyAuthorizationScheme"),// getMethod     
                                   ("setMethod=setProxyAuthorizationScheme")// setMethod     
                                })   
                ),
                new ModelMBeanAttributeInfo("DELETE_CLIENT_SESSION_ON_LOGOUT",   
                                "boolean",   
                                "Flag that tells the system whether the Client Session must be deleted "+
                                "after a successful 'logout' action. " +
                                "If this field is missing, the default value used will be 'false' meaning that the "+
                                "Client Session will not be deleted after a successful 'logout' action.", 
                                true,          // isReadable 
                                true,          // isWritable       
                                false,         // isIs ("is" methods needed)      
                                new DescriptorSupport(new String[]
                                {  
                                   ("name=DELETE_CLIENT_SESSION_ON_LOGOUT"),// (mandatory)   
                                   ("descriptorType=attribute"),// (mandatory)
                                   ("getMethod=getDeleteClientSessionOnLogout"),// getMethod     
                                   ("setMethod=setDeleteClientSessionOnLogout")// setMethod     
                                })   
                ),
                
             },

             //_constructorInfos
             new ModelMBeanConstructorInfo[]{},
             
             //operations         
             new ModelMBeanOperationInfo[] 
             {		
		new ModelMBeanOperationInfo(
                       "getIdentifier",	
                       "Retrieves the name of this web module.",
                       null,
                       "java.lang.String",
                       ModelMBeanOperationInfo.INFO	
		),
                new ModelMBeanOperationInfo(
                       "getDescription",	
                       "Retrieves the description of this web module.",
                       null,
                       "java.lang.String",
                       ModelMBeanOperationInfo.INFO	
                ),
		new ModelMBeanOperationInfo(
                       "getRootPath",	
                       "Retrieves the path of this web module.",
                       null,
                       "java.lang.String",
                       ModelMBeanOperationInfo.INFO	
		),
                new ModelMBeanOperationInfo(
                       "getIndexPageRelativePath",	
                       "Retrieves the start index page that is served to "+
                       "the user when the root of the application is accessed.",
                       null,
                       "java.lang.String",
                       ModelMBeanOperationInfo.INFO	
		),
                
                new ModelMBeanOperationInfo(
                       "getLogoutPageRelativePath",	
                       "Retrieves the logout page that is served to "+
                       "the user after the logout action is run.",
                       null,
                       "java.lang.String",
                       ModelMBeanOperationInfo.INFO	
                ),
                new ModelMBeanOperationInfo(
                "getRequestAuthenticationManagerClass",	
                "Retrieves the fully qualified java class name which is used for implementing"+
                " the authentication manager for Application web module.",
                null,
                "java.lang.String",
                ModelMBeanOperationInfo.INFO	
                ),
                new ModelMBeanOperationInfo(
                "getRequestSourceManagerClass",	
                "Retrieves the fully qualified java class name which is used for implementing the manager that is managing"+
                " the source requests from Application web module.",
                 
                null,
                "java.lang.String",
                ModelMBeanOperationInfo.INFO	
                ),
                new ModelMBeanOperationInfo(
                "getDataModulesHandlerClass",	
                "Retrieves the fully qualified java class name which is used for implementing the handler that is loading information"+
                " regarding the Data Modules representation.",
                 
                null,
                "java.lang.String",
                ModelMBeanOperationInfo.INFO	
                ),
                new ModelMBeanOperationInfo(
                "getDataModulesHandlerClassConfigurationFile",	
                "Retrieves the full path of the configuration file of the handler that is loading information"+
                " regarding the Data Modules representation.",
                 
                null,
                "java.lang.String",
                ModelMBeanOperationInfo.INFO	
                ),
                new ModelMBeanOperationInfo(
                       "getAuthenticationTimeoutAlertWindowDuration",	
                       "Retrieves the period of time, in milliseconds, before the session expiration,"+
                       " when the session timeout window pop-up will appear.",
                       null,
                       "long",
                       ModelMBeanOperationInfo.INFO	
		),
                new ModelMBeanOperationInfo(
                       "setAuthenticationTimeoutAlertWindowDuration",	
                       "Specifies the period of time, in milliseconds, before the session expiration,"+
                       " when the session timeout window pop-up will appear.",
                       
                       //signature
                       new MBeanParameterInfo[]
                       {   
                          new MBeanParameterInfo(
                                "authenticationTimeoutAlertWindowDuration",
                                "long",
                                "The period of time, in milliseconds, before the session expiration,"+
                                " when the session timeout window pop-up will appear.",
                                null
                           )
                       },
                        
                       "void",
                       ModelMBeanOperationInfo.INFO	
		),
                new ModelMBeanOperationInfo(
                       "getAuthenticationTimeoutAlertWindowType",	
                       "Retrieves the type of the session timeout alert window pop-up.",
                       null,
                       "java.lang.String",
                       ModelMBeanOperationInfo.INFO	
		),
                new ModelMBeanOperationInfo(
                "setAuthenticationTimeoutAlertWindowType",	
                "Specifies the type of the session timeout alert window pop-up. "+
                " This attribute can have only one of the following values: INTERNAL_JAVASCRIPT_WINDOW (Specifies that will be opened an internal javascript window), "+
                "BROWSER_WINDOW (Specifies that will be opened a browser window) and BOTH (Specifies that will be opened an internal javascript window and a browser window).",
                
                //signature
                new MBeanParameterInfo[]
                {   
                   new MBeanParameterInfo(
                         "authenticationTimeoutAlertWindowType",
                         "java.lang.String",
                         "The type of the session timeout alert window pop-up.",
                         null
                    )
                },
                 
                "void",
                ModelMBeanOperationInfo.INFO	
                ),
                new ModelMBeanOperationInfo("getProxyHost",   
                    "Next proxy host name or IP address (for HTTP and HTTPS).",
                    null, "java.lang.String", ModelMBeanOperationInfo.INFO 	),
                new ModelMBeanOperationInfo("setProxyHost",   
                    "Next proxy host name or IP address (for HTTP and HTTPS).", 
                    new MBeanParameterInfo[]// signatureParameter   
                    {  
                       new MBeanParameterInfo("proxyHost", "java.lang.String", "New value for the proxy host.", null)  
                    }, "void", ModelMBeanOperationInfo.INFO 	),
                new ModelMBeanOperationInfo("getProxyPort",   
                    "Next proxy port number (for HTTP and HTTPS).",
                    null, "int", ModelMBeanOperationInfo.INFO 	),
                new ModelMBeanOperationInfo("setProxyPort",   
                    "Next proxy port number (for HTTP and HTTPS).", 
                    new MBeanParameterInfo[]// signatureParameter   
                    {  
                       new MBeanParameterInfo("proxyPort", "int", "New value for the proxy port.", null)  
                    }, "void", ModelMBeanOperationInfo.INFO 	),
                new ModelMBeanOperationInfo("getProxyPac",   
                    "Proxy AutoConfiguration file.",
                    null, "java.lang.String", ModelMBeanOperationInfo.INFO 	),
                new ModelMBeanOperationInfo("setProxyPac",   
                    "Proxy AutoConfiguration file.", 
                    new MBeanParameterInfo[]// signatureParameter   
                    {  
                       new MBeanParameterInfo("proxyPac", "java.lang.String", "New value for the proxy autoconfiguration file.", null)  
                    }, "void", ModelMBeanOperationInfo.INFO 	),
                new ModelMBeanOperationInfo("getProxyAuthorizationUserName",   
                    "User name to authenticate to parent proxy.",
                    null, "java.lang.String", ModelMBeanOperationInfo.INFO 	),
                new ModelMBeanOperationInfo("setProxyAuthorizationUserName",   
                    "User name to authenticate to parent proxy.", 
                    new MBeanParameterInfo[]// signatureParameter   
                    {  
                       new MBeanParameterInfo("proxyAuthorizationUserName", "java.lang.String", "New vaue for proxy authorization user name.", null)  
                    }, "void", ModelMBeanOperationInfo.INFO 	),
                new ModelMBeanOperationInfo("getProxyAuthorizationUserPassword",   
                    "User password to authenticate to parent proxy.",
                    null, "java.lang.String", ModelMBeanOperationInfo.INFO 	),
                new ModelMBeanOperationInfo("setProxyAuthorizationUserPassword",   
                    "User password to authenticate to parent proxy.", 
                    new MBeanParameterInfo[]// signatureParameter   
                    {  
                       new MBeanParameterInfo("proxyAuthorizationUserPassword", "java.lang.String", "New value for proxy authorization user password.", null)  
                    }, "void", ModelMBeanOperationInfo.INFO 	),
                new ModelMBeanOperationInfo("getProxyAuthorizationScheme",   
                    "Authorization scheme used to authenticate to next proxy. The supported schemes are \"Basic\" "+
                    "and \"Digest\". The default value if not specified otherwise is \"Basic\". It is needed if the target "+
                    "site service must be accessed through a proxy and that proxy allows access using Proxy Authorization.",
                    null, "java.lang.String", ModelMBeanOperationInfo.INFO 	),
                new ModelMBeanOperationInfo("setProxyAuthorizationScheme",   
                    "Authorization scheme used to authenticate to next proxy. The supported schemes are \"Basic\" "+
                    "and \"Digest\". The default value if not specified otherwise is \"Basic\". It is needed if the target "+
                    "site service must be accessed through a proxy and that proxy allows access using Proxy Authorization.",
                    new MBeanParameterInfo[]// signatureParameter   
                    {  
                       new MBeanParameterInfo("proxyAuthorizationScheme", "java.lang.String", "New value for proxy authorization scheme.", null)  
                    }, "void", ModelMBeanOperationInfo.INFO 	),
                new ModelMBeanOperationInfo("getDeleteClientSessionOnLogout",   
                    "Retrieves the flag that tells the system whether the Client Session must be deleted "+
                    "after a successful 'logout' action. " +
                    "If this field is missing, the default value used will be 'false' meaning that the "+
                    "Client Session will not be deleted after a successful 'logout' action.",
                    null, "boolean", ModelMBeanOperationInfo.INFO 	),
                new ModelMBeanOperationInfo("setDeleteClientSessionOnLogout",   
                    "Specifies the flag that tells the system whether the Client Session must be deleted "+
                    "after a successful 'logout' action. " +
                    "If this field is missing, the default value used will be 'false' meaning that the "+
                    "Client Session will not be deleted after a successful 'logout' action.", 
                    new MBeanParameterInfo[]// signatureParameter   
                    {  
                       new MBeanParameterInfo("deleteClientSessionOnLogout", "boolean", "Whether the Client Session must be deleted after a successful 'logout' action.", null)  
                    }, "void", ModelMBeanOperationInfo.INFO 	),
             },

             //_notificationInfos
             new ModelMBeanNotificationInfo[]{},

             //_resource
             null
);


/**
 * Reached for the read-only ROOT_PATH attribute because its descriptor names getRootPath as
 * getMethod, and also callable directly as the no-argument getRootPath operation. Renaming this
 * method without changing both strings in the metadata breaks the attribute read. The metadata
 * presents the value as the path that makes the module aware of its URL.
 */
public String getRootPath();
/**
 * Backs INDEX_PAGE_RELATIVE_PATH, the start page served when the application root is requested.
 * The attribute is marked non-writable and no setMethod is named, so under the Model MBean rules a
 * setAttribute call on it fails rather than reaching any method.
 */
public String getIndexPageRelativePath();
/**
 * Backs LOGOUT_PAGE_RELATIVE_PATH, the page served once the logout action has run. Like the index
 * page it is read-only through JMX and reported as java.lang.String. Its getMethod descriptor
 * entry and the getLogoutPageRelativePath operation both depend on this exact name.
 */
public String getLogoutPageRelativePath();
/**
 * Returns the authentication manager as a fully qualified class name held in a plain String, not
 * as a Class instance. A JMX client can therefore read it without having the class on its own
 * classpath. The attribute is read-only, so management tools can inspect this choice but cannot
 * change it.
 */
public String getRequestAuthenticationManagerClass();      
/**
 * Same pattern as the authentication manager: REQUEST_SOURCE_MANAGER_CLASS resolves through its
 * getMethod descriptor to this method and yields a fully qualified class name as a String. The
 * metadata describes that class as the manager of source requests coming from the application
 * module.
 */
public String getRequestSourceManagerClass();
/**
 * Reports the class name of the handler that loads the Data Modules representation. The
 * configuration file path read by the next method belongs to this same handler, so a management
 * view usually shows the two together.
 */
public String getDataModulesHandlerClass();

/**
 * Gives the full path of the data modules handler's configuration file as a String. Its attribute,
 * DATA_MODULES_HANDLER_CLASS_CONFIGURATION_FILE, is the last of the nine read-only attributes;
 * every attribute listed after it in the metadata is read-write.
 */
public String getDataModulesHandlerClassConfigurationFile();
/**
 * Returns, in milliseconds, how long before session expiry the timeout alert pop-up appears. For
 * example, a value of 120000 means the alert shows two minutes before the session ends. The
 * metadata declares the type as "long", which must keep matching this primitive return type.
 */
public long getAuthenticationTimeoutAlertWindowDuration();
/**
 * Target of setAttribute on AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION through the setMethod
 * descriptor entry, and also exposed as an operation with signature {"long"}. A client setting
 * Long 60000 reaches this method with 60000, asking for the alert one minute before expiry. The
 * declared type admits any long, and the metadata states no range.
 */
public void setAuthenticationTimeoutAlertWindowDuration(long authenticationTimeoutAlertWindowDuration);

/**
 * Returns the kind of alert pop-up shown before session expiry as a String. Per the attribute
 * description, the value names an internal javascript window, a browser window, or both, spelled
 * INTERNAL_JAVASCRIPT_WINDOW, BROWSER_WINDOW or BOTH.
 */
public String getAuthenticationTimeoutAlertWindowType();
/**
 * Writable counterpart of the alert window type, reached by setAttribute through the setMethod
 * descriptor entry. The three allowed values appear only in the description text; the String
 * parameter type itself admits any value, including null.
 */
public void setAuthenticationTimeoutAlertWindowType(String authenticationTimeoutAlertWindowType);

/**
 * Returns the host name or IP address of the next proxy used for both HTTP and HTTPS. It is the
 * first of the six proxy attributes, and each of those six is both readable and writable through
 * JMX.
 */
public String getProxyHost();
/**
 * Invoked for setAttribute on PROXY_HOST and as the setProxyHost operation with signature
 * {"java.lang.String"}. The host and the port set below together identify the next proxy.
 */
public void setProxyHost(String proxyHost);// setMethod     
/**
 * Returns the next proxy's port. Its attribute type is declared as "int", so a getAttribute call
 * on PROXY_PORT returns the value boxed as an Integer.
 */
public int getProxyPort();
/**
 * Reached with an int, for example 8080, when a client sets PROXY_PORT. The declared int also
 * admits values outside the TCP port range of 0 to 65535; any bounds are left to the implementing
 * class.
 */
public void setProxyPort(int proxyPort);// setMethod     
/**
 * Returns the user name that the metadata says is used to authenticate to the next proxy. It pairs
 * with the password and the scheme that follow.
 */
public String getProxyAuthorizationUserName();
/**
 * Writable through both setAttribute on PROXY_AUTHORIZATION_USER_NAME and the
 * setProxyAuthorizationUserName operation. Both routes end in this one method because the
 * descriptor's setMethod and the operation share its name.
 */
public void setProxyAuthorizationUserName(String proxyAuthorizationUserName);// setMethod     
/**
 * Backs PROXY_AUTHORIZATION_USER_PASSWORD. The attribute is marked readable as well as writable,
 * so a JMX getAttribute on it is routed here.
 */
public String getProxyAuthorizationUserPassword();
/**
 * Takes the proxy password as a String. It is reached by setAttribute on
 * PROXY_AUTHORIZATION_USER_PASSWORD or directly as an operation with signature
 * {"java.lang.String"}.
 */
public void setProxyAuthorizationUserPassword(String proxyAuthorizationUserPassword);// setMethod     
/**
 * Returns the proxy authorization scheme. The metadata text documents "Basic" and "Digest" as the
 * supported values and "Basic" as the default when none is specified.
 */
public String getProxyAuthorizationScheme();
/**
 * Sets the scheme used with the proxy user name and password. Per the description, it applies when
 * the target site service is reached through a proxy that grants access via Proxy Authorization.
 */
public void setProxyAuthorizationScheme(String proxyAuthorizationScheme);// setMethod     
/**
 * Returns the location of the Proxy AutoConfiguration file as a String. These accessors are
 * declared after the scheme accessors, while the metadata lists PROXY_PAC before the authorization
 * attributes. That ordering has no effect, because descriptors and operations are matched by name.
 */
public String getProxyPac();
/**
 * Reached for setAttribute on PROXY_PAC and as the setProxyPac operation, and takes the
 * autoconfiguration file as a String.
 */
public void setProxyPac(String proxyPac);// setMethod     
/**
 * The attribute is a boolean with isIs false, so its accessor keeps the get prefix instead of is.
 * Switching to an is-style name would require changing the descriptor getMethod and the operation
 * name as well. The description gives false as the default when the setting is missing, which
 * keeps the client session after logout.
 */
public boolean getDeleteClientSessionOnLogout();
/**
 * The Java parameter is named value while the metadata calls it deleteClientSessionOnLogout. JMX
 * parameter names are informational, and invocation matches on the operation name and the
 * {"boolean"} signature, so the difference has no effect.
 */
public void setDeleteClientSessionOnLogout(boolean value);// setMethod     
}
