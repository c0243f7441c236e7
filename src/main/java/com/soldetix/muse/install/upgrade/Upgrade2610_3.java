/*
 * Rewrites proxy/jaas.config under muse_home so that the first ' required ' on each line reads '
 * requisite ', after copying the original to jaas.config.bak. The whole result is built in memory
 * and then written over the same path, with every line ending in a single newline.
 */
package com.soldetix.muse.install.upgrade;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 *	Update jaas.config in proxy dir:
 *  for every line, replace " required " with " requisite "
 */
public class Upgrade2610_3 extends UpgradeBase {
	
	public void upgradeStep() throws Exception {
		try {
			String jaasConfigPath = muse_home + "/proxy/jaas.config";
			UpgradeBase.copy(jaasConfigPath, jaasConfigPath + ".bak");
			BufferedReader in;
			String s2, s;
			try {
				in = new BufferedReader(new FileReader(jaasConfigPath));
				s = s2 = "";
			} catch (Exception e) {
				// A failure to open the file is replaced by an exception with a fixed message,
				// which the outer catch logs and rethrows.
				throw new Exception("nu gasesc un fisier");
			}
			while ((s = in.readLine())!= null) {
				// Only the first match on each line changes, and both surrounding spaces must be
				// present, so 'x required y' becomes 'x requisite y' while a line ending in
				// 'required;' is kept as it is.
				int index = s.indexOf(" required ");
				if (index > -1) {
					s2 += s.substring(0, index)+" requisite "+s.substring(index + " required ".length())+"\n";
				} else {
					s2 += s+"\n";
				}
			}
			in.close();

			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(jaasConfigPath)));
			out.write(s2);
			out.close();
		}
		catch (Exception e) {
			log(e.toString() + "|" + getStackTraceString(e));
			throw e;
		}
	}
	
	public static void main(String[] args) throws Exception {
		try {
			UpgradeBase up = new Upgrade2610_3();
			up.execute();
		}
		catch (Exception e) {
			log(e.toString() + "|" + getStackTraceString(e));
			throw e;
		}
	}
}
