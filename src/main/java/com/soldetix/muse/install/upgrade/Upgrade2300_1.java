/*
 * Widens one XPath in the default user entry of muse_home/proxy/jaas.config so that an entry
 * matches on UID or on userAddress instead of userAddress alone. The entry text between its first
 * { and last } is trimmed and split on semicolons. Each statement is trimmed and rebuilt into a
 * new default block, with the old path replaced wherever it appears. The block then goes back
 * through setUserEntry, followed by emptyComments and save.
 */
package com.soldetix.muse.install.upgrade;

import com.soldetix.muse.install.configurations.documents.JaasConfigDocument;

public class Upgrade2300_1 extends UpgradeBase {

    public void upgradeStep() throws Exception {
        try{
            String jaasConfigPath = muse_home + "/proxy/jaas.config";
            JaasConfigDocument jaasConfig = new JaasConfigDocument(jaasConfigPath);

            copy(jaasConfigPath, jaasConfigPath + ".bak");

            jaasConfig.loadUserEntry("default");

            String userEntry = jaasConfig.getLoadedUserEntry("default");
            int beginIndex = userEntry.indexOf("{");

            int endIndex = userEntry.lastIndexOf("}");
            userEntry = userEntry.substring(beginIndex+1, endIndex).trim();

            // The body was trimmed first, so a body ending in ; leaves an empty last piece, which
            // split drops; no stray line holding only a semicolon is written.
            String [] entries = userEntry.split(";");
            String entryToReplace = "/AUTHORIZATION/*/ENTRY[child::PROPERTY[@name='userAddress' and text()='$[userAddress]']]";
            String entryReplacement = "/AUTHORIZATION/*/ENTRY[(child::PROPERTY[@name='UID' and text()='$[UID]']) or (child::PROPERTY[@name='userAddress' and text()='$[userAddress]'])]";

            if (entries != null){
                String newLine = System.getProperty("line.separator");
                String userEntries = "default {" + newLine;
                for(String line: entries){

                    // entryID is the part of the old path before its first space, used as a
                    // pre-check before the full contains test.
                    String entryID = entryToReplace.substring(0, entryToReplace.indexOf(" "));
                    if (line.contains(entryID) && line.contains(entryToReplace)){
                        line = line.replace(entryToReplace, entryReplacement);
                    }
                    userEntries += " " + line.trim() + ";" + newLine;
                }
                userEntries += "};";
                jaasConfig.setUserEntry("default", userEntries, true);
                jaasConfig.emptyComments();
                jaasConfig.save();
            }
        }catch(Exception e){
            log(e.toString()+"|"+getStackTraceString(e));
            throw e;
        }
    }

    public static void main(String [] args) throws Exception{
        try{
            UpgradeBase up = new Upgrade2300_1();
            up.execute();
        }catch(Exception e){
            log(e.toString()+"|"+getStackTraceString(e));
            throw e;
        }
    }
}
