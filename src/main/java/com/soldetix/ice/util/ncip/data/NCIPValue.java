package com.soldetix.ice.util.ncip.data;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds the data associated with a specific NCIP node.
 */

public class NCIPValue {

    /**
     * The value of the NCIP node.
     */
    private String value = null;
    /**
     * The other NCIP node attribute values and their properties for a specific NCIP node.
     */
    private Map<String, String> otherProperties = null;

    /**
     * Constructor.
     */
    public NCIPValue() {

    }

    /**
     * Constructor.
     */
    public NCIPValue(String value) {
        this.value = value;
    }

    /**
     * Constructor.
     */
    public NCIPValue(String value, String Scheme) {
        this.value = value;
        // The two-argument constructor always creates the property map with a Scheme entry, even
        // when the scheme is null.
        otherProperties = new HashMap<String, String>();
        otherProperties.put("Scheme", Scheme);
    }

    /**
     * Set a property associated with this NCIP node.
     * 
     * @param name
     *            The name of the property to set.
     * @param value
     *            The value of the property to set.
     */
    public void setProperty(String name, String value) {
        // The map is created lazily, so nodes without properties keep it null.
        if (otherProperties == null) {
            otherProperties = new HashMap<String, String>();
        }
        // A repeated name replaces the earlier value; a null name is accepted by HashMap.
        otherProperties.put(name, value);

    }

    /**
     * Get a property associated with this NCIP node.
     * 
     * @param name
     *            The name of the property to retrieve.
     * @return The value associated with the provided property or NULL.
     */
    public String getProperty(String name) {
        String result = null;
        if (otherProperties != null) {
            // Null both when the property is missing and when it was stored with a null value.
            result = otherProperties.get(name);
        }
        return result;

    }

    /**
     * Set the NCIP Node value.
     * 
     * @param value
     *            The value to set.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Get the NCIP Node value.
     * 
     * @return The value of this NCIP Node.
     */
    public String getValue() {
        return this.value;
    }
}
