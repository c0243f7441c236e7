package com.soldetix.muse.install.configurations.documents;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.util.FileUtils;

import java.io.File;
import java.io.RandomAccessFile;

import org.apache.regexp.RE;

public class UsersPropertiesDocument extends MuseUsersDocument {

	final static int CLASS_TYPE = 0;
	final static int DOCUMENT_ROOT = 1;
	final static int STYLESHEETS = 2;
	final static int NAVIGATION_MANAGER_MODE = 3;
	final static int DOCUMENT_ROOT_LOCALE = 4;
    final static int PROPERTIES = 5;

	/**
	 * The order must match the index constants above, because getUserEntry joins result i with
	 * entryStarters[i]. For example, index 3 gives "user.navigationManagerMode=value".
	 */
	final static String[] entryStarters = { ".class=", ".documentRoot=",
			".stylesheets=", ".navigationManagerMode=", ".documentRootLocale=", ".properties="};

	public UsersPropertiesDocument(String docPath) {
		super(docPath);
	}

	/**
	 * Builds the entry of the given user from its properties in the file and caches it.
	 * Returns null if the user has no properties in the file.
	 */
	@Override
	public String getUserEntry(String userID) throws Exception {
		// Each index of the array from readFileUsersProperties is paired with the entryStarters
		// element at the same index, so both must keep the order of the index constants.
		StringBuffer sb = new StringBuffer();
		String[] entries = readFileUsersProperties(userID);
		int count = entries.length;
		for (int i=0; i < count; i++) {
			// Keep the same user name format as in the Uses.properties file and append all
			// its entries in the returned string.
			if (entries[i] != null && entries[i].length() > 0) {
				sb.append(userID);
				sb.append(entryStarters[i]);
				sb.append(entries[i]);
				sb.append(Util.LINE_SEPARATOR);
			}
		}
		// An empty buffer means none of the six properties had a value, so nothing is cached and
		// null tells the caller that the user has no entry.
		if (sb.length() > 0) {
			String userEntry = sb.toString();
			userEntries.put(userID, userEntry);
			return userEntry;
		}
		else return null;
	}

	@Override
	public void setUserEntries(String[] userIdsAndEntries, boolean overwrite) throws Exception {
		// For the users which entries should be updated, first delete them from the file.
		if (overwrite) {
			// The array holds ID/entry pairs, so the user count is half its length. For example, 4
			// elements give 2 users, taken from indexes 0 and 2.
			String[] users = new String[userIdsAndEntries.length/2];
			for (int i=users.length-1; i >= 0; i--) {
				users[i] = userIdsAndEntries[2*i];
			}
			deleteUserEntries(users);
		}

		/**
		 * The array holds pairs of user ID and user entry. A user entry is appended to the file
		 * unless the entries are not overwritten and the user already has an entry in the file.
		 */
		for (int i=0; i < userIdsAndEntries.length; i+=2) {
			String userID = userIdsAndEntries[i];
			String userEntry = userIdsAndEntries[i+1];

			String existingUserEntry = null;
			// With overwrite the old lines were already deleted above, so the lookup is skipped
			// and the entry is always appended.
			if (!overwrite) existingUserEntry = getUserEntry(userID);

			if (existingUserEntry == null) {
				File usersFile = new File(docPath);
				if (!usersFile.exists()) {
					throw new Exception("The file " + docPath + " does not exist.");
				}
				RandomAccessFile writer = new RandomAccessFile(docPath, "rw");
				writer.seek(writer.length());
				// The separator keeps the new entry off the last line of the file, which may not
				// end with a line break.
				writer.writeBytes(Util.LINE_SEPARATOR);
				writer.writeBytes(userEntry); // all properties of the user are in a single string.
				writer.close();
			}
		}
	}

	/**
	 * Delete the given users from the file.
	 *
	 * @param userIDs String[]
	 * @throws Exception
	 */
	@Override
	public void deleteUserEntries(String[] userIDs) throws Exception {
		File usersFile = new File(docPath);
		if (!usersFile.exists()) {
			throw new Exception("The file \"Users.properties\" does not exist.");
		}

		String tempFileName = FileUtils.createTempFile();
		File tempFile = new File(tempFileName);
		RandomAccessFile usersReader = new RandomAccessFile(usersFile, "r");
		RandomAccessFile tempWriter = new RandomAccessFile(tempFile, "rw");

		String currentLine = "";
		int noOfProperties = 6;
		// Patterns are stored in blocks of six per user. User i's pattern for property k sits at i
		// * 6 + k, and k follows the index constants.
		RE[] patterns = new RE[userIDs.length * noOfProperties];
		for (int i = 0; i < userIDs.length; i++){
			String userID = userIDs[i];
			RE classPattern = new RE("^\\s*" + userID + "\\.class\\s*=\\s*(.*)$");
			RE documentRootPattern = new RE("^\\s*" + userID + "\\.documentRoot\\s*=\\s*(.*)$");
			RE documentRootLocalePattern = new RE("^\\s*" + userID + "\\.documentRootLocale\\s*=\\s*(.*)$");
			RE stylesheetsPattern = new RE("^\\s*" + userID + "\\.stylesheets\\s*=\\s*(.*)$");
			RE navigationManagerModePattern = new RE("^\\s*" + userID + "\\.navigationManagerMode\\s*=\\s*(.*)$");
            RE propertiesPattern = new RE("^\\s*" + userID + "\\.properties\\s*=\\s*(.*)$");
			patterns[i * noOfProperties] = classPattern;
			patterns[i * noOfProperties + 1] = documentRootPattern;
			patterns[i * noOfProperties + 2] = stylesheetsPattern;
			patterns[i * noOfProperties + 3] = navigationManagerModePattern;
			patterns[i * noOfProperties + 4] = documentRootLocalePattern;
            patterns[i * noOfProperties + 5] = propertiesPattern;
		}
		RE voidLinePattern = new RE("^\\s*$");
		// Consecutive blank lines are collapsed. A single separator is written only when the next
		// kept non-blank line arrives, so blank lines at the end of the file are dropped.
		boolean inVoidLine = false;

		while ((currentLine = usersReader.readLine()) != null) {
			boolean match = false;
			for (int i = patterns.length -1; i >= 0; i--) {
				if (patterns[i].match(currentLine)) {
					match = true;
					break;
				}
			}
			// The line to be deleted is simply skipped, without being added to the temp file.
			if (!match) {
				if (voidLinePattern.match(currentLine)) {
					inVoidLine = true;
					continue;
				}
				else if (inVoidLine) {
					tempWriter.writeBytes(Util.LINE_SEPARATOR);
					inVoidLine = false;
				}
				tempWriter.writeBytes(currentLine + Util.LINE_SEPARATOR);
			}
		}
		tempWriter.close();
		usersReader.close();

		// The original is replaced only after the temp file is fully written and closed.
		replaceFile(tempFile, usersFile);
	}

	//
	// Utility methods

	/**
	 * Read the property file and return the information as a six element array in this order: <br>
	 *  - the class property from the "Users.properties" file <br>
	 *  - the document root property from the "Users.properties" file <br>
	 *  - the stylesheets property from the "Users.properties" file <br>
     *  - the navigationManagerMode property from the "Users.properties" file <br>
	 *  - the documentRootLocale property from the "Users.properties" file <br>
	 *  - the properties property from the "Users.properties" file <br>
	 * If any of the properties was not found, the corresponding component will be an empty string (null values are not allowed)
	 * @param userID String
	 * @return String[]
	 * @throws Exception
	 */
	public String[] readFileUsersProperties(String userID) throws Exception {
		// Properties that are not found stay as empty strings, so callers can test with equals("")
		// or length() without a null check.
		String[] results = { "", "", "" ,"", "", ""};

		File usersFile = new File(docPath);
		if (!usersFile.exists()) {
			throw new Exception("The file \"Users.properties\" does not exist.");
		}

		RandomAccessFile usersReader = new RandomAccessFile(docPath, "r");
		String currentLine = "";
		RE classPattern = new RE("^\\s*" + userID + "\\.class\\s*=\\s*(.*)$");
		RE documentRootPattern = new RE("^\\s*" + userID + "\\.documentRoot\\s*=\\s*(.*)$");
		RE documentRootLocalePattern = new RE("^\\s*" + userID + "\\.documentRootLocale\\s*=\\s*(.*)$");
		RE stylesheetsPattern = new RE("^\\s*" + userID + "\\.stylesheets\\s*=\\s*(.*)$");
		RE navigationManagerModePattern = new RE("^\\s*" + userID + "\\.navigationManagerMode\\s*=\\s*(.*)$");
        RE propertiesPattern = new RE("^\\s*" + userID + "\\.properties\\s*=\\s*(.*)$");
		int noOfProperties = 6;
		int matchedCount = 0;
		// When a property appears more than once, a later line overwrites the earlier value.
		// Reading stops once six matches are counted, so a duplicate can stop the scan before
		// every property is found.
		while ((currentLine = usersReader.readLine()) != null) {
			if (classPattern.match(currentLine)){
				results[CLASS_TYPE] = classPattern.getParen(1);
				matchedCount++;
			}
			if (documentRootPattern.match(currentLine)) {
				results[DOCUMENT_ROOT] = documentRootPattern.getParen(1);
				matchedCount++;
			}
			if (documentRootLocalePattern.match(currentLine)) {
				results[DOCUMENT_ROOT_LOCALE] = documentRootLocalePattern.getParen(1);
				matchedCount++;
			}
			if (stylesheetsPattern.match(currentLine)) {
				results[STYLESHEETS] = stylesheetsPattern.getParen(1);
				matchedCount++;
			}
			if (navigationManagerModePattern.match(currentLine)) {
				results[NAVIGATION_MANAGER_MODE] = navigationManagerModePattern.getParen(1);
				matchedCount++;
			}
            if (propertiesPattern.match(currentLine)) {
                results[PROPERTIES] = propertiesPattern.getParen(1);
                matchedCount++;
            }
			// The count is of matched lines, not of distinct properties.
			if (matchedCount == noOfProperties) break;
		}

		usersReader.close();
		return results;
	}

	/**
	 * Appends to the file the user entry with the given `userID` and `userProperties`
	 * @param userID String, the user name
	 * @param userProperties String[], a six element array in the order returned by readFileUsersProperties.
	 *        The navigation manager mode and properties lines are written only when not empty.
	 * @throws Exception
	 */
	public void appendUserInUsersProperties(String userID, String[] userProperties) throws Exception {
		File usersFile = new File(docPath);
		if (!usersFile.exists()) {
			throw new Exception("The file \"Users.properties\" does not exist.");
		}

		RandomAccessFile writer = new RandomAccessFile(docPath, "rw");
		writer.seek(writer.length());
		String data = "";
		// The two leading separators leave a blank line between the previous content and this
		// user's block. No separator is written after the last line.
		data += Util.LINE_SEPARATOR + Util.LINE_SEPARATOR + userID + ".class=" + userProperties[CLASS_TYPE];
		data += Util.LINE_SEPARATOR + userID + ".documentRoot=" + userProperties[DOCUMENT_ROOT];
		data += Util.LINE_SEPARATOR + userID + ".documentRootLocale=" + userProperties[DOCUMENT_ROOT_LOCALE];
		data += Util.LINE_SEPARATOR + userID + ".stylesheets=" + userProperties[STYLESHEETS];
		// An empty mode or properties value is left out instead of being written as "key=".
		if (!userProperties[NAVIGATION_MANAGER_MODE].equals("")) {
			data += Util.LINE_SEPARATOR + userID + ".navigationManagerMode=" + userProperties[NAVIGATION_MANAGER_MODE];
		}
        if (!userProperties[PROPERTIES].equals("")) {
            data += Util.LINE_SEPARATOR + userID + ".properties=" + userProperties[PROPERTIES];
        }
		writer.writeBytes(data);
		writer.close();

	}

	/**
	 * Modifies the information for the given `oldUserID` in the "Users.properties" file. The `newUserID`
	 * and the `userProperties` string array are used for this update.
	 * @param oldUserID String, the old user name
	 * @param newUserID String, the new user name
	 * @param userProperties String[], a six element array in the order returned by readFileUsersProperties.
	 * @param addIfNotExists boolean, should be true if the entry for the user does not exist and needs to be added.
	 * @throws Exception
	 */
	public void updateUserInUsersProperties(String oldUserID, String newUserID, String[] userProperties, boolean addIfNotExists) throws Exception {
		File usersFile = new File(docPath);
		if (!usersFile.exists()) {
			//Users.properties document does not exist
			if (addIfNotExists) {
				usersFile.createNewFile();
				appendUserInUsersProperties(newUserID, userProperties);
			}
			return;
		}

		// The file is rewritten through a temp file and then swapped in, as in deleteUserEntries.
		String tempFileName = FileUtils.createTempFile();
		File tempFile = new File(tempFileName);
		RandomAccessFile usersReader = new RandomAccessFile(usersFile, "r");
		RandomAccessFile tempWriter = new RandomAccessFile(tempFile, "rw");

		String currentLine = "";
		RE classPattern = new RE("^\\s*"+oldUserID+"\\.class\\s*=\\s*(.*)$");
		RE documentRootPattern = new RE("^\\s*"+oldUserID+"\\.documentRoot\\s*=\\s*(.*)$");
		RE documentRootLocalePattern = new RE("^\\s*"+oldUserID+"\\.documentRootLocale\\s*=\\s*(.*)$");
		RE stylesheetsPattern = new RE("^\\s*"+oldUserID+"\\.stylesheets\\s*=\\s*(.*)$");
		RE navigationManagerModePattern = new RE("^\\s*"+oldUserID+"\\.navigationManagerMode\\s*=\\s*(.*)$");
        RE propertiesPattern = new RE("^\\s*"+ oldUserID +"\\.properties\\s*=\\s*(.*)$");
		RE voidLinePattern = new RE("^\\s*$");
		boolean inVoidLine = false;
		// Only the first line of each property is replaced with the new ID and value. A later
		// duplicate fails its guarded branch and is copied unchanged by the else branch, unless it
		// is a blank line.
		boolean classMatched = false;
		boolean documentRootMatched = false;
		boolean documentRootLocaleMatched = false;
		boolean stylesheetsMatched = false;
		boolean navigationManagerModeMatched = false;
        boolean propertiesMatched = false;
		while ((currentLine = usersReader.readLine()) != null) {
			if (!classMatched && classPattern.match(currentLine)){
				tempWriter.writeBytes(newUserID + ".class=" + userProperties[CLASS_TYPE] + Util.LINE_SEPARATOR);
				classMatched = true;
			} else if (!documentRootMatched && documentRootPattern.match(currentLine)) {
				tempWriter.writeBytes(newUserID + ".documentRoot=" + userProperties[DOCUMENT_ROOT] + Util.LINE_SEPARATOR);
				documentRootMatched = true;
			} else if (!documentRootLocaleMatched && documentRootLocalePattern.match(currentLine)) {
				tempWriter.writeBytes(newUserID + ".documentRootLocale=" + userProperties[DOCUMENT_ROOT_LOCALE] + Util.LINE_SEPARATOR);
				documentRootLocaleMatched = true;
			} else if (!stylesheetsMatched && stylesheetsPattern.match(currentLine)) {
				tempWriter.writeBytes(newUserID + ".stylesheets=" + userProperties[STYLESHEETS] + Util.LINE_SEPARATOR);
				stylesheetsMatched = true;
			} else if (!navigationManagerModeMatched && navigationManagerModePattern.match(currentLine)) {
				tempWriter.writeBytes(newUserID + ".navigationManagerMode=" + userProperties[NAVIGATION_MANAGER_MODE] + Util.LINE_SEPARATOR);
				navigationManagerModeMatched = true;
            } else if (!propertiesMatched && propertiesPattern.match(currentLine)) {
                tempWriter.writeBytes(newUserID + ".properties=" + userProperties[PROPERTIES] + Util.LINE_SEPARATOR);
                propertiesMatched = true;
			} else if (voidLinePattern.match(currentLine)) {
				inVoidLine = true;
			}
			else {
				if (inVoidLine) {
					tempWriter.writeBytes(Util.LINE_SEPARATOR);
					inVoidLine = false;
				}
				tempWriter.writeBytes(currentLine + Util.LINE_SEPARATOR);
			}
		}
		// if the information corresponding to the user could not be found in the file it is added to its end
		if (addIfNotExists){
            if (!classMatched || !documentRootMatched || !stylesheetsMatched || !navigationManagerModeMatched || !propertiesMatched) tempWriter.writeBytes(Util.LINE_SEPARATOR);
			if (!classMatched) tempWriter.writeBytes(newUserID + ".class=" + userProperties[CLASS_TYPE] + Util.LINE_SEPARATOR);
			if (!documentRootMatched) tempWriter.writeBytes(newUserID + ".documentRoot=" + userProperties[DOCUMENT_ROOT] + Util.LINE_SEPARATOR);
			if (!documentRootLocaleMatched) tempWriter.writeBytes(newUserID + ".documentRootLocale=" + userProperties[DOCUMENT_ROOT_LOCALE] + Util.LINE_SEPARATOR);
			if (!stylesheetsMatched) tempWriter.writeBytes(newUserID + ".stylesheets=" + userProperties[STYLESHEETS] + Util.LINE_SEPARATOR);
            if (!propertiesMatched) tempWriter.writeBytes(newUserID + ".properties=" + userProperties[PROPERTIES] + Util.LINE_SEPARATOR);
			if (!navigationManagerModeMatched) tempWriter.writeBytes(newUserID + ".navigationManagerMode=" + userProperties[NAVIGATION_MANAGER_MODE] + Util.LINE_SEPARATOR);
		}
		tempWriter.close();
		usersReader.close();
		// Until this point the original file is untouched, so an exception thrown earlier leaves
		// it as it was.
		replaceFile(tempFile, usersFile);
	}

	private static void replaceFile(File tempFile, File usersFile) throws Exception {
		if (usersFile.delete() && tempFile.renameTo(usersFile)) return;
		Util.copyFile(tempFile.getPath(), usersFile.getPath());
		tempFile.delete();
	}

	@Override
	public void loadUserEntry(String userID) throws Exception {
		String userEntry = getUserEntry(userID);
		// getUserEntry has already cached a non-null entry, so this put stores the same value
		// again.
		if (userEntry != null)	userEntries.put(userID, userEntry);
	}

	// Changes are written to the file directly by the other methods
	@Override
	public void save() {}

	@Override
	public boolean getDefaultOverwriteOption() {
		// false means setUserEntries keeps a user's existing entry and appends only for users that
		// have none.
		return false;
	}
}
