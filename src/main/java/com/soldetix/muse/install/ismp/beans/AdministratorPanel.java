package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.documents.CustomXmlEntry;
import com.soldetix.muse.install.configurations.documents.CustomXmlParser;
import com.soldetix.muse.install.ismp.CustomURLClassLoader;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.wizard.OptionsTemplateEntry;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.service.WizardServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.regexp.RE;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This panel enables the administration password and protected host configuration
 * to be done for an Muse product installation.
 */
public class AdministratorPanel extends WizardPanel
{
   private String hostsFileAtBuild = "$A(MUSE_HOME)/aas/hosts.xml.default";
   private String passwordsFileAtBuild = "$A(MUSE_HOME)/aas/passwords.xml.default";
   
   /** a class loader that can be used to load classes that require extra jars via addURLToCustomClassLoader */
   private ClassLoader customClassLoader = null;
   private Class customICEPasswordUtilClass = null;

   /** the user name */
   private String userName = "";

   /** the password given by the user */
   private String password = "";

   /** the confirmation password given by the user */
   private String confirmPassword = "";

   /** the name of the host accepted */
   private String hostName = "";

   /** full path of the file that contains user/password information in XML format */
   private String passwordsFile = "";

   /** the encryption method used to encrypt passwords */
   private String encryption = "";

   /** full path of the file that contains host information in XML format */
   private String hostsFile = "";

   /** the label for this implementation field */
   public static final String PASSWORD_LABEL_NAME                  = "Muse administrator password:";

   /** the label for this implementation field */
   public static final String CONFIRM_PASSWORD_LABEL_NAME          = "Confirm password:";

   /** the label for this implementation field */
   public static final String HOST_LABEL_NAME                      = "IP access allowed:";

   /** the description which will appear in the password panel */
   private String passwordPanelDescription                         = "";

   /** the description which will appear in the host panel */
   private String hostPanelDescription                             = "";

   public Hashtable passwordHash = new Hashtable();

   private static String[] requiredClassNames =
   {
      Util.class.getName(),
      CustomURLClassLoader.class.getName(),
      CustomXmlParser.class.getName(),
      CustomXmlEntry.class.getName()
   };

   public static final String[] requiredArchiveNames =
   {
      "$A(MUSE_INSTALL_HOME)/beans/lib/iceutil.jar",
   };

   /**
    * The size of the per-user entry arrays; it must be at least the length of strToolsUserName
    * (9), or build() overruns the arrays.
    */
   private static final int USER_COUNTER = 10;

   private String[] hostsXmlEntries = new String[USER_COUNTER];
   private String[] passwordsXmlEntries = new String[USER_COUNTER];

   private Hashtable<String, String[]> passwordXmlHashEntries = new Hashtable<String, String[]>();
   private Hashtable<String, String[]> hostXmlHashEntries     = new Hashtable<String, String[]>();

   private Hashtable passwordConfirmPasswordAndHost = new Hashtable();

   private int nrOfConsoles = 0;

   public Vector stringTools = new Vector();
   public Vector stringToolsLabels = new Vector();
   public Vector stringToolsUserName = new Vector();

   protected void detectHost()
   {
      try
      {
         // Uses the numeric address of the local host, so the host field defaults to an IP address
         // rather than a name.
         hostName = InetAddress.getLocalHost().getHostAddress();

      }
      catch (Exception ex)
      {
         Util.processException(getServices(), this, ex, "err");
      }
   }

   private HashMap<String, String> alreadyInstalledConsoles = new HashMap<String, String>();
   
   public void getAlreadyInstalled()
   {
	   
	   // Fills the installed-console map keyed by tree id; it must run before enteredCondition, or
	   // every console counts as not installed.
	   for (int i=0; i<strTools.length; i++)
	   {
		   if (Util.isAlreadyInstalled(getWizard(), strTreeID[i])) {
			   alreadyInstalledConsoles.put(strTreeID[i], strToolsUserName[i]);
		   }
	   }
	}
   
   public boolean isAlreadyInstalled(String id)
   {
	   // A console counts as installed once getAlreadyInstalled has stored its tree id.
	   if (alreadyInstalledConsoles.get(id) != null) {
		   return true;
	   }
	   
	   return false;
   }
   
   public void enteredCondition()
   {
	  // The three vectors are rebuilt from scratch on every call so that the same console is never
	  // listed twice; their indexes must stay aligned with each other.
	  stringTools.clear();
	  stringToolsLabels.clear();
	  stringToolsUserName.clear();
	  
	  activeState = false;
	  ShouldInstallProductWizardBeanCondition si = new ShouldInstallProductWizardBeanCondition();
	  si.setLocalServices(getServices());
	  
      // A console is offered only when it is not already installed, the product condition holds
      // and its "<tree id>.active" property resolves to exactly "true"; activeState records
      // whether any console qualified.
      for (int i=0; i<strTools.length; i++)
      {
		 // The product id must be set before evaluateTrueCondition is called, since the condition
		 // is evaluated for that id.
		 si.setProductID(strTools[i]); 
         if (!isAlreadyInstalled(strTreeID[i])){
             String active = resolveString("$P(" + strTreeID[i] + ".active)");
             if (si.evaluateTrueCondition() && "true".equals(active))
             {
 				stringTools.add(strTools[i]);
				stringToolsLabels.add(strToolsLabels[i]);
				stringToolsUserName.add(strToolsUserName[i]);
				
				activeState = true;
             }
         }
      }
   }

   private boolean activeState = false;

   public boolean entered(WizardBeanEvent event)
   {
      // detect the local host address if none is set
      if((hostName == null) || (hostName.length() == 0))
      {
         detectHost();
      }

      propertyChanged("host_name");
      propertyChanged("custom_entered");

      return true;
   }

   public boolean queryExit( WizardBeanEvent event )
   {

       // disable the next button
       propertyChanged( "disable_next_button" );

       // The Next button stays disabled while the check and the file writes run, and is enabled
       // again whatever the result.
       boolean value = customQueryExit( event );

       // enabling the Next button
       propertyChanged( "enable_next_button" );

       return value;

   }


   
     private boolean customQueryExit(WizardBeanEvent event)
   {
	  // All rows are validated before any file is written, so one bad row stops the whole update.
	  for (int i=0; i<stringTools.size(); i++)
      {
          // Keys are built from the row index ("password_0", "password_1", ...), so the caller
          // must store entries under the same index as stringTools; a missing key gives null here
          // and trim() then throws.
          String passwordCheck=(String)passwordConfirmPasswordAndHost.get("password_"+i);
          String confirmPasswordCheck=(String)passwordConfirmPasswordAndHost.get("confirmPassword_"+i);

          if (passwordCheck.trim().equals(""))
          {
              Util.showMessage(getServices(), "WARNING",
                  "Empty passwords are not allowed. Please enter a password.");

              selectImplField( "password" );

              return false;
          }

          if (!passwordCheck.equals(confirmPasswordCheck))
          {
              Util.showMessage(getServices(), "WARNING",
                  "The administrator password and confirmation you have typed does not match. Please type a new password and confirm it.");

              // select password field
              selectImplField( "password" );

              return false;
          }
      }

      for (int i=0; i<stringTools.size(); i++)
      {
          String _password = (String)passwordConfirmPasswordAndHost.get("password_"+i);
          String _confirmPassword = (String)passwordConfirmPasswordAndHost.get("confirmPassword_"+i);
          String _username = (String)passwordConfirmPasswordAndHost.get("username_"+i);
          
                    
          // The path is resolved again on every row because passwordsFile may hold wizard
          // variables such as $A(...).
          String resolvedPasswordsFile = resolveString(passwordsFile);


          try
          {
              // update the user password
              updateUserPassword(resolvedPasswordsFile, _username, _password);              
          }
          catch (Exception ex)
          {
              Util.logWizardEvent(this, "Error while tring to update the file \"" + resolvedPasswordsFile + "\" to modify the password for the user " + _username + ".\n" + ex.getMessage());
              // A failure for one user is reported but does not stop the remaining users from
              // being written, and the method still returns true.
              Util.processException(getServices(), this, ex, "err");
          }      
          
      }

      return true;
   }

   public void execute(WizardBeanEvent arg0)
   {
      super.execute(arg0);

      if( !Util.isBuildTime() )
      {
          // write the passwords outside of build time
          customQueryExit( null );
      }
   }

   /** adds all the required archives to the custom class loader */
   protected void initializeCustomClassLoader()
   {
      // Loading happens only once; if it fails, customICEPasswordUtilClass stays null and the
      // encode call in updateUserPassword fails.
      if( customClassLoader == null )
      {
         try
         {
            WizardServices ws = getWizard().getServices();

            // adding the required jar files to the custom class loader
            for( int i = 0; i < requiredArchiveNames.length; i++ )
            {
               // Each archive is looked up through the wizard resources by its short path, so the
               // jar must have been added at build time by build().
               Util.addURLToCustomClassLoader(ws.getResource(Util.getShortPath(requiredArchiveNames[ i ])));
            }

            // getting the custom class loader, which has embedded the specified jar files in
            // its URL classpath
            customClassLoader = Util.getCustomClassLoader();

            // loading the passwords manager class
            customICEPasswordUtilClass = Class.forName("com.soldetix.ice.util.ICEPasswordUtil", true, customClassLoader);
         }
         catch (Exception ex)
         {
            Util.logWizardEvent(this, "A required class cannot be loaded.");
            Util.processException(getServices(), this, ex, "err");
         }
      }
   }

   private void updateUserPassword(Document document, Node currentElement, String encodedPassword)
   {
       // Only the first PWD element is updated; its encryption attribute is always set to the
       // current encryption value.
       NodeList pwdList =((Element)currentElement).getElementsByTagName("PWD");

       Element tempChildElement = null;
       if(pwdList.getLength() > 0)         tempChildElement = (Element)pwdList.item(0);

       if( tempChildElement != null)
       {
           tempChildElement.setAttribute("encryption", encryption);

           if(tempChildElement.hasChildNodes())
           {
               // Replaces the value of the first child node only, assuming that child is the
               // password text.
               tempChildElement.getFirstChild().setNodeValue(encodedPassword);
           }
           else
           {
               // the PWD node doesn't has a text node so we create a new text node and add to the PWD node
               Text tempTextNode = document.createTextNode( encodedPassword );
               tempChildElement.appendChild( tempTextNode );
           }
       }
       else
       {
           // the PWD node needs to be created
           // create an element corresponding to the PWD node
           Element tempCreatedElement = document.createElement("PWD");

           // set the 'encryption' attribute of PWD node with the specified encryption
           tempCreatedElement.setAttribute("encryption", encryption);

           // create a new text node with the specified password
           Text tempTextNode = document.createTextNode(encodedPassword);

           // add the newly created text node to the PWD node as a child
           tempCreatedElement.appendChild( tempTextNode );

           // add the newly created PWD node to the USER_RECORD as a child
           currentElement.appendChild( tempCreatedElement );
       }
   }

   /**
    * This method has the role to modify the password for the given user in the passwords file.
    *
    * @param passwordsFile the path on the disk to the passwords file.
    * @param userName the user for which the password is modified; a default entry is added if the user is missing
    * @param password the new password for the given user
    * @throws Exception if there is a problem to do the modification
    */
   protected void updateUserPassword(String passwordsFile, String userName, String password) throws Exception
   {
      // adding the custom jar files required during the installation
      initializeCustomClassLoader();

      // compute encoded password
      // The encode method is called reflectively with the password, the encryption name and
      // true, and returns bytes that are read back as UTF-8 text. If encoding fails the exception
      // goes to the caller, which reports it, so nothing is written into PWD.
      byte[] encodedPasswordCharArray = (byte[])customICEPasswordUtilClass.getMethod("encode", new Class[]{String.class, String.class, boolean.class}).invoke(null, new Object[]{password, encryption, Boolean.TRUE});
      String encodedPassword = new String(encodedPasswordCharArray, "UTF8");

      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setIgnoringElementContentWhitespace( true );
      factory.setValidating( false );
      factory.setNamespaceAware( true );
      try
      {
         // External general and parameter entities are switched off so that the parsed file cannot
         // pull in outside content; parsers that do not know these features are left as they are.
         factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
         factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
      }
      catch (ParserConfigurationException pce)
      {
      }

      DocumentBuilder builder = null;
      try
      {
         builder = factory.newDocumentBuilder();
      }
      catch (ParserConfigurationException pce)
      {
      }

      // use the specified file path to get an input stream
      InputStream fi = new FileInputStream(new File(passwordsFile));

      // parse the file an create the tree of node objects
      Document document = builder.parse(fi);
      // The input stream is closed before the same path is opened for writing below.
      fi.close();

      Node currentElement = null;
      boolean userFound = false;

      // get the "USER_RECORD" element
      NodeList userRecordList = document.getDocumentElement().getElementsByTagName("USER_RECORD");

      // iterate through userRecordList to get the node for updating and exit loop
      // if userFound=true
      for(int i = 0; i < userRecordList.getLength(); i++)
      {

          // Only the first USER_RECORD whose first ID text matches the user is updated; later
          // duplicates are left unchanged.
          if(userFound == false)
          {
              currentElement = userRecordList.item(i);

              // get the "ID" node
              NodeList idList = ((Element)currentElement).getElementsByTagName("ID");

              Element childElement = null;
              if(idList.getLength() > 0)  childElement = (Element)idList.item(0);

              if (childElement != null)
              {
                  // An ID element with no child nodes never matches, and only its first child text
                  // is compared, so the name must match exactly.
                  if ((childElement.hasChildNodes()) && (childElement.getFirstChild().getNodeValue().equals(userName)))
                  {
                      // we found the right node for this user
                      userFound = true;

                      updateUserPassword(document, currentElement, encodedPassword);
                  }
              }
          }
      }

      if( userFound == false )
      {
          // the user was not found in passwords.xml - adding default user
    	  if (getIndexforID(userName) == -1) {
    		  return;
    	  }
          // The default record comes from the entry captured at build time for the same index; a
          // user whose build-time entry was empty or unmatched makes addDefaultUser return null
          // and the exception below is thrown.
          String userEntry = passwordsXmlEntries[getIndexforID(userName)];
          String[] arrayUserEntry = new String[1];
          arrayUserEntry[0] = userEntry;
          currentElement = addDefaultUser( document, arrayUserEntry, "USER_RECORD", userName );
          if( currentElement == null )    throw new Exception( "The user \"" + userName + "\" was not found." );
          updateUserPassword(document, currentElement, encodedPassword);
      }

      // normalize text representation
      Element docElement = document.getDocumentElement();
      try
      {
         // Merges adjacent text nodes before writing; the NoSuchMethodError catch lets this run on
         // DOM levels that lack normalize().
         docElement.normalize();
      }
      catch( java.lang.NoSuchMethodError e )
      {
      }

      // write the content into xml file
      // to write a document with UTF-8 encoding
      FileOutputStream tempFileOutputStream = new FileOutputStream(passwordsFile);
      XMLUtils.writeUTF8Document(document, tempFileOutputStream);
      tempFileOutputStream.flush();
      tempFileOutputStream.close();

   }

    protected boolean validateHostName(String hostName)
    {
       try
       {
          // A '*' is accepted wherever a character is expected, so wildcard patterns such as
          // "192.168.*.*" pass both checks.
          String alpha    = "([a-zA-Z]|\\*)";
          String alphanum = "([a-zA-Z0-9]|\\*)";
          String inside   = "([a-zA-Z0-9]|\\*|-)";
          String decimal  = "([0-9]|\\*)";
          String regularExpressionString = null;
          RE validateRE = null;

          // validate IP address
          regularExpressionString = decimal + "+" + "\\." + decimal + "+" +
              "\\." + decimal + "+" + "\\." + decimal + "+";
          validateRE = new RE(regularExpressionString);

          if(validateRE.match(hostName) &&
              (validateRE.getParenLength(0) == hostName.length()))
          {
              // we have IP address
              return true;
          }

          // validating as host name
          regularExpressionString = "(((" + alphanum + inside + "*" + alphanum + ")|" + alphanum + ")\\.)*(((" + alpha + inside + "*" + alphanum + ")|" + alpha + ")\\.?)";
          validateRE = new RE(regularExpressionString);

          if(validateRE.match(hostName) &&
              (validateRE.getParenLength(0) == hostName.length()))
          {
              return true;
          }
          else
          {
              return false;
          }
       }
       catch (Exception ex)
       {
          return false;
       }
    }

    private void addHostNameForUser(Document document, Node currentElement)
    {
       boolean hostNameFound = false;
       Element textElement = null;
       // The host is added only if no ALLOW element whose first child text equals hostName already
       // exists, so running again does not add the same host twice.
       NodeList allowList = ((Element)currentElement).getElementsByTagName("ALLOW");

       // iterate through allowList items to get the right node for updating and exit loop
       // if hostNameFound = true
       for(int i = 0; i < allowList.getLength(); i++)
       {
           textElement =(Element)allowList.item( i );

           if(textElement.hasChildNodes())
           {
               if(textElement.getFirstChild().getNodeValue().equals( hostName ))
               {
                   hostNameFound = true;
                   break;
               }
           }

       }

       if(!hostNameFound)
       {
           // the host is allow as a value, so we will add to the tree an element node
           // with the value specified by the user

           // create an "ALLOW" node
           Element newElement = document.createElement("ALLOW");

           // create a text node corresponding to the host name as a value
           Node textNode = document.createTextNode(hostName);
           newElement.appendChild(textNode);

           // add the ALLOW node to the parent node as a child
           currentElement.appendChild(newElement);
       }
    }


    /**
     * Entries are tried from last to first and the first one whose ID matches is added to the
     * document; returns null when none match or the DOM rejects the insertion.
     */
    public Node addDefaultUser(Document document, String[] xmlEntries, String entryIdentifier, String userName)
    {
       try
       {
           for( int i = xmlEntries.length - 1; i >= 0; i-- )
           {
               CustomXmlEntry customXmlEntry = CustomXmlEntry.parseEntry( xmlEntries[ i ], entryIdentifier, "ID" );

               if( ( customXmlEntry != null ) && customXmlEntry.match( userName ) )
               {
                       return customXmlEntry.addEntry( document );
               }
           }
           return null;
       }
       catch( DOMException e )
       {
           Util.processException( getServices(), this, e, "wrn");
           return null;
       }
    }

    protected void addHostNameForUser(String hostsFile, String userName, String hostName) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setIgnoringElementContentWhitespace( true );
        factory.setValidating( false );
        factory.setNamespaceAware( true );
        try
        {
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        }
        catch( ParserConfigurationException pce )
        {}

        DocumentBuilder builder = null;
        try
        {
            builder = factory.newDocumentBuilder();
        }
        catch( ParserConfigurationException pce )
        {}

        // The hosts file is opened here without a reference being kept, so this input stream is
        // never closed.
        Document document = builder.parse( new InputSource( new FileInputStream( new File( hostsFile) ) ) );

        Node currentElement = null;
        boolean userFound = false;

        // get the "USER_RULE" element
        NodeList userRuleList = document.getDocumentElement().getElementsByTagName("USER_RULE");

        // iterate through userRuleList to get the node for updating and exit loop
        // if userFound=true
        for(int i = 0; i < userRuleList.getLength(); i++)
        {
            if(userFound==false)
            {
                currentElement = (Element)userRuleList.item(i);

                // get the "ID" node
                NodeList idList = ((Element)currentElement).getElementsByTagName("ID");

                Element childElement = null;
                if(idList.getLength() > 0)  childElement = (Element)idList.item(0);

                if (childElement != null)
                {
                    if ((childElement.hasChildNodes()) && (childElement.getFirstChild().getNodeValue().equals(userName)))
                    {
                        // we found the right node for this user
                        userFound = true;

                        addHostNameForUser( document, currentElement );
                    }
                }
            }
        }

        if( userFound == false )
        {
            // the user was not found in hosts.xml - adding default user
        	if (getIndexforID(userName) == -1) {
        		// Same rule as for passwords: a user outside the known list leaves the hosts file
        		// untouched.
        		return;
        	}
        	String hostEntry = hostsXmlEntries[getIndexforID(userName)];
            String[] arrayHostEntry = new String[1];
            arrayHostEntry[0] = hostEntry;
            currentElement = addDefaultUser( document, arrayHostEntry, "USER_RULE", userName );
            if( currentElement == null )    throw new Exception( "The user \"" + userName + "\" was not found." );
            addHostNameForUser(document, currentElement);
        }

        // normalize text representation
        Element docElement = document.getDocumentElement();
        try
        {
            docElement.normalize();
        }
        catch( java.lang.NoSuchMethodError e )
        {
        }

        // write the content into xml file
        // to write a document with UTF-8 encoding
        FileOutputStream tempFileOutputStream = new FileOutputStream( hostsFile );
        XMLUtils.writeUTF8Document(document, tempFileOutputStream);
        tempFileOutputStream.flush();
        tempFileOutputStream.close();
    }

   
   public void build(WizardBuilderSupport support)
   {
      super.build(support);

      // adding the classes required for the panel execution
      for( int i = 0; i < requiredClassNames.length; i++ )
      {
         Util.addRequiredClass(this, support, requiredClassNames[ i ]);
      }

      // adding the packages required for the panel execution
      Util.addRequiredPackage(this, support, "org.apache.regexp");
      
      //adding the jar files required by the ICEPasswordUtil class for password encryption
      for( int i = 0; i < requiredArchiveNames.length; i++ )
      {
         // The resolved path is written back into the shared static array, so every later use sees
         // the resolved value rather than the $A(...) form.
         requiredArchiveNames[ i ] = resolveString(requiredArchiveNames[ i ]);
         Util.addRequiredArchiveAsFile(this, support, requiredArchiveNames[ i ] );
      }

      File file = null;
      try
      {
         hostsXmlEntries = new String[USER_COUNTER];
         hostsFileAtBuild = resolveString(hostsFileAtBuild);
         file = new File(hostsFileAtBuild);

         // One lookup per console user; position i holds that user's USER_RULE entry, or "" when
         // the hosts file has none, so later index lookups still line up.
         for (int i=0; i< strToolsUserName.length; i++)
		 {
             CustomXmlParser parser = new CustomXmlParser(file.toString(), "USER_RULE", "ID");
             parser.load(strToolsUserName[i]);
             if (parser.toArray().length>0)
             {
                 hostsXmlEntries[i] = parser.toArray()[0];
             }
             else
             {
                 hostsXmlEntries[i] = "";
             }
         }

      }
      catch (Exception ex)
      {
         Util.processException(getServices(), this, ex, "wrn");
         support.logEvent( this, "err", ex );
      }

      try
      {
         passwordsXmlEntries = new String[USER_COUNTER];
         passwordsFileAtBuild = resolveString(passwordsFileAtBuild);
         file = new File(passwordsFileAtBuild);

         // Same as for hosts: passwordsXmlEntries[i] holds the USER_RECORD entry for
         // strToolsUserName[i], or "" when there is none.
         for (int i=0; i< strToolsUserName.length; i++)
		 {
             CustomXmlParser parser = new CustomXmlParser(file.toString(), "USER_RECORD", "ID");
             parser.load(strToolsUserName[i]);
             if (parser.toArray().length>0)
             {
                 passwordsXmlEntries[i] = parser.toArray()[0];
             }
             else
             {
                 passwordsXmlEntries[i] = "";
             }
         }

      }
      catch (Exception ex)
      {
         Util.processException(getServices(), this, ex, "wrn");
         support.logEvent( this, "err", ex );
      }
   }

   public OptionsTemplateEntry[] getOptionsTemplateEntries(int valueType)
   {
       enteredCondition();

       // The count is taken after enteredCondition rebuilds stringTools, so it reflects the
       // current list.
       int nrOfConsoles = stringTools.size();

       // One entry per console password plus one final entry for the allowed host.
       OptionsTemplateEntry [] optionsTemplateEntries = new OptionsTemplateEntry[nrOfConsoles+1];

       int currentPosition = 0;
       String title = "";
       String documentation = "";
       String option = "";

       title = "Password";
       documentation = "The Password for the Administrator account.";

       for (int i=0; i<nrOfConsoles; i++)
       {
            option = "";

			String toolID = (String)stringTools.get(i);
            // A valueType of 1 writes the template placeholder; any other value writes the actual
            // password taken from the entered values.
            if (valueType == 1)
            {
                // Option keys take the form "<bean id>.password_<tool id>", for example "-W
                // admin.password_MUSE_SOURCE_CONSOLE=...".
                option = option + "-W " + this.getBeanId() + ".password" + "_" + toolID + "=" + getOptionsFileTemplateValueStr();
            }
            else
            {
               String _password = (String)passwordConfirmPasswordAndHost.get("password"+"_"+i);

               option = option + "-W " + this.getBeanId() + ".password" + "_" + toolID + "=" + _password;

               option = option + Util.LINE_SEPARATOR;
            }

            optionsTemplateEntries[currentPosition++] = new OptionsTemplateEntry(title,
                                                                                 documentation,
                                                                                 option);
       }

       title = "IP address allowed";
       documentation = "The IP address allowed for the Administrator account.";

       option = "-W " + this.getBeanId() + ".hostName" + "=";

       if (valueType == 1)
       {
           option = option + getOptionsFileTemplateValueStr();
       }
       else
       {
           option = option + getHostName();
       }

       optionsTemplateEntries[currentPosition++] = new OptionsTemplateEntry(title,
                                                                            documentation,
                                                                            option);

       return optionsTemplateEntries;
   }

   /**
    * @return the user name.
    */
   public String getUserName()
   {
      return userName;
   }

   /**
    * Sets the user name.
    * @param String value
    */
   public void setUserName(String value)
   {
      this.userName = value;
   }

   /**
    * @return the password.
    */
   public String getPassword()
   {
      return password;
   }

   /**
    * Sets the password.
    * @param String value
    */
   public void setPassword(String value)
   {
      this.password = value;
   }

   /**
    * @return the confirm password.
    */
   public String getConfirmPassword()
   {
      return confirmPassword;
   }

   /**
    * Sets the confirm password.
    * @param String value
    */
   public void setConfirmPassword(String value)
   {
      this.confirmPassword = value;
   }

   /**
    *  @param value String used for the password panel description
    */
   public void setPasswordPanelDescription(String value)
   {
      this.passwordPanelDescription = value;
   }

   /**
    * @return the password panel description.
    */
   public String getPasswordPanelDescription()
   {
      return passwordPanelDescription;
   }

   /**
    * Sets the host panel description.
    * @param String value
    */
   public void setHostPanelDescription(String value)
   {
      this.hostPanelDescription = value;
   }

   /**
    * @return the host panel description.
    */
   public String getHostPanelDescription()
   {
      return hostPanelDescription;
   }

   /**
    * @return the host name allowed for access.
    */
   public String getHostName()
   {
       return hostName;
   }

   public void setHostName(String value)
   {
      this.hostName = value;
   }

   public void setEncryption(String value)
   {
      this.encryption = value;
   }

   public String getEncryption()
   {
      return encryption;
   }

   public void setPasswordsFile(String value)
   {
      this.passwordsFile = value;
   }

   public String getPasswordsFile()
   {
      return passwordsFile;
   }

   public void setHostsFile(String value)
   {
      this.hostsFile = value;
   }

   public String getHostsFile()
   {
      return hostsFile;
   }

   public String[] getHostsXmlEntries()
   {
      return hostsXmlEntries;
   }

   public void setHostsXmlEntries( String[] hostsXmlEntries)
   {
      this.hostsXmlEntries = hostsXmlEntries;
   }

   /**
    *  Sets the hostsFileAtBuild.
    *  @param String required
    */
   public void setHostsFileAtBuild(String hostsFileAtBuild)
   {
      this.hostsFileAtBuild = hostsFileAtBuild;
   }

   public String getHostsFileAtBuild()
   {
      return hostsFileAtBuild;
   }

   public String getPasswordsFileAtBuild()
   {
      return passwordsFileAtBuild;
   }

   public void setPasswordsFileAtBuild( String passwordsFileAtBuild)
   {
      this.passwordsFileAtBuild = passwordsFileAtBuild;
   }

   public String[] getPasswordsXmlEntries()
   {
      return passwordsXmlEntries;
   }

   public void setPasswordsXmlEntries( String[] passwordsXmlEntries)
   {
      this.passwordsXmlEntries = passwordsXmlEntries;
   }

   /**
    * The id must be the row index used by customQueryExit and getOptionsTemplateEntries, for
    * example "0" is stored under "password_0".
    */
   public void setPasswordConfirmPasswordAndHost(String id, String password, String confirmPassword, String username)
   {
       passwordConfirmPasswordAndHost.put("password"+"_"+id, password);
       passwordConfirmPasswordAndHost.put("confirmPassword"+"_"+id, confirmPassword);
       passwordConfirmPasswordAndHost.put("username"+"_"+id, username);
   }

   public int getNrOfConsoles()
   {
       return nrOfConsoles;
   }

   public void setNrOfConsoles(int value)
   {
      this.nrOfConsoles = value;
   }

   public Vector getStringTools()
   {
       return stringTools;
   }

   public Vector getStringToolsLabels()
   {
       return stringToolsLabels;
   }

   private String password_MUSE_MANAGEMENT_CONSOLE = "";
   private String password_MUSE_ADMINISTRATOR_CONSOLE = "";
   private String password_MUSE_ADMINISTRATOR_CONSOLE_STANDARD = "";

   private String password_MUSE_SOURCE_CONSOLE = "";
   private String password_MUSE_DESIGNER_CONSOLE = "";
   private String password_MUSE_OVIDSOURCE_CONSOLE = "";
   private String password_MUSE_OVIDDESIGNER_CONSOLE = "";
   private String password_MUSE_CONSOLES_FOR_APPLICATIONS_ADMINISTRATION = ""; 

   public String getPassword_MUSE_ADMINISTRATOR_CONSOLE()
   {
       return password_MUSE_ADMINISTRATOR_CONSOLE;
   }

   public void setPassword_MUSE_ADMINISTRATOR_CONSOLE(String password_MUSE_ADMINISTRATOR_CONSOLE)
   {
       this.password_MUSE_ADMINISTRATOR_CONSOLE=password_MUSE_ADMINISTRATOR_CONSOLE;
   }

   public String getPassword_MUSE_ADMINISTRATOR_CONSOLE_STANDARD()
   {
       return password_MUSE_ADMINISTRATOR_CONSOLE_STANDARD;
   }

   public void setPassword_MUSE_ADMINISTRATOR_CONSOLE_STANDARD(String password_MUSE_ADMINISTRATOR_CONSOLE_STANDARD)
   {
       this.password_MUSE_ADMINISTRATOR_CONSOLE_STANDARD=password_MUSE_ADMINISTRATOR_CONSOLE_STANDARD;
   }

   public String getPassword_MUSE_DESIGNER_CONSOLE()
   {
       return password_MUSE_DESIGNER_CONSOLE;
   }

   public void setPassword_MUSE_DESIGNER_CONSOLE(String password_MUSE_DESIGNER_CONSOLE)
   {
       this.password_MUSE_DESIGNER_CONSOLE=password_MUSE_DESIGNER_CONSOLE;
   }

   public String getPassword_MUSE_MANAGEMENT_CONSOLE()
   {
       return password_MUSE_MANAGEMENT_CONSOLE;
   }

   public void setPassword_MUSE_MANAGEMENT_CONSOLE(String password_MUSE_MANAGEMENT_CONSOLE)
   {
       this.password_MUSE_MANAGEMENT_CONSOLE=password_MUSE_MANAGEMENT_CONSOLE;
   }

   public String getPassword_MUSE_OVIDDESIGNER_CONSOLE()
   {
       return password_MUSE_OVIDDESIGNER_CONSOLE;
   }

   public void setPassword_MUSE_OVIDDESIGNER_CONSOLE(String password_MUSE_OVIDDESIGNER_CONSOLE)
   {
       this.password_MUSE_OVIDDESIGNER_CONSOLE=password_MUSE_OVIDDESIGNER_CONSOLE;
   }

   public String getPassword_MUSE_OVIDSOURCE_CONSOLE()
   {
       return password_MUSE_OVIDSOURCE_CONSOLE;
   }

   public void setPassword_MUSE_OVIDSOURCE_CONSOLE(String password_MUSE_OVIDSOURCE_CONSOLE)
   {
       this.password_MUSE_OVIDSOURCE_CONSOLE=password_MUSE_OVIDSOURCE_CONSOLE;
   }

   public String getPassword_MUSE_SOURCE_CONSOLE()
   {
       return password_MUSE_SOURCE_CONSOLE;
   }

   public void setPassword_MUSE_SOURCE_CONSOLE(String password_MUSE_SOURCE_CONSOLE)
   {
       this.password_MUSE_SOURCE_CONSOLE=password_MUSE_SOURCE_CONSOLE;
   }

   public String getPassword_MUSE_CONSOLES_FOR_APPLICATIONS_ADMINISTRATION()
   {
	   return password_MUSE_CONSOLES_FOR_APPLICATIONS_ADMINISTRATION;
   }

   public void setPassword_MUSE_CONSOLES_FOR_APPLICATIONS_ADMINISTRATION(String password_MUSE_CONSOLES_FOR_APPLICATIONS_ADMINISTRATION)
   {
	   this.password_MUSE_CONSOLES_FOR_APPLICATIONS_ADMINISTRATION=password_MUSE_CONSOLES_FOR_APPLICATIONS_ADMINISTRATION;
   }
   
   // check for each console      
   public String[] strTools = {"MUSE_MANAGEMENT_CONSOLE", "MUSE_ADMINISTRATOR_CONSOLE", "MUSE_ADMINISTRATOR_CONSOLE_STANDARD", 
           "MUSE_SOURCE_CONSOLE", "MUSE_DESIGNER_CONSOLE", "MUSE_OVIDSOURCE_CONSOLE", "MUSE_OVIDDESIGNER_CONSOLE",
           "MUSE_CONSOLES_FOR_APPLICATIONS_ADMINISTRATION", "MUSE_CONSOLES_FOR_APPLICATIONS_ADMINISTRATION"};
   
   // names displayed in panel
   public String[] strToolsLabels = {"Muse Management Console", "Muse Administrator Console", "Muse Administrator Console Standard", 
           "Muse Source Console", "Muse Designer Console", "Search Solver Administration Tool", "Search Solver Designer Tool", 
           "Console for Applications Administration", "Console for Customer Support"};
   
   //names for users to be modified in passwords/hosts
   public String[] strToolsUserName = {"guru", "administrator", "standard", "setup", "designer", "ovidadmin", "oviddesigner", 
           "mcaa", "mccs"};
   
   //full names to identify a product for Installation Tree
   public String[] strTreeID = {"Muse Management Console Guru Feature", "MuseAdministratorConsoleFeature", "MuseAdministratorConsoleStandardFeature", 
           "MuseSourceConsole", "MuseDesignerConsoleFeature", "MUSE_OVIDSOURCE_CONSOLE", "MUSE_OVIDDESIGNER_CONSOLE",
           "Muse Console for Applications Administration Feature", "Muse Console for Customer Support Feature"};
   
   public boolean isActiveState()
   {
	   return activeState;
   }  

   
   /**
    * A simple testing method
    * @param args
    */
   public static void main( String[] args )
   {
       try
       {
           Hashtable<String, String[]> password = new Hashtable<String, String[]>();
           CustomXmlParser parser = new CustomXmlParser("d:/muse/aas/passwords.xml", "USER_RECORD", "ID");
           parser.load("guru");
           password.put("guru", parser.toArray());
           System.out.println(password.get("guru"));

           parser = new CustomXmlParser("d:/muse/aas/passwords.xml", "USER_RECORD", "ID");
           parser.load("administrator");
           password.put("administrator", parser.toArray());
           System.out.println(password.get("administrator"));

           AdministratorPanel adminPanel = new AdministratorPanel();
           try
           {
               adminPanel.updateUserPassword("d:/muse/aas/passwords.xml",  "anonymous", "somepass");
            }
            catch( Exception e1 )
            {
                e1.printStackTrace();
            }

           DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
           factory.setIgnoringElementContentWhitespace( true );
           factory.setValidating( false );
           factory.setNamespaceAware( true );

           DocumentBuilder builder = null;
           try
           {
               builder = factory.newDocumentBuilder();
           }
           catch( ParserConfigurationException pce )
           {
           }

           Document document = builder.parse( new InputSource( new FileInputStream( new File( "d:/muse/factory/passwords1.xml" ) ) ) );

           // adding element
           CustomXmlEntry customXmlEntry = CustomXmlEntry.parseEntry(password.get( "guru1" )[ 0 ], "USER_RECORD", "ID");
           customXmlEntry.addEntry( document );

           // normalize text representation
           Element docElement = document.getDocumentElement();
           try
           {
               docElement.normalize();
           }
           catch( java.lang.NoSuchMethodError e )
           {
           }

           // write the content into xml file
           // to write a document with UTF-8 encoding
           FileOutputStream tempFileOutputStream = new FileOutputStream("d:/muse/factory/passwords1.xml");
           XMLUtils.writeUTF8Document(document, tempFileOutputStream);
           tempFileOutputStream.flush();
           tempFileOutputStream.close();
       }
       catch( FileNotFoundException e )
       {
           e.printStackTrace();
       }
       catch( IOException e )
       {
           e.printStackTrace();
       }
       catch( SAXException e )
       {
           e.printStackTrace();
       }
   }
   
   /**
    * Maps a user name to its position in strToolsUserName, which lines up with strTools,
    * strToolsLabels, strTreeID and the entry arrays; returns -1 when the name is not one of the
    * known console users.
    */
   private int getIndexforID(String id) {
	   for (int i=0; i<strToolsUserName.length; i++) {
		   if (strToolsUserName[i].equals(id)) {
			   return i;
		   }
	   }
	   
	   return -1;
   }
   
}
