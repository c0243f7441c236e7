/*
 * Pairs a target name with the Connector that serves it, plus a configuration file and a
 * description. The tier is not stored here but read from the connector on each call.
 */
package com.soldetix.muse.factory.infobase.util.data;

public class SearchMap
{
    private String targetName;
    private Connector connector;
    private String configurationFile;
    private String description;

    public SearchMap()
    {
        // do nothing
    }

    public Connector getConnector()
    {
        return this.connector;
    }

    public void setConnector( Connector connector )
    {
        this.connector = connector;
    }

    public String getTargetName()
    {
        return this.targetName;
    }

    public void setTargetName( String targetName )
    {
        this.targetName = targetName;
    }

    public String getConfigurationFile()
    {
        return configurationFile;
    }

    public void setConfigurationFile( String configurationFile )
    {
        this.configurationFile = configurationFile;
    }

    public int getTier()
    {
        // Yields the connector's grouped tier, always 0 to 3; a raw tier of 30 falls in 24..32,
        // class 3, which is merged to 2. setConnector must be called first, or this dereferences
        // null.
        return this.connector.getTier();
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }
}
