/*
 * Reads the type-specific XML settings of a RewrittenRequestType2 web module into that module,
 * after the inherited loader has done its share. `load` scans the direct children of the
 * configuration element and hands each PARAMETERS element to
 * `loadCustomRewrittenRequestType2Parameters`. That method copies the JAAS strings onto the
 * module, runs the filters and navigation-session loaders on their variable-resolved file paths,
 * and validates MAX_SUBSEQUENT_CLIENTS. Any load or parse failure is rethrown as an IOException
 * whose message names the offending element by a slash path built by `getElementPath`. Once
 * parsing ends, the module's Filters object is published in the proxy-wide options under
 * NAVIGATION_MANAGER_FILTERS.
 */
package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.filter.Filters;
import com.soldetix.muse.proxy.filter.FiltersConfiguration;
import com.soldetix.muse.proxy.filter.FiltersConfigurationLoaderXml;
import com.soldetix.muse.proxy.handler.web.context.WebModuleLoaderXml;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class implements the Xml configuration load operations for a WebModuleRewrittenRequestType2 instance.
 *
 */

public class WebModuleRewrittenRequestType2LoaderXml extends WebModuleLoaderXml
{

    /**
     * Same object as the module given to the superclass, held under its own type so the
     * type-specific setters and getters below need no cast.
     */
    private WebModuleRewrittenRequestType2 webModuleRewrittenRequestType2 = null;

    /**
      * Constructor.
      * <DL>
      * <DT><B>Parameters:</B>
      * <DD><code>module</code> - the <CODE>WebModuleRewrittenRequestType2</CODE> instance
      * </DL>
      */
    public WebModuleRewrittenRequestType2LoaderXml (WebModuleRewrittenRequestType2 module)
    {
        super (module);
        // Both references point to one module, so the values set by the base load and by this
        // class land on the same instance.
        this.webModuleRewrittenRequestType2 = module;
    } //WebModuleRewrittenRequestType2LoaderXml

    /**
      * Loads the data corresponding to the configuration file content, in the associated <CODE>WebModuleRewrittenRequestType2</CODE> instance.
      * <DL>
      * <DT><B>Throws:</B>
      * <DD><code>Exception</code> - if encountered trouble loading the configuration.
      * </DL>
      */
    public void load () throws Exception
    {
        // The base loader runs first, so the common module settings are in place before the
        // type-specific PARAMETERS children of configurationElement are read.
        super.load();
        // Only direct children are visited, and text or comment nodes are skipped. If several
        // PARAMETERS elements exist, each is processed in document order, so a later value
        // overwrites an earlier one for the same setting.
        Node currentNode = configurationElement.getFirstChild ();
        String currentNodeName = null;

        while (currentNode != null)
        {
            if (currentNode.getNodeType () == Node.ELEMENT_NODE)
            {
                currentNodeName = currentNode.getNodeName ();
                if ("PARAMETERS".equals(currentNodeName))
                    loadCustomRewrittenRequestType2Parameters ((Element)currentNode);
            } // if statement
            currentNode = currentNode.getNextSibling ();
        } // while statement

        // This runs even when no PARAMETERS element was found, so the module's Filters object is
        // published whether or not a filters file was loaded.
        MuseProxy.getOptions().put("NAVIGATION_MANAGER_FILTERS", webModuleRewrittenRequestType2.getFilters());

    } //load

    /**
     * Dispatches on each child element's name, and unrecognised names are ignored. Each file-based
     * setting first stores the path as written, then loads the file from a copy with variables
     * resolved. The loaders' failures become IOExceptions that carry only the original message,
     * not the cause.
     */
    private void loadCustomRewrittenRequestType2Parameters (Element parametersElement) throws Exception
    {

        Node node = parametersElement.getFirstChild ();
        Node currentNode = null;
        String currentNodeName = null;

		while (node != null)
		{
			if (node.getNodeType () == Node.ELEMENT_NODE)
			{
                currentNode = node;
                currentNodeName = currentNode.getNodeName ();

                if ("JAAS_CONTEXT".equals(currentNodeName))
                    webModuleRewrittenRequestType2.setJaasContext(ICEXmlUtil.getNodeValue (currentNode));
                else if ("JAAS_USER_GROUP".equals(currentNodeName))
                    webModuleRewrittenRequestType2.setJaasUserGroup(ICEXmlUtil.getNodeValue (currentNode));
                else if ("DEFAULT_JAAS_USER_NAME".equals(currentNodeName))
                    webModuleRewrittenRequestType2.setDefaultJaasUserName(ICEXmlUtil.getNodeValue (currentNode));
                else if ("DEFAULT_JAAS_USER_PASSWORD".equals(currentNodeName))
                    webModuleRewrittenRequestType2.setDefaultJaasUserPassword(ICEXmlUtil.getNodeValue (currentNode));
                else if ("FILTERS_CONFIGURATION_FILE".equals(currentNodeName))
                {
                    // The configuration object is reached through the module's Filters, so the
                    // loader below fills the same FiltersConfiguration the module later publishes.
                    Filters filters = webModuleRewrittenRequestType2.getFilters();
                    FiltersConfiguration filtersConfiguration = filters.getFiltersConfiguration();
                    String configurationFilePath = ICEXmlUtil.getNodeValue (currentNode);
                    // The raw path, still holding any variables, is what stays recorded; the
                    // resolved value on the next step is used only to open the file.
                    filtersConfiguration.setConfigurationPath(configurationFilePath);

                    //load here the filters configuration file
                    configurationFilePath = filters.getParentWebModule().getParentWebContext().resolveVariables(configurationFilePath);
    				// The variable resolution just above sits outside this try, so an exception
    				// there propagates unwrapped without the element path.
    				try
        			{
						FiltersConfigurationLoaderXml filtersConfigurationLoaderXml = filtersConfiguration.getFiltersConfigurationLoaderXml();
						filtersConfigurationLoaderXml.setConfigurationFilePath(configurationFilePath);
						filtersConfigurationLoaderXml.load();
        			}
        			catch (Exception e)
        			{
            			StringBuilder elementPath = new StringBuilder();
            			// Gives the error an absolute element location such as
            			// "/ROOT/PARAMETERS/FILTERS_CONFIGURATION_FILE" for a root named ROOT.
            			getElementPath((Element)currentNode, elementPath);
            			throw new IOException("'" + elementPath  + "' defines a "
            			 			+ "Navigation Manager filters configuration file '" + configurationFilePath
            			 			+ "' that cannot be loaded: " + e.getMessage());
        			}
                }
                else if ("NAVIGATION_SESSION_CONFIGURATION_FILE".equals(currentNodeName))
                {
                    String navigationSessionsConfigurationFilePath = ICEXmlUtil.getNodeValue (currentNode);
                    NavigationSessionConfiguration navigationSessionConfiguration = webModuleRewrittenRequestType2.getNavigationSessionConfiguration();
                    navigationSessionConfiguration.setConfigurationFilePath(navigationSessionsConfigurationFilePath);
					NavigationSessionConfigurationLoaderXml navigationSessionsConfigurationFileLoaderXml = navigationSessionConfiguration.getNavigationSessionConfigurationLoaderXml();

    				// Variables are resolved through the module's own parent web context here,
    				// whereas the filters branch reaches the context through the Filters object's
    				// parent module.
    				navigationSessionsConfigurationFilePath = webModuleRewrittenRequestType2.getParentWebContext().resolveVariables(navigationSessionsConfigurationFilePath);
        			try
        			{
						navigationSessionsConfigurationFileLoaderXml.setConfigurationFilePath(navigationSessionsConfigurationFilePath);
						navigationSessionsConfigurationFileLoaderXml.load();
        			}
        			catch (Exception e)
        			{
            			StringBuilder elementPath = new StringBuilder();
            			getElementPath((Element)currentNode, elementPath);
            			throw new IOException("'" + elementPath  + "' defines a "
            			 			+ "Navigation Sessions configuration file '" + navigationSessionsConfigurationFilePath
            			 			+ "' that cannot be loaded: " + e.getMessage());
        			}
                }
                else if ("MAX_SUBSEQUENT_CLIENTS".equals(currentNodeName))
                {
        			String maxSubsequentClientsString = ICEXmlUtil.getNodeValue (currentNode);
        			// The -1 start value is never used afterwards, because the parse either
        			// assigns a value or throws.
        			int maxSubsequentClients = -1;
        			try
    				{
    			        // parseInt accepts only an optionally signed decimal integer, so " 5" or
    			        // "5.0" fail here; a null value fails too, since parseInt throws
    			        // NumberFormatException for null.
    			        maxSubsequentClients = Integer.parseInt(maxSubsequentClientsString);
    				}
    				catch (Exception e)
    				{
	        			StringBuilder elementPath = new StringBuilder();
	        			getElementPath((Element)currentNode, elementPath);
                        throw new IOException ("'" + elementPath  + "' defines an "
	                                               + "invalid integer value '" + maxSubsequentClientsString + "'.");
    				}
    				// -1 is the lowest accepted value: for example -2 is rejected, while -1, 0 and
    				// 7 pass.
    				if (maxSubsequentClients < -1)
    				{
	        			StringBuilder elementPath = new StringBuilder();
	        			getElementPath((Element)currentNode, elementPath);
                        throw new IOException ("'" + elementPath  + "' defines an "
	                                               + "invalid integer value '" + maxSubsequentClientsString
	                                               + "'. Only values greater or equal to '-1'"
	                                               + " are allowed.");
    				}
    				// Only reached for a value that parsed and passed the range check, so the
    				// module never receives anything below -1 from this loader.
    				webModuleRewrittenRequestType2.setMaxSubsequentClients(maxSubsequentClients);
                } // END if statement
			}
			node = node.getNextSibling();
		}

    } //loadCustomRewrittenRequestType2Parameters

    /**
     * Builds "/name1/name2/..." from the outermost element down to currentElement. It recurses to
     * the parent before appending its own name, so ancestors come first, and it stops at an
     * element whose parent is null or the Document.
     */
    private void getElementPath (Element currentElement, StringBuilder currentPath)
    {
       // The Document node is excluded because it is not an Element and would make the cast below
       // fail, and because the root element should be the first path segment.
       if ((currentElement.getParentNode () != null) &&
           (!(currentElement.getParentNode () instanceof Document)))
       {
           getElementPath ((Element)currentElement.getParentNode (), currentPath);
           currentPath.append("/");
           currentPath.append(currentElement.getNodeName ());
       } else
       {
           // The root element, or a detached element, starts the path with a single leading slash.
           currentPath.append("/");
           currentPath.append(currentElement.getNodeName ());
       }
    } //getElementPath
}
