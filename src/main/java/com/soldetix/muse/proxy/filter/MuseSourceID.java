/*
 * Builds MuseSourceIDFilter instances, along with the per-source options they use, which come from
 * the XML file named by the CONFIGURATION_FILE preference. setPrefs parses that file into a map
 * from source ID to options, and it must run before createFilter for filters to see them. Every
 * created filter receives the same map instance. Only CLIENT_KEYSTORE entries are read, giving a
 * keystore path and its password attribute for each source.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.Prefs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Extracts from a rewritten URL of 'Type 1' the source ID CGI parameter value and stores it in the
 * Navigation Session.<br>
 * For the target site accessed using that Navigation Session there will be activated only the rewriting
 * filters matching that Source ID.<br>
 */
public class MuseSourceID implements FilterFactory
{

    private Prefs prefs;

    private FilterManager manager = null;

    /**
     * Keys are SOURCE values from MAP elements, and each inner map may hold CLIENT_KEYSTORE and
     * CLIENT_KEYSTORE_PWD. The field is null until a parse succeeds and null again after a failed
     * one.
     */
    private Map<String, Map<String, Object>> sourcesOptions = null;

    private String description = "Extracts from a rewritten URL of 'Type 1' the '" + Constants.getProperty("SOURCE_ID_PARAMETER") + "' CGI parameter value and stores it in the Navigation Session. For the target site accessed using that Navigation Session there will be activated only the rewriting filters matching that Source ID.";

    public MuseSourceID()
    {
    }

    public void shutdown()
    {
    }

    public String getDescription()
    {
        return description;
    }

    public Filter createFilter()
    {
        MuseSourceIDFilter filter = new MuseSourceIDFilter();
        filter.setPrefs( getPrefs());
        filter.setSourcesOptions( sourcesOptions);
        return filter;
    }

    public String[] getMuseMarkers()
    {
        // A single marker, the SOURCE_ID_PARAMETER property, which getMuseParameters also returns
        // as the only muse parameter.
        return new String[] { Constants
                        .getProperty( "SOURCE_ID_PARAMETER")};
    }

    public String[] getMuseParameters()
    {
        return getMuseMarkers();
    }

    public Prefs getPrefs()
    {
        return prefs;
    }

    public void setManager( FilterManager manager)
    {
        this.manager = manager;
    }

    public void setPrefs( Prefs prefs)
    {
        this.prefs = prefs;
        String configFile = prefs.getString( "CONFIGURATION_FILE");
        // Without the preference the method returns early, and sourcesOptions keeps whatever it
        // held before.
        if( configFile == null)
            return;

        Document configurationDocument = null;
        try
        {
            configurationDocument = ICEXmlUtil.createXmlDocument( new File( configFile), false);
            Element documentRootElement = configurationDocument.getDocumentElement();
            // When SOURCES is missing the field is likewise left unchanged.
            Element sources = ICEXmlUtil.getChild( documentRootElement, "SOURCES");
            if( sources != null)
            {
                // Entries collect in a local map that is assigned only at the end, so the field
                // never holds a half-built map.
                Map<String, Map<String, Object>> srcsOpt = new HashMap<String, Map<String, Object>>();
                for( Node currentNode = sources.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling())
                    if( currentNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        String currentNodeName = currentNode.getNodeName();
                        if( "MAP".equals( currentNodeName))
                        {
                            Element map = (Element) currentNode;
                            // A MAP lacking SOURCE or CONFIG adds nothing, and a repeated SOURCE
                            // replaces the earlier entry.
                            String source = ICEXmlUtil.getChildValue( map, "SOURCE");
                            if( source != null)
                            {
                                Element config = ICEXmlUtil.getChild( map, "CONFIG");
                                if( config != null)
                                {
                                    Map<String, Object> option = new HashMap<String, Object>();
                                    // The entry is stored before its options are read, so a CONFIG
                                    // with no usable CLIENT_KEYSTORE still yields an empty map for
                                    // that source.
                                    srcsOpt.put( source, option);
                                    for( Node optNode = config.getFirstChild(); optNode != null; optNode = optNode.getNextSibling())
                                    {
                                        if( optNode.getNodeType() == Node.ELEMENT_NODE)
                                        {
                                            String optNodeName = optNode.getNodeName();
                                            if( "CLIENT_KEYSTORE".equals( optNodeName))
                                            {
                                                String clientKeyStore = ICEXmlUtil.getNodeValue( optNode);
                                                if( clientKeyStore != null)
                                                {
                                                    clientKeyStore = ICEConfiguration.resolveVariables( clientKeyStore);
                                                    // A value that is empty after variable resolution is
                                                    // skipped. With several CLIENT_KEYSTORE elements the
                                                    // last non-empty one wins, since put overwrites both
                                                    // keys.
                                                    if( clientKeyStore.length() > 0)
                                                    {
                                                        String clientKeyStorePwd = ((Element)optNode).getAttribute( "password");
                                                        option.put( "CLIENT_KEYSTORE", clientKeyStore);
                                                        option.put( "CLIENT_KEYSTORE_PWD", clientKeyStorePwd);
                                                    }
                                                }                                            
                                            }
                                        }
                                    }                                    
                                }
                            }
                        }
                    }
                sourcesOptions = srcsOpt;
            }            
        }
        catch( Exception e)
        {
            // Any failure while reading or parsing drops all source options, so filters created
            // afterwards get null.
            sourcesOptions = null;
        }
    }

    public Filter resetFilter()
    {
        // Returns a new filter rather than altering an existing one.
        return createFilter();
    }

}
