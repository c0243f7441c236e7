/*
 * Collects SourceData entries in an ordered list next to a SourcesHandler reference; the handler
 * starts null until set.
 */
package com.soldetix.muse.proxy.application.sources.model;

import com.soldetix.muse.proxy.application.sources.configuration.SourcesHandler;

import java.util.ArrayList;
import java.util.List;

public class SourcesData {
        
    private SourcesHandler sourcesHandler = null;
    
    private List<SourceData> sourcesList = null;
    
    /**
     * Creating the list here lets addSource run at once, keeping entries in the order added.
     */
    public SourcesData() {
        
        sourcesList = new ArrayList<SourceData>();
    }
    
    public void addSource(SourceData source) {
        
        sourcesList.add(source);
    }
    
    public SourcesHandler getSourcesHandler() {
    
        return sourcesHandler;
    }
    
    public void setSourcesHandler(SourcesHandler sourcesHandler) {
    
        this.sourcesHandler = sourcesHandler;
    }
    
    /**
     * Returns the live list, so changes made by callers show in this object.
     */
    public List<SourceData> getSourcesList() {
    
        return sourcesList;
    }
    
    /**
     * After a null is passed here, addSource throws NullPointerException.
     */
    public void setSourcesList(List<SourceData> sourcesList) {
    
        this.sourcesList = sourcesList;
    }        

}
