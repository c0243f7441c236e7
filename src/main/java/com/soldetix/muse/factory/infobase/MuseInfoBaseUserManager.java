/*
 * Looks up a group's home by parsing the groups XML file again on every call and scanning its
 * GROUP elements for a matching ID child. The file path is a static field shared by all instances,
 * so the path constructor and setGroupsConfigurationFile change it for every user of the class.
 * ${...} variables in the path are resolved on each read.
 */
package com.soldetix.muse.factory.infobase;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Looks up group settings in the groups configuration file.
 */
public class MuseInfoBaseUserManager
{
	/* Default groups configuration file */
	public static final String GROUPS_CONFIG_FILE = "${MUSE_HOME}/factory/profiles/groups.xml";


	public static String groupsConfigurationFile = GROUPS_CONFIG_FILE;

	public MuseInfoBaseUserManager()
	{
	}

	public MuseInfoBaseUserManager(String groupsConfigurationFile)
	{
		MuseInfoBaseUserManager.groupsConfigurationFile = groupsConfigurationFile;
	}

	/**
	 * Returns the first GROUP element, at any depth, whose ID child equals groupID. Returns null
	 * if none matches or if the file cannot be read or parsed; in that case the stack trace is
	 * printed.
	 */
	private Element findGroup(String groupID)
	{
		Document doc = null;
		try
		{
			doc = ICEXmlUtil.createXmlDocument(new File(ICEConfiguration.resolveVariables(MuseInfoBaseUserManager.groupsConfigurationFile)), false);
		}
		catch (SAXException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		Element groupsElement = doc.getDocumentElement();
		NodeList groupsList = groupsElement.getElementsByTagName("GROUP");

		int length = groupsList.getLength();
		for(int k = 0; k < length; k++)
		{
			Element groupElement = (Element)groupsList.item(k);
			String currentGroupID = ICEXmlUtil.getChildValue(groupElement, "ID");
			if(currentGroupID != null && currentGroupID.equals(groupID))
			{
				return groupElement;
			}
		}

		return null;
	}

	public String getGroupHome(String groupID)
	{
		Element groupElement = findGroup(groupID);
		String groupHome = null;

		if(groupElement != null)
		{
			groupHome = ICEXmlUtil.getChildValue(groupElement, "HOME");
			// A blank or whitespace-only HOME, such as "  ", is treated as absent and null is
			// returned.
			if( groupHome != null && groupHome.trim().length() == 0)
			{
				groupHome = null;
			}
		}

		return groupHome;
	}


	public void setGroupsConfigurationFile( String groupsConfigurationFile) {
		MuseInfoBaseUserManager.groupsConfigurationFile = groupsConfigurationFile;
	}

	public String getGroupsConfigurationFile() {
		return groupsConfigurationFile;
	}


}
