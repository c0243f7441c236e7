/*
 * Adds a grant record to a policy-style file at install and replace time. The file is the install
 * location followed by filePathAtInstall, read line by line through a read-write RandomAccessFile.
 * Lines from one starting with "grant" to one containing "};" form a record, and each record is
 * tested against a case-insensitive codeBase pattern built from userID. When no record matches,
 * grantData is written at the end of the file, with its first "<br>" turned into a line break and
 * a closing "};" added. Errors, including a missing file, are passed to Util.processException;
 * uninstall removes nothing.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.regexp.RE;

// appends grantData to the policy file unless a grant record for userID already exists
public class AddPermissionToUserFromPolicyFile extends ProductAction {

        /**
         * Install location, resolved again on every install call.
         */
        String muse_home = null;

        /**
         * Appended directly to the install location with no separator added, so it must start with
         * one.
         */
        private String filePathAtInstall = "";
	private String  userID = null;
	/**
	 * Text of the record to append; may use "<br>" to mark where the body line begins.
	 */
	private String  grantData = "";

        public void setFilePathAtInstall (String filePathAtInstall) {
        this.filePathAtInstall = filePathAtInstall;
        }

        public String getFilePathAtInstall () {
                return this.filePathAtInstall;
        }

        public void setUserID (String userID) {
                this.userID = userID;
        }

        public String getUserID () {
                return this.userID;
        }

	public void setGrantData (String grantData) {
                this.grantData = grantData;
        }

        public String getGrantData () {
                return this.grantData;
        }

	  /**
     * uninstall : this method is called when a component needs to be uninstalled
     * @param support ProductActionSupport
     */
    public void uninstall(ProductActionSupport support) throws ProductException {
        super.uninstall(support);
    }

    public void install(ProductActionSupport support) throws ProductException {

	 String pathTofile = "";
	  try {
           // A Throwable here is swallowed, and the existence check below then decides whether to
           // go on.
           muse_home = resolveString("$P(absoluteInstallLocation)");
	   pathTofile = muse_home + filePathAtInstall;
           } catch (Throwable t) {}

	  try {
	  File policyFile = new File(pathTofile);
	   if (!policyFile.exists()){
	          // Thrown only so the catch reports the missing file.
	          throw new FileNotFoundException("");
	  }

	  RandomAccessFile policyRandomAccessFile = new RandomAccessFile(pathTofile,"rw");

	  // A record ends on a line with "}" then ";", whitespace allowed around both.
	  RE finishRecordRE = new RE("\\s*\\}\\s*\\;");
	  // A record starts on a line whose first non-blank text is "grant".
	  RE startRecordRE = new RE("^\\s*grant");

	  //compare with the given entry
	  Vector recordLines = new Vector();
	  boolean startReading = false;
	  String currentLine = "";
	  String matchedRecords = null;

	  // find if a grant record for userID already exists in the policy file
	   while ( (currentLine = policyRandomAccessFile.readLine()) != null){
	     if (startRecordRE.match(currentLine)) startReading = true;          //start grouping lines in a record
	     if (startReading) recordLines.add(currentLine);                     // group lines
	     if (startReading && finishRecordRE.match(currentLine)) {            // record finished, check its codeBase
                   startReading = false;                                   //stop grouping lines in a record
		   StringBuffer stringLines = new StringBuffer(50);

                   // userID goes into the pattern as is, e.g. "center/tasks" matches a record
                   // starting grant codeBase "file:${MUSE_HOME}/center/tasks/-".
                   RE matchCurrentIdRE = new RE("grant\\s+codeBase\\s+\"file:\\$\\{MUSE_HOME\\}/"+userID);

                   matchCurrentIdRE.setMatchFlags(RE.MATCH_CASEINDEPENDENT | RE.MATCH_MULTILINE);

		   Enumeration enumeration = recordLines.elements();
		   while (enumeration.hasMoreElements()){
		    // Each line is prefixed with a separator, so the joined record starts with a line
		    // break.
		    stringLines.append(Util.LINE_SEPARATOR);

		    stringLines.append(enumeration.nextElement());
		   }


		   // Any match makes matchedRecords non-null, which is all that the check below uses.
		   if (matchCurrentIdRE.match(stringLines.toString())) matchedRecords = matchedRecords + Util.LINE_SEPARATOR +stringLines.toString();
                   // Cleared so the next record starts empty.
                   recordLines.clear();
              }
	  }

	  //if it couldn't be found a match
	  if (matchedRecords == null) {
	    if (grantData != null && grantData.length () > 0){
		int index = grantData.indexOf("<br>");
		// Only the first "<br>" is replaced, e.g. "grant ... {<br>permission X;" becomes the grant
		// line, a tab-indented permission line and "};"; without "<br>" no "};" is added.
		if (index != -1) grantData = grantData.substring(0,index) +Util.LINE_SEPARATOR+"\t\t"+grantData.substring(index+"<br>".length())+Util.LINE_SEPARATOR +"};";
              }
           // Moves to the end so the new record is appended rather than overwriting read text.
           policyRandomAccessFile.seek(policyRandomAccessFile.length());
           // writeBytes keeps only the low byte of each char, and the two separators leave a blank
           // line before the new record.
           policyRandomAccessFile.writeBytes(Util.LINE_SEPARATOR + Util.LINE_SEPARATOR+grantData);
	  }

	  policyRandomAccessFile.close();

        }
        catch (Exception e) {
          Util.processException(getServices(), this, e, "err");
        }

      // Runs whether or not the edit succeeded, since the catch does not rethrow.
      super.install(support);

    }

    public void replace(ProductAction oldAction, ProductActionSupport support) throws ProductException {
        super.replace(oldAction, support);
	// Re-running install appends only when no matching record is present, so a replace does not
	// duplicate an existing grant.
	install(support);
    }

    /**
     * Sets the fields directly and calls install with null support; the sample grantData already
     * ends in "};" and has no "<br>".
     */
    public static void main(String [] args) throws Exception {
     AddPermissionToUserFromPolicyFile test = new AddPermissionToUserFromPolicyFile();
     test.grantData = "grant codeBase \"file:${MUSE_HOME}/center/tasks/-\" {"+Util.LINE_SEPARATOR+"\t\tpermission java.security.AllPermission;"+Util.LINE_SEPARATOR+"};";
     test.userID = "center/tasks";
     test.install(null);
    }
}
