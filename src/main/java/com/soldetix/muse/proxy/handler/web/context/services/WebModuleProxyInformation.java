/*
 * Serves an XML status page at this web module's root path, describing the running proxy: its ID,
 * version, navigation manager version, an optional newly created authentication token, cache flag,
 * constants and filters. constructReply creates the DOM document with its root element and passes
 * it to constructProxyInformationPageContent, which fills it and serialises it through
 * normalizeXML. Filters whose class simple name is "Navigation" get an extra NAVIGATION_FILTERS
 * section built by addNavigationFilters from their configuration file. Any relative path other
 * than "/" yields a not-found reply carrying ROOT_PATH. registerMBean exposes the module over JMX
 * using the descriptor declared in WebModuleProxyInformationMBean.
 */
package com.soldetix.muse.proxy.handler.web.context.services;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.configuration.ICEConfigurationFactory;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.filter.MuseProxyAuthenticationToken;
import com.soldetix.muse.proxy.filter.authenticationtoken.AuthenticationToken;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This is an implementation of the reference class WebModuleServices.<br>
 * Contains specific process methods which prepare the proxy information reply
 * for this particular WebModule.<br>
 * 
 */
public class WebModuleProxyInformation extends WebModuleServices implements WebModuleProxyInformationMBean {
	//By default is "text/xml".
	public static String PROXY_INFORMATION_REPLY_CONTENT_TYPE = "text/xml";
	/**
	 * The constructor.
	 *
	 * @param parentContext the parent context	 
	 */
	public WebModuleProxyInformation(WebContext parentContext) {
	  super(parentContext);
	}

	/**
	 * Builds the reply for the current request. The MUSE_PROXY_INFORMATION root element is created
	 * here, before the path check, and the page builder later finds it again through
	 * getDocumentElement rather than through a parameter.
	 */
	@Override
    protected Reply constructReply() {
		Reply reply = new Reply();
		Document proxyInfoPageDocument = ICEXmlUtil.createXmlDocument();
	    Node infoNode = proxyInfoPageDocument.createElement("MUSE_PROXY_INFORMATION");
		proxyInfoPageDocument.appendChild(infoNode);
		byte [] replyContent = null;
		/*
		* Only the root path of this web module is served.
		*/
		if ("/".equals(requestRelativePath)) {
			// The body is built before any header is set so that Content-Length can be taken from
			// its byte count below.
			replyContent = constructProxyInformationPageContent(proxyInfoPageDocument);
			reply.setHeaderField("Content-Type", PROXY_INFORMATION_REPLY_CONTENT_TYPE + ";" + "charset" + "=UTF-8");
			reply.setStatusLine("HTTP/1.0 200 Ok");
			// Default headers are added after Content-Type and the status line are set. The check
			// below falls back to text/html only if Content-Type is null or empty at that point.
			addDefaultHeadersToReply(reply);
			if (replyContent != null) {
				String contentTypeHeader = reply.getHeaderField("Content-Type");
				if (contentTypeHeader == null || (contentTypeHeader != null && contentTypeHeader.length() == 0)) {
					contentTypeHeader = "text/html;charset=UTF-8";
					reply.setHeaderField("Content-Type", contentTypeHeader);
				}
				// Content-Length is the byte count of the serialised body, for example "512" for a
				// 512-byte page.
				reply.setHeaderField("Content-Length", Integer.toString(replyContent.length));
				reply.setContent(new ByteArrayInputStream(replyContent));
			}
			return reply;
		}
		
		// Sized for the single ROOT_PATH entry that the not-found reply receives.
		Map<String, String> customParameters = new HashMap<String,String>(1);
		customParameters.put("ROOT_PATH", rootPath);

		//not found error
		return constructNotFoundErrorReply(handledRequest.getURL(), customParameters);
	}
	
	/**
	 * Builds the XML content of the proxy information page.
	 */
	private byte[] constructProxyInformationPageContent(Document proxyInfoPageDocument) {
		//reset active filters
		MuseProxy.getFilterManager().resetFilters();
		
		// All sections are appended under this root in a fixed order: ID, VERSION, MNM_VERSION,
		// AUTHENTICATION_TOKEN, CACHE_ENABLED, CONSTANTS, FILTERS.
		Node infoNode = proxyInfoPageDocument.getDocumentElement();

		//add proxy ID if available
		String museProxyID = MuseProxy.getOptions().getString("ID");
		// The ID element is left out when the option is null or empty.
		if (museProxyID != null && museProxyID.length() > 0) {
			infoNode.appendChild(ProxyUtil.createXmlNode(proxyInfoPageDocument, "ID", museProxyID));
		}
		//adding proxy version
		infoNode.appendChild(ProxyUtil.createXmlNode(proxyInfoPageDocument, "VERSION", MuseProxy.getUnformattedVersion()) );
		//adding the MNM version (only if available)
		String mnmVersion ="";
		// If reading the navigation manager version fails, the error is logged and the page goes
		// on. The value then stays "", so no MNM_VERSION element is written.
		try{
			 mnmVersion = MuseProxyServerUtils.getMNMVersion(MuseProxy.getFilterManager().getClassLoader());
		}catch(IOException e){
			MuseProxy.log(ICELog.ERROR, this, "Error while getting the Navigation Manager version: " + e.getMessage());
		}
		
		if(mnmVersion != null && mnmVersion.length() > 0){
			infoNode.appendChild(ProxyUtil.createXmlNode(proxyInfoPageDocument, "MNM_VERSION", mnmVersion) );
		}
		
		// The enabled list is read once and used both for the token check and for the FILTERS
		// section.
		List<FilterFactory> enabledFilters = MuseProxy.getFilterManager().getEnabledFilters();

		//determine if an authentication token needs to be built 
		//(by this particular moment of time, no matter if its already built or not)
		boolean createAuthenticationToken = false;
		// A token is needed only when an enabled factory's class name exactly equals
		// MuseProxyAuthenticationToken's. Because the match is by name, a subclass does not
		// trigger it.
		for (FilterFactory currentEnabledFilterFactory : enabledFilters) {	
			String filterName = currentEnabledFilterFactory.getClass().getName();
			if (MuseProxyAuthenticationToken.class.getName().equals(filterName)) {
				createAuthenticationToken = true;
				break;
			}
		}
		
		//authentication token (if available)
		if (createAuthenticationToken) {
			// Each time the page is built, a new token is created through the token factory, so
			// repeated requests return different tokens.
			AuthenticationToken authenticationToken = MuseProxy.getAuthenticationTokensManager().getAuthenticationTokenFactory().createAuthenticationToken();
			String authenticationTokenID = authenticationToken.getTokenValue(true);
			
			infoNode.appendChild(ProxyUtil.createXmlNode(proxyInfoPageDocument, "AUTHENTICATION_TOKEN", authenticationTokenID));
		}

		//cache enabled flag ("true" or "false")
		infoNode.appendChild(ProxyUtil.createXmlNode(proxyInfoPageDocument, "CACHE_ENABLED", "" + MuseProxy.getOptions().getBoolean("CACHE_ENABLED")) );
		//list of constants
		Node constantsNode = infoNode.appendChild(proxyInfoPageDocument.createElement("CONSTANTS"));
		// A SecurityException ends the loop with nothing logged. Constants appended before it
		// remain in the page.
		try {
			for (int i = 0; i < Constants.CONSTANTS_IDS.length; i++) {
				constantsNode.appendChild(ProxyUtil.createXmlNode(proxyInfoPageDocument, Constants.CONSTANTS_IDS[i], Constants.getProperty(Constants.CONSTANTS_IDS[i])) );
			}
		} catch (SecurityException e) {}
		
		//filters
		Node filtersNode = infoNode.appendChild(proxyInfoPageDocument.createElement("FILTERS"));
		// Shared by both filter loops. A filter listed as enabled appears once with enabled="true"
		// and is skipped when the supported list is walked. Repeated entries within either list
		// also appear only once.
		Set<String> filterNames = new HashSet<String>();
		//list of enabled filters
		for (FilterFactory currentEnabledFilterFactory : enabledFilters) {
			String filterName = currentEnabledFilterFactory.getClass().getName();
			if (!filterNames.contains(filterName)) {
				filterNames.add(filterName);

				Element filterNode = (Element) filtersNode.appendChild(proxyInfoPageDocument.createElement("FILTER") );
				filterNode.setAttribute("enabled", "true");

				filterNode.appendChild(ProxyUtil.createXmlNode(proxyInfoPageDocument, "NAME", filterName) );
				
				// MUSE_MARKERS is written only when the factory reports at least one marker.
				String[] museMakers = currentEnabledFilterFactory.getMuseMarkers();
				if( museMakers != null && museMakers.length > 0){
					Element markersNode = (Element) filterNode.appendChild(proxyInfoPageDocument.createElement("MUSE_MARKERS"));
					for( int j = 0; j < museMakers.length; j++)
						markersNode.appendChild(ProxyUtil.createXmlNode(proxyInfoPageDocument, "MARKER", museMakers[j]));
				}
				// The match is on the simple name, so a class called Navigation in any package
				// gets a NAVIGATION_FILTERS section.
				if(currentEnabledFilterFactory.getClass().getSimpleName().equals("Navigation")){
					addNavigationFilters(currentEnabledFilterFactory,proxyInfoPageDocument,filterNode);
				}
			}
		}
		//add the supported filters which are not enabled
		List<String> supportedFiltersAsStringsList = MuseProxy.getFilterManager().getSupportedFiltersAsStrings();
		for (String currentSupportedFilterAsString : supportedFiltersAsStringsList) {
			// A supported entry may carry text after a colon. Only the part before the first ':'
			// is used, for example "com.x.Foo:opts" becomes "com.x.Foo".
			String filterName = currentSupportedFilterAsString.trim();
			int pos = -1;
			if ((pos = filterName.indexOf(":")) != -1) {
				filterName = filterName.substring(0, pos);
			}
			if (!filterNames.contains(filterName)) {

				filterNames.add(filterName);

				try {
					// The class is loaded through the filter manager's class loader and created
					// with its no-argument constructor, only to read its markers. Any failure
					// (class missing, no usable constructor, not a FilterFactory) drops the entry
					// silently, but its name stays in filterNames.
					Object supposedFilterFactory = MuseProxy.getFilterManager().getClassLoader().loadClass(filterName).newInstance();
					if (supposedFilterFactory instanceof Object) {
						FilterFactory filterFactory = (FilterFactory) supposedFilterFactory;

						Element filterNode = (Element) filtersNode.appendChild(proxyInfoPageDocument.createElement("FILTER"));
						filterNode.setAttribute("enabled", "false");
						filterNode.appendChild(ProxyUtil.createXmlNode(proxyInfoPageDocument, "NAME", filterName));
						String[] museMakers = filterFactory.getMuseMarkers();
						if (museMakers != null && museMakers.length > 0) {
							Element markersNode = (Element) filterNode.appendChild(proxyInfoPageDocument.createElement("MUSE_MARKERS"));
							for (int j = 0; j < museMakers.length; j++) {
								markersNode.appendChild(ProxyUtil.createXmlNode(proxyInfoPageDocument, "MARKER", museMakers[j]));
							}
						}
						if (filterFactory.getClass().getSimpleName().equals("Navigation")) {
							addNavigationFilters(filterFactory, proxyInfoPageDocument, filterNode);
						}
					}
				} catch (Exception e) {
				}
			}
		}	
		
		// Serialises the finished document to indented text, which is then turned into the reply
		// bytes.
		String contentString = this.normalizeXML(proxyInfoPageDocument);
		
		return contentString.getBytes();
	}

	/**
	 * Search and add all Navigation filters configured in the navigation configuration file
	 * */
	private void addNavigationFilters(FilterFactory filterFactory,Document doc,Node node) {
		// NAVIGATION_FILTERS is appended before the configuration is read, so it stays empty when
		// no configuration file is set or found.
		Node filtersNode = node.appendChild(doc.createElement("NAVIGATION_FILTERS"));
		Set<String> filters = new HashSet<String>();
		Prefs prefs = filterFactory.getPrefs();
		// Without a CONFIGURATION_FILE preference, no navigation filters are listed.
		String configFile = prefs.getString("CONFIGURATION_FILE");
		if(configFile != null){
			File file = new File(configFile);
			ICEConfiguration configuration = null;
			// An existing path is loaded directly from disk. Exceptions raised while loading are
			// caught and ignored.
			if( file.exists() ){
				try{
					configuration = ICEConfigurationFactory.makeConfiguration();
					configuration.load(configFile);
				}catch(Exception e){}
			}
			else{
				try{
					// Only the file name is looked up as a resource through the filter manager's
					// class loader, for example "conf/nav.xml" becomes "nav.xml". If no resource
					// is found, configuration stays null.
					String configurationFileName = new File(configFile).getAbsoluteFile().getName();
					InputStream is = MuseProxyServerUtils.getResourceAsStream(MuseProxy.getFilterManager().getClassLoader(), configurationFileName);
					if( is != null ){
						configuration = ICEConfigurationFactory.makeConfiguration();
						configuration.load(is);
						is.close();
					}
				}catch( IOException e){}	
				catch(Exception e){}
				
			}
			// Both values are comma-separated lists. A null or empty value leaves its array empty,
			// so that part adds nothing.
			if (configuration != null) {
				//split enabled filters by ","
				String[] navigationEnabledFiltersArray = new String[0];
				String[] navigationSupportedFiltersArray = new String[0];
				String navigationEnabledFilters =configuration.getValue("NAVIGATION_ENABLED_FILTERS");
				if (navigationEnabledFilters != null && navigationEnabledFilters.length() > 0) {
					navigationEnabledFiltersArray = navigationEnabledFilters.split(",");
				}
				// split supported filters by ","
				String navigationSupportedFilters = configuration.getValue("NAVIGATION_SUPPORTED_FILTERS");
				if (navigationSupportedFilters != null && navigationSupportedFilters.length() > 0) {
					navigationSupportedFiltersArray = navigationSupportedFilters.split(",");
				}
				// build XML Node for enabled filters
				for (int k = 0; k < navigationEnabledFiltersArray.length; k++) {
					String filterName = navigationEnabledFiltersArray[k].trim();
					if (!filters.contains(filterName)) {
						Element filter = (Element) filtersNode.appendChild(ProxyUtil.createXmlNode(doc, "NAVIGATION_FILTER",filterName));
						filter.setAttribute("enabled", "true");
						filters.add(filterName);
					}
				}
				// build XML Node for supported filters
				for (int k = 0; k < navigationSupportedFiltersArray.length; k++) {
					// Entries are trimmed, and names already written from the enabled list or
					// earlier in this list are skipped.
					String filterName = navigationSupportedFiltersArray[k].trim();
					if (!filters.contains(filterName)) {
						Element filter = (Element) filtersNode.appendChild(ProxyUtil.createXmlNode(doc, "NAVIGATION_FILTER",filterName));
						filter.setAttribute("enabled", "false");
						filters.add(filterName);
					}
				}
			}
		}
	}
	
	/**
	 * Merges adjacent text nodes, then writes the document as indented XML text. If the
	 * transformer cannot be created or the transformation fails, the stack trace is logged and
	 * null is returned.
	 */
	private String normalizeXML(Document document){
		 document.getDocumentElement().normalize();
		 	try {
		        TransformerFactory transformerFactory = TransformerFactory.newInstance();
		        Transformer serializer =  transformerFactory.newTransformer();
			    serializer.setOutputProperty(OutputKeys.INDENT,"yes");
	            // OutputKeys.INDENT only turns indentation on. The width of two spaces is set
	            // through this Xalan-specific property name.
	            serializer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount","2");
	            ByteArrayOutputStream stream = new ByteArrayOutputStream();
	            serializer.transform(new DOMSource(document), new StreamResult(stream));
	            return stream.toString();
		        
		    } catch(TransformerConfigurationException e) {
		    	MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(e));
		    }catch(TransformerException e){
		    	MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(e));
		    }
		    return null;
	}
	
	@Override
	public String getServiceName() {
	  return "Proxy Information";
	}	
	
	/**
	 * Registers this module as a model MBean whose object name is the root name plus ",name=" and
	 * the identifier, for example "domain:type=modules" and "info" give
	 * "domain:type=modules,name=info".
	 */
	@Override
	public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception{
	  ProxyMBeanUtil.registerModelMBean(mbeanServer, WebModuleProxyInformationMBean.mBeanInfo, this, rootObjectName + ",name=" + getIdentifier());
	  MuseProxy.log(ICELog.NOTICE, this, "Registered JMX monitoring for the \"" + getIdentifier() + "\" Web Module MBean.");
	}

}
