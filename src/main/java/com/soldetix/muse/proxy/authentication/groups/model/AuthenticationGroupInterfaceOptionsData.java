package com.soldetix.muse.proxy.authentication.groups.model;

/**
 * What the user interface shows for an authentication group or a login parameter
 * (INTERFACE_OPTIONS/{LABEL, DESCRIPTION}).
 */
public class AuthenticationGroupInterfaceOptionsData {

  /**
   * Both fields stay null until set; the saver reads them through the group's getInterfaceOption.
   */
  private String label = null ;
  private String description = null ;

  public AuthenticationGroupInterfaceOptionsData() {
    super();
  }

  public String getLabel() {
    return label ;
  }

  public void setLabel( String label ) {
    this.label = label ;
  }

  public String getDescription() {
    return description ;
  }

  public void setDescription( String description ) {
    this.description = description ;
  }
}
