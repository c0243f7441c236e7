package com.soldetix.muse.install.upgrade;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.regexp.RE;

/**
 * Upgrade step that rewrites Users.properties so listed admin roots move to the mcaa folder, gives
 * each moved user a home folder with profile.xml and properties.xml, and replaces old index.html
 * pages.
 */
public class Upgrade2401_2 extends UpgradeBase
{
  /**
   * These indexes must match the order of ENTRY_STARTERS, which builds the written keys.
   */
  final static int CLASS_TYPE = 0;
  final static int DOCUMENT_ROOT = 1;
  final static int STYLESHEETS = 2;
  final static int NAVIGATION_MANAGER_MODE = 3;
  final static int DOCUMENT_ROOT_LOCALE = 4;
  final static int PROPERTIES = 5;

  final static String[] ENTRY_STARTERS =
          {".class=",
          ".documentRoot=",
          ".stylesheets=",
          ".navigationManagerMode=",
          ".documentRootLocale=",
          ".properties="};

  final static String USERS_PROPERTIES_FILE = "/admin/Users.properties";
  final static String ADMIN_USER_HOME = "/admin/home/";
  final static String ADMIN_USER_WWW = "/admin/www/";
  final static String ADMIN_USER_PROFILE_PATH = "/admin/home/profile.xml";

  final static String INDEX_HTML = "/index.html";

  private String usersPropertiesLocation = "";

  /**
   * Stores the src-destination for the root folder
   */
  private HashMap<String, String> rootMap = new HashMap<String, String>();
  /**
   * Stores the src-destination for the stylesheets folder
   */
  private HashMap<String, String> stylesheetsMap = new HashMap<String, String>();
  /**
   * Stores the class type to use for a root folder
   */
  private HashMap<String, String>  classMap = new HashMap<String, String>();
   /**
   * Stores the path of the default properties.xml file for each root folder
   */
  private HashMap<String, String>  propertiesFileMap = new HashMap<String, String>();
  /**
   * Stores users ids that will need new folder structure
   */
  private List<String> usersList = new ArrayList<String>();

  /**
   * Stores the properties for users in memory for easy replace in memory.
   */
  private HashMap<String, String[]> usersProperties = new HashMap<String, String[]>();


  /**
   * Initializes files that need changes. Filed on a map with src/dest.
   */
  private void initReplaceList()
  {
    // Only guru users get a new class; the key is the old documentRoot value.
    classMap.put("${MUSE_HOME}/admin/www/guru" , "com.soldetix.muse.admin.FreemarkerAdminIBSession");

    // for rootMap src points oldProps destination points newProps
    rootMap.put("${MUSE_HOME}/admin/www/administrator" , "${MUSE_HOME}/admin/www/mcaa");
    rootMap.put("${MUSE_HOME}/admin/www/oviddesigner", "${MUSE_HOME}/admin/www/mcaa");
    rootMap.put("${MUSE_HOME}/admin/www/designer", "${MUSE_HOME}/admin/www/mcaa");
    rootMap.put("${MUSE_HOME}/admin/www/ovidadmin", "${MUSE_HOME}/admin/www/mcaa");
    rootMap.put("${MUSE_HOME}/admin/www/setup", "${MUSE_HOME}/admin/www/mcaa");
    rootMap.put("${MUSE_HOME}/admin/www/guru" , "${MUSE_HOME}/admin/www/mcaa");

    stylesheetsMap.put("${MUSE_HOME}/admin/www/administrator/stylesheets", "${MUSE_HOME}/admin/www/mcaa/stylesheets");
    stylesheetsMap.put("${MUSE_HOME}/admin/www/oviddesigner/stylesheets", "${MUSE_HOME}/admin/www/mcaa/stylesheets");
    stylesheetsMap.put("${MUSE_HOME}/admin/www/designer/stylesheets", "${MUSE_HOME}/admin/www/mcaa/stylesheets");
    stylesheetsMap.put("${MUSE_HOME}/admin/www/ovidadmin/stylesheets", "${MUSE_HOME}/admin/www/mcaa/stylesheets");
    stylesheetsMap.put("${MUSE_HOME}/admin/www/setup/stylesheets", "${MUSE_HOME}/admin/www/mcaa/stylesheets");
    stylesheetsMap.put("${MUSE_HOME}/admin/www/guru/stylesheets", "${MUSE_HOME}/admin/www/mcaa/stylesheets");


    // setup maps to mccs, guru to guru, the rest to mcaa; these are relative to muse_home.
    propertiesFileMap.put("${MUSE_HOME}/admin/www/administrator" , "/admin/home/mcaa/properties.xml");
    propertiesFileMap.put("${MUSE_HOME}/admin/www/oviddesigner", "/admin/home/mcaa/properties.xml");
    propertiesFileMap.put("${MUSE_HOME}/admin/www/designer", "/admin/home/mcaa/properties.xml");
    propertiesFileMap.put("${MUSE_HOME}/admin/www/ovidadmin", "/admin/home/mcaa/properties.xml");
    propertiesFileMap.put("${MUSE_HOME}/admin/www/setup", "/admin/home/mccs/properties.xml");
    propertiesFileMap.put("${MUSE_HOME}/admin/www/guru" ,"/admin/home/guru/properties.xml");

    usersList.add("administrator");
    usersList.add("oviddesigner");
    usersList.add("designer");
    usersList.add("ovidadmin");
    usersList.add("setup");

  }


  @Override
  public void upgradeStep() throws Exception
  {
    String newline = System.getProperty("line.separator");

    initReplaceList();

    usersPropertiesLocation = muse_home + USERS_PROPERTIES_FILE;

    boolean inHeader = true;
    StringBuffer header = new StringBuffer();

    // first read the header and store it
    List<String> users = new ArrayList<String>();
    BufferedReader in;
    try
    {

      in = new BufferedReader(new FileReader(usersPropertiesLocation));

    }
    catch (Exception e)
    {
      throw new Exception("Can't find file: " + usersPropertiesLocation );
    }
    String line;
    while ((line = in.readLine()) != null)
    {
      // A user block starts at a .class line whose value starts with com.soldetix.muse.admin;
      // everything before the first one is kept as header.
      if (line.indexOf(".class=com.soldetix.muse.admin") > -1) // we have the first line for an user
      {
        inHeader = false;
        // extract the user
        int pointPos = line.indexOf(".");
        // Commented lines end the header but add no user; the user id is the text before the first
        // dot.
        if (!line.startsWith("#") && pointPos > -1 )
        {
          line = line.trim();
          pointPos = line.indexOf(".");
          String user = line.substring(0, pointPos);
          users.add(user);
        }
      }
      if (inHeader)
      {
        // store it, to be used when saving the file back
        header.append(line);
        header.append(newline);
      }
    }
    in.close();

    // read all users that need change from Users.properties to memory
    // store it to user->array containing values
    for (String user : users)
    {
      String[] userConfigProp = readFileUsersProperties(usersPropertiesLocation, user);
      usersProperties.put(user, userConfigProp);
    }

    // make a copy of Users.properties
    UpgradeBase.copy(usersPropertiesLocation, usersPropertiesLocation + ".bak.2401");

    // write the new file with the updates to the memory
    PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(usersPropertiesLocation)));
    try
    {
    out.write(header.toString());

    // Users are written back sorted by id, and only users found by .class lines are kept; other
    // lines after the header are dropped.
    Collections.sort(users);

    for (String user : users)
    {
      String[] userConfigLines = usersProperties.get(user);

      // documentRoot drives all later lookups, including the class lookup, which sees the old
      // value even after it is replaced.
      String configLine = userConfigLines[1]; // look at document root property
      if (rootMap.containsKey(configLine))
      {
        // make dir and copy profile and properties.xml to the user folder

        // we copy the home properties file only when there we have a destination one
        File file = new File(muse_home + propertiesFileMap.get(configLine));
        // Users whose target properties file is missing keep their old root and properties, and
        // skip the class and stylesheet updates too.
        if (!file.exists())
          continue;

        File userDir = new File(muse_home + ADMIN_USER_HOME + user);
        if (!userDir.exists())
        {
          // make user directory
          userDir.mkdir();
          userDir.mkdir();
        }

        // copy profile.xml
        File profileFile = new File(userDir.getAbsolutePath() + "/profile.xml");
        // Existing files in the user folder are never overwritten, so rerunning keeps user
        // changes.
        if (!profileFile.exists())
          UpgradeBase.copy(muse_home + ADMIN_USER_PROFILE_PATH, userDir.getAbsolutePath() + "/profile.xml");

        // try to copy properties.xml
        if (propertiesFileMap.containsKey(configLine))
        {
          File propertiesFile = new File(userDir.getAbsolutePath() + "/properties.xml");
          if (!propertiesFile.exists())
            UpgradeBase.copy(muse_home + propertiesFileMap.get(configLine), userDir.getAbsolutePath() + "/properties.xml");
        }

        // replace documentRoot with the new root
        userConfigLines[1] = rootMap.get(configLine);
        // replace properties file with home/properties
        userConfigLines[5] = "${MUSE_HOME}/admin/home/" + user +"/properties.xml";
      }

      // check the class type for replace
      if (classMap.containsKey(configLine))
      {
        userConfigLines[0] = classMap.get(configLine);
      }

      // check the stylesheets for replace
      configLine = userConfigLines[2];
      if (stylesheetsMap.containsKey(configLine))
      {
        userConfigLines[2] = stylesheetsMap.get(configLine);
      }
    }

    // write to file the new users.properties with updated values
    for (String user : users)
    {
      String[] userConfigLines = usersProperties.get(user);

      for (int i=0; i<userConfigLines.length; i++)
      {
        // Empty values are left out, so properties never found are not written back.
        if (userConfigLines[i].length() > 0)
        {
          // Example: user "setup" and index 1 give
          // "setup.documentRoot=${MUSE_HOME}/admin/www/mcaa".
          out.write(user + ENTRY_STARTERS[i] + userConfigLines[i] );
          out.write(newline);
        }
      }
      out.write(newline);
    }

    }
    finally
    {
      out.close();
    }

    // index.html page changes will be here

    String indexFilePath = new StringBuilder().append(muse_home).append(ADMIN_USER_WWW).
            append("oldConsoleIndex.html").toString();
    File indexFile = new File(indexFilePath);

    // Each user's existing index.html is overwritten by oldConsoleIndex.html, which is then
    // deleted so later runs skip this.
    if (indexFile.exists())
    {
      for (String user: usersList)
        {
        String oldFilePath = muse_home + ADMIN_USER_WWW + user + INDEX_HTML;
        File oldFile = new File(oldFilePath);
        if (oldFile.exists())
          UpgradeBase.copy(indexFilePath, oldFilePath);
        }

      // all old index files copied, delete it
      indexFile.delete();
      indexFile.delete();
    }
  }

  /**
   * Reads the values of  the tags ".class", ".documentRoot", ".stylesheets", ".navigationManagerMode", ".documentRootLocale" and ".properties"
   * into an array.
   * @param docPath - the path to the file "Users.properties" which will be read.
   * @param userID - the identifier of the user whose entries must be returned.
   * @return - the array of Strings containing the values of the tags ".class", ".documentRoot", ".stylesheets", ".navigationManagerMode", ".documentRootLocale" and ".properties".
   *
   * @throws java.lang.Exception - if there's any error.
   */

  public String[] readFileUsersProperties(String docPath, String userID) throws Exception
  {
    // Six slots, one per index constant; unfound properties stay empty strings.
    String[] resultArray = {"", "", "", "", "", ""};

    File usersPropertiesFile = new File (docPath);

    if (!usersPropertiesFile.exists())
          throw new Exception ("The file \"Users.properties\" does not exist.");

    //parse the file
    RandomAccessFile usersPropertiesAccess = new RandomAccessFile(docPath, "r");

    String currentLine = "";

    // The user id is put into the pattern as is, so regex characters in an id change what matches.
    RE classRe = new RE("^\\s*" + userID + "\\.class\\s*=\\s*(.*)$");
    RE documentRootRe = new RE("^\\s*" + userID + "\\.documentRoot\\s*=\\s*(.*)$");
    RE documentRootLocaleRe = new RE("^\\s*" + userID + "\\.documentRootLocale\\s*=\\s*(.*)$");
    RE stylesheetsRe = new RE("^\\s*" + userID + "\\.stylesheets\\s*=\\s*(.*)$");
    RE navigationManagerModeRe = new RE("^\\s*" + userID + "\\.navigationManagerMode\\s*=\\s*(.*)$");
    RE propertiesRe = new RE("^\\s*" + userID + "\\.properties\\s*=\\s*(.*)$");

    //the number of tags we need to search in the Users.properties file
    int noOfProperties = 6;
    int state = 0;

    //search the entry for the tags ".class", ".documentRoot", ".stylesheets", ".navigationManagerMode", ".documentRootLocale" and ".properties".
    while ( (currentLine = usersPropertiesAccess.readLine()) != null)
    {
      if (classRe.match(currentLine))
      {
        resultArray [CLASS_TYPE] = classRe.getParen(1);
        state++;
      }
      if (documentRootRe.match(currentLine))
      {
        resultArray [DOCUMENT_ROOT] = documentRootRe.getParen(1);
        state++;
      }
      if (documentRootLocaleRe.match(currentLine))
      {
        resultArray [DOCUMENT_ROOT_LOCALE] = documentRootLocaleRe.getParen(1);
        state++;
      }
      if (stylesheetsRe.match(currentLine))
      {
        resultArray [STYLESHEETS] = stylesheetsRe.getParen(1);
        state++;
      }
      if (navigationManagerModeRe.match(currentLine))
      {
        resultArray [NAVIGATION_MANAGER_MODE] = navigationManagerModeRe.getParen(1);
        state++;
      }
      if (propertiesRe.match(currentLine))
      {
        resultArray [PROPERTIES] = propertiesRe.getParen(1);
        state++;
      }

      // Stops early once six matches are counted; a repeated key counts twice and can stop the
      // scan before every property is read.
      if (state == noOfProperties)
        break;
    }

    //close the access to the Users.properties file
    usersPropertiesAccess.close();

    //return the resultArray
    return resultArray;
  }

  static public void main(String[] args) throws Exception
  {
    Upgrade2401_2 up = new Upgrade2401_2();
    up.execute();
  }

  public String getUsersPropertiesLocation()
  {
    return usersPropertiesLocation;
  }
}
