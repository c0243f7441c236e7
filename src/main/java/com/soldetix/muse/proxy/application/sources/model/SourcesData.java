package com.soldetix.muse.proxy.application.sources.model;

import com.soldetix.muse.proxy.application.sources.configuration.SourcesHandler;
import com.soldetix.muse.proxy.handler.web.Pair;
import com.soldetix.muse.proxy.handler.web.context.IPRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the loaded sources configuration: every source, the areas, the default area, the page
 * forms and the IP redirect rules.
 */
public class SourcesData {

  private SourcesHandler sourcesHandler = null;  
  /**
   * a list of all the sources
   */
  private List<SourceData> sourcesList = null; 
  
  /**
   * the areas list
   */
  private List<Area> areas = null;
  
  /**
   * the default area 
   */
  private String defaultArea = null;

  private String categoryForm = null;

  private String mainForm = null;

  /**
   * IP to redirects
   */
  private List<Pair<String, List<IPRule>>> ipRedirects = null;
  

  /**
   * 
   * @return the HTML form of the main page
   */

  public String getMainForm() {
    return mainForm;
  }

  public void setMainForm(String mainForm) {
    this.mainForm = mainForm;
  }

  /**
   * 
   * @return the HTML form for the category frame page
   */
  public String getCategoryForm() {
    return categoryForm;
  }

  public void setCategoryForm(String categoryForm) {
    this.categoryForm = categoryForm;
  }

  /**
   * <p>Class constructor</p>
   */
  public SourcesData() {

    // Only the source list starts non-null, so addSource works at once; the other fields stay null
    // until set.
    sourcesList = new ArrayList<SourceData>();
  } 
  
  /**
   * <p>Add a source data to the <code>SourcesData</code></p>
   * 
   * @param source source data to be added.
   */
  public void addSource(SourceData source) {
    sourcesList.add(source);
  }
  
  public SourcesHandler getSourcesHandler() {
    return sourcesHandler;
  }

  public void setSourcesHandler(SourcesHandler sourcesHandler) {
    this.sourcesHandler = sourcesHandler;
  }

  public List<SourceData> getSourcesList() {
    return sourcesList;
  }

  public void setSourcesList(List<SourceData> sourcesList) {
    this.sourcesList = sourcesList;
  }

  public List<Area> getAreas() {
    return areas;
  }

  public void setAreas(List<Area> areas) {
    this.areas = areas;
  }

  public String getDefaultArea() {
    return defaultArea;
  }

  public void setDefaultArea(String defaultArea) {
    this.defaultArea = defaultArea;
  }

  /**
   * Each pair joins a key pattern with the IP rules that trigger it; the list is null when none
   * were set.
   */
  public List<Pair<String, List<IPRule>>> getIpRedirects() {
    return ipRedirects;
  }

  public void setIpRedirects(List<Pair<String, List<IPRule>>> ipRedirects) {
    this.ipRedirects = ipRedirects;
  }
}
