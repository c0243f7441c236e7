/*
 * Adds a control group grant block to the jaas.policy under muse_home/use/ice only when
 * JaasPolicyDocument reports no entry for that group, so a file that already has one is left
 * untouched. Before the change, the path is handed to copy with a .bak.2210 name. The file is then
 * read whole into a string, extended with the fixed block text and written back over the original.
 * fileToString and saveStringToFile are the read and overwrite helpers for that, and errors are
 * logged with a stack trace and rethrown.
 */
package com.soldetix.muse.install.upgrade;

import com.soldetix.muse.install.configurations.documents.JaasPolicyDocument;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class Upgrade2210_1 extends UpgradeBase {

    public void upgradeStep() throws Exception {
        try{
            String baseFile = muse_home + "/use/ice/jaas.policy";
            JaasPolicyDocument iceJaasPolicy = new JaasPolicyDocument(baseFile);
            String controlGroup = iceJaasPolicy.getGroupEntry("control");
            if (controlGroup == null){
                addEntryForICEJaasPolicy(baseFile);
            }
        }catch(Exception e){
            log(e.toString()+"|"+getStackTraceString(e));
            throw e;
        }
    }

    public static void main(String [] args) throws Exception{
        UpgradeBase up = new Upgrade2210_1();
        up.execute();
    }

    private void addEntryForICEJaasPolicy(String jaasPolicyPath)  throws Exception {
        copy(jaasPolicyPath, jaasPolicyPath + ".bak.2210");
        String contentString = "";
        contentString = fileToString(jaasPolicyPath);
        // The block is appended after the existing text, preceded by an empty line; the tab
        // characters inside the literals indent each permission line in the written file.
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


       private void saveStringToFile(String filePath, String contentString) throws IOException {
        // FileWriter truncates the target, so the whole file is replaced by contentString; close
        // flushes the buffered writer, and without it the text may never reach the file.
        java.io.PrintWriter out = new java.io.PrintWriter (new java.io.BufferedWriter (new java.io.FileWriter (filePath)));
        out.write(contentString);
        out.close ();
    }

    private String fileToString(String filePath) throws FileNotFoundException, IOException {
        String contentString = "";
        BufferedReader in = new BufferedReader (new FileReader(filePath));
        String line = "";
        while((line = in.readLine()) != null) {
            // Each line is rejoined with the inherited newLine, so line endings are normalized and
            // the result always ends with newLine; an empty file gives an empty string.
            contentString += line + newLine;
        }
        in.close ();
        return contentString;
    }
}
