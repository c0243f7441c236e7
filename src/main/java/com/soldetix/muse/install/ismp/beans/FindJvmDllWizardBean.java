/*
 * Searches the running JVM's java.home/bin, and two directory levels below it, for jvm.dll and
 * records its absolute path. A copy not in a directory named classic is preferred over one that
 * is. The search runs on the first execute only, and the path stays empty if nothing is found.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

import java.io.File;
import java.util.Hashtable;

public class FindJvmDllWizardBean extends WizardBean {

	private String jvmDllFilePath = "";

	/**
	 * Level 0 is bin itself, so levels 0, 1 and 2 are scanned and a call at level 3 returns at
	 * once.
	 */
	public static final int MAX_RECURSIVE_SEARCHING_LEVEL = 3;

	boolean executedExecuteFunction = false;

	public void execute(WizardBeanEvent event) {
		if (executedExecuteFunction == true) {
			return;
		}
		executedExecuteFunction = true;
		try {
			String javaHome = System.getProperty("java.home");
			File file = null;
			Hashtable hashtable = new Hashtable();
			findJvmDll(new File(javaHome, "bin"), 0, hashtable);
			file = (File) hashtable.get("jvmDllFile");
			if (file == null) {
				file = (File) hashtable.get("classicJvmDllFile");
			}
			if (file != null) {
				jvmDllFilePath = file.getAbsolutePath();
			}
		}
		catch (Exception e) {
			Util.processException(getServices(), this, e, "err");
		}
	}

	/**
	 * The Hashtable carries results across the recursion. Once "jvmDllFile" is set, the search
	 * stops; a "classicJvmDllFile" is kept, with a later one overwriting it, and scanning goes on.
	 * For example, bin/client/jvm.dll ends the search, while bin/classic/jvm.dll alone leaves only
	 * the fallback.
	 */
	private void findJvmDll(File directoryFile, int level, Hashtable hashtable) {
		if (hashtable.get("jvmDllFile") != null) {
			return;
		}
		if (level >= MAX_RECURSIVE_SEARCHING_LEVEL) {
			return;
		}

		boolean found = false;

		File files[] = directoryFile.listFiles();
		// listFiles returns null for a non-directory or on an I/O error, which ends this branch
		// quietly.
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length && found == false; i++) {
			File currentFile = files[i];
			if (currentFile.isDirectory()
					&& !currentFile.getName().equals(".")
					&& !currentFile.getName().equals("..")) {
				findJvmDll(currentFile, level + 1, hashtable);
				if (hashtable.get("jvmDllFile") != null) {
					found = true;
				}
			}
			else {
				if (currentFile.isFile()
						&& currentFile.getName().equalsIgnoreCase("jvm.dll")) {
					if (currentFile.getParentFile().getName().equalsIgnoreCase(
							"classic")) {
						hashtable.put("classicJvmDllFile", currentFile);
					}
					else {
						hashtable.put("jvmDllFile", currentFile);
						found = true;
					}
				}
			}
		}
	}

	public String getJvmDllFilePath() {
		return jvmDllFilePath;
	}

}
