package com.soldetix.muse.proxy.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;

public class JaasConfiguration
{

   private StreamTokenizer st;
   private int lookahead;
   private int linenum = 0;

   private AbstractMap configuration = new TreeMap();

   public void load(String jaasConfigContent) throws FileNotFoundException, IOException  {
      Reader reader = new BufferedReader(new StringReader(jaasConfigContent));
      init(reader);
      reader.close();
   }

   public void init(Reader reader) throws IOException
   {
      readConfig(reader);
   }

   /**
    * Reads the configuration data from the given reader
    * @param reader A reader for getting data from
    * @exception IOException if an error occurred
    */
   private void readConfig(Reader reader) throws IOException
   {
      boolean initialized = true;

      if(!(reader instanceof BufferedReader)) {
         reader = new BufferedReader(reader);
      }

      this.st = new StreamTokenizer(reader);
      st.quoteChar('"');
      st.wordChars('_', '_');
      // Don't convert words to lowercase
      st.lowerCaseMode(false);
      // Enable comment hanling
      st.slashSlashComments(true);
      st.slashStarComments(true);
      // match only ends of lines
      st.eolIsSignificant(true);


      lookahead = nextToken();


      while (lookahead != StreamTokenizer.TT_EOF) {
            parseLoginEntry();
      }
   }

   /**
    * Parses one application entry with its login modules
    */
   private void parseLoginEntry() throws IOException
   {
      LinkedList linkedlist = new LinkedList();
      String s = null;

      switch (st.ttype)
      {
         case StreamTokenizer.TT_WORD:
            s = st.sval;
            lookahead = nextToken();
            match("{");
            while (!peek("}")) {
               new HashSet<String>();

               String s2 = match("module class name");
               String s1 = match("controlFlag");
               LoginModuleControlFlag loginmodulecontrolflag;

               if (s1.equalsIgnoreCase("REQUIRED")) {
                 loginmodulecontrolflag = LoginModuleControlFlag.REQUIRED;
               } else
               if (s1.equalsIgnoreCase("REQUISITE")) {
                  loginmodulecontrolflag = LoginModuleControlFlag.REQUISITE;
               } else
               if (s1.equalsIgnoreCase("SUFFICIENT")) {
                  loginmodulecontrolflag = LoginModuleControlFlag.SUFFICIENT;
               } else
               if (s1.equalsIgnoreCase("OPTIONAL")) {
                  loginmodulecontrolflag = LoginModuleControlFlag.OPTIONAL;
               } else
               {
                  throw new IOException("Configuration Error: Invalid control flag, " + s1);
               }

               HashMap hashmap = new HashMap();
               while (!peek(";")) {
                  String s3 = match("option key");
                  match("=");
                  String s4 = match("option value");
                  hashmap.put(s3, s4);
               }

               lookahead = nextToken();
               ModuleConfigurationEntry confoption = new ModuleConfigurationEntry(s2,loginmodulecontrolflag,hashmap);

               linkedlist.add(confoption);
            }
            match("}");
            match(";");
            if (configuration.containsKey(s))
               throw new IOException("Configuration Error: Can not specify multiple entries for " + s);
            configuration.put(s,linkedlist);
            return;

         case StreamTokenizer.TT_NUMBER:
           throw new IOException("Configuration Error: Line " + linenum + ": invalid applicationName, found '" + this.st.nval + "'");

         default:
            throw new IOException("Configuration Error: Line " + linenum + ": Application applicationName expected, found '" + (char)st.ttype + "' ASCII code:" +st.ttype);
      }
   }

   private String match(String s) throws IOException
   {
      String s1 = null;
      switch(lookahead) {
         case 123: // '{'
            if(s.equalsIgnoreCase("{")) {
               lookahead = nextToken();
            } else {
               throw new IOException("Configuration Error: Line " + linenum + ": expected '" + s + "', found '" + st.sval + "'");
            }
            break;

         case 125: // '}'
            if(s.equalsIgnoreCase("}")) {
               lookahead = nextToken();
            } else {
               throw new IOException("Configuration Error: Line " + linenum + ": expected '" + s + "', found '" + st.sval + "'");
            }
            break;

         case 61: // '='
            if(s.equalsIgnoreCase("=")) {
               lookahead = nextToken();
            } else {
               throw new IOException("Configuration Error: Line " +linenum + ": expected '" + s + "', found '" + st.sval + "'");
            }
            break;

         case 59: // ';'
            if(s.equalsIgnoreCase(";")) {
               lookahead = nextToken();
            } else {
               throw new IOException("Configuration Error: Line " + linenum + ": expected '" + s + "', found '" + st.sval + "'");
            }
            break;

         case 34: // '"'
         case -3: // word
            if(s.equalsIgnoreCase("module class name") ||
               s.equalsIgnoreCase("controlFlag") ||
               s.equalsIgnoreCase("option key") ||
               s.equalsIgnoreCase("option value")) {
               s1 = st.sval;
               lookahead = nextToken();
            } else {
               throw new IOException("Configuration Error: Line " + linenum + ": expected '" + s + "', found '" + st.sval + "'");
            }
            break;

         case -1: // EOF
            throw new IOException("Configuration Error: Expected " + s + ", read end of file");

         default:
            throw new IOException("Configuration Error: Line " + linenum + ": expected '" + s + "', found '" + st.sval + "'");
      }

      return s1;
   }


   private boolean peek(String s)
   {
      boolean flag = false;

      switch(lookahead) {
      case 125: // '}'
         if(s.equalsIgnoreCase("}")) {
            flag = true;
         }
         break;

      case 123: // '{'
         if(s.equalsIgnoreCase("{")) {
            flag = true;
         }
         break;

      case 44: // ','
         if(s.equalsIgnoreCase(",")) {
            flag = true;
         }
         break;

      case 59: // ';'
         if(s.equalsIgnoreCase(";")) {
            flag = true;
         }
         break;
      }

      return flag;
   }

   // Returns the next token, skipping and counting line ends
   private int nextToken() throws IOException
   {
      int t;

      while((t = st.nextToken()) == StreamTokenizer.TT_EOL) {
         linenum++;
      }

      return t;
   }

   /**
    * Returns the entry for the parsed configuration file
    * @return A configuration entry
    */
   public AbstractMap getConfiguration()
   {
      return configuration;
   }


   public static void main(String[] args) {
      JaasConfiguration jc = new JaasConfiguration();
      String jaasConfigContent = "/* AUTOMATICALLY GENERATED ON Fri Sep 27 17:54:26 EEST 2002*/\r\n"+
                                 "/* DO NOT EDIT */\r\n"+
                                 "\r\n"+
                                 "default {\r\n"+
                                 " com.soldetix.ice.security.authentication.ICELoginModuleGAMSReader sufficient xmldbLocation=\"xmldb:exist:http://admin:@localhost:8000/xmldb/exist/xmlrpc\" condition=\"/AUTHORIZATION/*/ENTRY[(child::PROPERTY[@name='UID' and text()='$[UID]']) or (child::PROPERTY[@name='userAddress' and text()='$[userAddress]'])]\";\r\n"+
                                 " com.soldetix.ice.security.authentication.ICELoginModuleXML required  passwords=\"${MUSE_HOME}/proxy/passwords.xml\";\r\n"+
                                 " com.soldetix.ice.security.authentication.ICELoginModuleIP required  hosts=\"${MUSE_HOME}/proxy/hosts.xml\";\r\n"+
                                 "};\r\n"+
                                 "\r\n"+
                                 "administrator {\r\n"+
                                 " com.soldetix.ice.security.authentication.ICELoginModuleXML ghgh required  passwords=\"${MUSE_HOME}/proxy/passwords.xml\";\r\n"+
                                 " com.soldetix.ice.security.authentication.ICELoginModuleIP required  hosts=\"${MUSE_HOME}/proxy/hosts.xml\";\r\n"+
                                 "};\r\n"+
                                 "\r\n"+
                                 "guest {\r\n"+
                                 " com.soldetix.ice.security.authentication.ICELoginModuleXML required  passwords=\"${MUSE_HOME}/proxy/passwords.xml\";\r\n"+
                                 " com.soldetix.ice.security.authentication.ICELoginModuleIP required  hosts=\"${MUSE_HOME}/proxy/hosts.xml\";\r\n"+
                                 "};\r\n"+
                                 "\r\n"+
                                 "other {\r\n"+
                                 " com.soldetix.ice.security.authentication.ICELoginModuleXML required  passwords=\"${MUSE_HOME}/proxy/passwords.xml\";\r\n"+
                                 " com.soldetix.ice.security.authentication.ICELoginModuleIP required  hosts=\"${MUSE_HOME}/proxy/hosts.xml\";\r\n"+
                                 "};\r\n";

      try {
         jc.load(jaasConfigContent);
      } catch (Exception e) {
         System.out.println(e.getMessage());
      }

   }

   public class ModuleConfigurationEntry
   {

      private String loginModuleName;
      private LoginModuleControlFlag controlFlag;
      private Map options;

      public ModuleConfigurationEntry(String s,LoginModuleControlFlag confentrycontrolflag,Map map)
      {
         if(s == null || s.length() == 0 || confentrycontrolflag != LoginModuleControlFlag.REQUIRED && confentrycontrolflag != LoginModuleControlFlag.REQUISITE &&
            confentrycontrolflag != LoginModuleControlFlag.SUFFICIENT && confentrycontrolflag != LoginModuleControlFlag.OPTIONAL || map == null)
         {
            throw new IllegalArgumentException();
         } else
         {
            loginModuleName = s;
            controlFlag = confentrycontrolflag;
            options = map;
            return;
         }
      }

      public String getLoginModuleName()
      {
         return loginModuleName;
      }

      public LoginModuleControlFlag getControlFlag()
      {
            return controlFlag;
      }

      public Map getOptions()
      {
         return options;
      }
   }

}
