package com.soldetix.muse.proxy.handler.web.context;

/**
 * A MIME mapping of a web context: the MIME type served for files with a given extension
 * (MIME_MAPPINGS/MIME_MAPPING/{EXTENSION, MIME_TYPE}).
 */
public class WebContextMIMEMapping {

  private String extension = null;

  private String type = null;

  /**
   * Each mapping gets exactly one loader and one saver, bound to this instance. They receive this
   * before the constructor has finished.
   */
  private final WebContextMIMEMappingLoaderXml webContextMIMEMappingLoaderXml = new WebContextMIMEMappingLoaderXml(this);

  private final WebContextMIMEMappingSaverXml webContextMIMEMappingSaverXml = new WebContextMIMEMappingSaverXml(this);

  public String getExtension() {
    return extension;
  }

  public void setExtension(String extension) {
    this.extension = extension;
  }

  /**
   * The MIME type, e.g. "text/html".
   */
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public WebContextMIMEMappingLoaderXml getWebContextMIMEMappingLoaderXml() {
    return webContextMIMEMappingLoaderXml;
  }

  public WebContextMIMEMappingSaverXml getWebContextMIMEMappingSaverXml() {
    return webContextMIMEMappingSaverXml;
  }
}
