package com.soldetix.muse.install.configurations.documents;

/**
 * Adaptor for groups.xml file
 */
public class GroupsXmlDocument extends CustomMuseUsersXmlDocument {
    public GroupsXmlDocument(String docPath) {
        super(docPath);
        
        // extract all groups
        this.parser = new CustomXmlParser(docPath, "GROUP", "ID");
    }
}
