package com.soldetix.muse.factory.infobase.views;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Description of a field shown by a view: where its value is (path), how it is named and
 * described, whether it may be edited or shown, the values it may take and its properties.
 */
public abstract class MetaDataField
{
    protected String path = null;
    protected String name = null;
    protected String description = null;
    protected String parameterID = null;
    protected String group = null;
    protected int position = 0;
    protected boolean editable = false;
    /**
     * A new field is shown and read-only until setDisplay or setEditable says otherwise.
     */
    protected boolean display = true;
    protected boolean multipleValues = false;

    /** Attributes kept as they were read. */
    protected HashMap customAttributes = null;

    /** Child nodes kept as they were read. */
    protected List customFields = null;

    /** Possible values by value ID. */
    protected TreeMap values = null;

    /** Properties by name. */
    protected Map properties = null;

    /** IDs of the views linked to the field. */
    protected Collection views = null;

    public String getType()
    {
        return "FIELD";
    }

    public String getPath()
    {
        return path;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public String getParameterID()
    {
        return parameterID;
    }

    public boolean isEditable()
    {
        return editable;
    }

    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    public boolean isDisplay()
    {
        return display;
    }

    public void setDisplay(boolean display)
    {
        this.display = display;
    }

    public boolean isMultipleValues()
    {
        return multipleValues;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    /**
     * The map is created on first use as a TreeMap, so properties stay sorted by name; with
     * natural ordering a null name throws NullPointerException.
     */
    public void setProperty(String name, String value)
    {
        if (properties == null)
        {
            properties = new TreeMap();
        }
        properties.put(name, value);
    }
}
