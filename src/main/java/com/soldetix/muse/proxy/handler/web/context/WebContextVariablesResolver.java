package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEProperties;
import com.soldetix.ice.util.configuration.ICEConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class WebContextVariablesResolver
{
  // WEB_CONTEXT_HOME.
  public static final String WEB_CONTEXT_HOME_VARIABLE_NAME = "WEB_CONTEXT_HOME";

  // WEB_CONTEXT_ID.
  public static final String WEB_CONTEXT_ID_VARIABLE_NAME = "WEB_CONTEXT_ID";

  // this object holds the variable name = variable value mappings for the web context.
  private ICEProperties localICEProperties = null;

  // this variable holds the value of the variable: WEB_CONTEXT_HOME
  private String webContextHome = null;

  // this variable holds the value of the variable: WEB_CONTEXT_ID
  private String webContextId = null;

  // this objects holds the variables and variables value: WEB_CONTEXT_HOME and MUSE_HOME (from the system properties)
  private List<List<String>> systemProperties;
  
  public WebContextVariablesResolver(WebContext webContext)
  {
    if (webContext.getDirectory() != null)
    {
      this.webContextHome = webContext.getDirectory().getAbsolutePath();
    }

    this.webContextId = webContext.getIdentifier();

    // create localICEProperties.
    this.localICEProperties = new ICEProperties(System.getProperties());

    this.localICEProperties.setValue(WEB_CONTEXT_HOME_VARIABLE_NAME, this.webContextHome);
    this.localICEProperties.setValue(WEB_CONTEXT_ID_VARIABLE_NAME, this.webContextId);  

    //save a list with system properties that will be searched to revert variables (e.g. MUSE_HOME, WEB_CONTEXT_HOME)
    this.systemProperties = getSystemVariables();
  }

  /**
   * Resolve variables.
   * 
   * @param expression the expression containing variables.
   * @return the expression with the variables resolved.
   */
  public String resolveVariables(String expression)
  {
    // Null or empty expressions are returned unchanged.
    if ((expression == null) || (expression.length() == 0)) return expression;
    
    return ICEConfiguration.resolveVariables(expression, this.localICEProperties);
  }

  /**
   * Set the local properties.
   * 
   * @param iceProperties the properties used to resolve variables
   */
  public void setLocalICEProperties(ICEProperties iceProperties)
  {
    if (iceProperties == null) return;

    // Copied so that adding the context variables does not change the caller's properties.
    ICEProperties tmpICEProperties = new ICEProperties(iceProperties);

    // keep the web context variables when the given properties lack them
    if (tmpICEProperties.getValue(WebContextVariablesResolver.WEB_CONTEXT_HOME_VARIABLE_NAME) == null)
    {
      tmpICEProperties.setValue(WEB_CONTEXT_HOME_VARIABLE_NAME, this.webContextHome);
      tmpICEProperties.setValue(WEB_CONTEXT_ID_VARIABLE_NAME, this.webContextId);
    }

    this.localICEProperties = tmpICEProperties;
  }

  /**
   * Search variables in the specified path (WEB_CONTEXT_HOME, MUSE_HOME) and 
   * if they are found at the start of the path they will be reverted to the variable name.
   * Slashes are first replaced with backslashes.
   * E.g. "c:\\config\\WEB_CONTEXT_HOME\\BaseConfiguration" will be returned as "${WEB_CONTEXT_HOME}\\BaseConfiguration"
   * 
   * @param path the path.
   * @return null if the path is null
   */
  public String revertVariables(String path) throws IOException
  {
    if (path == null)
    {
      return null;
    }

    // Comparison is done in backslash form; the stored values are converted the same way in
    // getSystemVariables.
    path = path.replace("/", "\\");

    for (int i = 0; i < this.systemProperties.size(); i++)
    {
      List<String> currentSystemProperty = this.systemProperties.get(i);

      // variables without a value can not be reverted
      if (currentSystemProperty.get(1) == null)
      {
        continue;
      }

      // Prefix test with case-sensitive string matching; WEB_CONTEXT_HOME is checked before
      // MUSE_HOME, so the first match wins even if both apply.
      if (path.startsWith(currentSystemProperty.get(1)))
      {
        // For home "c:\\ctx" and path "c:\\ctx\\a", gives "${WEB_CONTEXT_HOME}\\a".
        path = "${" + currentSystemProperty.get(0) + "}" + path.substring(currentSystemProperty.get(1).length());
        return path;
      }
    }

    return path;
  }
  


  /**
   * Returns ordered [name, value] pairs; list order sets revert priority, and a value may be null.
   */
  private List<List<String>> getSystemVariables()
  {
    List<List<String>> systemProperties = new ArrayList<List<String>>();    

    Properties properties = System.getProperties();
        
    // WEB_CONTEXT_HOME
    String value = this.webContextHome;
    if (value != null)
    {
      value = value.replace("/", "\\");
    }
    List<String> currentProperty = new ArrayList<String>();
    currentProperty.add(WEB_CONTEXT_HOME_VARIABLE_NAME);
    currentProperty.add(value);
    systemProperties.add(currentProperty);    
    
    // MUSE_HOME
    value = properties.getProperty("MUSE_HOME");
    if (value != null)
    {
      value = value.replace("/", "\\");
    }
    currentProperty = new ArrayList<String>();
    currentProperty.add("MUSE_HOME");
    currentProperty.add(value);
    systemProperties.add(currentProperty);
    
    return systemProperties;
  }
}
