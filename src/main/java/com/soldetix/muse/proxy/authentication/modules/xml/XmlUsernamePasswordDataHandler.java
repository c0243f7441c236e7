/*
 * Keeps the user names and passwords of one authentication in a shared XML file that also holds
 * other authentications' groups. load parses the whole file, and filter and save call it first
 * when nothing is loaded yet. filter appends each USER_GROUP that matches this authentication
 * identifier to the user groups data, with one UsernamePasswordData per DATA child. save swaps
 * this authentication's groups in the file for the ones built by saveToXml and writes the file
 * back.
 */
package com.soldetix.muse.proxy.authentication.modules.xml;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.authentication.ProxyLoginModuleData;
import com.soldetix.muse.proxy.authentication.ProxyLoginModuleDataHandlerXml;
import com.soldetix.muse.proxy.authentication.ProxyLoginModuleUserGroupData;
import com.soldetix.muse.proxy.authentication.ProxyLoginModuleUserGroupsData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationModuleHandlerParametersData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The data handler of XmlUsernamePasswordLoginModule: it reads the user names and passwords of
 * an authentication from the handler's CONFIGURATION_FILE, whose USER_GROUP elements name the
 * authentication they belong to:
 * <pre>
 * &lt;ICE-CONFIG&gt;
 *   &lt;USER_GROUP&gt;
 *     &lt;AUTHENTICATION_IDENTIFIER&gt;password&lt;/AUTHENTICATION_IDENTIFIER&gt;
 *     &lt;DATA&gt;
 *       &lt;username&gt;...&lt;/username&gt;
 *       &lt;password&gt;...&lt;/password&gt;
 *     &lt;/DATA&gt;
 *     ...
 *   &lt;/USER_GROUP&gt;
 * &lt;/ICE-CONFIG&gt;
 * </pre>
 */
public class XmlUsernamePasswordDataHandler extends ProxyLoginModuleDataHandlerXml {

  public static final String DATA_NODE = "DATA";

  public static final String USERNAME_NODE = "username";

  public static final String PASSWORD_NODE = "password";

  /**
   * A user name and password of the configuration file.
   */
  public static class UsernamePasswordData extends ProxyLoginModuleData {

    private String username = null;

    private String password = null;

    public String getUsername() {
      return username;
    }

    public void setUsername(String username) {
      this.username = username;
    }

    public String getPassword() {
      return password;
    }

    public void setPassword(String password) {
      this.password = password;
    }
  }

  /**
   * The loaded configuration file.
   */
  private Document configurationDocument = null;

  public XmlUsernamePasswordDataHandler(String authenticationIdentifier, AuthenticationModuleHandlerParametersData authenticationModuleHandlerParametersData) {

    super(authenticationIdentifier, authenticationModuleHandlerParametersData);
  }

  /**
   * Reads the configuration file.
   */
  @Override
  public void load() throws Exception {

    // The whole file is kept in memory, so save can edit it and rewrite it without losing other
    // authentications' groups.
    configurationDocument = ICEXmlUtil.createXmlDocument(new File(getConfigurationFilePath()), false);
  }

  /**
   * Puts the user groups of this authentication, with their user names and passwords, in the
   * user groups data (loading the configuration file first when it is not loaded).
   */
  @Override
  public void filter() throws Exception {

    // filter works without an explicit load, and the file is parsed only once per handler.
    if (configurationDocument == null) {
      load();
    }
    if (getProxyLoginModuleUserGroupsData() == null) {
      setProxyLoginModuleUserGroupsData(new ProxyLoginModuleUserGroupsData());
    }
    // The user groups data is created when absent and linked back to this handler.
    getProxyLoginModuleUserGroupsData().setProxyLoginModuleDataHandler(this);

    for (Node userGroupNode = configurationDocument.getDocumentElement().getFirstChild(); userGroupNode != null; userGroupNode = userGroupNode.getNextSibling()) {
      // Only USER_GROUP children whose identifier child equals this authentication identifier are
      // read.
      if (!isUserGroupOfThisAuthentication(userGroupNode)) {
        continue;
      }
      ProxyLoginModuleUserGroupData userGroup = new ProxyLoginModuleUserGroupData();
      userGroup.setUserGroupIdentifier(getAuthenticationIdentifier());

      for (Node dataNode = userGroupNode.getFirstChild(); dataNode != null; dataNode = dataNode.getNextSibling()) {
        // Only element nodes carry the name DATA, so the cast is sound. A DATA element without a
        // username or password child gives a null field.
        if (DATA_NODE.equals(dataNode.getNodeName())) {
          UsernamePasswordData data = new UsernamePasswordData();
          data.setUsername(childValue((Element) dataNode, USERNAME_NODE));
          data.setPassword(childValue((Element) dataNode, PASSWORD_NODE));
          userGroup.getProxyLoginModuleDataList().add(data);
        }
      }
      // Groups are appended in file order, after any groups already in the list.
      getProxyLoginModuleUserGroupsData().getUserGroupList().add(userGroup);
    }
  }

  /**
   * Writes the user groups data of this authentication to the configuration file, in place of its
   * user groups there.
   */
  @Override
  public void save() throws Exception {

    if (configurationDocument == null) {
      load();
    }
    Element rootElement = configurationDocument.getDocumentElement();
    // The next sibling is taken before removal, because a removed node no longer leads to the rest
    // of the list.
    for (Node node = rootElement.getFirstChild(); node != null; ) {
      Node next = node.getNextSibling();
      if (isUserGroupOfThisAuthentication(node)) {
        rootElement.removeChild(node);
      }
      node = next;
    }
    for (Node node = saveToXml().getFirstChild(); node != null; node = node.getNextSibling()) {
      // The nodes belong to the document saveToXml made, so they are imported deeply before they
      // are appended. The new groups go at the end, after the groups of other authentications.
      rootElement.appendChild(configurationDocument.importNode(node, true));
    }
    // The file is overwritten with the whole document, and try-with-resources closes the stream
    // even when serializing fails.
    try (OutputStream out = new FileOutputStream(getConfigurationFilePath())) {
      ICEXmlUtil.serialize(configurationDocument, out);
    }
  }

  /**
   * Gives the user groups data as the ICE-CONFIG element of a configuration file.
   */
  @Override
  public Element saveToXml() throws Exception {

    Document document = ICEXmlUtil.createXmlDocument();
    Element rootElement = document.createElement("ICE-CONFIG");
    document.appendChild(rootElement);

    // This needs the user groups data to be set, as filter does. Each data entry is cast to
    // UsernamePasswordData.
    for (ProxyLoginModuleUserGroupData userGroup : getProxyLoginModuleUserGroupsData().getUserGroupList()) {
      Element userGroupElement = appendChild(rootElement, USER_GROUP_NODE, null);
      appendChild(userGroupElement, IDENTIFIER_NODE, userGroup.getUserGroupIdentifier());
      for (ProxyLoginModuleData data : userGroup.getProxyLoginModuleDataList()) {
        Element dataElement = appendChild(userGroupElement, DATA_NODE, null);
        // A null user name or password gives an empty element, not a missing one.
        appendChild(dataElement, USERNAME_NODE, ((UsernamePasswordData) data).getUsername());
        appendChild(dataElement, PASSWORD_NODE, ((UsernamePasswordData) data).getPassword());
      }
    }
    return rootElement;
  }

  private boolean isUserGroupOfThisAuthentication(Node node) {

    // The name is tested first, so the cast to Element runs only on USER_GROUP nodes and never on
    // text nodes.
    return USER_GROUP_NODE.equals(node.getNodeName()) && getAuthenticationIdentifier().equals(childValue((Element) node, IDENTIFIER_NODE));
  }

  private static String childValue(Element element, String name) {

    Element child = ICEXmlUtil.getElementByTagName(element, name, 0);
    // This is the first element of that name as ICEXmlUtil finds it, with its text trimmed, or
    // null when there is none.
    return child == null ? null : ICEXmlUtil.getNodeValue(child).trim();
  }

  private static Element appendChild(Element parent, String name, String value) {

    Element child = parent.getOwnerDocument().createElement(name);
    // A null value leaves the element empty, so saveToXml writes a DATA element even for missing
    // fields.
    if (value != null) {
      child.appendChild(parent.getOwnerDocument().createTextNode(value));
    }
    parent.appendChild(child);
    return child;
  }
}
