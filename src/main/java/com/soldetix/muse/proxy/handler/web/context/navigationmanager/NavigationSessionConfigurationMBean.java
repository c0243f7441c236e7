/*
 * Declares the JMX management view of the navigation session settings: a static ModelMBeanInfo
 * describing five read-write attributes and eleven operations, plus the Java methods an
 * implementing class must supply. Each attribute descriptor names a getMethod and a setMethod, and
 * those same names are listed as operations, so a model MBean can route attribute reads and writes
 * to the operation of that name. The three action attributes are exchanged as strings, which the
 * descriptions define as REDIRECT or ERROR, and saveToDisk is the only operation with no matching
 * attribute.
 */
package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.muse.proxy.Constants;

import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * The methods below mirror the operations in mBeanInfo by name and signature; renaming one without
 * the other leaves a descriptor naming a method that does not exist.
 */
public interface NavigationSessionConfigurationMBean {

    /**
     * Interface fields are implicitly public static final, so this metadata is built once when the
     * interface is initialized; the Constants.getProperty values spliced into the descriptions are
     * read at that moment and are not refreshed later. ModelMBeanInfoSupport checks that each
     * descriptor's name= matches its attribute and that descriptorType is attribute, so a mismatch
     * here makes interface initialization fail. The empty constructor and notification arrays and
     * the null MBean descriptor leave those parts to their defaults.
     */
    static ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
            "NavigationSessionConfiguration",
            "It implements actions with regard to the Navigation Sessions Configuration",
            new ModelMBeanAttributeInfo[]{
                    new ModelMBeanAttributeInfo("NAVIGATION_SESSION_TIMEOUT", "long",
                            "The navigation session timeout represents the timeout value, in milliseconds, after which a navigation session will be dumped from memory.",
                            true, true, false, //isReadable, isWritable, isIs
                            new DescriptorSupport("name=NAVIGATION_SESSION_TIMEOUT",
                                    "descriptorType=attribute",
                                    "getMethod=getNavigationSessionTimeout",
                                    "setMethod=setNavigationSessionTimeout")),

                    new ModelMBeanAttributeInfo("ON_EXPIRY", "java.lang.String",
							"If this field has the \"REDIRECT\" value without quotes then, " +
							"when it will be performed by a Client a navigation on a rewritten URL containing a Navigation Session ID " +
							"for which it does not exist a Navigation Session in " +
							Constants.getProperty("PRODUCT_NAME") +
							" memory, a redirect to the target URL will be generated. " +
							"Otherwise, if this field has the \"ERROR\" value without quotes, " +
							"then there will be returned to the Client a page in which it will be explained that " +
							"the Navigation Session has expired and the Client cannot navigate " +
							"anymore through " + Constants.getProperty("PLATFORM_ID") + " Navigation Manager " +
							"to the target URL. In such case there will be present in the " +
							"returned page a link to the target URL.",
							true, true, false, //isReadable, isWritable, isIs
							new DescriptorSupport("name=ON_EXPIRY", "descriptorType=attribute",
                                    "getMethod=getOnExpiry",
                                    "setMethod=setOnExpiry")),

                    new ModelMBeanAttributeInfo("ON_MISSING_ID", "java.lang.String",
							"If this field has the \"REDIRECT\" value without quotes then, " +
							"when it will be performed by a Client a navigation on a rewritten URL " +
							"which does not contain a Navigation Session ID, " +
							"a redirect to the target URL will be generated. " +
							"Otherwise, if this field has the \"ERROR\" value without quotes, " +
							"then there will be returned to the Client a page in which it will be explained " +
							"that the Client cannot navigate through " + Constants.getProperty("PLATFORM_ID") + 
							" Navigation Manager to the target URL. In such case there will be present in the " +
							"returned page a link to the target URL.",
							true, true, false, //isReadable, isWritable, isIs
							new DescriptorSupport("name=ON_MISSING_ID", "descriptorType=attribute",
                                    "getMethod=getOnMissingID",
                                    "setMethod=setOnMissingID")),

                    new ModelMBeanAttributeInfo("ON_URL_MATCH_FAIL", "java.lang.String",
							"If this field has the \"REDIRECT\" value without quotes then, " +
							"when it will be performed by a Client a navigation on a rewritten URL containing " +
							"a Navigation Session ID for which the corresponding Navigation Session from " +
							Constants.getProperty("PRODUCT_NAME") + " memory contains a " +
							"set of rewriting patterns which do not match that rewritten URL, a redirect to the target URL " +
							"will be generated. Otherwise, if this field has the \"ERROR\" value without quotes, then " +
							"there will be returned to the Client a page in which it will be explained that the access " +
							"to that URL is denied and the Client is not allowed to navigate through " +
							Constants.getProperty("PLATFORM_ID") + " Navigation Manager to that target URL. In such case there will be present in the " +
							"returned page a link to the target URL.",
							true, true, false, //isReadable, isWritable, isIs
							new DescriptorSupport("name=ON_URL_MATCH_FAIL", "descriptorType=attribute",
                                    "getMethod=getOnUrlMatchFail",
                                    "setMethod=setOnUrlMatchFail")),

                    new ModelMBeanAttributeInfo("USE_CONTENT_ENCODING", "boolean",
							"If this field is true, the NavigationManager rewritten responses will be compressed using gzip " +
							"as long as the browser is sending Accept-Encoding containing the gzip token." + 
							" If false then no compression will happen." ,
							true, true, true, //isReadable, isWritable, isIs
							new DescriptorSupport("name=USE_CONTENT_ENCODING", "descriptorType=attribute",
                                    "getMethod=isUseContentEncoding",
                                    "setMethod=setUseContentEncoding"))

            }, new ModelMBeanConstructorInfo[]{
    }, new ModelMBeanOperationInfo[]{
            new ModelMBeanOperationInfo("saveToDisk",
                    "Saves the current navigation session configuration to the disk.",
                    null, "void", ModelMBeanOperationInfo.INFO),
            new ModelMBeanOperationInfo("getNavigationSessionTimeout",
                    "Retrieves the timeout value, in milliseconds, after which a navigation session " +
                            "will be dumped from memory.",
                    null, "long", ModelMBeanOperationInfo.INFO),
            new ModelMBeanOperationInfo("setNavigationSessionTimeout",
                    "Specifies the timeout value, in milliseconds, after which a navigation session " +
                            "will be dumped from memory.",
                    new MBeanParameterInfo[]{
                            new MBeanParameterInfo("navigationSessionTimeout",
                                    "long",
                                    "The timeout value, in milliseconds, after which a navigation session " +
                                            "will be dumped from memory.")
                    }, "void", ModelMBeanOperationInfo.INFO),

            new ModelMBeanOperationInfo("getOnExpiry",
                    "Retrieves the action performed in case the navigation session associated with the request has expired.",
                    null, "java.lang.String", ModelMBeanOperationInfo.INFO),
            new ModelMBeanOperationInfo("setOnExpiry",
							"Specifies the action performed in case the navigation session associated with the request has expired.",
							new MBeanParameterInfo[]{
									new MBeanParameterInfo("onExpiry", "java.lang.String",
											"If this field has the \"REDIRECT\" value without quotes then, " +
											"when it will be performed by a Client a navigation on a rewritten URL containing a Navigation Session ID " +
											"for which it does not exist a Navigation Session in " +
											Constants.getProperty("PLATFORM_ID") + " Proxy memory, a redirect to the target URL will be generated. " +
											"Otherwise, if this field has the \"ERROR\" value without quotes, " +
											"then there will be returned to the Client a page in which it will be explained that " +
											"the Navigation Session has expired and the Client cannot navigate " +
											"anymore through " + Constants.getProperty("PLATFORM_ID") + " Navigation Manager " +
											"to the target URL. In such case there will be present in the " +
											"returned page a link to the target URL.")
							},
							"void", ModelMBeanOperationInfo.INFO),

            new ModelMBeanOperationInfo("getOnMissingID",
                    "Retrieves the action performed in case the navigation session id is missing from the URL.",
                    null, "java.lang.String", ModelMBeanOperationInfo.INFO),
            new ModelMBeanOperationInfo("setOnMissingID",
						"Specifies the action performed in case the navigation session id is missing from the URL.",
						new MBeanParameterInfo[]{
								new MBeanParameterInfo("onMissingID", "java.lang.String",
										"If this field has the \"REDIRECT\" value without quotes then, " +
										"when it will be performed by a Client a navigation on a rewritten URL " +
										"which does not contain a Navigation Session ID, " +
										"a redirect to the target URL will be generated. " +
										"Otherwise, if this field has the \"ERROR\" value without quotes, " +
										"then there will be returned to the Client a page in which it will be explained " +
										"that the Client cannot navigate through " + Constants.getProperty("PLATFORM_ID") + 
										" Navigation Manager to the target URL. " +
										"In such case there will be present in the " +
										"returned page a link to the target URL.")
						},
						"void", ModelMBeanOperationInfo.INFO),

            new ModelMBeanOperationInfo("getOnUrlMatchFail",
                    "Retrieves the action performed in case the navigation session rewriting "+
                            "pattern does not match the URL.",
                    null, "java.lang.String", ModelMBeanOperationInfo.INFO),
            new ModelMBeanOperationInfo("setOnUrlMatchFail",
						"Specifies the action performed in case the navigation session rewriting " +
						"pattern does not match the URL.",
						new MBeanParameterInfo[]{
								new MBeanParameterInfo("onUrlMatchFail", "java.lang.String",
										"If this field has the \"REDIRECT\" value without quotes then, " +
										"when it will be performed by a Client a navigation on a rewritten URL " +
										"containing a Navigation Session ID for which the corresponding " +
										"Navigation Session from " + Constants.getProperty("PLATFORM_ID")+" Proxy memory contains a " +
										"set of rewriting patterns which do not match that rewritten URL, a redirect to the target URL " +
										"will be generated. Otherwise, if this field has the \"ERROR\" value without quotes, then " +
										"there will be returned to the Client a page in which it will be explained that the access " +
										"to that URL is denied and the Client is not allowed to navigate through " +
										Constants.getProperty("PLATFORM_ID") + " Navigation Manager to that target URL. In such case there " +
										"will be present in the returned page a link to the target URL.")
						}, "void", ModelMBeanOperationInfo.INFO),

            new ModelMBeanOperationInfo("isUseContentEncoding",
                    "If true the NavigationManager rewritten responses will be compressed using gzip " +
					"as long as the browser is sending Accept-Encoding containing the gzip token." + 
					" If false then no compression will happen." ,
                    null, "boolean", ModelMBeanOperationInfo.INFO),
            new ModelMBeanOperationInfo("setUseContentEncoding",
                    "If set to true the NavigationManager rewritten responses will be compressed using gzip " +
					"as long as the browser is sending Accept-Encoding containing the gzip token." + 
					" If false then no compression will happen." ,
                    new MBeanParameterInfo[]{
							new MBeanParameterInfo("useContentEncoding", "boolean",
									"The policy for using or not compression for replies."
							)
					},
                    "void", ModelMBeanOperationInfo.INFO),

    },
            new ModelMBeanNotificationInfo[]{
    },
            null);

    /**
     * Registered as an operation with no parameters and INFO impact and tied to no attribute; its
     * registered description says it writes the current configuration to disk.
     */
    public void saveToDisk();

    /**
     * Backs the NAVIGATION_SESSION_TIMEOUT attribute through its getMethod descriptor and is also
     * exposed as a direct operation; the value is in milliseconds.
     */
    public long getNavigationSessionTimeout();

    /**
     * Target of the attribute's setMethod; the registered operation signature declares one long
     * parameter, matching this method so the model MBean can resolve it.
     */
    public void setNavigationSessionTimeout(long navigationSessionTimeout);

    /**
     * Returns the expiry action as a String, matching the java.lang.String type declared for the
     * ON_EXPIRY attribute, so JMX consoles can show and edit it as text.
     */
    public String getOnExpiry();

    /**
     * Accepts the action as text; per the registered descriptions the meaningful values are
     * REDIRECT and ERROR, where ERROR returns a page that links to the target URL instead of
     * redirecting.
     */
    public void setOnExpiry(String onExpiry);

    /**
     * Reports the action for a rewritten URL that carries no navigation session ID at all, as
     * opposed to an ID whose session is no longer in memory.
     */
    public String getOnMissingID();

    /**
     * Same REDIRECT or ERROR choice as setOnExpiry, applied to requests whose rewritten URL lacks
     * the session ID.
     */
    public void setOnMissingID(String onMissingID);

    /**
     * Covers the case where the session exists but its set of rewriting patterns does not match
     * the requested rewritten URL.
     */
    public String getOnUrlMatchFail();

    /**
     * Per the registered description, ERROR here yields an access-denied page rather than an
     * expiry page.
     */
    public void setOnUrlMatchFail(String onUrlMatchFail);

    /**
     * Uses the is prefix because the USE_CONTENT_ENCODING attribute is declared with isIs true,
     * which JMX accepts only on a boolean attribute, and its getMethod descriptor names this
     * method.
     */
    public boolean isUseContentEncoding();

    /**
     * Per the attribute description, true means rewritten responses are gzip-compressed only for
     * clients whose Accept-Encoding header contains the gzip token.
     */
    public void setUseContentEncoding(boolean useContentEncoding);
}
