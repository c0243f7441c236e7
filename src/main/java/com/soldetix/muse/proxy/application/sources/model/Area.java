package com.soldetix.muse.proxy.application.sources.model;

import java.util.List;

/**
 * One AREA of the sources page: its id, name and image, the index and form flags, and its
 * categories. The templates read it through the getters.
 */
public class Area {

  /**
   * Left null until setId is called; the same holds for every field of this class.
   */
  private String id = null;

  private String name = null;

  private String image = null;

  /**
   * whether the area shows an index of its categories
   */
  private Boolean index = null;

  /**
   * whether the area shows the category form
   */
  private Boolean form = null;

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

  /**
   * Returns the boxed value, so null means the flag was never set, and unboxing it throws
   * NullPointerException.
   */
  public Boolean getIndex(){
    return index;
  }

  public void setIndex(Boolean index){
    this.index = index;
  }

  public Boolean getForm(){
    return form;
  }

  public void setForm(Boolean form){
    this.form = form;
  }

  /**
   * Returns the stored list itself, or null if none was set.
   */
  public List<Category> getCategories(){
    return categories;
  }

  /**
   * Stores the given list itself, so later changes to it show through getCategories.
   */
  public void setCategories(List<Category> categories){
    this.categories = categories;
  }
}
