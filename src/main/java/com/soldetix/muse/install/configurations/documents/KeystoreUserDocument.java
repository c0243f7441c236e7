/*
 * Stores each user's certificate in a keystore under the user id as alias, and exchanges
 * certificates as Base64 text. The keystore is loaded with the given password at construction.
 * Imports and removals go through the wrapper and are persisted only by save.
 */
package com.soldetix.muse.install.configurations.documents;

import com.soldetix.ice.util.ICEBase64;
import com.soldetix.muse.install.configurations.ConfigurationException;
import com.soldetix.muse.install.utils.KeyStoreWraper;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Document for storing users certificates
 */
public class KeystoreUserDocument extends MuseUsersDocument
{
    KeyStoreWraper keystore = null;

    public KeystoreUserDocument(String docPath, String password)
    throws ConfigurationException
    {
        super(docPath);
        keystore = new KeyStoreWraper(docPath);
        keystore.loadKeyStore(password.toCharArray(), false);
    }

    public String getUserEntry(String user)
    throws Exception
    {
        byte[] cert = keystore.getCertificateEncoded(user);
        // Null means no certificate is stored under this alias.
        if(cert==null) return null;
        return ICEBase64.encode(cert);
    }


    public void loadUserEntry(String user)
    throws Exception
    {
        String userEntry = getUserEntry(user);
        if (userEntry != null && userEntry.length() > 0) userEntries.put(user, userEntry);
    }


    public void setUserEntries(String[] userIDUserEntry, boolean overwrite)
    throws  Exception
    {
        for(int i=0; i<userIDUserEntry.length; i+=2) {

            // check if the key already exists
            ArrayList aliases = new ArrayList();
            // Aliases are reread for every pair, so an id imported earlier in the same call counts
            // as existing.
            Enumeration enumAliases = keystore.getKeyStoreAliases();
            while(enumAliases.hasMoreElements()) aliases.add(enumAliases.nextElement());

            // Without overwrite an existing alias keeps its certificate. With overwrite, the
            // import is also made for an alias that already exists.
            if(overwrite || !aliases.contains(userIDUserEntry[i])) {
                keystore.importCertificate(ICEBase64.decode(userIDUserEntry[i+1]), userIDUserEntry[i]);
            }
        }

    }


    public void deleteUserEntries(String[] userIDs)
    throws Exception
    {
        for (int i = 0; i < userIDs.length; i++) {
            keystore.removeCertificate(userIDs[i]);
        }
    }


    public void save()
    throws Exception
    {
        keystore.commitChanges();
    }


    public boolean getDefaultOverwriteOption()
    {
        return false;
    }

    /**
     * Class names as strings, returned in a new array on each call.
     */
    public static String [] getRequiredImports(){
        return new String [] {
                "com.soldetix.ice.util.ICEBase64",
                "com.soldetix.muse.install.configurations.ConfigurationException",
                "com.soldetix.muse.install.utils.KeyStoreWraper"
        };
    }
}
