package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.documents.CustomXmlEntry;
import com.soldetix.muse.install.configurations.documents.CustomXmlParser;
import com.soldetix.muse.install.ismp.CustomURLClassLoader;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.IPUtils;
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
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This wizard panel sets one password for every user in the Muse Proxy passwords file, encoding it
 * with the configured algorithm. At build time it packs iceutil.jar and the classes it depends on
 * into the wizard.
 */
public class ProxyAdministratorPanel extends WizardPanel {

    /**
     * The default passwords file read at build time to collect the user IDs.
     */
    private String passwordsFileAtBuild = "$A(MUSE_HOME)/proxy/passwords.xml.default";

    /**
     * A custom class loader for the custom classes required at runtime, built from the
     * required archives.
     */
    private ClassLoader customClassLoader = null;

    /**
     * The custom ICEPasswordUtil class. It is searched using the Class.forName() method
     * and used for passwords encryption.
     */
    private Class customICEPasswordUtilClass = null;

    /**
     * The port number on which the Muse Proxy runs.
     * By default it is -1, which marks that no port has been found yet.
     */
    int proxyPort = -1;

    /**
     * The Admin password 
     */
    private String password = "";
    
    /**
     * The confirmation of the admin password 
     */
    private String confirmPassword = "";

    /**
     * The absolute path to the Muse Proxy password file
     */
    private String passwordsFile = "";

    /**
     * The absolute path to the Muse Proxy configuration file
     */
    private String pathToMuseProxyXml = "";

    /**
     * The password encryption algorithm
     */
    private String encryption = "";

     /**
     * List of users from passwords.xml.default.
     */
    private String[] passwordsXmlEntries = null;

    /**
     * A short description of this panel which will be displayed by the DescriptionPanelAspect
     * in the action bar view
     */
    private String passwordPanelDescription = "";

    /**
     * The name for the password label 
     */
    public static final String PASSWORD_LABEL_NAME = "Password:";
    
    /**
     * The name for the confirm password label 
     */
    public static final String CONFIRM_PASSWORD_LABEL_NAME = "Confirm:";

    /**
     * Array containing the required classes names to be added to this panel in the build
     * process. Actually the requiredClassNames are the dependencies of this panel. Add here the
     * name of the class you want to be included in the build
     */
    private static String[] requiredClassNames = new String[]{
            Util.class.getName(),
            CustomURLClassLoader.class.getName(),
            CustomXmlParser.class.getName(),
            CustomXmlEntry.class.getName()
    }; 

    /**
     * Array containing the necessary archives the java classes from this Wizard Bean depends on.
     *
     * WARNING This list of required archives is used exactly as added for both wizard db and wizard
     * jar files. This means that the given required archives will not be generated in any output 
     * folder and the archive needs to really exist at the added location.
     * Important! When applying the $A(...) method over the path avoid using the stand alone 
     * archive name only but a complete relative path to the archive.
     */
    public static final String [] requiredArchiveNames = {
            "$A(MUSE_INSTALL_HOME)/beans/lib/iceutil.jar"
    };

    /**
     * The Next button stays disabled while the passwords are checked and written, so it cannot be
     * pressed again in the meantime. It is enabled again whatever the result is.
     */
    public boolean queryExit(WizardBeanEvent event) {
        propertyChanged("disable_next_button");
        boolean proceed = customQueryExit(event);
        propertyChanged("enable_next_button");

        return proceed;
    }

    /**
     * Implements the exit point before going to the next panel. Here the password values from the
     * implementation panel are verified and, if valid, written to the passwords file.
     *
     * @param event A wizard bean event object
     * @return boolean - if it returns true the next panel is step into otherwise not. Here is used
     *         for message display in order to avoid the problematic step from the visual
     *         implementation panel
     */
    private boolean customQueryExit(WizardBeanEvent event) {
        try
        {
            String passwordCheck = password;
            String confirmPasswordCheck = confirmPassword;
            // A password made only of whitespace is rejected. A password that has some text and
            // also leading or trailing spaces is kept unchanged.
            if (passwordCheck.trim().equals(""))
            {
                Util.showMessage(getServices(),"WARNING",
                "Empty passwords or blank spaces are not allowed. Please enter a password.");
                selectImplField("password");
                return false;
            }
            // The comparison is exact and case-sensitive against the confirmation field.
            if (!passwordCheck.equals(confirmPasswordCheck))
            {
                Util.showMessage(getServices(),"WARNING",
                "The password and confirmation you have typed does not match. Please type a new password and confirm it.");
                selectImplField("password");
                return false;
            }
            // Every user in the installed passwords file gets the same password.
            updateAllUsersPasswords();            
        }
        catch(Exception ex)
        {
            // Failures inside updateAllUsersPasswords are reported there and then end here too.
            Util.showMessage(getServices(), "ERROR", "Password could not be updated");
            return false;
        }
        
        return true;
    }
    
    /**
     * Get the port number of the given type from the Muse Proxy configuration file,
     * if that port is enabled.
     *
     * @param portType - the configuration node name of the port
     * @return - the port number, or -1 if it is not enabled or cannot be read
     */
    public int getProxyPortGeneric(String portType)
    {
        // -1 is returned when the file, the node or the number cannot be read, because the error
        // is reported and swallowed.
        int port = -1;

        try
        {
            try
            {
                // The resolved path is written back into the field, so later calls resolve an
                // already resolved path. A failure to resolve keeps the raw value.
                pathToMuseProxyXml = resolveString(pathToMuseProxyXml);
                
            }
            catch (Throwable tr){}

            Document museProxyXML = XMLUtils.parseXML(pathToMuseProxyXml);
            Node cfgNode = IPUtils.getConfigurationNode(museProxyXML, portType);
            Element configElement = (Element) cfgNode;
            String enabledPort = configElement.getAttribute("enabled");
            // The port counts only when the configuration element's enabled attribute is exactly
            // "true". Any other value leaves the result at -1.
            if (enabledPort.equals("true")){
            port = Integer.parseInt(XMLUtils.getXMLElementValue(cfgNode));
            }
        }
        catch (Exception e)
        {
            Util.processException(getServices(), this, e, "err");
        }

        return port;
    }
    /**
     * The plain port takes priority over the SSL port. If neither is enabled, proxyPort keeps its
     * previous value, which starts at -1.
     */
    public int getProxyPort()
    {
        int port = getProxyPortGeneric("PORT");
        int ssl_port = getProxyPortGeneric("SSL_PORT");
        if (port != -1){
        proxyPort = port;
        }else if (port == -1 && ssl_port != -1){
        proxyPort = ssl_port;
        }
        return proxyPort;
    }


    /**
     * At run time validates the passwords and updates the passwords file.
     *
     * @param event A wizard bean event object
     */
    public void execute(WizardBeanEvent event)
    {
        super.execute(event);
        if (!Util.isBuildTime()) 
        {
                // Outside build time the same checks and file update run on a null event. This is
                // the path used when the panel is not shown and the password comes from an options
                // file. The returned status is ignored here.
                customQueryExit(null);
        }        
       
    }

    /**
     * Initializes the customClassLoader and customICEPasswordUtilClass variables.  
     */
    protected void initializeCustomClassLoader()
    {
        // The loader is built only once per panel instance. If loading fails, customClassLoader
        // stays null, so the next call tries again.
        if (customClassLoader == null)
        {
            try
            {
                WizardServices ws = getWizard().getServices();

                for (int i = 0; i < requiredArchiveNames.length; i++)
                {
                    // Each archive is looked up as a wizard resource by its short path. This
                    // matches build(), which packed the same entries into the wizard as files.
                    Util.addURLToCustomClassLoader(ws.getResource(Util.getShortPath(requiredArchiveNames[i])));
                }

                customClassLoader = Util.getCustomClassLoader();
                // The class is loaded with initialisation and through the custom loader. A plain
                // Class.forName would not see classes that exist only in iceutil.jar.
                customICEPasswordUtilClass = Class.forName("com.soldetix.ice.util.ICEPasswordUtil", true, customClassLoader);
            }
            catch(Exception ex)
            {
                Util.logWizardEvent(this, "A required class cannot be loaded.");
                Util.processException(getServices(), this, ex, "err");
            }
        }
    }

    /**
     * Returns the user IDs listed in the given passwords file, or an empty list if the file
     * does not exist.
     */
    public Vector getUsersFromPassFile(String passwordFilePath) throws SAXException, IOException {
        Vector usersList = new Vector();
        String pwdFilePath = resolveString(passwordFilePath);
        // The file exists check and the parse both use the resolved path. If the file is missing,
        // an empty Vector is returned rather than null.
        File pwdFile = new File(resolveString(pwdFilePath));

        if (pwdFile.exists())
        {            
            Document doc = XMLUtils.parseXML(pwdFilePath);
            // This takes every ID element in the document, at any depth, with its text trimmed.
            NodeList userList = doc.getElementsByTagName("ID");

            for(int i=0; i<userList.getLength(); i++)
            {  
                Node n = userList.item(i);
                String userVal = n.getTextContent().trim();

                if(userVal != null)
                {					
                    usersList.add(userVal);
                }
            }  
        }
        return usersList;
    }
    
    /**
     * Returns the user IDs from passwords.xml.default that are not present in the installed
     * passwords file.
     */
    public Vector getNewUsersFromPassFile() throws SAXException, IOException {                        
        // This is the set difference of default IDs minus installed IDs, keeping the order of
        // passwords.xml.default. If passwordsXmlEntries is null, the result is empty.
        Vector newUsersListDefault = new Vector();
        Vector newUsersListInstalled = new Vector();
        Vector newUsersList = new Vector();
        
        // Fill with the users listed into passwordsXmlEntries taken from passwords.xml.default
        if(passwordsXmlEntries != null)
        {
            for(int j = 0; j< passwordsXmlEntries.length; j++)
            {                
                    newUsersListDefault.add(passwordsXmlEntries[j]);				
            }
        } 
        newUsersListInstalled = getUsersFromPassFile(passwordsFile);
        
        for(int i = 0; i< newUsersListDefault.size(); i++)
        {
            String currentID = (String)newUsersListDefault.get(i);             
            if(newUsersListInstalled != null)
            {
                if(!newUsersListInstalled.contains(currentID))
                {
                    newUsersList.add(currentID);
                }
            }
            else
                newUsersList = newUsersListDefault;
        }
        
        return newUsersList;
    }
    
    /**
     * <b>Description</b>: Sets the password of every user listed in the passwords file and
     * writes the file back.
     */
    public void updateAllUsersPasswords() throws Exception {

        try {
            // The DOM is edited in memory and written back only once, after all users have been
            // updated. If parsing or writing throws, the file keeps its previous content.
            Document passwordDoc = XMLUtils.parseXML(resolveString(passwordsFile));
            // The IDs come from a second, separate parse of the same file. Each one is then
            // matched against the ID elements of passwordDoc.
            Vector newUserList = getUsersFromPassFile(passwordsFile);            
            for(int i = 0; i< newUserList.size(); i++)
            {
                String newUserID = (String) newUserList.get(i);
                // Find user into the original passwords file
                NodeList idList = passwordDoc.getElementsByTagName("ID");

                for(int j=0; j<idList.getLength(); j++)
                {  
                    Node n = idList.item(j);
                    String val = n.getTextContent().trim();

                    if(val != null)
                    {					
                        if(val.equals(newUserID))
                        {                        							
                            // This is called once for each ID element with a matching text. Each
                            // call re-encodes the password and updates the first USER_RECORD whose
                            // ID equals val.
                            updateUserPassword(passwordDoc, val, password);
                        }
                    }
                }
            }            
            
            // The file is overwritten in place at the resolved path.
            XMLUtils.writeXML(passwordDoc, resolveString(passwordsFile));          

        } catch (Exception e) {
            Util.processException(getServices(), this, e, "err");
            throw e;
        }
    }

    /**
     * private method to simplify updateUserPassword
     */
    private void updateUserPassword(Document document, Node currentElement, String encodedPassword) {

        // Only the first PWD element is changed. A record with no PWD element is left as it is.
        NodeList pwdList = ((Element)currentElement).getElementsByTagName("PWD");
        Element tempChildElement = null;

        if (pwdList.getLength() > 0)
        {
            tempChildElement = (Element)pwdList.item(0);
        }
        if (tempChildElement != null) 
        {
            // The encryption attribute is set even when the encoded value is null. With no
            // encryption configured, the attribute is written as an empty string.
            tempChildElement.setAttribute("encryption", encryption);

            // The first child node is assumed to be the text holding the password. Its value is
            // replaced rather than a new node being added.
            if(tempChildElement.hasChildNodes())
            {
                tempChildElement.getFirstChild().setNodeValue(encodedPassword);
            }
            else
            {
                Text tempTextNode = document.createTextNode(encodedPassword);
                tempChildElement.appendChild(tempTextNode);
            }
        }
    }

    /**
     * Sets the encoded password of the first user record with the given ID in the document.
     *
     * @param document - the passwords document.
     * @param userName - the user name from this line.
     * @param plainPassword - the plain (unencrypted) password of this user.
     */
    protected void updateUserPassword(Document document, String userName, String plainPassword) throws Exception {

        // This must run before the reflective call below, because customICEPasswordUtilClass is
        // only set once the custom class loader has been built.
        initializeCustomClassLoader();

        String encodedPassword = null;

        // An empty encryption name means the password is stored without encoding.
        if (encryption.length() > 0)
        {
            // The encoder is found and called by reflection through
            // customICEPasswordUtilClass, so this class compiles without iceutil.jar on its
            // own classpath. The call is encode(plainPassword, encryption, true) and its
            // byte[] result is read as UTF-8 text. If encoding throws, the exception goes to
            // updateAllUsersPasswords, which reports it, so nothing is written into PWD.
            byte[] encodedPasswordCharArray = (byte[]) customICEPasswordUtilClass.
                    getMethod("encode", new Class[]{String.class, String.class, boolean.class}).
                    invoke(null, new Object[]{plainPassword, encryption, Boolean.TRUE});

            encodedPassword = new String(encodedPasswordCharArray, "UTF8");
        }
        else
        {
            // Without encryption, the value stored is the panel's password field as it is.
            encodedPassword = password;
        }

        Node currentElement = null;
        boolean userFound = false;

        // Only the first USER_RECORD whose first ID child has exactly the given text is updated.
        // Records after it with the same ID are not touched.
        NodeList userRecordList = document.getDocumentElement().getElementsByTagName("USER_RECORD");
        for (int i = 0; i < userRecordList.getLength(); i++)
        {
            if(!userFound)
            {
                currentElement = userRecordList.item(i);

                NodeList idList = ((Element)currentElement).getElementsByTagName("ID");

                Element childElement = null;

                if (idList.getLength() > 0)
                {
                    childElement = (Element)idList.item(0);
                }

                if(childElement != null && childElement.hasChildNodes())
                {
                    // This compares the raw text of the first child node, without trimming. An ID
                    // with surrounding whitespace therefore will not match here, even though the
                    // trimmed ID lists above include it.
                    if(childElement.getFirstChild().getNodeValue().equals(userName))
                    {
                        userFound = true;
                        updateUserPassword(document, currentElement, encodedPassword);
                    }
                }
            }
        }
    }

    /**
     * Implements the build <code>Builder</code> Contract, required to become aware for any
     * necessary library that is required for this class and to add it by default in the WizardDB
     *
     * The method adds all the Required classes
     *
     * @param support - a WizardBuilderSupport object
     */
    public void build(WizardBuilderSupport support)
    {
        super.build(support);

        // add to wizard db all the necessary classes
        for (int i = 0; i < requiredClassNames.length; i++)
        {
            Util.addRequiredClass(this, support, requiredClassNames[i]);
        }

        Util.addRequiredPackage(this, support, "org.apache.regexp");

        // add to wizard db all the necessary archives
        for (int i = 0; i < requiredArchiveNames.length; i++)
        {
            // The resolved path is written back into the static array, so requiredArchiveNames
            // holds resolved paths for the rest of this class loader's life.
            requiredArchiveNames[i] = resolveString(requiredArchiveNames[i]);
            Util.addRequiredArchiveAsFile(this, support, requiredArchiveNames[i]);
        }

        try
        {

            // Resolving the default passwords file path
            passwordsFileAtBuild = resolveString(passwordsFileAtBuild);


            // make a reference to the file object
            File passwordsFileObject = new File(passwordsFileAtBuild);

            // The IDs are read here at build time and stored in passwordsXmlEntries, which the
            // runtime compares with the installed file.
            Document doc = XMLUtils.parseXML(passwordsFileAtBuild);
            NodeList nl = doc.getElementsByTagName("ID");
            // The array has one slot for each ID element, filled in document order. If parsing
            // fails, the array keeps its earlier value.
            passwordsXmlEntries = new String[nl.getLength()];
            for(int i=0; i<nl.getLength(); i++)
            {
                Node n = nl.item(i);
                String val = n.getTextContent().trim();

                    passwordsXmlEntries[i] = val;
            }

        }
        catch(Exception ex)
        {
            Util.processException(getServices(), this, ex, "wrn");
            support.logEvent(this,"err",ex);
        }
    }

    /**
     * Method required by the interface OptionsTemplate.
     *
     * @param valueType - variable that set the value
     * @return The value of Execution Options Entry.
     */
    public OptionsTemplateEntry[] getOptionsTemplateEntries(int valueType)
    {
        String title = "Set Password";
        String documentation = "Set Password for all Muse Proxy Users."; 

        String option = "-W " + getBeanId();
        option = option + ".password=";
        // With value type 1 the options-file placeholder is used. Otherwise the current password
        // is quoted, for example -W bean.password="secret".
        if (valueType == 1)
        {
            option = option + getOptionsFileTemplateValueStr();
        }
        else
        {
           option = option + "\"" + getPassword() + "\"";
        }
        return new OptionsTemplateEntry[]{new OptionsTemplateEntry(title, documentation, option)};
    }

    public String getPassword()
    {
        return password;
    }
    
    public void setPassword(String password)
    {
        this.password = password;
    }
    
    public String getConfirmPassword()
    {
        return confirmPassword;
    }
    
    public void setConfirmPassword(String confirmPassword)
    {
        this.confirmPassword = confirmPassword;
    }

    public void setPasswordPanelDescription(String passwordPanelDescription)
    {
        this.passwordPanelDescription = passwordPanelDescription;
    }

    public String getPasswordPanelDescription()
    {
        return passwordPanelDescription;
    }

    public void setEncryption(String encryption)
    {
        this.encryption = encryption;
    }

    public String getEncryption()
    {
        return encryption;
    }

    public void setPasswordsFile(String passwordsFile)
    {
        this.passwordsFile = passwordsFile;
    }

    public String getPasswordsFile()
    {
        return passwordsFile;
    }

    public void setPathToMuseProxyXml(String pathToMuseProxyXml)
    {
        this.pathToMuseProxyXml = pathToMuseProxyXml;
    }

    public String getPathToMuseProxyXml()
    {
        return pathToMuseProxyXml;
    }

    public String getPasswordsFileAtBuild()
    {
        return passwordsFileAtBuild;
    }

    public void setPasswordsFileAtBuild(String passwordsFileAtBuild)
    {
        this.passwordsFileAtBuild = passwordsFileAtBuild;
    }

    public static void main(String[] args)
    {
        try
        {
            Hashtable<String, String[]> password = new Hashtable<String, String[]>();
            //Adding default family to password table
            CustomXmlParser parser = new CustomXmlParser("c:/muse/proxy/passwords.xml", "USER_RECORD", "ID");
            parser.load("default");
            password.put("default", parser.toArray());

            //Adding administrator family to password table
            parser = new CustomXmlParser("c:/muse/proxy/passwords.xml", "USER_RECORD", "ID");
            parser.load("administrator");
            password.put("administrator", parser.toArray());

            AdministratorPanel adminPanel = new AdministratorPanel();
            try
            {
                adminPanel.updateUserPassword("c:/muse/proxy/passwords.xml", "guest", "somepass");
            }
            catch(Exception e1)
            {
                e1.printStackTrace();
            }

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // ignore whitespace in elements
            factory.setIgnoringElementContentWhitespace(true);
            factory.setValidating(false);
            factory.setNamespaceAware(true);
            DocumentBuilder builder = null;
            try
            {
                builder = factory.newDocumentBuilder();
            }
            catch(ParserConfigurationException e)
            {
            }

            Document document = builder.parse(new InputSource(new FileInputStream(new File("c:/muse/proxy/passwords1.xml"))));
            
            CustomXmlEntry customXmlEntry = CustomXmlEntry.parseEntry(password.get("guru1")[ 0 ],"USER_RECORD","ID");
            customXmlEntry.addEntry(document);
            
            Element docElement = document.getDocumentElement();
            try
            {
                // normalize() merges adjacent text nodes before the document is written.
                docElement.normalize();
            }
            catch (java.lang.NoSuchMethodError e)
            {
                // normalize() is not available in every DOM implementation
            }
            FileOutputStream tempFileOutputStream = new FileOutputStream("c:/muse/proxy/passwords1.xml");
            XMLUtils.writeUTF8Document(document,tempFileOutputStream );

            tempFileOutputStream.flush();
            tempFileOutputStream.close();
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        catch(SAXException e)
        {
            e.printStackTrace();
        }

    }

    public String[] getPasswordsXmlEntries()
    {
        return passwordsXmlEntries;
    }

    public void setPasswordsXmlEntries(String[] passwordsXmlEntries)
    {
        this.passwordsXmlEntries = passwordsXmlEntries;
    }    
}
