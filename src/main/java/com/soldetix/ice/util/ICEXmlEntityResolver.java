package com.soldetix.ice.util;

import com.soldetix.ice.util.configuration.ICEConfiguration;

import java.io.File;
import java.io.IOException;

import javax.xml.catalog.CatalogFeatures;
import javax.xml.catalog.CatalogManager;
import javax.xml.catalog.CatalogResolver;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves external entities (DTDs and other entities named by public or system identifier) to
 * local copies, using the resolver file: an OASIS XML catalog (e.g. &lt;public publicId=".."
 * uri=".."/&gt;, &lt;system systemId=".." uri=".."/&gt;). An identifier the catalog does not
 * map, or a missing resolver file, leaves the parser's default resolution.
 */
public class ICEXmlEntityResolver implements EntityResolver
{
    /** Default location of the resolver file. */
    public static final String RESOLVER = "${ICE_HOME}" + File.separator + "resolver.xml";

    /**
     * The location is static, so every resolver instance shares one location.
     */
    private static String resolverLocation = RESOLVER;

    /** Catalog resolver of the current location; null until first used or when the file is missing. */
    private static CatalogResolver catalogResolver = null;
    private static boolean loaded = false;

    /**
     * Sets the resolver file used by all resolvers from now on; variables like ${ICE_HOME} are resolved.
     * @param location path of the resolver (catalog) file
     */
    public static synchronized void setResolverLocation(String location)
    {
        resolverLocation = location;
        // Clearing the loaded flag makes the next resolve read the new file.
        catalogResolver = null;
        loaded = false;
    }

    /**
     * Returns the resolver file location as set (with variables unresolved).
     */
    public static synchronized String getResolverLocation()
    {
        return resolverLocation;
    }

    private static synchronized CatalogResolver getCatalogResolver()
    {
        if (!loaded)
        {
            // The flag is set before the file is checked, so a missing file is looked for only
            // once. Creating the file later has no effect until setResolverLocation is called
            // again.
            loaded = true;
            catalogResolver = null;
            if (resolverLocation != null)
            {
                // Variables are resolved when the file is loaded, not when the location is set.
                File file = new File(ICEConfiguration.resolveVariables(resolverLocation));
                if (file.isFile())
                {
                    // With RESOLVE set to "continue", an identifier the catalog does not map gives
                    // null instead of an exception, so the parser falls back to its default
                    // resolution.
                    CatalogFeatures features = CatalogFeatures.builder().with(CatalogFeatures.Feature.RESOLVE, "continue").build();
                    catalogResolver = CatalogManager.catalogResolver(features, file.toURI());
                }
            }
        }
        return catalogResolver;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
    {
        CatalogResolver resolver = getCatalogResolver();
        if (resolver == null)
        {
            // A null InputSource tells the SAX parser to resolve the entity itself.
            return null;
        }
        return resolver.resolveEntity(publicId, systemId);
    }
}
