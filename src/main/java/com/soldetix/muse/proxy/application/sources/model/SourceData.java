package com.soldetix.muse.proxy.application.sources.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds one source read from the sources configuration: its identifier, numeric code, name,
 * description, image, hide flag, source module settings and free attributes.
 */
public class SourceData {

  private String identifier = null;

  /**
   * numeric code of the source; the loaders default it to the SOURCE element position
   */
  private int code = 0;

  private String name = null;

  private String description = null;

  private String image = null;

  /**
   * hidden sources are left out of the areas, categories and listings
   */
  private boolean hide = false;

  /**
   * the source module settings
   */
  private SourceModuleData module = null;

  /**
   * the ATTRIBUTE elements, by name, in document order
   */
  private Map<String, String> attributes = new LinkedHashMap<String, String>();


  public String getIdentifier(){
    return identifier;
  }

  public void setIdentifier(String identifier){
    this.identifier = identifier;
  }

  /**
   * Zero until setCode is called.
   */
  public int getCode(){
    return code;
  }

  public void setCode(int code){
    this.code = code;
  }

  public String getName(){
    return name;
  }

  public void setName(String name){
    this.name = name;
  }

  public String getDescription(){
    return description;
  }

  public void setDescription(String description){
    this.description = description;
  }

  public String getImage(){
    return image;
  }

  public void setImage(String image){
    this.image = image;
  }

  public boolean isHide(){
    return hide;
  }

  /**
   * Takes a boxed Boolean and unboxes it, so a null argument throws NullPointerException and the
   * flag keeps its old value.
   */
  public void setHide(Boolean hide){
    this.hide = hide.booleanValue();
  }

  /**
   * Null until a module is set; HttpModule reads the configuration file path from it.
   */
  public SourceModuleData getModule(){
    return module;
  }

  public void setModule(SourceModuleData module){
    this.module = module;
  }

  /**
   * Returns the stored map itself; the templates read the source attributes from it.
   */
  public Map<String, String> getAttributes(){
    return attributes;
  }

  /**
   * A repeated name keeps its first position and takes the last value.
   */
  public void setAttribute(String name, String value){
    attributes.put(name, value);
  }
}
