package com.soldetix.muse.install.ismp.beans;

import com.installshield.util.TTYDisplay;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Console property editor holding the meta data of one property that can be edited
 * during the installation: its label, description, current value, value restriction
 * and the properties it depends on.
 */
public class PropertyEditorConsoleImpl
{  
  // the origin container where properties are stored
  protected Object container = null;

  // the current property name which is edited
  protected String propertyName = null;
  // the current property label wich is help text for values
  protected String propertyLabel = null;
  // the current property description
  protected String propertyDescr = null;
  // the property current value
  protected String value = "";
  // the console handler
  protected TTYDisplay tty = null;
  // the property class;
  protected Class propertyClass = null;
  
  // the restriction type on value
  protected   int restriction = 0;
  // value must be a port number
  public static final int PORT_RESTRICTION = 1;
  // value must be a list of port numbers separated by ';'
  public static final int PORT_ENUM_RESTRICTION = 2;
  
  // the legal values strings 
  public static HashMap legal_values;
  
  /**
   * Retry hints keyed by restriction constant. Restriction 0 has no entry, so its retry message
   * carries no range hint.
   */
  static 
  {
    legal_values = new HashMap();
    legal_values.put(new Integer(PORT_RESTRICTION), "values range from 1 to 65535");
    legal_values.put(new Integer(PORT_ENUM_RESTRICTION), "values range from 1 to 65535 and can be separeted by ';'");
  }
  
  // the getter method of the property in the container
  protected Method getter = null;
  
  // the dependency properties
  protected ArrayList dependsOn = null;
  
  /**
   * add a dependant property
   */
  public void addDependant(PropertyEditorConsoleImpl dependant)
  {
    // The list is created on first use. While it is null the property has no dependencies and
    // getShouldDisplay returns an empty array.
    if(dependsOn == null)
    {
      dependsOn = new ArrayList();
    }
    dependsOn.add(dependant);
  }
  
  /**
   * gets the labels of the dependency properties that are not enabled;
   * an empty array means the property should be displayed
   */
  public String[] getShouldDisplay()
  {
    ArrayList dependenciesNotMet = new ArrayList();
    if(dependsOn != null)
    {
    
      Iterator it = dependsOn.iterator();
      while(it.hasNext())
      {
        PropertyEditorConsoleImpl dependsOnProperty = (PropertyEditorConsoleImpl)it.next();
        // A dependency counts as met only when its value is exactly "1" or "true". A dependency
        // added twice is reported twice.
        if(!dependsOnProperty.getBoolean())
        {
          dependenciesNotMet.add(dependsOnProperty.toString());
        }
      }
    }
    
    // Returns an empty array, never null, when every dependency is met.
    return (String[])dependenciesNotMet.toArray(new String[dependenciesNotMet.size()]);
  }
  
  /**
   * read the value of this property from container
   */
  public void readValueFromCotainer()
  {
    try
    {
      // The getter is looked up once and cached. For example, name "port" gives "getPort". This
      // also sets propertyClass, which validateInput branches on. A lookup failure is only
      // printed, so value keeps its previous content.
      if(getter == null)
      {
        getter = container.getClass().getMethod("get" + propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1), null);
        propertyClass = getter.getReturnType();
      }
      Object result = getter.invoke(container, null);
      // A null property value is shown and edited as an empty string.
      value = (result == null) ? "" : result.toString();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * setup the property editor for a property of the given container
   */
  public PropertyEditorConsoleImpl(Object container, String propertyName, String propertyLabel, String propertyDescr, TTYDisplay tty)
  {
    this.container = container;
    this.propertyName = propertyName;
    this.propertyLabel = propertyLabel;
    this.propertyDescr = propertyDescr;
    // Null label and description become "" so the prompts never print "null".
    if(propertyDescr == null) this.propertyDescr = "";
    if(propertyLabel == null) this.propertyLabel = "";
    this.tty = tty;
    
    // Read at construction so that value and propertyClass are ready before display or validation.
    readValueFromCotainer();
  }
  
  /**
   * display the property
   */
  public void display()
  {
    tty.print(propertyLabel);
    tty.print(": ");
  
    // While any dependency is disabled, the value is hidden behind "N/A".
    if(getShouldDisplay().length == 0)
    {
      tty.printLine(value);
    }
    else
    {
      tty.printLine("N/A");
    }
  }
  
  /**
   * edit the property
   */
  public void readNewValue()
  {
    StringBuffer prompt = new StringBuffer();
    prompt.append(propertyLabel);
    prompt.append(" [");
    prompt.append(value);
    prompt.append("]");
    prompt.append(": ");
    String promptString = prompt.toString();
    
    String readVal = null;
    tty.printLine();
    tty.printLine(propertyDescr);
    tty.printLine();
    boolean err = false;
    do
    {
      if(err)
      {
        String legalVal = (String)legal_values.get(new Integer(restriction));
        tty.print("Please enter a legal value");
        if(legalVal != null)
        {
          tty.print(": ");
          tty.print(legalVal);
        }
        tty.printLine(".");
        tty.printLine();
      }
      readVal = tty.prompt(promptString);
      // Empty input keeps the current value, which still goes through validation.
      if(readVal.equals("")) readVal = value;
      // Set after the first prompt so the legal-value hint appears only on retries.
      err = true;
    }
    while(!validateInput(readVal));
    value = readVal;
  }
  
  /**
   * evaluate the input value
   */
  public boolean validateInput(String input)
  {
    if(getShouldDisplay().length != 0) return true;
    
    try
    {
      // A non-numeric input throws NumberFormatException, and the catch below turns that into
      // false.
      if(propertyClass == Integer.class || propertyClass == int.class)
      {
        int val = Integer.parseInt(input);
        // Port range is checked only for int properties. For example, 0 and 65536 are rejected and
        // 8080 is accepted.
        if(restriction == PORT_RESTRICTION && (val <= 0 || val > 65535)) 
        {
          return false;
        }
      }
      else
      if(propertyClass == String.class)
      {
        if(restriction == PORT_ENUM_RESTRICTION)
        {
          // StringTokenizer skips empty tokens, so "80;;443" passes and an empty string passes
          // with no ports at all.
          StringTokenizer strTok = new StringTokenizer(input, ";");
          while(strTok.hasMoreTokens())
          {
            String str = strTok.nextToken();
            int val = Integer.parseInt(str);
            if(val <= 0 || val > 65535) 
            {
              return false;
            }
          }
        }
      }
      else
      if(propertyClass == boolean.class || propertyClass == Boolean.class)
      {
        input = input.toLowerCase();
        // The comparison is case-insensitive here. getBoolean, however, compares the stored value
        // exactly.
        return input.equals("0") || input.equals("1") ||
               input.equals("true") || input.equals("false");
      }
      else
      {
        // Any other property type is always rejected.
        return false;
      }
    }
    catch(Exception e)
    {
      return false;
    }
    return true;
  }
  
  public boolean getBoolean() 
  {
    return value.equals("1") || value.equals("true");
  }
  
  public int getInt() 
  {
    // Throws NumberFormatException when the value is not an integer.
    return Integer.parseInt(value);
  }
  
  public String getString() 
  {
    return value;
  }
  
  public int getRestriction() 
  {
    return restriction;
  }
  
  public void setRestriction(int restriction) {
    this.restriction = restriction;
  }
  
  public String getPropertyLabel() 
  {
    return propertyLabel;
  }
  
  public String toString() 
  {
    return propertyLabel;
  }
}
