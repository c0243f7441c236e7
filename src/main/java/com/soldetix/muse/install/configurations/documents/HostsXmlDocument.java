/*
 * Binds the shared user-entry document to USER_RULE elements identified by their ID child.
 */
package com.soldetix.muse.install.configurations.documents;

public class HostsXmlDocument extends CustomMuseUsersXmlDocument {

    public HostsXmlDocument(String docPath) {
        super(docPath);

        parser = new CustomXmlParser(docPath, "USER_RULE", "ID");
    }
}
