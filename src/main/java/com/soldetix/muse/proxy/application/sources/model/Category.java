package com.soldetix.muse.proxy.application.sources.model;

import java.util.List;

/**
 * One CATEGORY of an area: its id, name and image, its sources and its sub-categories. The
 * templates read it through the getters.
 */
public class Category {

  private String id = null;

  private String name = null;

  private String image = null;

  /**
   * Stays null until setSources is called.
   */
  private List<SourceData> sources = null;

  /**
   * null when the category has no sub-categories
   */
  private List<Category> categories = null;


  public String getId(){
    return id;
  }

  public void setId(String id){
    this.id = id;
  }

  public String getName(){
    return name;
  }

  public void setName(String name){
    this.name = name;
  }

  public String getImage(){
    return image;
  }

  public void setImage(String image){
    this.image = image;
  }

  public List<SourceData> getSources(){
    return sources;
  }

  /**
   * Stores the given list itself, not a copy.
   */
  public void setSources(List<SourceData> sources){
    this.sources = sources;
  }

  /**
   * Sub-categories are Category objects themselves, so the tree can nest to any depth.
   */
  public List<Category> getCategories(){
    return categories;
  }

  public void setCategories(List<Category> categories){
    this.categories = categories;
  }
}
