package com.soldetix.muse.install.utils;

import com.soldetix.muse.install.configurations.ConfigurationException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Configuration item held as the text of an XML element on one line, e.g.
 * &lt;XMLDB&gt;xmldb:...&lt;/XMLDB&gt;. The file is read and rewritten line by line, so the rest of
 * it is kept as it is. Only the matching differs from a properties item; the file is read and
 * rewritten the same way.
 */
public class XmlElementConfigurationItem extends PropertiesConfigurationItem {

  public XmlElementConfigurationItem(String configFilePath, String configItemName) throws ConfigurationException {
    super(configFilePath, configItemName);
  }

  /**
   * Finds the item in the line: {start of the value, end of the value}, or null.
   */
  private int[] findValue(String line) {
    // configItemName may list several element names separated by '|'. They are tried in that
    // order, and the first name whose opening and closing tags both appear on the line is used.
    StringTokenizer strTok = new StringTokenizer(configItemName, "|");
    while (strTok.hasMoreTokens()) {
      String token = strTok.nextToken();
      int start = line.indexOf("<" + token + ">");
      if (start == -1) continue;
      // This skips "<", the name and ">". For "XMLDB" the value starts 7 characters after the
      // tag's position.
      start += token.length() + 2;
      // The closing tag is searched for only from the value start on, so <XMLDB></XMLDB> gives an
      // empty value.
      int end = line.indexOf("</" + token + ">", start);
      if (end != -1) return new int[] { start, end };
    }
    return null;
  }

  public String[] getConfigurationItemValues() throws ConfigurationException {
    // Every line holding the item adds one value in file order, so duplicates are kept. A file
    // without the item gives an empty array.
    ArrayList values = new ArrayList();
    try {
      BufferedReader reader = new BufferedReader(new FileReader(srcFile));
      try {
        String line;
        while ((line = reader.readLine()) != null) {
          int[] pos = findValue(line);
          if (pos != null) values.add(line.substring(pos[0], pos[1]));
        }
      } finally {
        reader.close();
      }
    } catch (Exception e) {
      throw new ConfigurationException("Cannot parse input file: " + configFilePath, e);
    }
    return (String[]) values.toArray(new String[values.size()]);
  }

  public String getNextConfigurationItemValue() throws ConfigurationException {
    try {
      String line;
      while ((line = in.readLine()) != null) {
        int[] pos = findValue(line);
        if (pos != null) {
          // The text around the value is kept so the line can be rebuilt with a new value between
          // the two parts.
          beforeConfigItem = line.substring(0, pos[0]);
          afterConfigItem = line.substring(pos[1]);
          return line.substring(pos[0], pos[1]);
        }
        // Lines without the item are passed to writeStr as read while the search goes on.
        writeStr(line, true);
      }
    } catch (Exception e) {
      throw new ConfigurationException("Cannot parse input file: " + configFilePath, e);
    }
    return null;
  }
}
