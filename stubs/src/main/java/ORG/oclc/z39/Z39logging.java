// Stand-in for ORG.oclc.z39.Z39logging of the OCLC Z39.50 client library (not on any registry):
// the library-wide trace level; level 0 is silent, higher levels print APDUs to System.err.
package ORG.oclc.z39;

public class Z39logging {
	private static volatile int level = 0;

	public static void setLevel(int newLevel) {
		level = newLevel;
	}

	public static int getLevel() {
		return level;
	}

	public static void log(int atLevel, String msg) {
		if(level >= atLevel && atLevel > 0)
			System.err.println("Z39.50: " + msg);
	}
}
