package com.soldetix.muse.proxy.application.sources.model;

/**
 * One sources group: its identifier, its name and the sources it holds.
 */
public class SourcesGroupData {

    private String identifier = null;

    private String name = null;

    /**
     * Null until setSources is called; holds all the group's sources as one object.
     */
    private SourcesData sources = null;

    public String getIdentifier() {

        return identifier;
    }

    public void setIdentifier(String identifier) {

        this.identifier = identifier;
    }

    public String getName() {

        return name;
    }

    public void setName(String name) {

        this.name = name;
    }

    /**
     * Returns the stored object itself, or null if none was set.
     */
    public SourcesData getSources() {

        return sources;
    }

    public void setSources(SourcesData sources) {

        // Stores the object itself, not a copy.
        this.sources = sources;
    }

}
