package com.soldetix.muse.factory.infobase.views;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An InfoBase view: its XQuery, the parameters the query takes, the metadata of the fields it
 * shows, its named functions (each one a view of its own) and its actions.
 */
public class MuseInfoBaseView
{
    protected String id = null;
    protected String name = null;
    protected String description = null;
    protected String type = null;
    protected String query = null;

    /** Functions of the view, by name. */
    protected Map functions = new HashMap();

    /** ActionView entries. */
    protected List actions = new ArrayList();

    /** MetaData entries, in definition order. */
    protected Collection metaData = new ArrayList();

    /** ViewParameter entries by parameter ID, in definition order. */
    protected Map parametersMetaData = new LinkedHashMap();

    /** Parameter values given by the views catalogue entry. */
    protected Hashtable initParameters = new Hashtable();

    public MuseInfoBaseView()
    {
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public String getType()
    {
        return type;
    }

    public String getQuery()
    {
        return query;
    }

    public void setQuery(String query)
    {
        this.query = query;
    }

    /**
     * A second parameter with the same ID replaces the first but keeps its slot in the definition
     * order, since re-putting a key does not move it in a LinkedHashMap.
     */
    public void addParameter(ViewParameter parameter)
    {
        parametersMetaData.put(parameter.getId(), parameter);
    }

    /**
     * Returns the live map, so changes made by the caller change the view.
     */
    public Map getParametersMetaData()
    {
        return parametersMetaData;
    }

    public void addMetaDataField(MetaData field)
    {
        metaData.add(field);
    }

    public Hashtable getInitParameters()
    {
        return initParameters;
    }

    /**
     * A null argument is stored as an empty table, so readers of the init parameters get an empty
     * table rather than null.
     */
    public void setInitParameters(Hashtable initParameters)
    {
        this.initParameters = initParameters == null ? new Hashtable() : initParameters;
    }
}
