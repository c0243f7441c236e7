package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.handler.web.context.WebModule;

import java.util.Vector;

/**
 * It manages the filters configuration for a specified web module.
 *
 */
public class Filters {

  private WebModule parentWebModule = null;
  private FiltersConfiguration configuration = null;

  /**
   * Constructor taking as argument the parent Web Module.
   *
   * @param parentWebModule  the parent Web Module
   */
  public Filters(WebModule parentWebModule) {
    this.parentWebModule = parentWebModule;

    // Must run after parentWebModule is set, because FiltersConfiguration reads it from this
    // object in its constructor.
    configuration = new FiltersConfiguration(this);
  }

  public Vector<FilterDefinition> getFilterDefinitions() {
    // Returns the live vector, so callers share it with the configuration.
    return configuration.getFilterDefinitions();
  }

  public WebModule getParentWebModule() {
    return parentWebModule;
  }

  public FiltersConfiguration getFiltersConfiguration() {
    return configuration;
  }
}
