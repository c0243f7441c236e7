/*
 * Adds three permissions to the users, guests and control grant blocks of the jaas.policy under
 * muse_home/use/ice: SecurityPermission getPolicy, read of the file.encoding property and
 * RuntimePermission getProtectionDomain. First, the file is handed to copy with a .bak.2300 name.
 * Each group is then split into lines, and its last line is held back while the three permission
 * lines are inserted ahead of it. The block is written through updateGroupInJaasPolicy, with a
 * save after each group.
 */
package com.soldetix.muse.install.upgrade;

import com.soldetix.muse.install.configurations.documents.JaasPolicyDocument;

public class Upgrade2300_2 extends UpgradeBase {

    public void upgradeStep() throws Exception {
        try{
            addEntryForICEJaasPolicy(muse_home + "/use/ice/jaas.policy");
        }catch(Exception e){
            log(e.toString()+"|"+getStackTraceString(e));
            throw e;
        }
    }

    public static void main(String [] args) throws Exception{
        UpgradeBase up = new Upgrade2300_2();
        up.execute();
    }

    private void addEntryForICEJaasPolicy(String jaasPolicyPath)  throws Exception {
        copy(jaasPolicyPath, jaasPolicyPath + ".bak.2300");

        JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(jaasPolicyPath);

        String groupEntry = jaasPolicy.getGroupEntry("users");
        String lineSeparator = System.getProperty ("line.separator");
        // split drops trailing empty strings, so the last element is the closing line; all three
        // groups must already exist, since a null entry fails here and upgradeStep then logs and
        // rethrows the error.
        String [] array =groupEntry.split(lineSeparator);
        String temp = array[array.length-1];
        String sfinal = "";
        // Example: [grant {, perm A;, };] becomes grant {, perm A;, the three new permission
        // lines, };.
        for(int i=0;i<array.length-1;i++){
            sfinal += array[i] + lineSeparator;
        }
        sfinal += "	permission java.security.SecurityPermission \"getPolicy\";" + lineSeparator;
        sfinal += "	permission java.util.PropertyPermission \"file.encoding\", \"read\";" + lineSeparator;
        sfinal += "	permission java.lang.RuntimePermission \"getProtectionDomain\";" + lineSeparator;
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
        sfinal += "	permission java.security.SecurityPermission \"getPolicy\";" + lineSeparator;
        sfinal += "	permission java.util.PropertyPermission \"file.encoding\", \"read\";" + lineSeparator;
        sfinal += "	permission java.lang.RuntimePermission \"getProtectionDomain\";" + lineSeparator;
        sfinal += temp;
        jaasPolicy.updateGroupInJaasPolicy("guests", sfinal, false);
        jaasPolicy.save();


        groupEntry = jaasPolicy.getGroupEntry("control");
        array =groupEntry.split(lineSeparator);
        temp = array[array.length-1];
        sfinal = "";
        for(int i=0;i<array.length-1;i++){
            sfinal += array[i] + lineSeparator;
        }

        sfinal += "	permission java.security.SecurityPermission \"getPolicy\";" + lineSeparator;
        sfinal += "	permission java.util.PropertyPermission \"file.encoding\", \"read\";" + lineSeparator;
        sfinal += "	permission java.lang.RuntimePermission \"getProtectionDomain\";" + lineSeparator;
        sfinal+= temp;
        jaasPolicy.updateGroupInJaasPolicy("control", sfinal, false);
        jaasPolicy.save();
    }
}
