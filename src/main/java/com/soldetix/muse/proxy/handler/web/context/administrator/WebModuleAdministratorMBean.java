package com.soldetix.muse.proxy.handler.web.context.administrator;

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
 * This is the interface of the administrator web module.
 * Its implementation must also be a MBean according to the JMX specifications.
**/
public interface WebModuleAdministratorMBean extends WebModuleMBean {

    /**
       The information related to the MBeans.
    **/
    public static ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport("WebModuleAdministrator", "It implements the actions specific for the 'administrator' web module",
                                                                       new ModelMBeanAttributeInfo[] {
                                                                                                    new ModelMBeanAttributeInfo("IDENTIFIER", "java.lang.String", "The identifier of this web module.",
                                                                                                                                true, false, false,
                                                                                                                                new DescriptorSupport("name=IDENTIFIER", "descriptorType=attribute", "getMethod=getIdentifier")),
                                                                                                    new ModelMBeanAttributeInfo("DESCRIPTION", "java.lang.String", "The description of this web module.",
                                                                                                                                true, false, false,
                                                                                                                                new DescriptorSupport("name=DESCRIPTION", "descriptorType=attribute", "getMethod=getDescription")),
                                                                                                    new ModelMBeanAttributeInfo("ROOT_PATH", "java.lang.String",
                                                                                                                                "The root path associated with this web module. It makes the web module aware of its URL.",
                                                                                                                                true, false, false,
                                                                                                                                new DescriptorSupport("name=ROOT_PATH", "descriptorType=attribute", "getMethod=getRootPath")),
                                                                                                    new ModelMBeanAttributeInfo("JAAS_CONTEXT", "java.lang.String",
                                                                                                                                "The JAAS context to be used in the request authentication process, by this particular web module.",
                                                                                                                                true, false, false,
                                                                                                                                new DescriptorSupport("name=JAAS_CONTEXT", "descriptorType=attribute", "getMethod=getJAASContext")),
                                                                                                    new ModelMBeanAttributeInfo("JAAS_USER_GROUP", "java.lang.String",
                                                                                                                                "The JAAS user group to be used in the request authentication process.",
                                                                                                                                true, false, false,
                                                                                                                                new DescriptorSupport("name=JAAS_USER_GROUP", "descriptorType=attribute", "getMethod=getJAASUserGroup")),
                                                                                                    new ModelMBeanAttributeInfo("DEFAULT_JAAS_USER_NAME", "java.lang.String",
                                                                                                                                "The default JAAS user name to be used. In case no other JAAS user name is specified by the request, " +
                                                                                                                                "this is the JAAS user name that will be used in the authentication process.",
                                                                                                                                true, false, false,
                                                                                                                                new DescriptorSupport("name=DEFAULT_JAAS_USER_NAME", "descriptorType=attribute", "getMethod=getDefaultJAASUserName")),
                                                                                                    new ModelMBeanAttributeInfo("DEFAULT_JAAS_USER_PASSWORD", "java.lang.String",
                                                                                                                                "The default JAAS user password to be used. In case no other JAAS user password is specified by the request, " +
                                                                                                                                "this is the JAAS user password that will be used in the authentication process.",
                                                                                                                                true, false, false,
                                                                                                                                new DescriptorSupport("name=DEFAULT_JAAS_USER_PASSWORD", "descriptorType=attribute", "getMethod=getDefaultJAASUserPassword")),
                                                                                                    new ModelMBeanAttributeInfo("AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION", "long",
                                                                                                                                "The period of time, in milliseconds, before the session " +
                                                                                                                                "expiration, when the session timeout alert window pop-up will appear.",
                                                                                                                                true, true, false,
                                                                                                                                new DescriptorSupport("name=AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION", "descriptorType=attribute",
                                                                                                                                                      "getMethod=getAuthenticationTimeoutAlertWindowDuration",
                                                                                                                                                      "setMethod=setAuthenticationTimeoutAlertWindowDuration")),
                                                                                                    new ModelMBeanAttributeInfo("AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE", "java.lang.String",
                                                                                                                                "Specifies the type of the session timeout alert window pop-up. " +
                                                                                                                                "This attribute can have only one of the following values: INTERNAL_JAVASCRIPT_WINDOW (Specifies that will be opened an internal " +
                                                                                                                                "javascript window), BROWSER_WINDOW (Specifies that will be opened a browser window) and BOTH " +
                                                                                                                                "(Specifies that will be opened an internal javascript window and a browser window).",
                                                                                                                                true, true, false,
                                                                                                                                new DescriptorSupport("name=AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE", "descriptorType=attribute",
                                                                                                                                                      "getMethod=getAuthenticationTimeoutAlertWindowType",
                                                                                                                                                      "setMethod=setAuthenticationTimeoutAlertWindowType")),
                                                                                                    new ModelMBeanAttributeInfo("DELETE_CLIENT_SESSION_ON_LOGOUT", "boolean",
                                                                                                                                "Flag that tells the system whether the Client Session must be deleted " +
                                                                                                                                "after a successful 'logout' action. If this field is missing, the default value used " +
                                                                                                                                "will be 'false' meaning that the Client Session will not be deleted after a successful 'logout' action.",
                                                                                                                                true, true, false,
                                                                                                                                new DescriptorSupport("name=DELETE_CLIENT_SESSION_ON_LOGOUT", "descriptorType=attribute",
                                                                                                                                                      "getMethod=getDeleteClientSessionOnLogout",
                                                                                                                                                      "setMethod=setDeleteClientSessionOnLogout"))
                                                                                                    },
                                                                       new ModelMBeanConstructorInfo[0],
                                                                       new ModelMBeanOperationInfo[] {
                                                                                                     new ModelMBeanOperationInfo("saveToDisk", "Saves the current web module configuration to the disk.",
                                                                                                                                 null, "void", ModelMBeanOperationInfo.INFO),
                                                                                                     new ModelMBeanOperationInfo("getIdentifier", "Retrieves the name of this web module.",
                                                                                                                                 null, "java.lang.String", ModelMBeanOperationInfo.INFO),
                                                                                                     new ModelMBeanOperationInfo("getDescription", "Retrieves the description of this web module.",
                                                                                                                                 null, "java.lang.String", ModelMBeanOperationInfo.INFO),
                                                                                                     new ModelMBeanOperationInfo("getRootPath", "Retrieves the path of this web module.",
                                                                                                                                 null, "java.lang.String", ModelMBeanOperationInfo.INFO),
                                                                                                     new ModelMBeanOperationInfo("getJAASContext", "Retrieves the JAAS context to be used in the request authentication process, by this particular web module.",
                                                                                                                                 null, "java.lang.String", ModelMBeanOperationInfo.INFO),
                                                                                                     new ModelMBeanOperationInfo("getJAASUserGroup", "Retrieves the JAAS user group to be used in the request authentication process.",
                                                                                                                                 null, "java.lang.String", ModelMBeanOperationInfo.INFO),
                                                                                                     new ModelMBeanOperationInfo("getDefaultJAASUserName", "Retrieves the default JAAS user name to be used. In case no other JAAS user name is specified by the request, " +
                                                                                                                                 "this is the JAAS user name that will be used in the authentication process.",
                                                                                                                                 null, "java.lang.String", ModelMBeanOperationInfo.INFO),
                                                                                                     new ModelMBeanOperationInfo("getDefaultJAASUserPassword", "Retrieves the default JAAS user password to be used. In case no other JAAS user password is specified by the request, " +
                                                                                                                                 "this is the JAAS user password that will be used in the authentication process.",
                                                                                                                                 null, "java.lang.String", ModelMBeanOperationInfo.INFO),
                                                                                                     new ModelMBeanOperationInfo("getAuthenticationTimeoutAlertWindowDuration",
                                                                                                                                 "Retrieves the period of time, in milliseconds, before the session expiration, " +
                                                                                                                                 "when the session timeout window pop-up will appear.",
                                                                                                                                 null, "long", ModelMBeanOperationInfo.INFO),
                                                                                                     new ModelMBeanOperationInfo("setAuthenticationTimeoutAlertWindowDuration",
                                                                                                                                 "Specifies the period of time, in milliseconds, before the session expiration, " +
                                                                                                                                 "when the session timeout window pop-up will appear.",
                                                                                                                                 new MBeanParameterInfo[] {
                                                                                                                                                          new MBeanParameterInfo("authenticationTimeoutAlertWindowDuration", "long",
                                                                                                                                                                                 "The period of time, in milliseconds, before the session expiration, when the session timeout window pop-up will appear.",
                                                                                                                                                                                 null)
                                                                                                                                                          },
                                                                                                                                 "void", ModelMBeanOperationInfo.INFO),
                                                                                                     new ModelMBeanOperationInfo("getAuthenticationTimeoutAlertWindowType", "Retrieves the type of the session timeout alert window pop-up.",
                                                                                                                                 null, "java.lang.String", ModelMBeanOperationInfo.INFO),
                                                                                                     new ModelMBeanOperationInfo("setAuthenticationTimeoutAlertWindowType",
                                                                                                                                 "Specifies the type of the session timeout alert window pop-up. " +
                                                                                                                                 " This attribute can have only one of the following values: INTERNAL_JAVASCRIPT_WINDOW (Specifies that will be opened an internal " +
                                                                                                                                 "javascript window), BROWSER_WINDOW (Specifies that will be opened a browser window) and BOTH " +
                                                                                                                                 "(Specifies that will be opened an internal javascript window and a browser window).",
                                                                                                                                 new MBeanParameterInfo[] {
                                                                                                                                                          new MBeanParameterInfo("authenticationTimeoutAlertWindowType", "java.lang.String",
                                                                                                                                                                                 "The type of the session timeout alert window pop-up.",
                                                                                                                                                                                 null)
                                                                                                                                                          },
                                                                                                                                 "void", ModelMBeanOperationInfo.INFO),
                                                                                                     new ModelMBeanOperationInfo("getDeleteClientSessionOnLogout", "Retrieves the flag that tells the system whether the Client Session must be deleted " +
                                                                                                                                 "after a successful 'logout' action. If this field is missing, the default value used " +
                                                                                                                                 "will be 'false' meaning that the Client Session will not be deleted after a successful 'logout' action.",
                                                                                                                                 null, "boolean", ModelMBeanOperationInfo.INFO),
                                                                                                     new ModelMBeanOperationInfo("setDeleteClientSessionOnLogout",
                                                                                                                                 "Specifies the flag that tells the system whether the Client Session must be deleted " +
                                                                                                                                 "after a successful 'logout' action. If this field is missing, the default value used " +
                                                                                                                                 "will be 'false' meaning that the Client Session will not be deleted after a successful 'logout' action.",
                                                                                                                                 new MBeanParameterInfo[] {
                                                                                                                                                          new MBeanParameterInfo("deleteClientSessionOnLogout", "boolean",
                                                                                                                                                                                 "Whether the Client Session must be deleted " +
                                                                                                                                                                                 "after a successful 'logout' action.",
                                                                                                                                                                                 null)
                                                                                                                                                          },
                                                                                                                                 "void", ModelMBeanOperationInfo.INFO)
                                                                                                     },
                                                                       new ModelMBeanNotificationInfo[0],
                                                                       null);


    // Methods.

    // Public.

    /**
       Retrieves the path of this web module.
       @return The path of this web module.
    **/
    public java.lang.String getRootPath();

    /**
       Retrieves the JAAS context to be used in the request authentication process, by this particular web module.
       @return The JAAS context.
    **/
    public java.lang.String getJAASContext();

    /**
       Retrieves the JAAS user group to be used in the request authentication process.
       @return The JAAS user group.
    **/
    public java.lang.String getJAASUserGroup();

    /**
       Retrieves the default JAAS user name to be used. In case no other JAAS user name is specified by the request,
       this is the JAAS user name that will be used in the authentication process.
       @return The default JAAS user name.
    **/
    public java.lang.String getDefaultJAASUserName();

    /**
       Retrieves the default JAAS user password to be used. In case no other JAAS user password is specified by the request,
       this is the JAAS user password that will be used in the authentication process.
       @return The default JAAS user password.
    **/
    public java.lang.String getDefaultJAASUserPassword();

    /**
       Retrieves the period of time, in milliseconds, before the session expiration, when the session timeout window pop-up will appear.
       @return The period of time, in milliseconds, before the session expiration, when the session timeout window pop-up will appear.
    **/
    public long getAuthenticationTimeoutAlertWindowDuration();

    /**
       Specifies the period of time, in milliseconds, before the session expiration, when the session timeout window pop-up will appear.
       @param authenticationTimeoutAlertWindowDuration The period of time, in milliseconds, before the session expiration, when the session timeout window pop-up will appear.
    **/
    public void setAuthenticationTimeoutAlertWindowDuration(long authenticationTimeoutAlertWindowDuration);

    /**
       Retrieves the type of the session timeout alert window pop-up.
       @return The type of the session timeout alert window pop-up.
    **/
    public String getAuthenticationTimeoutAlertWindowType();

    /**
       Specifies the type of the session timeout alert window pop-up.
       @param authenticationTimeoutAlertWindowType The type of the session timeout alert window pop-up.
    **/
    public void setAuthenticationTimeoutAlertWindowType(String authenticationTimeoutAlertWindowType);

    /**
       Retrieves the flag that tells the system whether the Client Session must be deleted
       after a successful 'logout' action. If this field is missing, the default value used
       will be 'false' meaning that the Client Session will not be deleted after a successful 'logout' action.
       @return The flag that tells the system whether the Client Session must be deleted after a successful 'logout' action.
    **/
    public boolean getDeleteClientSessionOnLogout();

    /**
       Specifies the flag that tells the system whether the Client Session must be deleted
       after a successful 'logout' action. If this field is missing, the default value used
       will be 'false' meaning that the Client Session will not be deleted after a successful 'logout' action.
       @param deleteClientSessionOnLogout Flag that tells the system whether the Client Session must be deleted after a successful 'logout' action.
    **/
    public void setDeleteClientSessionOnLogout(boolean deleteClientSessionOnLogout);
}
