package com.soldetix.ice.util;

import com.soldetix.ice.util.configuration.ICEConfiguration;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Holds string properties in insertion order, so toString writes pairs back in the order they were
 * parsed or set.
 */
public class ICEProperties implements java.io.Serializable
{
    private Map properties = null;
    
    public ICEProperties()
    {
        properties = new LinkedHashMap();
    }
    
    public ICEProperties(Map properties)
    {
        // Copies the given map, so later changes to it do not show here. A null map throws
        // NullPointerException.
        this.properties = new LinkedHashMap(properties);
    }
    
    public ICEProperties(ICEProperties iceProperties)
    {
        if(iceProperties != null)
        {
            properties = new LinkedHashMap(iceProperties.properties);
        }
        else
        {
            properties = new LinkedHashMap();
        }
    }

    /**
     * <pre>
     * Parse a property string. 
     * A property string has the following format:
     * Property-string = [Property (';' [Property])]*
     * Property        = Name '=' Value
     * Name            = Any printable non-space char except ';', '=' and '"'
     * Value           = [String || '"' String '"']
     * String          = Any printable non-space char except ';', '=' and '"'
     * Ex:
     *   A = b
     *   AA=b;CC = c;
     *   L =
     *
     * </pre>
     * @param propertyString
     * @exception IOException
     */
    public ICEProperties(String propertyString) throws IOException
    {
      properties = new LinkedHashMap();
      StreamTokenizer st = new StreamTokenizer(new StringReader(propertyString));

      st.resetSyntax();
      st.eolIsSignificant(false);
      st.slashStarComments(false);
      st.slashSlashComments(false);
      // Words are printable ASCII from '!' to '~' plus codes 160 to 255. Tab through space
      // separate tokens.
      st.wordChars('!','~');
      st.wordChars(128 + 32, 255);
      st.whitespaceChars('\t', ' ');
      // Inside quotes the tokenizer turns \" into " and \\ into \. This undoes escapeProperty, so
      // a quoted value can hold ';', '=' or spaces.
      st.quoteChar('"');

      // ';' and '=' lie inside the word range set above, so they must be made ordinary after it or
      // they would join words.
      st.ordinaryChar(';');
      st.ordinaryChar('=');

      String key = null;
      String value = null;

      String tok = null;
      Vector tokens = new Vector();
      while (st.nextToken() != StreamTokenizer.TT_EOF)
      {
        try
        {
          if (st.ttype == '=') tokens.add(new Token(Token.EQUALS_TOKEN,"="));
          else if (st.ttype == ';') tokens.add(new Token(Token.SEPARATOR_TOKEN,";"));
          else
          {
            tok = st.sval;
            if (tok == null)
            {
               if(st.nval == (int)st.nval)
                 tok = Integer.toString((int) st.nval);//nextToken Value = int
               else tok = Double.toString(st.nval);
            }
            tokens.add(new Token(Token.WORD_TOKEN,tok));            
          }
        }
        catch (NullPointerException ex)
        {
            throw new IOException("Invalid property: " + tok);
        }
      }

      // States: 0 waits for a name, 1 has a name and waits for '=', 2 has '=' and waits for a
      // value, and 3 has a value and waits for ';'.
      int state = 0;// initial state
      Token token = null;
      Token peekTk = null;
      int size = tokens.size();
      for (int i=0; i<size; i++)
      {
        token = (Token) tokens.elementAt(i);
        peekTk = (i+1 < size) ? (Token) tokens.elementAt(i+1) : null;

        switch (state)
        {
          case 0 : // wait name or separator (;)
                   if (token.type == Token.WORD_TOKEN)
                   {
                       key = token.value;
                       if (key == null || key.trim().length()==0) throw new IOException("Invalid property -  Empty property name.");
                       state = 1;
                   }
                   else if (token.type == Token.SEPARATOR_TOKEN) state = 0;
                   else throw new IOException("Invalid property - Unexpected token " + token.value);
                   break;
          case 1: // name -> wait =
                  if (token.type != Token.EQUALS_TOKEN)
                          throw new IOException("Invalid property - Unexpected token " + token.value+ " wait =");
                  else
                  {
                          state = 2; // wait value (by default) or next key if without value
                          // "L=" at the end of the input never reaches state 2, so the empty value
                          // is stored here.
                          if (peekTk == null)
                          {
                              properties.put(key,"");
                              state = 0; // end reached, return to initial state
                          }
                  }
            break;
          case 2 : // = -> wait value or ;
                   if (token.type == Token.WORD_TOKEN)
                   {
                          value = token.value;
                          state = 3; // read value -> wait ;
                   }
                   else if (token.type == Token.SEPARATOR_TOKEN || peekTk == null)
                   {
                          value = "";
                          state = 0; // read value -> return to initial state
                   }
                   else throw new IOException("Invalid property - Unexpected token " + token.value);

                   // The key is set in state 0 and never cleared, so this stores the value under
                   // the most recent name. A repeated name keeps its first position but takes the
                   // last value.
                   if (key != null && key.length() > 0) properties.put(key,value);
                   break;
          case 3 : // wait separtor ; after the value read
                   if (token.type == Token.SEPARATOR_TOKEN) state = 0;
                   else throw new IOException("Invalid property - Unexpected token " + token.value);
                   break;
          default:
            throw new IOException("Invalid property - Unexpected token " + token.value);
        }
      }

      // Only a name without '=' can end in state 1. Empty input ends in state 0 with an empty map,
      // so the token is never null when this throws.
      if (state != 0 && state != 3)
         throw new IOException("Invalid property - Unexpected token  " + token.value + ".");
    }
  /**
   * Returns the value contains in parsed sting associated with key.
   * @param key
   * @return the property string with all variable resolved correctly
   */
   public String getValue(String key)
   {
     String property = (String) properties.get(key);

     // Variables are resolved on every read. The stored value keeps them unresolved, as
     // getRawValue shows.
     return ICEConfiguration.resolveVariables(property);
   }
   
   /**
    * set a new property.
    * @param key
    * @param value
    * @return the value
    */
   public String setValue(String key, String value)
   {
       properties.put(key, value);
       return value;
   }
   
   public String getValue(String key, String defaultValue)
   {
        return ICEConfiguration.resolveVariables(getRawValue(key, defaultValue));
   }

  /**
   * Returns the raw value contains in parsed sting associated with key.
   * @param key
   * @return the property string with no variable resolved
   */
   public String getRawValue(String key)
   {
     return (String) properties.get(key);
   }

   /**
    * return the value associated with key or defaultValue if not exists
    * @param key
    * @param defaultValue
    * @return value
    */
   public String getRawValue(String key, String defaultValue)
   {
       String value = null;
       // Only an absent key gives the default. A key stored with "" returns "".
       if ((value = (String) properties.get(key))  == null) value = defaultValue;
       return value;
   }

   /**
    * Return the properties as key=value pairs separated by ';'
    * @return A string representation of this property.
    */
   public String toString()
   {
       String string = "";
       Iterator enumeration = properties.keySet().iterator();
       String key, value;
       StringBuffer buffer = new StringBuffer();
       while(enumeration.hasNext())
       {
           key = (String) enumeration.next();
           value = (String) properties.get(key);
           
           // No ';' follows the last pair, and keys are written unescaped. A null value throws
           // NullPointerException in escapeProperty.
           buffer.append(key).append("=")
                 .append(escapeProperty(value)).append(enumeration.hasNext()?";":"");
       }
       string = buffer.toString();
       return string;
   }
   
   public static String escapeProperty(String value)
   {
       String escapeValue = value;
       // A value without these characters, including "", is written bare. "L=" parses back to an
       // empty value.
       if(value.indexOf(";")!=-1 || value.indexOf("=")!=-1 ||
               value.indexOf("\"") != -1 || value.indexOf("\\") != -1 ||
               value.indexOf(" ")!=-1 ||
               value.indexOf("\t")!=-1 || value.indexOf("\n")!=-1 ||
               value.indexOf("\r")!=-1)
       {// " -> \" & \ -> \\
           // Backslashes must be doubled before quotes are escaped. Otherwise the backslash added
           // before each quote would be doubled too. For example, a"b\c becomes "a\"b\\c".
           value = value.replaceAll("\\\\", "\\\\\\\\");
           value = value.replaceAll("\"", "\\\\\"");           
           escapeValue = "\"" + value + "\"";
       }
       return escapeValue;
   }
   
   public Map getPropertiesMap()
   {
       // Returns the live map, so changes made to it change these properties.
       return properties;
   }

   public static void main(String[] args)
   {
     try
     {
         String prop = "APPLICATION_HOME=${MUSE_HOME}/home/acw; a =   b;MUSE_HOME=c:\\muse;c=${MUSE_HOME};AAAA=\"C:\\\\mu        se\\\"\";T=\"\\\\\"";
         System.out.println("Parse: " +prop);
             ICEProperties iceProps = new ICEProperties(prop);
             System.out.println(iceProps.getPropertiesMap());
             System.out.println(iceProps.getRawValue("c"));
             System.out.println("Props:" + iceProps.toString());
     }
     catch(IOException e)
     {
         System.err.println("Error: " + e.getMessage());
     }
   }
}
