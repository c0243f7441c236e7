/*
 * Loads one authentication group from the XML configuration file into the handler's shared groups
 * data. The group is chosen by an identifier from the handler's action parameters or, failing
 * that, by the file's DEFAULT_AUTHENTICATION_GROUP value. filter resolves and parses the file,
 * then walks AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP under the root through a chain of parse
 * methods that fill one AuthenticationGroupData object, going down into INTERFACE_OPTIONS,
 * AUTHENTICATIONS, AUTHENTICATION, HANDLER and PARAMETERS. The requested identifier is kept in an
 * instance field so that the group parser can compare against it. Blank or missing required values
 * raise an IOException that names the XML path and the file.
 */
package com.soldetix.muse.proxy.authentication.groups.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.authentication.AuthenticationLevel;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupData;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The class is used to filter authentication group information from the Proxy's authentication group XML-based configuration file.
 */
public class AuthenticationGroupsFilterXml
{
  /**
   * Key looked up in the parent's action parameters to choose the group to filter; its value is
   * cast to String, so a value of another type fails with ClassCastException.
   */
  public static final String AUTHENTICATION_GROUP_IDENTIFIER_ACTION_PARAMETER = "AUTHENTICATION_GROUP_IDENTIFIER";
  /**
   * Supplies the action parameters, the web context used to resolve variables, and the shared
   * groups data that receives the result.
   */
  private AuthenticationGroupsHandlerXml parent = null;

  /**
   * Group identifier being searched for; filter sets it before parsing and
   * parseAuthenticationGroup reads it. It is only overwritten when the parent has action
   * parameters, so without them the value from an earlier filter call on this object stays until
   * the blank check replaces it.
   */
  private String authenticationGroupIdentifier = null;
  
  /**
   * Create the Authentication Groups List Filter XML.
   */
  public AuthenticationGroupsFilterXml(AuthenticationGroupsHandlerXml parent)
  {
    this.parent = parent;
  }
  
  /**
   * Filters from the Proxy's setup the requested authentication group data.
   */
  public void filter(String configurationFilePath) throws Exception
  {
    if (parent.getActionParameters() != null)
    {
      // A map that lacks the key sets the field to null, and the blank check below then falls back
      // to the default group.
      authenticationGroupIdentifier = (String)parent.getActionParameters().get(AUTHENTICATION_GROUP_IDENTIFIER_ACTION_PARAMETER);
    }
    
    // Checked before variable resolution so that a missing CONFIGURATION_FILE parameter is
    // reported as such.
    if (configurationFilePath == null)
    {
      throw new IOException("Invalid Authentication Groups configuration file: \"null\".");
    }
    
    // resolve the Authentication Groups configuration file path 
    configurationFilePath = parent.getParentWebContext().resolveVariables(configurationFilePath);
    
    // Existence is checked on the resolved path, so the error message shows the path after
    // variable substitution.
    File configurationFile = new File(configurationFilePath);
    if ((configurationFile == null) || (!configurationFile.exists()))
    {
      throw new IOException("The Authentication Groups configuration file: \"" + configurationFilePath + "\" cannot be found.");
    }
    
    Document configurationDocument = null;
    // Any parse failure is rethrown as an IOException that carries the parser's message, so
    // callers see one exception type for every file problem.
    try
    {
      configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
    }
    catch (Exception e)
    {
      throw new IOException("Invalid \"" + configurationFilePath + "\" XML Authentication Groups configuration file: " + e.getMessage());
    }
    
    AuthenticationGroupData authenticationGroupData = new AuthenticationGroupData();
    
    // Read and stored on every call that gets this far, even when a specific group was requested,
    // so the shared data holds the file's default after parsing.
    String defaultAuthenticationGroupIdentifier = ICEXmlUtil.getTagValue(configurationDocument, "DEFAULT_AUTHENTICATION_GROUP");
    
    // save the default authentication group identifier
    parent.getAuthenticationGroupsData().setDefaultAuthenticationGroupIdentifier(defaultAuthenticationGroupIdentifier);
    
    // obtain the requested authentication group identifier
    if ((authenticationGroupIdentifier == null) || (authenticationGroupIdentifier.trim().length() == 0))
    {
      // Example: with no action parameter and DEFAULT_AUTHENTICATION_GROUP set to "main", "main"
      // becomes the group searched for.
      authenticationGroupIdentifier = parent.getAuthenticationGroupsData().getDefaultAuthenticationGroupIdentifier();

      // Both the requested and the default identifier are blank at this point, so there is nothing
      // to search for.
      if ((authenticationGroupIdentifier == null) || (authenticationGroupIdentifier.trim().length() == 0))
      {
        throw new IOException("Invalid \"" + configurationFilePath + "\" XML Authentication Groups configuration file: The \"/ICE-CONFIG/DEFAULT_AUTHENTICATION_GROUP\" field is undefined.");
      }
    }
    
    Element documentRootElement = configurationDocument.getDocumentElement();

    // Fills authenticationGroupData only for a group whose IDENTIFIER equals the requested one; a
    // group that has no IDENTIFIER child throws instead.
    parseRootElement(authenticationGroupData, documentRootElement, configurationFilePath);

    // add the authentication group only if it was found inside the configuration XML file
    if ((authenticationGroupData.getIdentifier() != null) && (authenticationGroupData.getIdentifier().trim().length() > 0))
    {
      // The identifier is only set inside the matching group, so when no group matches nothing is
      // added and filter returns without an error.
      parent.getAuthenticationGroupsData().addAuthenticationGroup(authenticationGroupData);
    }
  }
  
  /**
   * Parse the root XML tag for the Proxy's Authentication Groups configuration file.
   */
  private void parseRootElement(AuthenticationGroupData authenticationGroupData, Element rootElement, String configurationFilePath) throws Exception
  {
    // Only element children named AUTHENTICATION_GROUPS are handed on; text, comments and other
    // elements are ignored.
    for (Node currentNode = rootElement.getFirstChild();
          currentNode != null;
          currentNode = currentNode.getNextSibling())
    {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        String currentNodeName = currentNode.getNodeName();
        if ("AUTHENTICATION_GROUPS".equals(currentNodeName))
        {
          parseAuthenticationGroups(authenticationGroupData, (Element)currentNode, configurationFilePath);
        }
      }
    }
  }
  
  /**
   * Parse the "AUTHENTICATION_GROUPS" tag for the Proxy's configuration file.
   */
  private void parseAuthenticationGroups(AuthenticationGroupData authenticationGroupData, Element authenticationGroupsElement, String configurationFilePath) throws Exception
  {
    // Groups are tried in document order, and the first group whose IDENTIFIER matches ends the
    // scan, so later groups in this element are neither parsed nor validated.
    for (Node currentNode = authenticationGroupsElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling())
    {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        String currentNodeName = currentNode.getNodeName();
        if ("AUTHENTICATION_GROUP".equals(currentNodeName))
        {
          boolean foundGroup = parseAuthenticationGroup(authenticationGroupData, (Element) currentNode, configurationFilePath);
          
          if (foundGroup)
          {
            return;
          }
        }
      }
    }
  }

  /**
   * Parse the "AUTHENTICATION_GROUP" tag for the Proxy's configuration file.
   */
  private boolean parseAuthenticationGroup(AuthenticationGroupData authenticationGroupData, Element authenticationGroupElement, String configurationFilePath) throws Exception
  {
    // Stays false unless an IDENTIFIER child equal to the requested identifier is seen.
    boolean foundAuthenticationGroup = false;
    
    // Children are handled in document order against one shared data object, so anything before
    // IDENTIFIER is parsed and checked even in a group that turns out not to match; an empty NAME
    // there throws although the group would otherwise be skipped.
    for (Node currentNode = authenticationGroupElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling())
    {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        String currentNodeName = currentNode.getNodeName();
        if ("IDENTIFIER".equals(currentNodeName))
        {
          // The trimmed file value is compared, case-sensitively, with the untrimmed requested
          // identifier; for example a request for "g1" matches " g1 " in the file, but a request
          // for " g1" matches nothing.
          String identifier = ICEXmlUtil.getNodeValue(currentNode).trim();
          
          if (identifier.length() == 0)
          {
            throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/IDENTIFIER\" field value is empty in the \"" + configurationFilePath + "\" configuration file.");
          }
          
          // check to see the requested identifier is the one in the load configuration file
          if (!authenticationGroupIdentifier.equals(identifier))
          {
            // Values gathered from children before IDENTIFIER belong to the wrong group, so the
            // shared object is cleared before the next group is tried; returning here also skips
            // the required-field checks for groups that don't match.
            authenticationGroupData.clear();
            
            return false;
          }
          
          foundAuthenticationGroup = true;
          
          authenticationGroupData.setIdentifier(identifier);
        }
        else
        if ("NAME".equals(currentNodeName))
        {
          String name = ICEXmlUtil.getNodeValue(currentNode).trim();
          
          if (name.length() == 0)
          {
            throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/NAME\" field value is empty in the \"" + configurationFilePath + "\" configuration file.");
          }
          
          authenticationGroupData.setName(name);
        }
        else
        if ("SOURCES_GROUP_IDENTIFIER".equals(currentNodeName))
        {
          String sourcesGroupIdentifier = ICEXmlUtil.getNodeValue(currentNode).trim();
          
          if (sourcesGroupIdentifier.length() == 0)
          {
            throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/SOURCES_GROUP_IDENTIFIER\" field value is empty in the \"" + configurationFilePath + "\" configuration file.");
          }
          
          authenticationGroupData.setSourcesGroupIdentifier(sourcesGroupIdentifier);
        }
        else
        if ("LOGIN_RELATIVE_PATH".equals(currentNodeName))
        {
          String loginPath = ICEXmlUtil.getNodeValue(currentNode).trim();
          
          if (loginPath.length() == 0)
          {
            throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/LOGIN_RELATIVE_PATH\" field value is empty in the \"" + configurationFilePath + "\" configuration file.");
          }
          
          authenticationGroupData.setLoginRelativePath(loginPath);
        }
        else
        if ("INTERFACE_OPTIONS".equals(currentNodeName))
        {
          parseInterfaceOptions(authenticationGroupData, (Element)currentNode, configurationFilePath);
        }
        else
        if ("AUTHENTICATIONS".equals(currentNodeName))
        {
          parseAuthentications(authenticationGroupData, (Element)currentNode, configurationFilePath);
        }
      }
    }
    
    // A mismatch has already returned early, so a null identifier here means the IDENTIFIER child
    // is absent; such a group fails the whole filter even if a later group would match.
    if (authenticationGroupData.getIdentifier() == null)
    {
      throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/IDENTIFIER\" field is missing from the \"" + configurationFilePath + "\" configuration file.");
    }
    
    // Required fields are checked after the loop, so the order of the children inside a group does
    // not matter.
    if (authenticationGroupData.getName() == null)
    {
      throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/NAME\" field is missing from the \"" + configurationFilePath + "\" configuration file.");
    }
    
    if (authenticationGroupData.getSourcesGroupIdentifier() == null)
    {
      throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/SOURCES_GROUP_IDENTIFIER\" field is missing from the \"" + configurationFilePath + "\" configuration file.");
    }
    
    if (authenticationGroupData.getLoginRelativePath() == null)
    {
      throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/LOGIN_RELATIVE_PATH\" field is missing from the \"" + configurationFilePath + "\" configuration file.");
    }
    
    return foundAuthenticationGroup;
  }
  
  /**
   * Parse the "AUTHENTICATIONS" tag for the Proxy's configuration file.
   */
  private void parseAuthentications(AuthenticationGroupData authenticationGroupData, Element authenticationNode, String configurationFilePath) throws Exception
  {
    // Each AUTHENTICATION child is parsed and added, and other children are ignored; an empty
    // AUTHENTICATIONS element adds nothing and raises no error.
    for (Node currentNode = authenticationNode.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling())
    {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        String currentNodeName = currentNode.getNodeName();
        if ("AUTHENTICATION".equals(currentNodeName))
        {
          parseAuthentication(authenticationGroupData, (Element)currentNode, configurationFilePath);
        }
      }
    }
  }
  
  /**
   * Parse the "AUTHENTICATION" tag for the Proxy's configuration file.
   */
  private void parseAuthentication(AuthenticationGroupData authenticationGroupData, Element authenticationNode, String configurationFilePath) throws Exception
  {
    // A fresh object is built for each AUTHENTICATION element and added to the group's list only
    // after every required field has passed, so an entry that fails is never added.
    AuthenticationData authenticationData = new AuthenticationData();
    
    for (Node currentNode = authenticationNode.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling())
    {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        String currentNodeName = currentNode.getNodeName();
        if ("IDENTIFIER".equals(currentNodeName))
        {
          String identifier = ICEXmlUtil.getNodeValue(currentNode).trim();
          
          if (identifier.length() == 0)
          {
            throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/IDENTIFIER\" field value is empty in the \"" + configurationFilePath + "\" configuration file.");
          }
          
          authenticationData.setIdentifier(identifier);
        }
        else
        if ("LEVEL".equals(currentNodeName))
        {
          String level = ICEXmlUtil.getNodeValue(currentNode).trim();
          
          if (level.length() == 0)
          {
            throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/LEVEL\" field value is empty in the \"" + configurationFilePath + "\" configuration file.");
          }
          
          AuthenticationLevel authenticationLevel = null;
          try
          {
            // valueOf needs the exact, case-sensitive name of an enum constant; any other text
            // throws IllegalArgumentException, which is rethrown as an IOException.
            authenticationLevel = AuthenticationLevel.valueOf(level);
          }
          catch(IllegalArgumentException e)
          {
            throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/LEVEL\" field value is empty in the \"" + configurationFilePath + "\" configuration file.");
          }
          
          authenticationData.setLevel(authenticationLevel);
        }
        else
        if ("CLASS".equals(currentNodeName))
        {
          String className = ICEXmlUtil.getNodeValue(currentNode).trim();
          
          if (className.length() == 0)
          {
            throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/CLASS\" field value is empty in the \"" + configurationFilePath + "\" configuration file.");
          }
          
          authenticationData.setClassName(className);
        }
        else
        if ("HANDLER".equals(currentNodeName))
        {
          // parseHandler writes into the handler object held by authenticationData and checks the
          // handler's CLASS itself.
          parseHandler(authenticationData, (Element)currentNode, configurationFilePath);
        }
      }
    }
    
    // Checked after the loop, so IDENTIFIER, LEVEL, CLASS and HANDLER may appear in any order.
    if (authenticationData.getIdentifier() == null)
    {
      throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/IDENTIFIER\" field is missing from the \"" + configurationFilePath + "\" configuration file.");
    }
    
    if (authenticationData.getLevel() == null)
    {
      throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/LEVEL\" field is missing from the \"" + configurationFilePath + "\" configuration file.");
    }
    
    if (authenticationData.getClassName() == null)
    {
      throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/CLASS\" field is missing from the \"" + configurationFilePath + "\" configuration file.");
    }
    
    if ((authenticationData.getHandler() == null) ||
          (authenticationData.getHandler().getClassName() == null))
    {
      throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/HANDLER\" node is missing in the \"" + configurationFilePath + "\" configuration file.");
    }
    
    authenticationGroupData.getAuthenticationDataList().add(authenticationData);
  }
  
  /**
   * Parse the "HANDLER" tag for the Proxy's configuration file.
   */
  private void parseHandler(AuthenticationData authenticationData, Element moduleNode, String configurationFilePath) throws Exception
  {
    // Only CLASS and PARAMETERS children are read; CLASS is required and may not be blank.
    for (Node currentNode = moduleNode.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling())
    {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        String currentNodeName = currentNode.getNodeName();
        if ("CLASS".equals(currentNodeName))
        {
          String className = ICEXmlUtil.getNodeValue(currentNode).trim();

          //verify if the class was filled in
          if (className.length() == 0)
          {
            throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/HANDLER/CLASS\" field value is empty in the \"" + configurationFilePath + "\" configuration file.");
          }

          //save the class name in the module data
          authenticationData.getHandler().setClassName(className);
        }
        else
        if ("PARAMETERS".equals(currentNodeName))
        {
          //parse the parameters information
          parseParameters(authenticationData, (Element)currentNode, configurationFilePath);
        }
      }
    }
    
    // Checked after the loop, so CLASS may come after PARAMETERS.
    if (authenticationData.getHandler().getClassName() == null)
    {
      throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/HANDLER/CLASS\" field is missing from the \"" + configurationFilePath + "\" configuration file.");
    }
  }
  
  /**
   * Parse the "PARAMETERS" tag for the Proxy's configuration file.
   */
  private void parseParameters(AuthenticationData authenticationData, Element parametersNode, String configurationFilePath)
  {
    // Each element child becomes one handler parameter named after its tag; for example a child
    // TIMEOUT gives a parameter TIMEOUT whose text is passed through resolveVariables. Unlike the
    // other fields, the value is not trimmed and may be empty.
    for (Node currentNode = parametersNode.getFirstChild();
          currentNode != null;
          currentNode = currentNode.getNextSibling())
    {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        String parameterName = currentNode.getNodeName();
        String parameterValue = ICEXmlUtil.getNodeValue(currentNode);
        
        if ((parameterName != null) && (parameterValue != null))
        {
          parameterValue = parent.getParentWebContext().resolveVariables(parameterValue);
          
          // add the parameter to the handler
          authenticationData.getHandler().setParameter(parameterName, parameterValue);
        }
      }
    }
  }
  
  /**
   * Parse the "INTERFACE_OPTIONS" tag for the Proxy's configuration file.
   */
  private void parseInterfaceOptions(AuthenticationGroupData authenticationGroupData, Element interfaceOptionNode, String configurationFilePath) throws Exception
  {
    // LABEL and DESCRIPTION must both be present and non-blank; other children are ignored.
    for (Node currentNode = interfaceOptionNode.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling())
    {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        String currentNodeName = currentNode.getNodeName();
        if ("LABEL".equals(currentNodeName))
        {
          String label = ICEXmlUtil.getNodeValue(currentNode).trim();
          
          if (label.length() == 0)
          {
            throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/INTERFACE_OPTIONS/LABEL\" field value is empty in the \"" + configurationFilePath + "\" configuration file.");
          }
          
          authenticationGroupData.getInterfaceOption().setLabel(label);
        }
        else
        if ("DESCRIPTION".equals(currentNodeName))
        {
          String description = ICEXmlUtil.getNodeValue(currentNode).trim();
          
          if (description.length() == 0)
          {
            throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/INTERFACE_OPTIONS/DESCRIPTION\" field value is empty in the \"" + configurationFilePath + "\" configuration file.");
          }
          
          authenticationGroupData.getInterfaceOption().setDescription(description);
        }
      }
    }
    
    if (authenticationGroupData.getInterfaceOption().getLabel() == null)
    {
      throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/INTERFACE_OPTIONS/LABEL\" field is missing from the \"" + configurationFilePath + "\" configuration file.");
    }
    
    if (authenticationGroupData.getInterfaceOption().getDescription() == null)
    {
      throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/INTERFACE_OPTIONS/DESCRIPTION\" field is missing from the \"" + configurationFilePath + "\" configuration file.");
    }
  }
}
