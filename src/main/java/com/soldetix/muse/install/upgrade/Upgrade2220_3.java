/*
 * Extends the grant blocks of the jaas.policy under muse_home/use/ice. Read permissions on the
 * MODULES_HOME classes directory and its contents go into users and guests. A control block is
 * appended to the raw file if JaasPolicyDocument has none, and management and JMX property
 * permissions are then added to control. Each group is rewritten the same way: its entry is split
 * into lines and every line except the last is kept. The new permissions are inserted, the last
 * line is put back, and the block goes through updateGroupInJaasPolicy and save. The file is
 * handed to copy with a .bak.2220 name before any change, and errors are logged and rethrown.
 */
package com.soldetix.muse.install.upgrade;

import com.soldetix.muse.install.configurations.documents.JaasPolicyDocument;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class Upgrade2220_3 extends UpgradeBase {

    public void upgradeStep() throws Exception {
        try{
            addEntryForICEJaasPolicy(muse_home + "/use/ice/jaas.policy");
        }catch(Exception e){
            log(e.toString()+"|"+getStackTraceString(e));
            throw e;
        }
    }

    public static void main(String [] args) throws Exception{
        UpgradeBase up = new Upgrade2220_3();
        up.execute();
    }

    private void addEntryForICEJaasPolicy(String jaasPolicyPath)  throws Exception {
        copy(jaasPolicyPath, jaasPolicyPath + ".bak.2220");

        JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(jaasPolicyPath);

        String groupEntry = jaasPolicy.getGroupEntry("users");
        String lineSeparator = System.getProperty ("line.separator");
        // split drops trailing empty strings, so the last element is the block's closing line; a
        // null entry for users or guests throws a NullPointerException here.
        String [] array =groupEntry.split(lineSeparator);
        String temp = array[array.length-1];
        String sfinal = "";
        // The bound stops one short of the end, so the closing line is held back in temp. Example:
        // [grant {, perm A;, };] becomes grant {, perm A;, the two new FilePermission lines, };.
        for(int i=0;i<array.length-1;i++){
            sfinal += array[i] + lineSeparator;
        }
        sfinal += "	permission java.io.FilePermission \"${MODULES_HOME}${/}classes${/}-\", \"read\";" + lineSeparator;
        sfinal += "	permission java.io.FilePermission \"${MODULES_HOME}${/}classes\", \"read\";" + lineSeparator;
        sfinal += temp;
        jaasPolicy.updateGroupInJaasPolicy("users", sfinal, false);
        jaasPolicy.save();

        groupEntry = jaasPolicy.getGroupEntry("guests");
        array =groupEntry.split(lineSeparator);
        temp = array[array.length-1];
        sfinal = "";
        for(int i=0;i<array.length-1;i++){
            sfinal += array[i] + lineSeparator;
        }
        sfinal += "	permission java.io.FilePermission \"${MODULES_HOME}${/}classes${/}-\", \"read\";" + lineSeparator;
        sfinal += "	permission java.io.FilePermission \"${MODULES_HOME}${/}classes\", \"read\";" + lineSeparator;
        sfinal += temp;
        jaasPolicy.updateGroupInJaasPolicy("guests", sfinal, false);
        // The raw read below takes the file from disk, so saving first keeps the users and guests
        // changes in the text that is extended and written back.
        jaasPolicy.save();


        groupEntry = jaasPolicy.getGroupEntry("control");
        if (groupEntry == null){
            String contentString = "";
            contentString = fileToString(jaasPolicyPath);
            // The control block text is appended to the whole file as read, after an empty line,
            // and written straight to disk without going through the document object.
            contentString = contentString + "" + newLine +
            "grant	Principal com.soldetix.ice.security.ICEGroupPrincipal \"control\"  {" + newLine +
            "	permission java.io.FilePermission \"${ICE_HOME}${/}*\", \"read\";" + newLine +
            "	permission java.io.FilePermission \"${ICE_HOME}${/}stylesheets${/}-\", \"read\";" + newLine +
            "	permission java.util.PropertyPermission \"line.separator\", \"read\";" + newLine +
            "	permission java.util.PropertyPermission \"user.dir\", \"read\";" + newLine +
            "	permission java.util.PropertyPermission \"java.version\", \"read\";" + newLine +
            "	permission java.util.PropertyPermission \"os.name\", \"read\";" + newLine +
            newLine +
            "	permission java.net.SocketPermission \"*\", \"connect,resolve\";" + newLine +
            "	permission java.lang.RuntimePermission \"accessClassInPackage.sun.io\";" + newLine +
            "	permission java.lang.RuntimePermission \"accessClassInPackage.sun.security.action\";" + newLine +
            newLine +
            "	// For the new jaxp 1.2.3 which is used starting with JDK 1.4.1_03." + newLine +
            "	permission java.util.PropertyPermission \"entityExpansionLimit\", \"read\";" + newLine +
            newLine +
            "	permission javax.net.ssl.SSLPermission \"setHostnameVerifier\";" + newLine +
            "	permission java.util.PropertyPermission \"javax.net.ssl.trustStore\", \"read\";" + newLine +
            "	permission java.util.PropertyPermission \"jssecaaliases\", \"read\";" + newLine +
            "	permission java.io.FilePermission \"${jssecaaliases}\", \"read\";" + newLine +
            "};" + newLine;
            saveStringToFile(jaasPolicyPath,contentString);
        }

        // The control entry is looked up again from the same document to add the management
        // permissions; the split, the held-back closing line and the save follow the users
        // pattern.
        groupEntry = jaasPolicy.getGroupEntry("control");
        array =groupEntry.split(lineSeparator);
        temp = array[array.length-1];
        sfinal = "";
        for(int i=0;i<array.length-1;i++){
            sfinal += array[i] + lineSeparator;
        }

        // These two comment lines are inserted into the block together with the permissions, so
        // the policy file carries them as written, tab indent included.
        sfinal+= "	// Management permissions." + lineSeparator;
        sfinal+= "	permission javax.management.MBeanPermission \"*\", \"getDomains, instantiate, registerMBean, unregisterMBean, queryNames, queryMBeans, getMBeanInfo, addNotificationListener, removeNotificationListener, isInstanceOf, getAttribute, setAttribute, getObjectInstance, invoke\";" + lineSeparator;
        sfinal+= "	permission java.lang.management.ManagementPermission \"monitor\";" + lineSeparator;
        sfinal+= "	// These permissions are required for getting system properties by means of JMX." + lineSeparator;
        sfinal+= "	permission java.util.PropertyPermission \"os.*\", \"read\";" + lineSeparator;
        sfinal+= "	permission java.util.PropertyPermission \"java.*\", \"read\";" + lineSeparator;
        sfinal+= temp;
        jaasPolicy.updateGroupInJaasPolicy("control", sfinal, false);
        jaasPolicy.save();



        }

        private void saveStringToFile(String filePath, String contentString) throws IOException {
        java.io.PrintWriter out = new java.io.PrintWriter (new java.io.BufferedWriter (new java.io.FileWriter (filePath)));
        out.write(contentString);
        out.close ();
    }

    private String fileToString(String filePath) throws FileNotFoundException, IOException {
        String contentString = "";
        BufferedReader in = new BufferedReader (new FileReader(filePath));
        String line = "";
        while((line = in.readLine()) != null) {
            contentString += line + newLine;
        }
        in.close ();
        return contentString;
    }

}
