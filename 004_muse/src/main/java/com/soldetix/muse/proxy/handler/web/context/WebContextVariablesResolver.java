package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEProperties;
import com.soldetix.ice.util.configuration.ICEConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This class is a helper class for WebContext to resolve variables
 */
public class WebContextVariablesResolver{

  // This is a constant which defines the web context's home directory
  public static final String WEB_CONTEXT_HOME_VARIABLE_NAME = "WEB_CONTEXT_HOME";

  // The properties used when resolving variables
  private ICEProperties localICEProperties = null;

  // The web context's home directory
  private String webContextHome = null;
  /**
   * Each entry is a [variable name, path] pair with backslash separators, in priority order:
   * WEB_CONTEXT_HOME first, then MUSE_HOME.
   */
  private List<List<String>> systemProperties;
  
  /**
   * Creates a WebContextResolver
   * @param webContext - an WebContext instance
   */
  public WebContextVariablesResolver(WebContext webContext){

    //Creates a alternate ICE properties which will hold the values which are interesting in the resolving process
    if(webContext.getDirectory() != null)
      this.webContextHome = webContext.getDirectory().getAbsolutePath();
    // This starts from the JVM system properties, so ${MUSE_HOME} and similar names resolve as
    // well as WEB_CONTEXT_HOME.
    this.localICEProperties = new ICEProperties(System.getProperties());
    this.localICEProperties.setValue(WEB_CONTEXT_HOME_VARIABLE_NAME, this.webContextHome);
    // This must run after webContextHome is set, since the first pair captures it.
    systemProperties=getSystemVariables();
  }

  /**
   * This method resolves the variables inside a given expression
   * @param expression - the expression within variables shall be interpreted
   * @return String - a String containing the replacements
   */
  public String resolveVariables(String expression){

    if(expression == null || expression.length() == 0)
      return expression;

    //Interprets all the variables for web context as parameters
    return ICEConfiguration.resolveVariables(expression, this.localICEProperties);

  }

  /**
   * Sets the alternate system properties for this instance
   * @param iceProperties - an alternate ICE properties which is used/interpeted for system instead of standard system properties
   */
  public void setLocalICEProperties(ICEProperties iceProperties){

    if(iceProperties == null)
      return;

    // The given properties are copied, so adding WEB_CONTEXT_HOME does not change the caller's
    // instance.
    ICEProperties tmpICEProperties = new ICEProperties(iceProperties);
    //Check for web context's home (must defined)
    if(tmpICEProperties.getValue(WEB_CONTEXT_HOME_VARIABLE_NAME) == null)
      tmpICEProperties.setValue(WEB_CONTEXT_HOME_VARIABLE_NAME, this.webContextHome);

    this.localICEProperties = tmpICEProperties;

  }

  /**
   * Replaces a known directory prefix of the given path with its variable, e.g. ${MUSE_HOME}
   * @param path - the path to be reverted
   * @return String - null if 'path' is null or the path with the prefix replaced
   */
  public String revertVariables(String path) throws IOException{
	  if (path==null) return null;
	  // Separators are normalized to backslashes so that paths written with either slash compare
	  // with the stored prefixes; the result keeps backslashes.
	  path = path.replace("/","\\");
	  for (int i=0;i<systemProperties.size();i++){
		  List<String> currentSystemProperty=systemProperties.get(i);
		// Pairs with a null path are skipped, and the first matching prefix wins; for example,
		// with home C:\ctx, the path C:/ctx/a becomes ${WEB_CONTEXT_HOME}\a.
		if (currentSystemProperty.get(1)!=null && path.startsWith(currentSystemProperty.get(1))){
		  // The match is on raw characters, so C:\ctxOther also gets the prefix replaced, and case
		  // must match exactly.
		  path="${"+currentSystemProperty.get(0)+"}"+path.substring(currentSystemProperty.get(1).length());
		  return path;
	  	}
	
	}
	  return path;
  }

  private List<List<String>> getSystemVariables() {
	  List<List<String>> systemProperties = new ArrayList<List<String>>();
	  
	  Properties properties = System.getProperties();
	  
      String value = this.webContextHome;
      if (value!=null) value = value.replace("/","\\");
      List<String> currentProperty=new ArrayList<String>();
      currentProperty.add(WEB_CONTEXT_HOME_VARIABLE_NAME);
      currentProperty.add(value);
      systemProperties.add(currentProperty);
	  
      value =properties.getProperty("MUSE_HOME");
      if (value!=null) value = value.replace("/","\\");
      currentProperty=new ArrayList<String>();
      currentProperty.add("MUSE_HOME");
      currentProperty.add(value);
      systemProperties.add(currentProperty);
      return systemProperties;
      
}
}
