package com.soldetix.muse.proxy.jmx;

import com.soldetix.muse.proxy.Constants;

import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanOperationInfo;
import javax.management.openmbean.TabularData;

/**
 * This interface specifies the management interface for the <code>ProxyMonitor</code>.
 * It follows very closely the standard JMX design patterns.
 */
public interface ProxyMonitorMBean
{
	/**
	 * Bean info instance.
	 */
	ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
		"ProxyMonitor",
		"This class makes available to the JMX the following information:\r\n" +
		" - number of active/idle threads;\r\n" +
		" - number of pages currently rewritten through "+Constants.getProperty("PLATFORM_ID")+" Navigation Manager;\r\n" +
		" - duration of a request from the start until its end;\r\n" +
		" - information (field details) about specific threads;\r\n" +
		" - number or Tiny URLs\r\n" +		
		" - cache information\r\n" +
		" - connection information\r\n" +
		" - traffic information\r\n" +
		" - sessions information.",
		new ModelMBeanAttributeInfo[]{
			new ModelMBeanAttributeInfo("ServerIPsStatisticsData",
				"javax.management.openmbean.TabularData",
				"The server statistics data per each IP on which "+Constants.getProperty("PRODUCT_ID")+" listens.",
				true,
				false,
				false,
				new DescriptorSupport(
					"name=ServerIPsStatisticsData",
					"descriptorType=attribute",
					"getMethod=getServerIPsStatisticsData"
				)),
            new ModelMBeanAttributeInfo("ActiveThreadsNr",
                    "long",
                    "The number of active threads at the current moment of time.",
                    true,
                    false,
                    false,
                    new DescriptorSupport(
                            "name=ActiveThreadsNr",
                            "descriptorType=attribute",
                            "getMethod=getActiveThreadsNr")),
            new ModelMBeanAttributeInfo("IdleThreadsNr",                                                          
                    "long",
                    "The number of idle threads at the current moment of time.",
                    true,
                    false,
                    false,
                    new DescriptorSupport(
                            "name=IdleThreadsNr",
                            "descriptorType=attribute",
                            "getMethod=getIdleThreadsNr")),
			new ModelMBeanAttributeInfo("ActiveTinyURLsNr",
				"long",
				"The number of Tiny URLs at the current moment of time.",
				true,
				false,
				false,
				new DescriptorSupport(
					"name=ActiveTinyURLsNr",
						"descriptorType=attribute",
						"getMethod=getActiveTinyURLsNr")),
            new ModelMBeanAttributeInfo("ActiveRewrittenPagesNr",
                    "long",
                    "The number of pages being rewritten at the current moment of time. If the attribute is disabled the reported value will be \'0\'.",
                    true,
                    false,
                    false,
                    new DescriptorSupport(
                            "name=ActiveRewrittenPagesNr",
                            "descriptorType=attribute",
                            "getMethod=getActiveRewrittenPagesNr")),			
			new ModelMBeanAttributeInfo("ActiveRequestsNr",
				"long",
				"The number of requests at the current moment of time. If the attribute is disabled the reported value will be \'0\'.",
				true,
				false,
				false,
				new DescriptorSupport(
						"name=ActiveRequestsNr",
						"descriptorType=attribute",
						"getMethod=getActiveRequestsNr")),
			new ModelMBeanAttributeInfo("TotalRequestsNr",
				"long", 
				"The total number of served requests until the current moment of time. The value of this attribute will be the sum of the corresponding attribute per each server IP. The corresponding attribute for a server IP has the same name as the global attribute and it is stored in the ServerIPsStatisticsData object. If the corresponding attribute for a specific server IP is disabled then all the data which is not counted in the attribute value for that server IP will not be counted also in the value of this global attribute.",
				true,
				false,
				false,
				new DescriptorSupport(
						"name=TotalRequestsNr",
						"descriptorType=attribute",
						"getMethod=getTotalRequestsNr")),
			new ModelMBeanAttributeInfo(
					"ActiveSessionsNr",
					"long",
					"The number of client sessions at the current moment of time.",
					true,
					false,
					false,
					new DescriptorSupport(
							"name=ActiveSessionsNr",
							"descriptorType=attribute",
							"getMethod=getActiveSessionsNr")),
			new ModelMBeanAttributeInfo(
					"TotalSessionsNr",
					"long",
					"The total number of handled client sessions until the current moment of time.",
					true,
					false,
					false,
					new DescriptorSupport(
							"name=TotalSessionsNr",
							"descriptorType=attribute",
							"getMethod=getTotalSessionsNr")),
			new ModelMBeanAttributeInfo(
					"ActiveConnectionsNr",
					"long",
					"The number of connections at the current moment of time. If the attribute is disabled the reported value will be \'0\'.",
					true,
					false,
					false,
					new DescriptorSupport(
							"name=ActiveConnectionsNr",
							"descriptorType=attribute",
							"getMethod=getActiveConnectionsNr")),
			new ModelMBeanAttributeInfo(
					"TotalConnectionsNr",
					"long", 
					"The total number of handled connections until the current moment of time. The value of this attribute will be the sum of the corresponding attribute per each server IP. The corresponding attribute for a server IP has the same name as the global attribute and it is stored in the ServerIPsStatisticsData object. If the corresponding attribute for a specific server IP is disabled then all the data which is not counted in the attribute value for that server IP will not be counted also in the value of this global attribute.",
					true,
					false,
					false,
					new DescriptorSupport(
							"name=TotalConnectionsNr",
							"descriptorType=attribute",
							"getMethod=getTotalConnectionsNr")),
			new ModelMBeanAttributeInfo(
					"ActiveNavSessionsNr",
					"long", 
					"The number of navigation sessions at the current moment of time.",
					true,
					false,
					false,
					new DescriptorSupport(
							"name=ActiveNavSessionsNr",
							"descriptorType=attribute",
							"getMethod=getActiveNavigationSessionsNr")),
			new ModelMBeanAttributeInfo(
					"TotalNavSessionsNr",
					"long", 
					"The total number of handled navigation sessions until the current moment of time.",
					true,
					false,
					false,
					new DescriptorSupport(
							"name=TotalNavSessionsNr",
							"descriptorType=attribute",
							"getMethod=getTotalNavigationSessionsNr")),
			new ModelMBeanAttributeInfo(
					"TotalBytesIn",
					"long",
					"The total number of bytes associated with the IN traffic until the current moment of time. The value of this attribute will be the sum of the corresponding attribute per each server IP. The corresponding attribute for a server IP has the same name as the global attribute and it is stored in the ServerIPsStatisticsData object. If the corresponding attribute for a specific server IP is disabled then all the data which is not counted in the attribute value for that server IP will not be counted also in the value of this global attribute.",
					true,
					false,
					false,
					new DescriptorSupport(
							"name=TotalBytesIn",
							"descriptorType=attribute",
							"getMethod=getTotalBytesIn")),
			new ModelMBeanAttributeInfo(
					"TotalBytesOut",
					"long",
					"The total number of bytes associated with the OUT traffic until the current moment of time. The value of this attribute will be the sum of the corresponding attribute per each server IP. The corresponding attribute for a server IP has the same name as the global attribute and it is stored in the ServerIPsStatisticsData object. If the corresponding attribute for a specific server IP is disabled then all the data which is not counted in the attribute value for that server IP will not be counted also in the value of this global attribute.",
					true,
					false,
					false,
					new DescriptorSupport(
							"name=TotalBytesOut",
							"descriptorType=attribute",
							"getMethod=getTotalBytesOut")),
			new ModelMBeanAttributeInfo(
					"TotalClientBytesIn",
					"long",
					"The total number of bytes associated with the IN traffic, regarding the Client traffic, until the current moment of time. The value of this attribute will be the sum of the corresponding attribute per each server IP. The corresponding attribute for a server IP has the same name as the global attribute and it is stored in the ServerIPsStatisticsData object. If the corresponding attribute for a specific server IP is disabled then all the data which is not counted in the attribute value for that server IP will not be counted also in the value of this global attribute.",
					true,
					false,
					false,
					new DescriptorSupport(
							"name=TotalClientBytesIn",
							"descriptorType=attribute",
							"getMethod=getTotalClientBytesIn")),
			new ModelMBeanAttributeInfo(
					"TotalClientBytesOut",
					"long",
					"The total number of bytes associated with the OUT traffic, regarding the Client traffic, until the current moment of time. The value of this attribute will be the sum of the corresponding attribute per each server IP. The corresponding attribute for a server IP has the same name as the global attribute and it is stored in the ServerIPsStatisticsData object. If the corresponding attribute for a specific server IP is disabled then all the data which is not counted in the attribute value for that server IP will not be counted also in the value of this global attribute.",
					true,
					false,
					false,
					new DescriptorSupport(
							"name=TotalClientBytesOut",
							"descriptorType=attribute",
							"getMethod=getTotalClientBytesOut")),
			new ModelMBeanAttributeInfo(
					"TotalTargetBytesIn",
					"long",
					"The total number of bytes associated with the IN traffic, regarding the Target traffic, until the current moment of time. The value of this attribute will be the sum of the corresponding attribute per each server IP. The corresponding attribute for a server IP has the same name as the global attribute and it is stored in the ServerIPsStatisticsData object. If the corresponding attribute for a specific server IP is disabled then all the data which is not counted in the attribute value for that server IP will not be counted also in the value of this global attribute.",
					true,
					false,
					false,
					new DescriptorSupport(
							"name=TotalTargetBytesIn",
							"descriptorType=attribute",
							"getMethod=getTotalTargetBytesIn")),
			new ModelMBeanAttributeInfo(
					"TotalTargetBytesOut",
					"long",
					"The total number of bytes associated with the OUT traffic, regarding the Target traffic, until the current moment of time. The value of this attribute will be the sum of the corresponding attribute per each server IP. The corresponding attribute for a server IP has the same name as the global attribute and it is stored in the ServerIPsStatisticsData object. If the corresponding attribute for a specific server IP is disabled then all the data which is not counted in the attribute value for that server IP will not be counted also in the value of this global attribute.",
					true,
					false,
					false,
					new DescriptorSupport(
							"name=TotalTargetBytesOut",
							"descriptorType=attribute",
							"getMethod=getTotalTargetBytesOut"))
		},
		null,
		new ModelMBeanOperationInfo[]{
			new ModelMBeanOperationInfo(
					"serversList",
					"serversList(): Retrieves a list of available servers.",
					null,
					"java.lang.String",
					ModelMBeanOperationInfo.INFO),
				new ModelMBeanOperationInfo(
					"cacheStats",
					"cacheStats(): Retrieves cache statistics.",
					null,
					"java.lang.String",
					ModelMBeanOperationInfo.INFO),							
			new ModelMBeanOperationInfo(
					"cacheClean",
					"cacheClean(): Performs cache cleaning.",
					null,
					"void",
					ModelMBeanOperationInfo.INFO),						
			new ModelMBeanOperationInfo(
					"cacheFiles",
					"cacheFiles (int, String, String, String, String, String, String, String, int, int): Retrieves a list of cache files.",
					new MBeanParameterInfo[]{
						new MBeanParameterInfo("serverPosition",
								"int",
								"Position of the server in the servers vector."),						
						new MBeanParameterInfo("url",
								"java.lang.String",
								"Part of the URL."),
						new MBeanParameterInfo("lastAccessedTimeFrom",
								"java.lang.String",
								"Start of the interval of last access time. " +
								"The date should be provided in YYYY-MM-DDThh:mm:ss format, where: "+
								"YYYY is the year in the Gregorian calendar; "+
								"MM is the month of the year between 01 (January) and 12 (December); "+
								"DD is the day of the month between 01 and 31; "+
								"hh is the number of complete hours that have passed since midnight; "+
								"mm is the number of complete minutes since the start of the hour; "+
								"ss is the number of complete seconds since the start of the minute." +
								"If an empty value is inserted, this filter is ignored."),
						new MBeanParameterInfo("lastAccessedTimeUntil",
								"java.lang.String",
								"End of the interval of last access time. " +
								"The date should be provided in YYYY-MM-DDThh:mm:ss format, where: "+
								"YYYY is the year in the Gregorian calendar; "+
								"MM is the month of the year between 01 (January) and 12 (December); "+
								"DD is the day of the month between 01 and 31; "+
								"hh is the number of complete hours that have passed since midnight; "+
								"mm is the number of complete minutes since the start of the hour; "+
								"ss is the number of complete seconds since the start of the minute." +
								"If an empty value is inserted, this filter is ignored."),
						new MBeanParameterInfo("sizeFrom",
								"java.lang.String",
								"Lowest size for displayed cache files."),
						new MBeanParameterInfo("sizeUntil",
								"java.lang.String",
								"Highest size for displayed cache files."),
						new MBeanParameterInfo("sortColumn",
								"java.lang.String",
								"Column to sort the cache files by: url, size, access."),
						new MBeanParameterInfo("sortOrder",
								"java.lang.String",
								"Order to sort the cache files: Ascending, Descending.",
								new DescriptorSupport(new String[]{"defaultValue"}, new String[]{"Ascending"})),
						new MBeanParameterInfo("start",
								"int",
								"Starting position for the list to retrieve.",
								new DescriptorSupport(new String[]{"defaultValue", "minValue"}, new Integer[]{Integer.valueOf(1), Integer.valueOf(1)})),
						new MBeanParameterInfo("perPage",
								"int",
								"Number of cache files to retrieve.",
								new DescriptorSupport(new String[]{"defaultValue", "minValue"}, new Integer[]{Integer.valueOf(10), Integer.valueOf(1)}))
					},
					"java.lang.String",
					ModelMBeanOperationInfo.INFO),
			
					new ModelMBeanOperationInfo(
							"proxyPACCacheClean",
							"proxyPACCacheClean(): Performs the cleaning of the Proxy PAC files content cache. Basically, after this operation is performed " +
							"all the Proxy PAC files will be reloaded and refreshed upon their next use.",
							null,
							"void",
							ModelMBeanOperationInfo.INFO),

				new ModelMBeanOperationInfo(
					"connections",
					"connections (String type, String id, String requestURL, String sourceIP, " +
					"String lastAccessedTimeFrom, String lastAccessedTimeUntil, " +
					"String sortColumn, String sortOrder, int start, int perPage): Retrieves a formatted list of connections.",
					new MBeanParameterInfo[]{
						new MBeanParameterInfo("type",
								"java.lang.String",
								"The type of the connection."),
						new MBeanParameterInfo("id",
								"java.lang.String",
								"Unique id of the connection."),
						new MBeanParameterInfo("requestURL",
								"java.lang.String",
								"Last URL requested within this connection."),
						new MBeanParameterInfo("sourceIP",
								"java.lang.String",
								"IP from where the connection was made."),
						new MBeanParameterInfo("lastAccessedTimeFrom",
								"java.lang.String",
								"Start of the interval of last access time. " +
								"The date should be provided in YYYY-MM-DDThh:mm:ss format, where: "+
								"YYYY is the year in the Gregorian calendar; "+
								"MM is the month of the year between 01 (January) and 12 (December); "+
								"DD is the day of the month between 01 and 31; "+
								"hh is the number of complete hours that have passed since midnight; "+
								"mm is the number of complete minutes since the start of the hour; "+
								"ss is the number of complete seconds since the start of the minute." +
								"If an empty value is inserted, this filter is ignored."),
						new MBeanParameterInfo("lastAccessedTimeUntil",
								"java.lang.String",
								"End of the interval of last access time. " +
								"The date should be provided in YYYY-MM-DDThh:mm:ss format, where: "+
								"YYYY is the year in the Gregorian calendar; "+
								"MM is the month of the year between 01 (January) and 12 (December); "+
								"DD is the day of the month between 01 and 31; "+
								"hh is the number of complete hours that have passed since midnight; "+
								"mm is the number of complete minutes since the start of the hour; "+
								"ss is the number of complete seconds since the start of the minute." +
								"If an empty value is inserted, this filter is ignored."),
						new MBeanParameterInfo("sortColumn",
								"java.lang.String",
								"Column to sort the connections by: url, size, access."),
						new MBeanParameterInfo("sortOrder",
								"java.lang.String",
								"Order to sort the connections: Ascending, Descending.",
								new DescriptorSupport(new String[]{"defaultValue"}, new String[]{"Ascending"})),
						new MBeanParameterInfo("start",
								"int",
								"Starting position for the connections to retrieve.",
								new DescriptorSupport(new String[]{"defaultValue", "minValue"}, new Integer[]{Integer.valueOf(1), Integer.valueOf(1)})),
						new MBeanParameterInfo("perPage",
								"int",
								"Number of connections to retrieve.",
								new DescriptorSupport(new String[]{"defaultValue", "minValue"}, new Integer[]{Integer.valueOf(10), Integer.valueOf(1)})),
					},
					"java.lang.String",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"jaasConfigFile",
					"jaasConfigFile(): Retrieves the ${MUSE_HOME}/proxy/jaas.config file content.",
					null,
					"java.lang.String",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"hostsXmlFile",
					"hostsXmlFile(): Retrieves the ${MUSE_HOME}/proxy/hosts.xml file content.",
					null,
					"java.lang.String",
					ModelMBeanOperationInfo.INFO),
            new ModelMBeanOperationInfo(
                    "passwordsXmlFile",
                    "passwordsXmlFile(): Retrieves the ${MUSE_HOME}/proxy/passwords.xml file content.",
                    null,
                    "java.lang.String",
                    ModelMBeanOperationInfo.INFO),
            new ModelMBeanOperationInfo(
                    "serverIPsCustomStatisticsFile",
                    "serverIPsCustomStatisticsFile(): Retrieves the ${MUSE_HOME}/proxy/modules/statistics/server/ServerIPsCustomStatistics.xml file content.",
                    null,
                    "java.lang.String",
                    ModelMBeanOperationInfo.INFO),
            new ModelMBeanOperationInfo(
				"sessions",
				"sessions (String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, int, int, int, int): " +
				"Retrieves a list of sessions. " +
				"If the clientSessionID parameter is void there will be returned a list of client sessions. Otherwise there will be returned a list of navigation sessions corresponding to the provided client session.",
				new MBeanParameterInfo[]{
					new MBeanParameterInfo("clientSessionID",
							"java.lang.String",
							"The client session id."),
					new MBeanParameterInfo("clientIP",
							"java.lang.String",
							"The client IP."),
					new MBeanParameterInfo("creationTimeFrom",
							"java.lang.String",
							"The lowest limit for creation time. " +
							"The date should be provided in YYYY-MM-DDThh:mm:ss format, where: "+
							"YYYY is the year in the Gregorian calendar; "+
							"MM is the month of the year between 01 (January) and 12 (December); "+
							"DD is the day of the month between 01 and 31; "+
							"hh is the number of complete hours that have passed since midnight; "+
							"mm is the number of complete minutes since the start of the hour; "+
							"ss is the number of complete seconds since the start of the minute." +
							"If an empty value is inserted, this filter is ignored."),
					new MBeanParameterInfo("creationTimeUntil",
							"java.lang.String",
							"The highest limit for creation time. " +
							"The date should be provided in YYYY-MM-DDThh:mm:ss format, where: "+
							"YYYY is the year in the Gregorian calendar; "+
							"MM is the month of the year between 01 (January) and 12 (December); "+
							"DD is the day of the month between 01 and 31; "+
							"hh is the number of complete hours that have passed since midnight; "+
							"mm is the number of complete minutes since the start of the hour; "+
							"ss is the number of complete seconds since the start of the minute." +
							"If an empty value is inserted, this filter is ignored."),						
					new MBeanParameterInfo("lastAccessedTimeFrom",
							"java.lang.String",
							"The lowest limit for last access time. " +
							"The date should be provided in YYYY-MM-DDThh:mm:ss format, where: "+
							"YYYY is the year in the Gregorian calendar; "+
							"MM is the month of the year between 01 (January) and 12 (December); "+
							"DD is the day of the month between 01 and 31; "+
							"hh is the number of complete hours that have passed since midnight; "+
							"mm is the number of complete minutes since the start of the hour; "+
							"ss is the number of complete seconds since the start of the minute." +
							"If an empty value is inserted, this filter is ignored."),
					new MBeanParameterInfo("lastAccessedTimeUntil",
							"java.lang.String",
							"The highest limit for last access time. " +
							"The date should be provided in YYYY-MM-DDThh:mm:ss format, where: "+
							"YYYY is the year in the Gregorian calendar; "+
							"MM is the month of the year between 01 (January) and 12 (December); "+
							"DD is the day of the month between 01 and 31; "+
							"hh is the number of complete hours that have passed since midnight; "+
							"mm is the number of complete minutes since the start of the hour; "+
							"ss is the number of complete seconds since the start of the minute." +
							"If an empty value is inserted, this filter is ignored."),	
					new MBeanParameterInfo("navSessID",
							"java.lang.String",
							"The navigation session id."),
					new MBeanParameterInfo("navSessCommand",
							"java.lang.String",
							"The command of the last request used within the navigation session."),
					new MBeanParameterInfo("navSessOriginalURL",
							"java.lang.String",
							"The URL of the last request used within the navigation session."),
					new MBeanParameterInfo("navSessRewrittenURL",
							"java.lang.String",
							"The rewritten URL of the last request used within the navigation session."),
					new MBeanParameterInfo("navSessReferer",
							"java.lang.String",
							"The referer of the last request used within the navigation session."),
					new MBeanParameterInfo("navSessCookie",
							"java.lang.String",
							"The cookies of the last request used within the navigation session."),
					new MBeanParameterInfo("navSessProxyHost",
							"java.lang.String",
							"The proxy host used for the navigation session."),
					new MBeanParameterInfo("navSessProxyPort",
							"java.lang.String",
							"The proxy port used for the navigation session."),
					new MBeanParameterInfo("navSessProxyPAC",
							"java.lang.String",
							"The proxy PAC used for the navigation session."),
					new MBeanParameterInfo("navSessProxyAuthorizationUserName",
							"java.lang.String",
							"The proxy authorization user name used for the navigation session."),
					new MBeanParameterInfo("navSessProxyAuthorizationUserPassword",
							"java.lang.String",
							"The proxy authorization user password used for the navigation session."),
					new MBeanParameterInfo("navSessProxyAuthorizationScheme",
							"java.lang.String",
							"The proxy authorization scheme used for the navigation session."),
					new MBeanParameterInfo("navSessHTTPAuthorizationUserName",
							"java.lang.String",
							"The HTTP authorization user name used for the navigation session."),
					new MBeanParameterInfo("navSessHTTPAuthorizationUserPassword",
							"java.lang.String",
							"The HTTP authorization user password used for the navigation session."),
					new MBeanParameterInfo("navSessHTTPAuthorizationScheme",
							"java.lang.String",
							"The HTTP authorization scheme used for the navigation session."),
					new MBeanParameterInfo("sortColumn",
							"java.lang.String",
							"Column to sort the connections by: " +
							"CSession, ClientIP, NSession, Size, Expires, Lifetime, Creation, Access - for client sessions; " +
							"NSession, Size - for navigation sessions"),
					new MBeanParameterInfo("sortOrder",
							"java.lang.String",
							"Order to sort the connections: Ascending, Descending.",
							new DescriptorSupport(new String[]{"defaultValue"}, new String[]{"Ascending"})),
					new MBeanParameterInfo("navigationSessionsSortColumn",
							"java.lang.String",
							"Column to sort the navigation sessions by."),
					new MBeanParameterInfo("navigationSessionsSortOrder",
							"java.lang.String",
							"Order to sort the navigation sessions: Ascending, Descending."),
					new MBeanParameterInfo("start",
							"int",
							"Starting position for the connections to retrieve.",
							new DescriptorSupport(new String[]{"defaultValue", "minValue"}, new Integer[]{Integer.valueOf(1), Integer.valueOf(1)})),
					new MBeanParameterInfo("perPage",
							"int",
							"Number of connections to retrieve.",
							new DescriptorSupport(new String[]{"defaultValue", "minValue"}, new Integer[]{Integer.valueOf(10), Integer.valueOf(1)})),
					new MBeanParameterInfo("navigationSessionsStart",
							"int",
							"Starting position for the navigation sessions to retrieve."),
					new MBeanParameterInfo("navigationSessionsPerPage",
							"int",
							"Number of navigation sessions to retrieve."),
				},
				"java.lang.String",
				ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"tinyURLs",
					"tinyURLs (String, String, String, String, String, String, String, String, String, int, int): Retrieves a list of Tiny URLs.",
					new MBeanParameterInfo[]{
						new MBeanParameterInfo("TinyURLID",
								"java.lang.String",
								"The ID of the Tiny URL."),
						new MBeanParameterInfo("creationTimeFrom",
								"java.lang.String",
								"The lowest limit for creation time. " +
								"The date should be provided in YYYY-MM-DDThh:mm:ss format, where: "+
								"YYYY is the year in the Gregorian calendar; "+
								"MM is the month of the year between 01 (January) and 12 (December); "+
								"DD is the day of the month between 01 and 31; "+
								"hh is the number of complete hours that have passed since midnight; "+
								"mm is the number of complete minutes since the start of the hour; "+
								"ss is the number of complete seconds since the start of the minute." +
								"If an empty value is inserted, this filter is ignored."),
						new MBeanParameterInfo("creationTimeUntil",
								"java.lang.String",
								"The highest limit for creation time. " +
								"The date should be provided in YYYY-MM-DDThh:mm:ss format, where: "+
								"YYYY is the year in the Gregorian calendar; "+
								"MM is the month of the year between 01 (January) and 12 (December); "+
								"DD is the day of the month between 01 and 31; "+
								"hh is the number of complete hours that have passed since midnight; "+
								"mm is the number of complete minutes since the start of the hour; "+
								"ss is the number of complete seconds since the start of the minute." +
								"If an empty value is inserted, this filter is ignored."),						
						new MBeanParameterInfo("lastAccessedTimeFrom",
								"java.lang.String",
								"The lowest limit for last access time. " +
								"The date should be provided in YYYY-MM-DDThh:mm:ss format, where: "+
								"YYYY is the year in the Gregorian calendar; "+
								"MM is the month of the year between 01 (January) and 12 (December); "+
								"DD is the day of the month between 01 and 31; "+
								"hh is the number of complete hours that have passed since midnight; "+
								"mm is the number of complete minutes since the start of the hour; "+
								"ss is the number of complete seconds since the start of the minute." +
								"If an empty value is inserted, this filter is ignored."),
						new MBeanParameterInfo("lastAccessedTimeUntil",
								"java.lang.String",
								"The highest limit for last access time. " +
								"The date should be provided in YYYY-MM-DDThh:mm:ss format, where: "+
								"YYYY is the year in the Gregorian calendar; "+
								"MM is the month of the year between 01 (January) and 12 (December); "+
								"DD is the day of the month between 01 and 31; "+
								"hh is the number of complete hours that have passed since midnight; "+
								"mm is the number of complete minutes since the start of the hour; "+
								"ss is the number of complete seconds since the start of the minute." +
								"If an empty value is inserted, this filter is ignored."),	
						new MBeanParameterInfo("url",
								"java.lang.String",
								"The original url, for which the Tiny URL was created."),
						new MBeanParameterInfo("postData",
								"java.lang.String",
								"The post data to be sent."),
						new MBeanParameterInfo("sortColumn",
								"java.lang.String",
								"Column to sort the Tiny URLs by: TinyURL, Created, Accessed, Expires."),
						new MBeanParameterInfo("sortOrder",
								"java.lang.String",
								"Order to sort the connections: Ascending, Descending.",
								new DescriptorSupport(new String[]{"defaultValue"}, new String[]{"Ascending"})),
						new MBeanParameterInfo("start",
								"int",
								"Starting position for the Tiny URLs to retrieve.",
								new DescriptorSupport(new String[]{"defaultValue", "minValue"}, new Integer[]{Integer.valueOf(1), Integer.valueOf(1)})),
						new MBeanParameterInfo("perPage",
								"int",
								"Number of Tiny URLs to retrieve.",
								new DescriptorSupport(new String[]{"defaultValue", "minValue"}, new Integer[]{Integer.valueOf(10), Integer.valueOf(1)})),
					},
					"java.lang.String",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
				"shutdown",
				"shutdown(): Shutdown the "+Constants.getProperty("PRODUCT_NAME")+".",
				null,
				"void",
				ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
				"destroyConnection",
				"destroyConnection(String): Destroys a connection.",
				new MBeanParameterInfo[]{
					new MBeanParameterInfo("id",
							"java.lang.String",
							"The connection to be destroyed.")},
					"void",
				ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"destroyClientSession",
					"destroyClientSession(String): Destroys a client session.",
					new MBeanParameterInfo[]{
							new MBeanParameterInfo("id",
									"java.lang.String",
									"The client session to be destroyed.")},
							"void",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"destroyNavigationSession",
					"destroyNavigationSession(String): Destroys a navigation session.",
					new MBeanParameterInfo[]{
							new MBeanParameterInfo("id",
									"java.lang.String",
									"The navigation session to be destroyed.")},
								"void",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
				"threadInfo",
				"threadInfo(long): Retrieves information about a thread.",
				new MBeanParameterInfo[]{
					new MBeanParameterInfo("threadId",
							"long",
							"Id of the thread.",
							new DescriptorSupport(new String[]{"defaultValue"}, new Long[]{Long.valueOf(0L)}))},
					"java.lang.String",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
				"getActiveThreadsNr",
				"getActiveThreadsNr(): Retrieves the number of active threads at the current moment of time.",
				null,
				"long",
				ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
				"getIdleThreadsNr",
				"getIdleThreadsNr(): Retrieves the number of idle threads at the current moment of time.",
				null,
				"long",
				ModelMBeanOperationInfo.INFO),
            new ModelMBeanOperationInfo(
				"getActiveRewrittenPagesNr",
				"getActiveRewrittenPagesNr(): Retrieves the number of pages being rewritten at the current moment of time.",
				null,
				"long",
				ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
				"getActiveRewrittenPagesNr",
				"getActiveRewrittenPagesNr(String): Retrieves the number of pages being rewritten, for a specific server, at the current moment of time.",
				new MBeanParameterInfo[]{
					new MBeanParameterInfo("serverIP",
							"java.lang.String",
							"The server IP address.",
							new DescriptorSupport( new String[] {"defaultValue"}, new String[] {""}))},
				"long",
				ModelMBeanOperationInfo.INFO),	
			new ModelMBeanOperationInfo(
				"getCurrentRequestDuration",
				"getCurrentRequestDuration(String): Retrieves the duration of a request from its start until its end (or until the current moment of time, if not finished).",
				new MBeanParameterInfo[]{
					new MBeanParameterInfo("connectionId",
							"java.lang.String",
							"The id of the connection.",
							new DescriptorSupport( new String[] {"defaultValue"}, new String[] {""}))},
				"java.lang.String",
				ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getActiveTinyURLsNr",
					"getActiveTinyURLsNr(): Retrieves the number of active Tiny URLs at the current moment of time.",
					null,
					"long",
					ModelMBeanOperationInfo.INFO),				
			new ModelMBeanOperationInfo(
					"getActiveRequestsNr",
					"getActiveRequestsNr(): Retrieves the number of requests at the current moment of time.",
					null,
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getActiveRequestsNr",
					"getActiveRequestsNr(String): Retrieves the number of requests, for a specific server, at the current moment of time.",
					new MBeanParameterInfo[]{
						new MBeanParameterInfo("serverIP",
								"java.lang.String",
								"The server IP address.",
								new DescriptorSupport(new String[]{"defaultValue"}, new String[]{""}))},
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getTotalRequestsNr",
					"getTotalRequestsNr() : Retrieves the total number of served requests until the current moment of time.",
					null,
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getTotalRequestsNr",
					"getTotalRequestsNr(String) : Retrieves the total number of served requests, for a specific server, until the current moment of time.",
					new MBeanParameterInfo[]{
						new MBeanParameterInfo("serverIP",
								"java.lang.String",
								"The server IP address.",
								new DescriptorSupport(new String[]{"defaultValue"}, new String[]{""}))},
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getActiveConnectionsNr",
					"getActiveConnectionsNr(): Retrieves the number of connections at the current moment of time.",
					null,
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getActiveConnectionsNr",
					"getActiveConnectionsNr(String): Retrieves the number of connections, for a specific server, at the current moment of time.",
					new MBeanParameterInfo[]{
						new MBeanParameterInfo("serverIP",
								"java.lang.String",
								"The server IP address.",
								new DescriptorSupport(new String[]{"defaultValue"}, new String[]{""}))},
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getTotalConnectionsNr",
					"getTotalConnectionsNr(): Retrieves the total number of handled connections until the current moment of time.",
					null,
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getTotalConnectionsNr",
					"getTotalConnectionsNr(String): Retrieves the total number of handled connections, for a specific server, until the current moment of time.",
					new MBeanParameterInfo[]{
						new MBeanParameterInfo("serverIP",
								"java.lang.String",
								"The server IP address.",
								new DescriptorSupport(new String[]{"defaultValue"}, new String[]{""}))},
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getActiveSessionsNr",
					"getActiveSessionsNr(): Retrieves the number of client sessions at the current moment of time.",
					null,
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getTotalSessionsNr",
					"getTotalSessionsNr(): Retrieves the total number of handled client sessions until the current moment of time.",
					null,
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getActiveNavigationSessionsNr",
					"getActiveNavigationSessionsNr(): Retrieves the number of navigation sessions at the current moment of time.",
					null,
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getTotalNavigationSessionsNr",
					"getTotalNavigationSessionsNr(): Retrieves the total number of handled navigation sessions until the current moment of time.",
					null,
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getTotalBytesIn",
					"getTotalBytesIn(): Retrieves the total number of bytes associated with the IN traffic until the current moment of time.",
					null,
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getTotalBytesIn",
					"getTotalBytesIn(String): Retrieves the total number of bytes associated with the IN traffic, for a specific server, until the current moment of time.",
					new MBeanParameterInfo[]{
						new MBeanParameterInfo("serverIP",
								"java.lang.String",
								"The server IP address.",
								new DescriptorSupport(new String[]{"defaultValue"}, new String[]{""}))},
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getTotalBytesOut",
					"getTotalBytesOut(): Retrieves the total number of bytes associated with the OUT traffic until the current moment of time.",
					null,
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getTotalBytesOut",
					"getTotalBytesOut(String): Retrieves the total number of bytes associated with the OUT traffic, for a specific server, until the current moment of time.",
					new MBeanParameterInfo[]{
						new MBeanParameterInfo("serverIP",
								"java.lang.String",
								"The server IP address.",
								new DescriptorSupport(new String[]{"defaultValue"}, new String[]{""}))},
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getTotalClientBytesIn",
					"getTotalClientBytesIn(): Retrieves the total number of bytes associated with the IN traffic, regarding the Client traffic, until the current moment of time.",
					null,
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getTotalClientBytesIn",
					"getTotalClientBytesIn(String): Retrieves the total number of bytes associated with the IN traffic, regarding the Client traffic, for a specific server, until the current moment of time.",
					new MBeanParameterInfo[]{
						new MBeanParameterInfo("serverIP",
								"java.lang.String",
								"The server IP address.",
								new DescriptorSupport(new String[]{"defaultValue"}, new String[]{""}))},
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getTotalClientBytesOut",
					"getTotalClientBytesOut(): Retrieves the total number of bytes associated with the OUT traffic, regarding the Client traffic, until the current moment of time.",
					null,
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getTotalClientBytesOut",
					"getTotalClientBytesOut(String): Retrieves the total number of bytes associated with the OUT traffic, regarding the Client traffic, for a specific server, until the current moment of time.",
					new MBeanParameterInfo[]{
						new MBeanParameterInfo("serverIP",
								"java.lang.String",
								"The server IP address.",
								new DescriptorSupport(new String[]{"defaultValue"}, new String[]{""}))},
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getTotalTargetBytesIn",
					"getTotalTargetBytesIn(): Retrieves the total number of bytes associated with the IN traffic, regarding the Target traffic, until the current moment of time.",
					null,
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getTotalTargetBytesIn",
					"getTotalTargetBytesIn(String): Retrieves the total number of bytes associated with the IN traffic, regarding the Target traffic, for a specific server, until the current moment of time.",
					new MBeanParameterInfo[]{
						new MBeanParameterInfo("serverIP",
								"java.lang.String",
								"The server IP address.",
								new DescriptorSupport(new String[]{"defaultValue"}, new String[]{""}))},
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getTotalTargetBytesOut",
					"getTotalTargetBytesOut(): Retrieves the total number of bytes associated with the OUT traffic, regarding the Target traffic, until the current moment of time.",
					null,
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getTotalTargetBytesOut",
					"getTotalTargetBytesOut(String): Retrieves the total number of bytes associated with the OUT traffic, regarding the Target traffic, for a specific server, until the current moment of time.",
					new MBeanParameterInfo[]{
						new MBeanParameterInfo("serverIP",
								"java.lang.String",
								"The server IP address.",
								new DescriptorSupport(new String[]{"defaultValue"}, new String[]{""}))},
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getServerIPsStatisticsData",
					"getServerIPsStatisticsData(): Retrieves the statistics data per each server IP on which "+Constants.getProperty("PRODUCT_ID")+" listens.",
					null,
					"javax.management.openmbean.TabularData",
					ModelMBeanOperationInfo.INFO),
			//Object Stream settings:
			new ModelMBeanOperationInfo(
					"getObjectsStreamMaxObjects",
					"getObjectsStreamMaxObjects(): Retrieves the maximum number of objects in the buffer from the Object Stream instances.",
					null,
					"int",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"setObjectsStreamMaxObjects",
					"setObjectsStreamMaxObjects(int): Specifies the maximum number of objects in the buffer from the Object Stream instances.",
					new MBeanParameterInfo[]{
						new MBeanParameterInfo("objectsStreamMaxObjects",
								"int",
								"The maximum number of objects in the buffer from the Object Stream instances.",
								new DescriptorSupport(new String[]{"defaultValue"}, new String[]{""}))},
					null,
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getObjectsStreamMaxObjectSize",
					"getObjectsStreamMaxObjectSize(): Retrieves the maximum size of object to be passed through the Object Stream instances.",
					null,
					"int",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"setObjectsStreamMaxObjectSize",
					"setObjectsStreamMaxObjectSize(int): Specifies the maximum size of object to be passed through the Object Stream instances.",
					new MBeanParameterInfo[]{
						new MBeanParameterInfo("objectsStreamMaxObjectSize",
								"int",
								"The maximum size of object to be passed through the Object Stream instances.",
								new DescriptorSupport(new String[]{"defaultValue"}, new String[]{""}))},
					null,
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getObjectsStreamCycleReadTimeout",
					"getObjectsStreamCycleReadTimeout(): Retrieves the maximum time (in milliseconds) to wait for polling objects in the Object Stream instances internal queue. " +
					"Upon reading an object from the Object Stream, this amount of time, in milliseconds, will be waited for a certain object to be retrieved from the Object Stream. " +
					"If no object has been retrieved upon the pass of the time specified by this value, then the cycle will be re-run in order for an object to be retrieved.",
					null,
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"setObjectsStreamCycleReadTimeout",
					"setObjectsStreamCycleReadTimeout(long): Specifies the maximum time (in milliseconds) to wait for polling objects in the  Object Stream instances internal queue. " +
					"Upon reading an object from the Object Stream, this amount of time, in milliseconds, will be waited for a certain object to be retrieved from the Object Stream. " +
					"If no object has been retrieved upon the pass of the time specified by this value, then the cycle will be re-run in order for an object to be retrieved.",
					new MBeanParameterInfo[]{
						new MBeanParameterInfo("ojectsStreamCycleReadTimeout",
								"long",
								"The maximum time units (milliseconds) to wait for polling objects in the  Object Stream instances internal queue.",
								new DescriptorSupport(new String[]{"defaultValue"}, new String[]{""}))},
					null,
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"getObjectsStreamCycleWriteTimeout",
					"getObjectsStreamCycleWriteTimeout(): Retrieves the maximum time (in milliseconds) to wait for offering objects in the Object Stream instances internal queue. " +
					"Upon writing an object to the Object Stream, this amount of time, in milliseconds, will be waited for a certain object to be written to the Object Stream. " +
					"If the object cannot be written (due to the fact that the Object Stream is full) upon the pass of the time specified by this value, then the cycle will be re-run in order for the object to be written.",
					null,
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"setObjectsStreamCycleWriteTimeout",
					"setObjectsStreamCycleWriteTimeout(long): Specifies the maximum time (in milliseconds) to wait for offering objects in the Object Stream instances internal queue. " +
					"Upon writing an object to the Object Stream, this amount of time, in milliseconds, will be waited for a certain object to be written to the Object Stream. " +
					"If the object cannot be written (due to the fact that the Object Stream is full) upon the pass of the time specified by this value, then the cycle will be re-run in order for the object to be written.",
					new MBeanParameterInfo[]{
						new MBeanParameterInfo("objectStreamCycleWriteTimeout",
								"long",
								"The maximum time units (milliseconds) to wait for offering objects in the  Object Stream instances internal queue.",
								new DescriptorSupport(new String[]{"defaultValue"}, new String[]{""}))},
					null,
					ModelMBeanOperationInfo.INFO), 
			new ModelMBeanOperationInfo(
					"getReusableThreadsCycleTimeout",
					"getReusableThreadsCycleTimeout(): Retrieves the time that is waited before a certain reusable thread is verified for its status. " +
					"If this time passes an no significant change happened the verifying cycle will be re-run.",
					null,
					"long",
					ModelMBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo(
					"setReusableThreadsCycleTimeout",
					"setReusableThreadsCycleTimeout(long): Specifies the time that is waited before a certain reusable thread is verified for its status. " +
					"If this time passes an no significant change happened the verifying cycle will be re-run.",
					new MBeanParameterInfo[]{
						new MBeanParameterInfo("reusableThreadsCycleTimeout",
								"long",
								"The time that is waited before a certain reusable thread is verified for its status. If this time passes an no significant change happened the verifying cycle will be re-run.",
								new DescriptorSupport(new String[]{"defaultValue"}, new String[]{""}))},
					null,
					ModelMBeanOperationInfo.INFO)
		},
		null
	);
	
	/**
	 * Indicates the server statistics data per each IP on which Proxy listens.
	 *
	 * @return the requested data
	 */
	TabularData getServerIPsStatisticsData();

	/**
	 * Retrieves a list of available servers.
	 * 
	 * @return list of available servers
	 */
	String serversList();

	/**
	 * Retrieves the content cache statistics.
	 * 
	 * @return the content cache statistics 
	 */
	String cacheStats();

	/**
	 * Performs the removal of all the items from the content cache.
	 * 
	 */
	void cacheClean();

	/**
	 * Retrieves a formatted list of cache files.
	 * 
	 * @param serverPosition internal position of the server from the Proxy servers vector.
	 * @param url part of the URL.
	 * @param lastAccessedTimeFrom earliest limit of the interval.
	 * @param lastAccessedTimeUntil latest limit of the interval.
	 * @param sizeFrom lowest limit for displayed cache files size.
	 * @param sizeUntil highest limit for displayed cache files size.
	 * @param sortColumn column to sort the cache files by.
	 * @param sortOrder order to sort the cache files.
	 * @param start starting position for the cache files to retrieve.
	 * @param perPage the maximum number of cache files to retrieve.
	 * 
	 * @return formatted cache files list.
	 */
	String cacheFiles(int serverPosition, String url,
			String lastAccessedTimeFrom, String lastAccessedTimeUntil,
			String sizeFrom, String sizeUntil, String sortColumn,
			String sortOrder, int start, int perPage);

	/**
	 * Performs the cleaning of the Proxy PAC files content cache. Basically,
	 * after this operation is performed all the Proxy PAC files will be reloaded
	 * and refreshed upon their next use.
	 */
	void proxyPACCacheClean();
	
	/**
	 * Retrieves a formatted list of connections.
	 * 
	 * @param type the type of the connection.
	 * @param id unique id of the connection.
	 * @param requestURL last URL requested within the connection.
	 * @param sourceIP IP from where the connection was made.
	 * @param lastAccessedTimeFrom the lowest limit of the last access time interval
	 * @param lastAccessedTimeUntil the highest limit of the last access time interval
	 * @param sortColumn column to sort the connections by.
	 * @param sortOrder order to sort the connections.
	 * @param start starting position for the connections to retrieve.
	 * @param perPage the maximum number of connections to retrieve.
	 * 
	 * @return formatted connections list.
	 */
	String connections(String type, String id, String requestURL, String sourceIP, String lastAccessedTimeFrom, String lastAccessedTimeUntil, String sortColumn, String sortOrder, int start, int perPage);

	/**
	 * Retrieves the Jaas configuration file.
	 * 
	 * @return Jaas configuration file.
	 */
	String jaasConfigFile();
	
	/**
	 * Retrieves the hosts file.
	 * 
	 * @return hosts file.
	 */
	String hostsXmlFile();

	/**
     * Retrieves the passwords file.
     * 
     * @return passwords file.
     */
    String passwordsXmlFile();
    
    /**
     * Retrieves the serverIPsCustomStatistics file.
     * 
     * @return serverIPsCustomStatistics files.
     */
    String serverIPsCustomStatisticsFile();
    
	/**
	 * Retrieves a list of sessions.
	 * If clientSessionID parameter is void, it returns a list of client sessions.
	 * Otherwise it returns a list of navigation sessions corresponding to a client session.
	 * 
	 * @param clientSessionID the client session id.
	 * @param clientIP the client ip.
	 * @param creationTimeFrom the lowest limit of the creation time interval
	 * @param creationTimeUntil the highest limit of the creation time interval
	 * @param lastAccessedTimeFrom the lowest limit of the last access time interval
	 * @param lastAccessedTimeUntil the highest limit of the last access time interval
	 * @param sortColumn column to sort the connections by.
	 * @param sortOrder order to sort the sessions.
	 * @param start starting position for the connections to retrieve.
	 * @param perPage the maximum number of sessions to retrieve.
	 * 
	 * @return sessions list.
	 */
	String sessions(String clientSessionID,
			String clientIP,
			String creationTimeFrom,
			String creationTimeUntil,
			String lastAccessedTimeFrom,
			String lastAccessedTimeUntil,
			String navSessID,
			String navSessCommand,
			String navSessOriginalURL,
			String navSessRewrittenURL,
			String navSessReferer, 
			String navSessCookie,
			String navSessProxyHost,
			String navSessProxyPort,
			String navSessProxyPAC,
			String navSessProxyAuthorizationUserName,
			String navSessProxyAuthorizationUserPassword,
			String navSessProxyAuthorizationScheme,
			String navSessHTTPAuthorizationUserName,
			String navSessHTTPAuthorizationUserPassword,
			String navSessHTTPAuthorizationScheme,
			String sortColumn,
			String sortOrder,
			String navigationSessionsSortColumn,
			String navigationSessionsSortOrder,
			int start, 
			int perPage,
			int navigationSessionsStart,
			int navigationSessionsPerPage);
	
	/**
	 * Retrieves a list of tiny URLs.
	 * 
	 * @param TinyURLID the ID of the Tiny URL.
	 * @param creationTimeFrom the lowest limit of the creation time interval
	 * @param creationTimeUntil the highest limit of the creation time interval
	 * @param lastAccessedTimeFrom the lowest limit of the last access time interval
	 * @param lastAccessedTimeUntil the highest limit of the last access time interval
	 * @param url the original url, for which the Tiny URL was created.
	 * @param postData the post data originally sent
	 * @param sortColumn the sort column of the result set
	 * @param sortOrder order to sort the connections.
	 * @param start starting position for the connections to retrieve.
	 * @param perPage the maximum number of sessions to retrieve.
	 * 
	 * @return tiny URLs list.
	 */
	String tinyURLs(String TinyURLID,
			String creationTimeFrom,
			String creationTimeUntil,
			String lastAccessedTimeFrom,
			String lastAccessedTimeUntil,
			String url,
			String postData,
			String sortColumn,
			String sortOrder,
			int start, 
			int perPage);
	
	/**
	 * Shuts down the Proxy.
	 */
	void shutdown();

	/**
	 * Destroys a connection.
	 * @param id unique id of the connection.
	 */
	void destroyConnection(String id);

	/**
	 * Destroys a client session.
	 * @param id unique id of the client session.
	 */
	void destroyClientSession(String id);
	
	/**
	 * Destroys a navigation session.
	 * @param id unique id of the navigation session.
	 */
	void destroyNavigationSession(String id);
	
	/**
	 * Retrieves information about the threads.
	 * 
	 * @param threadId identifier of the thread
	 *   (if it has the value 0, returns general information about all the threads)
	 * @return information about the threads
	 */
	String threadInfo(long threadId);

	
	/**
	 * Indicates the number of active threads at the current moment of time.
	 * Each request (new connection) uses at least one thread (this thread is created new for the connection or taken from threads pool).
	 *
	 * @return the requested number
	 */
	long getActiveThreadsNr();
	
	/**
	 * Indicates the number of idle (waiting) threads at the current moment of time.
	 * For new threads initialized at this moment they are started and after first usage they are placed for waiting in threads pool.
	 *
	 * @return the requested number
	 */
	long getIdleThreadsNr();
	
	/**
	 * Indicates the number of pages being rewritten at the current moment of time.
     *
	 * @return the requested number
	 */
	long getActiveRewrittenPagesNr();
	
	/**
	 * Indicates the number of pages being rewritten, for a specific server, at the current moment of time.
     *
 	 * @param serverIP the specified server
	 * @return the requested number
	 */
	long getActiveRewrittenPagesNr(String serverIP);
	
	/**
	 * Indicates the duration of a request from its start until its end (or until the current moment of time, if not finished).
	 * 
	 * @param connectionId id of the searched request/connection.
	 * @return duration of request
	 */	
	String getCurrentRequestDuration(String connectionId);

	/**
	 * Indicates the number of Tiny URLs at the current moment of time.
     * 
	 * @return the requested number
	 */
	long getActiveTinyURLsNr();
	
	/**
	 * Indicates the total number of served requests until the current moment of time.
	 *
	 * @return the requested number
	 */
	long getTotalRequestsNr();
	
	/**
	 * Indicates the total number of served requests, for a specific server, until the current moment of time.
	 *
 	 * @param serverIP the server IP.
	 * @return the requested number
	 */
	long getTotalRequestsNr(String serverIP);	
	
	/**
	 * Indicates the number of requests at the current moment of time.
	 *
	 * @return the requested number
	 */
	long getActiveRequestsNr();
	
	/**
	 * Indicates the number of requests, for a specific server, at the current moment of time.
	 *
 	 * @param serverIP the server IP.
	 * @return the requested number
	 */
	long getActiveRequestsNr(String serverIP);	
	
	/**
	 * Indicates the total number of handled connections until the current moment of time.
	 *
	 * @return the requested number
	 */
	long getTotalConnectionsNr();
	
	/**
	 * Indicates the total number of handled connections per a server IP until the current moment of time.
	 *
 	 * @param serverIP the server IP
	 * @return the requested number
	 */
	long getTotalConnectionsNr(String serverIP);
	
	/**
	 * Indicates the number of connections at the current moment of time.
	 *
	 * @return the requested number
	 */
	long getActiveConnectionsNr();
	
	/**
	 * Indicates the number of connections per a server IP at the current moment of time.
	 *
 	 * @param serverIP the server IP
	 * @return the requested number
	 */
	long getActiveConnectionsNr(String serverIP);
	
	/**
	 * Indicates the total number of handled client sessions until the current moment of time.
	 *
	 * @return the requested number
	 */
	long getTotalSessionsNr();
	
	/**
	 * Indicates the number of client sessions at the current moment of time.
	 *
	 * @return the requested number
	 */
	long getActiveSessionsNr();
	
	/**
	 * Indicates the total number of handled navigation sessions until the current moment of time.
	 *
	 * @return the requested number
	 */
	long getTotalNavigationSessionsNr();
	
	/**
	 * Indicates the number of navigation sessions at the current moment of time.
	 *
	 * @return the requested number
	 */
	long getActiveNavigationSessionsNr();

	/**
	 * Indicates the total number of bytes associated with the IN traffic until the current moment of time.
	 * This is the sum of the corresponding attribute per each server IP.
	 *
	 * @return the requested number
	 */
	long getTotalBytesIn();
	
	/**
	 * Indicates the total number of bytes associated with the IN traffic per a server IP until the current moment of time.
	 *
 	 * @param serverIP the server IP
	 * @return the requested number
	 */
	long getTotalBytesIn(String serverIP);
	
	/**
	 * Indicates the total number of bytes associated with the OUT traffic until the current moment of time.
	 * This is the sum of the corresponding attribute per each server IP.
	 *
	 * @return the requested number
	 */
	long getTotalBytesOut();
	
	/**
	 * Indicates the total number of bytes associated with the OUT traffic per a server IP until the current moment of time.
	 *
 	 * @param serverIP the server IP
	 * @return the requested number
	 */
	long getTotalBytesOut(String serverIP);
	
	/**
	 * Indicates the total number of bytes associated with the IN traffic, regarding the Client traffic, until the current moment of time.
	 * This is the sum of the corresponding attribute per each server IP.
	 *
	 * @return the requested number
	 */
	long getTotalClientBytesIn();
	
	/**
	 * Indicates the total number of bytes associated with the IN traffic, regarding the Client traffic, per a server IP until the current moment of time.
	 *
 	 * @param serverIP the server IP
	 * @return the requested number
	 */
	long getTotalClientBytesIn(String serverIP);
	
	/**
	 * Indicates the total number of bytes associated with the OUT traffic, regarding the Client traffic, until the current moment of time.
	 * This is the sum of the corresponding attribute per each server IP.
	 *
	 * @return the requested number
	 */
	long getTotalClientBytesOut();
	
	/**
	 * Indicates the total number of bytes associated with the OUT traffic, regarding the Client traffic, per a server IP until the current moment of time.
	 *
 	 * @param serverIP the server IP
	 * @return the requested number
	 */
	long getTotalClientBytesOut(String serverIP);
	
	/**
	 * Indicates the total number of bytes associated with the IN traffic, regarding the Target traffic, until the current moment of time.
	 * This is the sum of the corresponding attribute per each server IP.
	 *
	 * @return the requested number
	 */
	long getTotalTargetBytesIn();
	
	/**
	 * Indicates the total number of bytes associated with the IN traffic, regarding the Target traffic, per a server IP until the current moment of time.
	 *
 	 * @param serverIP the server IP
	 * @return the requested number
	 */
	long getTotalTargetBytesIn(String serverIP);
	
	/**
	 * Indicates the total number of bytes associated with the OUT traffic, regarding the Target traffic, until the current moment of time.
	 * This is the sum of the corresponding attribute per each server IP.
	 *
	 * @return the requested number
	 */
	long getTotalTargetBytesOut();
	
	/**
	 * Indicates the total number of bytes associated with the OUT traffic, regarding the Target traffic, per a server IP until the current moment of time.
	 *
 	 * @param serverIP the server IP
	 * @return the requested number
	 */
	long getTotalTargetBytesOut(String serverIP);
	
	
	/**
	 * Indicates the maximum number of objects in the buffer form the Object Stream instances.
	 *
	 * @return the requested number
	 */
	int getObjectsStreamMaxObjects();
	
	/**
	 * Specifies the maximum number of objects in the buffer form the Object Stream instances.
	 *  
	 *
	 * @param objectsStreamMaxObjects the maximum number of objects in the buffer from the Object Stream instances.
	 */
	void setObjectsStreamMaxObjects(int objectsStreamMaxObjects);

	/**
	 * Indicates the maximum size of object to be passed through the Object Stream instances.
	 *
	 * @return the requested number
	 */
	int getObjectsStreamMaxObjectSize();
	
	/**
	 * Specifies the maximum size of object to be passed through the Object Stream instances
	 * @param objectsStreamMaxObjectSize the maximum size of object to be passed through the Object Stream instances.
	 */
	void setObjectsStreamMaxObjectSize(int objectsStreamMaxObjectSize);

	/**
	 * Indicates the maximum time (in milliseconds) to wait for polling objects in the Object Stream instances internal queue.
	 * Upon reading an object from the Object Stream, this amount of time, in milliseconds, 
	 * will be waited for a certain object to be retrieved from the Object Stream.
	 * If no object has been retrieved upon the pass of the time specified by this value, 
	 * then the cycle will be re-run in order for an object to be retrieved.
	 *
	 * @return the requested number
	 */
	long getObjectsStreamCycleReadTimeout();
	
	/**
	 * Specifies the maximum time (in milliseconds) to wait for polling objects in the Object Stream instances internal queue.
	 * Upon reading an object from the Object Stream, this amount of time, in milliseconds,  
	 * will be waited for a certain object to be retrieved from the Object Stream.
	 * If no object has been retrieved upon the pass of the time specified by this value, 
	 * then the cycle will be re-run in order for an object to be retrieved.
	 *
	 * @param pollCycleReadTimeout the maximum time units (milliseconds) to wait for polling objects in the Object Stream instances internal queue.
	 */
	void setObjectsStreamCycleReadTimeout(long pollCycleReadTimeout);
	
	/**
	 * Indicates the maximum time (in milliseconds) to wait for offering objects in the Object Stream instances internal queue.
	 * Upon writing an object to the Object Stream, this amount of time, in milliseconds, 
	 * will be waited for a certain object to be written to the Object Stream.
	 * If the object cannot be written (due to the fact that the Object Stream is full) 
	 * upon the pass of the time specified by this value, 
	 * then the cycle will be re-run in order for the object to be written.
	 *
	 * @return the requested number
	 */
	long getObjectsStreamCycleWriteTimeout();
	
	/**
	 * Specifies the maximum time (in milliseconds) to wait for offering objects in the Object Stream instances internal queue.
	 * Upon writing an object to the Object Stream, this amount of time, in milliseconds,  
	 * will be waited for a certain object to be written to the Object Stream.
	 * If the object cannot be written (due to the fact that the Object Stream is full) 
	 * upon the pass of the time specified by this value, 
	 * then the cycle will be re-run in order for the object to be written.
	 *
	 * @param objectStreamCycleWriteTimeout the maximum time units (milliseconds) to wait for offering objects in the Object Stream instances internal queue.
	 */
	void setObjectsStreamCycleWriteTimeout(long objectStreamCycleWriteTimeout);
	
	/**
	 * Indicates the time that is waited before a certain reusable thread is verified for its status. 
	 * If this time passes an no significant change happened the verifying cycle will be re-run.
	 * 
	 * @return the requested number
	 */
	long getReusableThreadsCycleTimeout();

	/**
	 * Specifies the time that is waited before a certain reusable thread is verified for its status. 
	 * If this time passes an no significant change happened the verifying cycle will be re-run.
	 * 
	 * @param cycleReusableThreadsTimeout the time waited before a reusable thread is verified for its status.
	 */
	void setReusableThreadsCycleTimeout(long cycleReusableThreadsTimeout);
}
