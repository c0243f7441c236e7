/*
 * Upgrade step that switches the designer session class in admin/Users.properties under the MUSE
 * home from FreemarkerAdminSession to FreemarkerAdminIBSession. The whole file is read into memory
 * line by line and the matching line is rewritten. The file is overwritten only after the reader
 * is closed, and main runs the step through the inherited execute.
 */
package com.soldetix.muse.install.upgrade;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 *  change FreemarkerAdminSession to FreemarkerAdminIBSession for the
 *  designer users in Users.properties.
 * 
 * */
public class Upgrade2104_1 extends UpgradeBase {

	/* the DOCUMENTS that should be changed */
	private String usersPropertiesFile = "/admin/Users.properties";
	private String usersPropertiesLocation = "";
	
	/* main method - overwrite of the upgradeStep() method */
	public void upgradeStep() throws Exception {
		usersPropertiesLocation = muse_home + usersPropertiesFile;

		//change session
		BufferedReader reader;
		String line;
		String content;
		try {
			reader = new BufferedReader(new FileReader(usersPropertiesLocation));
			line = "";
			content = "";
		} catch (Exception e) {
			// Any failure opening the file is replaced by this fixed message, and the original
			// exception is not kept.
			throw new Exception("nu gasesc un fisier");
		}
		String newSession = "designer.class=com.soldetix.muse.admin.FreemarkerAdminIBSession";
		String oldSession = "designer.class=com.soldetix.muse.admin.FreemarkerAdminSession";

		int index;
		while((line=reader.readLine())!=null){
			// From the match onward the line is replaced by the new setting, so any trailing text
			// is dropped. A line already holding FreemarkerAdminIBSession lacks the old string, so
			// a rerun leaves it alone. Every line is rejoined with \n.
			if((index = line.indexOf(oldSession)) > -1){
				content += line.substring(0,index) + newSession + "\n";
				System.out.println("DEBUG MESSAGE: session for designer users replaced.");
			} else {
				content+=line + "\n";
			}
		}
		reader.close();

		//rewrite
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(usersPropertiesLocation)));
		out.write(content);
		out.close();
	}

	public static void main(String args[]) throws Exception {
		Upgrade2104_1 up = new Upgrade2104_1();
		up.execute();
	}

	/**
	 * @return the usersPropertiesLocation
	 */
	public String getUsersPropertiesLocation() {
		return usersPropertiesLocation;
	}

}
