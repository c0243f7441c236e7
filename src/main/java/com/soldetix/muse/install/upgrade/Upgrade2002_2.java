/*
 * Upgrade step that adds four permission lines to the users group and then to the guests group of
 * use/ice/jaas.policy under the MUSE home. Each group entry is split on the platform line
 * separator, the new lines are inserted just before its last line, and the entry is written back
 * and the file saved. The guests block reloads the file it has just saved. Errors are logged with
 * their stack trace and rethrown, and main runs the step through the inherited execute.
 */
package com.soldetix.muse.install.upgrade;

import com.soldetix.muse.install.configurations.documents.JaasPolicyDocument;

/**
 * 
 * 	add in jaas.policy -
 * 
 *	   <b>Within the <i>users</i> and <i>guests</i>
 *         Group constructs: </b><br/>
 *         <code>
 *       permission java.util.PropertyPermission "os.name", "read"; <br/>
 *       permission javax.net.ssl.SSLPermission "setHostnameVerifier";<br/>
 *       permission java.util.PropertyPermission "javax.net.ssl.trustStore", "read";<br/>
 *       permission java.io.FilePermission "${MODULES_HOME}${/}jssecacerts", "read";
 *       </code>
 * 
 * */
public class Upgrade2002_2 extends UpgradeBase {

	/* main method - overwrite of the upgradeStep() method */
	public void upgradeStep() throws Exception {

		try {
			
			JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(muse_home + "/use/ice/jaas.policy");			
			String groupEntry = jaasPolicy.getGroupEntry("users");

			String lineSeparator = System.getProperty("line.separator");
			String[] array = groupEntry.split(lineSeparator);

			// Every line except the last is copied first, so the additions land before it; an
			// entry of lines A, B, Z becomes A, B, the four permissions, Z.
			String temp = array[array.length - 1];

			String sfinal = "";

			for (int i = 0; i < array.length - 1; i++) {

				sfinal += array[i] + lineSeparator;
			}	

			/*write the necessary add*/
			sfinal += "	permission java.util.PropertyPermission \"os.name\", \"read\";" + lineSeparator;
			// Each added line starts with a tab and ends with the platform separator.
			sfinal += "	permission javax.net.ssl.SSLPermission \"setHostnameVerifier\";" + lineSeparator;
			sfinal += "	permission java.util.PropertyPermission \"javax.net.ssl.trustStore\", \"read\";" + lineSeparator;
			sfinal += "	permission java.io.FilePermission \"${MODULES_HOME}${/}jssecacerts\", \"read\";" + lineSeparator;

			sfinal += temp;

			// Nothing checks whether the lines are already present, so every run inserts another
			// copy of all four.
			jaasPolicy.updateGroupInJaasPolicy("users", sfinal, false);

			jaasPolicy.save();

		} catch (Exception e) {
			log(e.toString() + '|' + getStackTraceString(e));
			throw e;
		}
		
		/*guests*/
		try {			
			
			JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(muse_home + "/use/ice/jaas.policy");			
			String groupEntry = jaasPolicy.getGroupEntry("guests");

			String lineSeparator = System.getProperty("line.separator");
			String[] array = groupEntry.split(lineSeparator);

			String temp = array[array.length - 1];

			String sfinal = "";

			for (int i = 0; i < array.length - 1; i++) {

				sfinal += array[i] + lineSeparator;
			}	

			/*write the necessary add*/
			sfinal += "	permission java.util.PropertyPermission \"os.name\", \"read\";" + lineSeparator;
			sfinal += "	permission javax.net.ssl.SSLPermission \"setHostnameVerifier\";" + lineSeparator;
			sfinal += "	permission java.util.PropertyPermission \"javax.net.ssl.trustStore\", \"read\";" + lineSeparator;
			sfinal += "	permission java.io.FilePermission \"${MODULES_HOME}${/}jssecacerts\", \"read\";" + lineSeparator;

			sfinal += temp;

			jaasPolicy.updateGroupInJaasPolicy("guests", sfinal, false);

			jaasPolicy.save();

		} catch (Exception e) {
			log(e.toString() + '|' + getStackTraceString(e));
			throw e;
		}
	}

	public static void main(String args[]) throws Exception {
		UpgradeBase up = new Upgrade2002_2();
		up.execute();
	}

}
