package com.soldetix.muse.install.utils;

import com.soldetix.muse.install.configurations.ConfigurationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Parse attribute values from the whole configuration file.
 */
public class PropertiesConfigurationItem extends ConfigurationItem{

  /**
   * The configuration file.
   */
  File srcFile = null;
  
  /**
   * Use to read the configuration file.
   */
  BufferedReader in = null;
  
  /**
   * The output temporary file.
   */
  File outFile = null;
  
  /**
   * Used to write into the temporary file.
   */
  BufferedWriter out = null;
  
  /**
   * The last value of the attribute value.
   */
  String lastCfgValue = null;
  
  /**
   * The first part of the line before attribute value.
   */
  String beforeConfigItem = null;
  
  /**
   * The last part of the line after attribute value.
   */
  String afterConfigItem = null;
  
  /**
   * 
   * @param configFilePath
   *          The configuration file.
   * @param configItemName
   *          The configuration item name.
   * @throws ConfigurationException 
   */
  public PropertiesConfigurationItem(String configFilePath, String configItemName) throws ConfigurationException{
    // configFilePath and configItemName are taken from the superclass.
    super(configFilePath, configItemName);
    srcFile = new File(configFilePath);
  }
  
  /**
   * Search the attribute.
   * @return
   *          The attribute values.
   */
  public String[] getConfigurationItemValues() throws ConfigurationException{
    String line;
    ArrayList paramValues = new ArrayList();
    
    try{
      BufferedReader in = new BufferedReader(new FileReader(srcFile));
      int positionStart=-1, positionEnd = -1;
      while ((line = in.readLine()) != null){
        // configItemName may list several alternatives separated by '|', e.g. "port|sslPort".
        StringTokenizer strTok = new StringTokenizer(configItemName, "|");
        while(strTok.hasMoreTokens()){
          String token = strTok.nextToken();
          String attributeName = token + "=";
          // The name must not be preceded by a name character, so "port=" does not match inside "sslport=".
          if ((positionStart = indexOfAttribute(line, attributeName))!= -1){
            if((positionStart = line.indexOf("\"", positionStart)) != -1){
              // The value is the text between the first two double quotes after the name; unquoted
              // values are skipped.
              positionEnd = line.indexOf("\"", positionStart+1);
              if (positionEnd != -1){
                paramValues.add(line.substring(positionStart+1, positionEnd));
              }
            }
          }
        }
      }
      in.close();
      
    }catch (Exception e) {
      throw new ConfigurationException("Cannot parse input file: " + configFilePath, e);
    }

    return (String[])paramValues.toArray(new String[paramValues.size()]);
  }
  
  /**
   * Initialize.
   */
  public void startSearchConfigurationItems() throws ConfigurationException{
    // Must run before getNextConfigurationItemValue() and commitChanges(), which read from this
    // reader.
    try{
      in = new BufferedReader(new FileReader(srcFile));
    }catch (Exception e) {
      throw new ConfigurationException("Cannot parse input file: " + configFilePath, e);
    }
    
  }
  
  /**
   * Search the next value of the attribute.
   */
  public String getNextConfigurationItemValue() throws ConfigurationException{
    String line;
    try{
      int positionStart=-1, positionEnd = -1;
      // Resumes from where the previous call stopped.
      while ((line = in.readLine()) != null){
        StringTokenizer strTok = new StringTokenizer(configItemName, "|");
        while(strTok.hasMoreTokens()){
          String token = strTok.nextToken();
          String attributeName = token + "=";
          if ((positionStart = indexOfAttribute(line, attributeName))!= -1){
            if((positionStart = line.indexOf("\"", positionStart)) != -1){
              positionEnd = line.indexOf("\"", positionStart+1);
              if (positionEnd != -1){
                // The parts around the value are kept so the line can be rebuilt with a new value.
                beforeConfigItem = line.substring(0, positionStart+1);
                afterConfigItem = line.substring(positionEnd);
                // The matched line is not copied to the output; the caller must call
                // changeLastConfigurationItemValue() or the line is lost.
                return line.substring(positionStart+1, positionEnd);
              }
            }
          }
        }
        
        // Lines without a match are copied unchanged, but only after startChanging() has created
        // the writer.
        writeStr(line, true);
      }
      
    }catch (Exception e) {
      throw new ConfigurationException("Cannot parse input file: " + configFilePath, e);
    }

    // Null marks end of file; every line read so far has already been copied.
    return null;
  }
  
  /**
   * Set the new attribute value.
   * @param newValue
   *        The new attribute value.
   */
  public void changeLastConfigurationItemValue(String newValue) throws ConfigurationException{
    try {  
      if(beforeConfigItem != null){
        // The prefix is cleared after writing, so a second call for the same match writes only the
        // value and newline.
        out.write(beforeConfigItem);
        beforeConfigItem = null;
      }
      out.write(newValue);
      if(afterConfigItem != null){
        out.write(afterConfigItem);
        afterConfigItem = null;
      }
      out.write(newline);
    } catch (Exception e) {
      throw new ConfigurationException("Cannot write to file : " + configFilePath, e);
    }
  }  
  
  /**
   * Initialize the <code>out</code> object.
   */
  public void startChanging() throws ConfigurationException {
    try{
      // Output goes to a sibling ".tmp" file until commitChanges() swaps it in.
      outFile = new File(configFilePath+".tmp");
      out = new BufferedWriter(new FileWriter(outFile));
    }catch (Exception e) {
      throw new ConfigurationException("Cannot parse input file: " + configFilePath, e);
    }    
  }

  /**
   * Remove the current file, and set the temporary one like the current.
   */
  public void commitChanges() throws ConfigurationException {
    if(out!=null){
      try{
      String line;
      // The rest of the input not yet read is copied, so the output holds the whole file.
      while ((line = in.readLine()) != null){
        out.write(line);
        out.write(newline);
      }
      
      out.close();
      in.close();
      File tmp2File = new File(outFile.getAbsolutePath() + "2");
      // The source is moved aside first so it can take the temp file's place.
      boolean movedAside = srcFile.renameTo(tmp2File);
      if(!movedAside || !outFile.renameTo(srcFile)){
        // If either rename fails, the content is copied over the source instead.
        copy(outFile.getAbsolutePath(), srcFile.getAbsolutePath());
        outFile.delete();
      }
      if(movedAside){
        tmp2File.delete();
      }
      
      }catch (Exception e) {
        throw new ConfigurationException("Cannot parse input file: " + configFilePath, e);
      }
    }
  }
  
  public static void copy(String from, String to) throws IOException{
    InputStream in = null;
    OutputStream out = null;
    try {
        InputStream inFile = new FileInputStream(from);
        in = new BufferedInputStream(inFile);
        OutputStream outFile = new FileOutputStream(to);
        out = new BufferedOutputStream(outFile);
        while (true) {
            // Copies one byte at a time; the buffered streams keep this from reaching the disk per
            // byte.
            int data = in.read();
            if (data == -1) {
                break;
            }
            out.write(data);
        }
    } finally {
        if (in != null) {
            in.close();
        }
        if (out != null) {
            out.close();
        }
    }
  }
  
  private static int indexOfAttribute(String line, String attributeName){
    int pos = line.indexOf(attributeName);
    while(pos > 0 && Character.isJavaIdentifierPart(line.charAt(pos-1))){
      pos = line.indexOf(attributeName, pos+1);
    }
    return pos;
  }
  
  public void writeStr(String str, boolean writeNewLine) throws Exception{
    // Writes nothing until startChanging() has created the writer.
    if(out!=null){
      out.write(str);
      if (writeNewLine){
        out.write(newline);
      }
    }
  }
}
