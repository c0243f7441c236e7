/*
 * Keeps an ordered list of SourcesGroupData entries next to a SourcesGroupsHandler reference; the
 * handler stays null until set.
 */
package com.soldetix.muse.proxy.application.sources.model;

import com.soldetix.muse.proxy.application.sources.configuration.SourcesGroupsHandler;

import java.util.ArrayList;
import java.util.List;

public class SourcesGroupsData {
    
    private SourcesGroupsHandler sourcesGroupsHandler = null;
    
    private List<SourcesGroupData> groups = null;
    
    /**
     * Creating the list here lets addGroup run before any setGroups call.
     */
    public SourcesGroupsData() {
        
        groups = new ArrayList<SourcesGroupData>();
    }
    
    public SourcesGroupsHandler getSourcesGroupsHandler() {
    
        return sourcesGroupsHandler;
    }
    
    public void setSourcesGroupsHandler(SourcesGroupsHandler sourcesGroupsHandler) {
    
        this.sourcesGroupsHandler = sourcesGroupsHandler;
    }
    
    /**
     * Returns the live list, so callers adding to it change this object directly.
     */
    public List<SourcesGroupData> getGroups() {
    
        return groups;
    }
    
    public void setGroups(List<SourcesGroupData> groups) {
    
        this.groups = groups;
    }
    
    public void addGroup(SourcesGroupData group) {
        
        groups.add(group);
    }

}
