package com.soldetix.muse.xmldb.util.data;

import java.util.Hashtable;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;

/**
 * Description of a database collection: its resources (name to resource type) and the names of
 * its sub-collections.
 */
public class XmlDBCollection
{
    private String path;
    private Hashtable<String, String> documents = new Hashtable<String, String>();
    private String[] subcollections = new String[0];

    /**
     * Reads the description of an open XML:DB collection.
     */
    public XmlDBCollection(String path, Collection collection) throws XMLDBException
    {
        this.path = path;
        String[] resources = collection.listResources();
        for (int i = 0; i < resources.length; i++)
        {
            // Hashtable rejects null values, so a null resource is stored with an empty type and
            // its name is still listed.
            Resource resource = collection.getResource(resources[i]);
            documents.put(resources[i], resource == null ? "" : resource.getResourceType());
        }
        subcollections = collection.listChildCollections();
    }

    public String getPath()
    {
        return path;
    }

    /**
     * Returns the resources of the collection: resource name to resource type.
     */
    public Hashtable<String, String> getDocuments()
    {
        // The map itself is returned, not a copy, so changes made by the caller alter this
        // description.
        return documents;
    }

    public String[] getSubcollections()
    {
        return subcollections;
    }
}
