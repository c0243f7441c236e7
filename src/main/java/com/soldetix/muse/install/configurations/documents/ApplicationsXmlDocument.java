/*
 * Binds the shared user-entry document to APPLICATION elements identified by their ID child.
 */
package com.soldetix.muse.install.configurations.documents;

public class ApplicationsXmlDocument extends CustomMuseUsersXmlDocument {

    public ApplicationsXmlDocument(String docPath) {
        super(docPath);

        parser = new CustomXmlParser(docPath, "APPLICATION", "ID");
    }
}
