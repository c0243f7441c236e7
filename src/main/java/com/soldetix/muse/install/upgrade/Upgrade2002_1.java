/*
 * Upgrade step that removes the setHostnameVerifier SSLPermission line from the users group and
 * then from the guests group of use/ice/jaas.policy under the MUSE home. Each group is handled in
 * its own block: load the policy, split the group entry on the platform line separator, drop
 * matching lines, write the entry back and save. The guests block reloads the file, so it already
 * sees the saved users change. Errors are logged with their stack trace and rethrown, and main
 * runs the step through the inherited execute.
 */
package com.soldetix.muse.install.upgrade;

import com.soldetix.muse.install.configurations.documents.JaasPolicyDocument;

import org.apache.regexp.RE;

/**
 * 	remove - <permission com.sun.net.ssl.SSLPermission "setHostnameVerifier";
 * 	from the users and guests groups of jaas.policy
 * 
 * */
public class Upgrade2002_1 extends UpgradeBase {

	/* the DOCUMENTS that should be changed */
	private String jaasPolicyLocation = "/use/ice/jaas.policy";
	private String jaasPolicyFile = "";
	
	/* main method - overwrite of the upgradeStep() method */
	public void upgradeStep() throws Exception {

		jaasPolicyFile = muse_home + "/use/ice/jaas.policy";

		try {
			
			/*
			 * remove - <permission com.sun.net.ssl.SSLPermission
			 * "setHostnameVerifier";
			 */

			JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(jaasPolicyFile);
			String groupEntry = jaasPolicy.getGroupEntry("users");

			RE matchCurrentIdRE;

			String lineSeparator = System.getProperty("line.separator");
			// If the entry holds no platform separator, the array has one element, the loop does
			// nothing, and the entry is written back unchanged.
			String[] array = groupEntry.split(lineSeparator);

			// The last line is set aside and appended unchanged after the loop, so it is never
			// tested; for lines A, P, Z where P matches, the result is A, separator, Z.
			String temp = array[array.length - 1];

			matchCurrentIdRE = new RE("permission\\s+com\\.sun\\.net\\.ssl\\.SSLPermission\\s+\"setHostnameVerifier\";");
			matchCurrentIdRE.setMatchFlags(RE.MATCH_MULTILINE | RE.MATCH_CASEINDEPENDENT);
			
			String sfinal = "";

			for (int i = 0; i < array.length - 1; i++) {

				if (!matchCurrentIdRE.match(array[i])) {
					sfinal += array[i] + lineSeparator;
				} else
					System.out.println("DEBUG MESSAGE: permision removed");
			}

			sfinal += temp;

			jaasPolicy.updateGroupInJaasPolicy("users", sfinal, false);

			jaasPolicy.save();

		} catch (Exception e) {
			log(e.toString() + '|' + getStackTraceString(e));
			throw e;
		}
		
		try {						
			
			JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(jaasPolicyFile);
			String groupEntry = jaasPolicy.getGroupEntry("guests");

			RE matchCurrentIdRE;

			String lineSeparator = System.getProperty("line.separator");
			String[] array = groupEntry.split(lineSeparator);

			String temp = array[array.length - 1];

			matchCurrentIdRE = new RE("permission\\s+com\\.sun\\.net\\.ssl\\.SSLPermission\\s+\"setHostnameVerifier\";");
			matchCurrentIdRE.setMatchFlags(RE.MATCH_MULTILINE | RE.MATCH_CASEINDEPENDENT);
			
			String sfinal = "";

			for (int i = 0; i < array.length - 1; i++) {

				if (!matchCurrentIdRE.match(array[i])) {
					sfinal += array[i] + lineSeparator;
				} else
					System.out.println("DEBUG MESSAGE: permision removed");
			}

			sfinal += temp;

			jaasPolicy.updateGroupInJaasPolicy("guests", sfinal, false);

			jaasPolicy.save();
			
		} catch (Exception e) {
			log(e.toString() + '|' + getStackTraceString(e));
			throw e;
		}
	}

	public static void main(String args[]) throws Exception {
		UpgradeBase up = new Upgrade2002_1();
		up.execute();
	}

	/**
	 * @return the jaasPolicyFile
	 */
	public String getJaasPolicyFile() {
		return jaasPolicyFile;
	}

}
