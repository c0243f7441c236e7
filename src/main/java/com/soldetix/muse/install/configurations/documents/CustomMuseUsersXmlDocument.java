/*
 * Exposes user-entry operations on an XML file by forwarding each call to a CustomXmlParser that a
 * subclass must assign, since every method dereferences parser. Additions and deletions change
 * only the parser's in-memory list until save writes it back.
 */
package com.soldetix.muse.install.configurations.documents;

public class CustomMuseUsersXmlDocument extends MuseUsersDocument {

    protected CustomXmlParser parser = null;

    public CustomMuseUsersXmlDocument(String docPath) {
        super(docPath);
    }

    public String getUserEntry(String user)
            throws Exception {
        // Stores the lookup result under the key user in userEntries, so the following get returns
        // what this load found.
        loadUserEntry(user);

        return userEntries.get(user).toString();
    }

    public void loadUserEntry(String user) throws Exception {
        parser.load(user, userEntries);
    }

    public void setUserEntry(String userID, String userEntry, boolean overwrite)
            throws Exception {
        setUserEntries(new String[]{userID, userEntry}, overwrite);
    }

    public void deleteUserEntry(String userID) throws Exception {
        deleteUserEntries(new String[]{userID});
    }

    public void deleteUserEntries(String[] userIDs) throws Exception {
        if (userIDs.length == 0) {
            // With no IDs, this only fills the parser's list from the file.
            parser.load(null);
        }

        // Each uninstall reloads the file; the parser's list is filled from it only once, so
        // entries removed by an earlier call stay removed.
        for (int i = userIDs.length - 1; i >= 0; i--) {
            parser.uninstall(userIDs[i]);
        }
    }

    public void save() throws Exception {
        parser.save();
    }

    public void setUserEntries(String[] userIDUserEntry, boolean overwrite) throws Exception {
        // Expects an even length of alternating ID and entry text; only the texts at odd positions
        // are passed on, e.g. {A, <X/>, B, <Y/>} gives {<X/>, <Y/>}, and each entry's own ID child
        // decides its identity.
        String[] entries = new String[userIDUserEntry.length / 2];

        for (int i = 0; i < userIDUserEntry.length; i += 2) {
            entries[i / 2] = userIDUserEntry[i + 1];
        }

        parser.install(entries);
    }

    public boolean getDefaultOverwriteOption() {
        return false;
    }

}
