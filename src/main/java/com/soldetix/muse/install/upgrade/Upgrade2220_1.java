/*
 * Registers two entries, mcaa and mccs, in three files under muse_home: login module stanzas in
 * aas/jaas.config, AllPermission grants in aas/jaas.policy and session settings in
 * admin/Users.properties. Each helper first hands its file to copy with a .bak.2220 name and reads
 * it with fileToString. It then appends only the blocks whose marker text is absent and rewrites
 * the file with saveStringToFile. The helpers run in a fixed order inside one try, so a failure in
 * an earlier file leaves the later files unchanged; the exception is logged and rethrown.
 */
package com.soldetix.muse.install.upgrade;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class Upgrade2220_1 extends UpgradeBase {

    public void upgradeStep() throws Exception {

            try{
            addEntryForAasJaasConfig(muse_home + "/aas/jaas.config");
            addEntryForAasJaasPolicy(muse_home + "/aas/jaas.policy");
            addEntryForAdminJaasPolicy(muse_home + "/admin/Users.properties");
        }catch(Exception e){
            log(e.toString()+"|"+getStackTraceString(e));
            throw e;
        }
    }

    /**
     * log and getStackTraceString are called from this static method, so they must be static
     * members reachable through UpgradeBase; failures from execute are logged here as well as in
     * upgradeStep and then rethrown.
     */
    public static void main(String [] args) throws Exception{
        try{
            UpgradeBase up = new Upgrade2220_1();
            up.execute();
        }catch(Exception e){
            log(e.toString()+"|"+getStackTraceString(e));
            throw e;
        }
    }

  private void addEntryForAasJaasConfig(String jaasConfigPath) throws Exception {

        copy(jaasConfigPath, jaasConfigPath + ".bak.2220");

        String contentString = fileToString(jaasConfigPath);
        // The check is a plain substring search over the whole file, so any occurrence of mcaa,
        // even inside a comment or a longer name, skips the append; this also keeps a rerun from
        // adding a second copy.
        if (contentString.indexOf("mcaa")==-1){
            contentString = contentString + "" + newLine +
                    "mcaa {" + newLine +
                    "  com.soldetix.ice.security.authentication.ICELoginModuleXML required  passwords=\"${MUSE_HOME}/aas/passwords.xml\";" + newLine +
                    "  com.soldetix.ice.security.authentication.ICELoginModuleIP required  hosts=\"${MUSE_HOME}/aas/hosts.xml\";" + newLine +
                    "};" + newLine;
        }

        // This check runs on the already extended text, and the mcaa block contains no mccs, so
        // the two checks stay independent.
        if (contentString.indexOf("mccs")==-1){
            contentString = contentString + "" + newLine +
                    "mccs { " + newLine +
                    "  com.soldetix.ice.security.authentication.ICELoginModuleXML required  passwords=\"${MUSE_HOME}/aas/passwords.xml\";" + newLine +
                    "  com.soldetix.ice.security.authentication.ICELoginModuleIP required  hosts=\"${MUSE_HOME}/aas/hosts.xml\";" + newLine +
                    "};" + newLine;
        }

        saveStringToFile(jaasConfigPath,contentString);
    }

    private void addEntryForAasJaasPolicy(String filePath)  throws Exception {

        copy(filePath, filePath + ".bak.2220");
        String contentString = "";
        contentString = fileToString(filePath);
        if (contentString.indexOf("mcaa")==-1){
        contentString = contentString + "" + newLine +
        "grant	Principal com.soldetix.ice.security.ICEUserPrincipal \"mcaa\"  {" + newLine +
        "	permission java.security.AllPermission;" + newLine +
        "};" + newLine ;
        }

         if (contentString.indexOf("mccs")==-1){
        contentString = contentString + "" + newLine +
        "grant	Principal com.soldetix.ice.security.ICEUserPrincipal \"mccs\"  { " + newLine +
        "	permission java.security.AllPermission;" + newLine +
        "};" + newLine;
        }
        
        saveStringToFile(filePath, contentString);
    }

    private void addEntryForAdminJaasPolicy(String filePath)  throws Exception {

        copy(filePath, filePath + ".bak.2220");

        String contentString = fileToString(filePath);
        // Keys are matched with their .class suffix, so only an existing class property counts as
        // present; the four properties are appended together or not at all.
        if (contentString.indexOf("mcaa.class")==-1){
            contentString = contentString + "" + newLine +
            "mcaa.class=com.soldetix.muse.admin.FreemarkerAdminIBSession" + newLine +
            "mcaa.documentRoot=${MUSE_HOME}/admin/www/mcaa" + newLine +
            "mcaa.stylesheets=${MUSE_HOME}/admin/www/mcaa/stylesheets" + newLine +
            "mcaa.properties=${MUSE_HOME}/admin/home/mcaa/properties.xml" + newLine;
        }

        if (contentString.indexOf("mccs.class")==-1){
            contentString = contentString + "" + newLine +
            "mccs.class=com.soldetix.muse.admin.FreemarkerAdminIBSession" + newLine +
            "mccs.documentRoot=${MUSE_HOME}/admin/www/mcaa" + newLine +
            "mccs.stylesheets=${MUSE_HOME}/admin/www/mcaa/stylesheets" + newLine +
            "mccs.properties=${MUSE_HOME}/admin/home/mccs/properties.xml" + newLine;
        }
        
        saveStringToFile(filePath, contentString);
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
            // Lines are rejoined with newLine, so the rewritten file ends with a newline even when
            // the source did not.
            contentString += line + newLine;
        }
        in.close ();
        return contentString;
    }
}
