/*
 * Inserts a read permission for the org.apache.xmlrpc.TypeFactory system property into the users
 * and guests grant blocks of the jaas.policy under muse_home/use/ice, handling one block per try.
 * Each block is loaded through JaasPolicyDocument, split into lines and rebuilt with the new line
 * placed just before its last line. It is then written back with updateGroupInJaasPolicy and
 * saved. Any exception is logged with its stack trace and rethrown, so a failure on users stops
 * the guests step from running.
 */
package com.soldetix.muse.install.upgrade;

import com.soldetix.muse.install.configurations.documents.JaasPolicyDocument;

public class Upgrade2108_1 extends UpgradeBase {

    public void upgradeStep() throws Exception {
        try{
            JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(muse_home + "/use/ice/jaas.policy");
            String groupEntry = jaasPolicy.getGroupEntry("users");
            String lineSeparator = System.getProperty ("line.separator");
            // split drops trailing empty strings, so the last element is the block's closing line
            // even when the entry ends with a separator; a null entry throws here and goes to the
            // catch.
            String [] array =groupEntry.split(lineSeparator);
            // Example: for the lines [grant {, perm A;, };], temp keeps "};" and the last slot
            // becomes the new permission, so the loop plus temp yield grant {, perm A;, new
            // permission, };.
            String temp = array[array.length-1];
            array[array.length-1] = "\tpermission java.util.PropertyPermission \"org.apache.xmlrpc.TypeFactory\", \"read\";";
            String sfinal = "";
            for(int i=0;i<array.length;i++){
                sfinal += array[i] + lineSeparator;
            }
            sfinal += temp;
            jaasPolicy.updateGroupInJaasPolicy("users", sfinal, false);
            jaasPolicy.save();
        }catch(Exception e){
            log(e.toString()+"|"+getStackTraceString(e));
            throw e;
        }
        try{
            JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(muse_home + "/use/ice/jaas.policy");
            String groupEntry = jaasPolicy.getGroupEntry("guests");
            String lineSeparator = System.getProperty ("line.separator");
            String [] array =groupEntry.split(lineSeparator);
            String temp = array[array.length-1];
            array[array.length-1] = "\tpermission java.util.PropertyPermission \"org.apache.xmlrpc.TypeFactory\", \"read\";";
            String sfinal = "";
            for(int i=0;i<array.length;i++){
                sfinal += array[i] + lineSeparator;
            }
            sfinal += temp;
            jaasPolicy.updateGroupInJaasPolicy("guests", sfinal, false);
            jaasPolicy.save();
        }catch(Exception e){
            log(e.toString()+"|"+getStackTraceString(e));
            throw e;
        }
    }

    public static void main(String [] args) throws Exception{
        UpgradeBase up = new Upgrade2108_1();
        up.execute();
    }
}
