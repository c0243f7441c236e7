/*
 * A product action that, on install or replace, rewrites the value of one named parameter in a
 * configuration script below the install location. The script path is resolved, converted with
 * Util.convertPath and prefixed with the absolute install location. If the file exists,
 * updateParameterValue rewrites every matching assignment line and writes the file back only when
 * something changed. Errors are logged and processed instead of being thrown.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;

public class ConfigScriptsUpdateParameter extends ProductAction {
  
    private String parameter = "";
    private String newValue = "";
    private String configurationScriptPath = "";
    
  public void install(ProductActionSupport support){
    
    // Placeholders are resolved before the path is converted, so the conversion sees the final
    // text.
    configurationScriptPath = resolveString(configurationScriptPath);
    configurationScriptPath = Util.convertPath(configurationScriptPath);
    String xbaseFile = resolveString("$P(absoluteInstallLocation)") + File.separator + configurationScriptPath;

    try{
      // A script that does not exist is skipped without any message.
      if (new File(xbaseFile).exists()) updateParameterValue(xbaseFile);      
    }catch(Exception ex){
      Util.logProductEvent(this,support,"Error while trying to replace parameter \"" + parameter + "\" in file \"" + configurationScriptPath + "\".\n" + ex.getMessage());
      Util.processException(this.getServices(), this, ex, "err");
    }
  
  }
  
  
  private String updateParameterInLine(String line, String parameterName, String parameterValue) {
      StringBuilder strBuilder = new StringBuilder();
      // Keeps the line up to the first occurrence of the name plus one character for "=", then
      // appends the new value. Example: "set JAVA_HOME=C:\old" with name "JAVA_HOME" cuts at 4+9+1
      // = 14, giving "set JAVA_HOME=" followed by the new value.
      strBuilder.append(line.substring(0, ((line.indexOf(parameterName) + parameterName.length()) + "=".length())));
      strBuilder.append(parameterValue);

      return strBuilder.toString();
  }


  public void updateParameterValue(String configScriptPath) throws Exception {
      File configScriptFile = new File(configScriptPath);
      boolean updated = false;

      BufferedReader reader = new BufferedReader(new FileReader(configScriptFile));

      StringBuilder strBuilder = new StringBuilder();
      String line = null;
      String tmpLine = null;

      while ((line = reader.readLine()) != null) {
          // Lines beginning with "rem" or "#", and lines with no "=", are copied unchanged.
          if (!line.startsWith("rem") && !line.startsWith("#") && line.indexOf("=") != -1) {
              tmpLine = line;

              if (line.indexOf("set") != -1) {
                  // When "set" appears in the line, only the text after its first occurrence is
                  // parsed for the name.
                  tmpLine = line.substring(line.indexOf("set") + "set".length());
              }

              tmpLine = tmpLine.trim();

              // The name is the text before the first "="; it must equal the parameter exactly,
              // including case and any inner spaces.
              String parameterName = tmpLine.substring(0, tmpLine.indexOf("="));

              if (parameterName != null && parameterName.trim().length() > 0 && parameterName.equals(parameter)) {
                  // Every matching line is rewritten, not just the first one.
                  line = updateParameterInLine(line, parameterName, newValue);
                  updated = true;
              }
          }

          // Lines are rejoined with "\n" whatever the original line endings were, and no newline
          // is added after the last line.
          if (strBuilder.length() != 0) {
              strBuilder.append("\n");
          }
          strBuilder.append(line);
      }

      reader.close();

      // The file is written back only when at least one line changed, so scripts without the
      // parameter are left as they were.
      if (updated) {
          Writer writer = new FileWriter(configScriptFile);
          writer.write(strBuilder.toString());
          writer.close();

      }
  }
  
  public void replace(ProductAction oldAction, ProductActionSupport support) {
    // Replacing an earlier version of the action performs the same update as a fresh install.
    install(support);
  }
    
  public void build(ProductBuilderSupport support) {
    super.build( support );    
    
    try{      
      // The file service and the Util class are declared as requirements; a failure here is only
      // printed.
      support.putRequiredService( "fileService" );
      
      Util.addRequiredClass(this, support, Util.class.getName());
    
    }catch (Exception e){
      e.printStackTrace();
    }
  }
  
  public String getParameter(){
    return this.parameter;
  }
  
  public void setParameter(String parameter){
    this.parameter = parameter;
  }
  
  public String getNewValue(){
    return this.newValue;
  }
  
  public void setNewValue(String newValue){
    this.newValue = newValue;
  }
  
  public String getConfigurationScriptPath() {
    return this.configurationScriptPath;
  }
  
  public void setConfigurationScriptPath(String configurationScriptPath){
    this.configurationScriptPath = configurationScriptPath;
  }
  
}
