package com.soldetix.muse.proxy.handler.web;

/**
 * This class is the application class definition for <i>member</i> objects
 *
 */
public class ApplicationDefinition
{
  // unique identifier for application 
  private String identifier = null;
  // the application class identifier (full name of the class)
  private String className = null;
  // the directory string
  private String directory = null;
  // the configuration file for the application
  private String configurationFile = null;
  // unique code for application 
  private int code = 0;


  /**
   * ApplicationDefinition constructor <BR>
	 *   
	 * @param identifier the identifier for the application
   * @param code the unique code for the application
   * @param className the class name for the application
   * @param directory the configuration directory for the application
	 * @param configurationFile the configuration file for the application
   *
   */
  public ApplicationDefinition(String identifier, int code, String className, String directory, String configurationFile)
  {
    // No validation is done here; null strings and any code value are stored as given.
    this.identifier        = identifier;
    this.code              = code;
    this.className         = className;
    this.directory         = directory;
    this.configurationFile = configurationFile;
  }



  /**
   * This method returns the <I>identifier</I> property
   *
   * @return the identifier for the application
   */  
  public String getIdentifier()
  {
    return identifier;
  }



  /**
   * This method returns the <I>className</I> property
   *
   * @return the class name for the application
   */  
  public String getClassName()
  {
    return className;
  }



  /**
   * This method returns the <I>directory</I> property
   *
   * @return the configuration directory for the application
   */  
  public String getDirectory()
  {
    return directory;
  }



  /**
   * This method returns the <I>configurationFile</I> property
   *
   * @return the configuration file for the application
   */  
  public String getConfigurationFile()
  {
    return configurationFile;
  }



  /**
   * This method returns the <I>code</I> property
   *
   * @return the unique code for the application
   */  
  public int getCode()
  {
    return code;
  }

  

  /**
   * This method sets the <I>code</I> property
   *
   * @param code the code for the application
   */  
  public void setCode(int code)
  {
    // Only the code is mutable, so an application can be renumbered after the definition is
    // created.
    this.code = code;
  }  
}
