/*
 * Reads, appends, rewrites and deletes per-user entries in a Users.properties text file, where
 * each user has up to five "userID.key=value" lines (class, documentRoot, stylesheets,
 * documentRootLocale, properties). Lookups scan the file line by line with one regular expression
 * per key, and the captured value after "=" is stored in a slot picked by the index constants.
 * Deleting and updating copy the file line by line into a temporary file, dropping or rewriting
 * the user's lines and collapsing runs of blank lines, then put the copy in place of the original.
 * Appending writes straight to the end of the file, so save has nothing to do.
 */
package com.soldetix.muse.install.configurations.documents;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.util.FileUtils;

import java.io.File;
import java.io.RandomAccessFile;

import org.apache.regexp.RE;

/**
 * An instance of this class is used for configurations on "Users.properties" file.
 */
public class UsersPropertiesDocument extends MuseUsersDocument {
    /**
     * Slot indexes shared by the value arrays of readFileUsersProperties,
     * appendUserInUsersProperties and updateUserInUsersProperties, and by entryStarters; each
     * constant must equal the position of its key suffix in entryStarters.
     */
    static final int CLASS_TYPE = 0;
    static final int DOCUMENT_ROOT = 1;
    static final int STYLESHEETS = 2;
    static final int DOCUMENT_ROOT_LOCALE = 3;
    static final int PROPERTIES = 4;

    /**
     * Key suffixes, including the "=", in the same order as the index constants, so
     * entryStarters[i] is the text between the user ID and the value for slot i.
     */
    static final String [] entryStarters = { ".class=", ".documentRoot=", ".stylesheets=", ".documentRootLocale=", ".properties=" };

    public UsersPropertiesDocument(String docPath){
        super( docPath );
    }

    // template methods implementation
    public String getUserEntry(String userID) throws Exception {
        // Builds one "userID.key=value" line per non-empty slot. For example, user "guest" with
        // class "X" and nothing else gives "guest.class=X" plus Util.LINE_SEPARATOR. The result is
        // also cached in userEntries, and null means no key of the user was found.
        StringBuffer sb = new StringBuffer();
        // The returned array has six slots. Slot 5 is never filled, so it stays "" and the loop
        // skips it rather than reading a sixth entryStarters element.
        String [] entries = readFileUsersProperties( userID );
        int entriesNo = entries.length;
        
        for( int i = 0; i < entriesNo; i++ )
            if( entries[ i ] != null && entries[ i ].length() > 0 ){
                sb.append( userID );
                sb.append( entryStarters[ i ] );
                sb.append( entries[ i ] );
                sb.append( Util.LINE_SEPARATOR );
            }

        if( sb.length() > 0 ){
            String userEntry = sb.toString();
            userEntries.put( userID, userEntry );
            return userEntry;
        }
        return null;
    }


    /**
     * Calls getUserEntry, which already caches a found entry in userEntries. The put here repeats
     * that and adds nothing when the entry is null.
     */
    public void loadUserEntry(String userID) throws Exception {
        String userEntry = getUserEntry( userID );
        if( userEntry != null ) // the entry exists
            userEntries.put( userID, userEntry );
    }


    /**
     * A false value here means an entry that already exists in the file is kept when
     * setUserEntries is asked not to overwrite.
     */
    public boolean getDefaultOverwriteOption(){
        return false; // by default don't overwrite the entry
    }


    /**
     *  Nothing to save; changes are written directly to the file.
     */
    public void save(){
    }


    /**
     * userIDUserEntry alternates user IDs and full entry texts. With overwrite, all listed users
     * are first removed from the file, and each entry is then appended. Without it, an entry is
     * appended only when getUserEntry finds none of the user's keys.
     */
    public  void setUserEntries(String [] userIDUserEntry, boolean overwrite) throws Exception {
        if( overwrite ){
            // The even positions hold the IDs, so {"a", "a.class=X", "b", "b.class=Y"} gives users
            // {"a", "b"}.
            String [] users = new String [ userIDUserEntry.length / 2 ];
            for( int i = users.length - 1; i >= 0; i-- )
                users[ i ] = userIDUserEntry[ 2 * i ];
            deleteUserEntries( users );
        }

        for( int i = 0; i < userIDUserEntry.length; i += 2 ){
            String userID = userIDUserEntry[ i ];
            String userEntry = userIDUserEntry[ i + 1 ];
            String existingUserEntry = null;
            // In overwrite mode the old lines were already deleted, so existingUserEntry stays
            // null and every entry is appended.
            if( ! overwrite )
                existingUserEntry = getUserEntry( userID );

            if( existingUserEntry == null ){
                File usersFile = new File( docPath );
                if( ! usersFile.exists() )
                    throw new Exception( "The file " + docPath + " does not exist." );

                // The file is opened anew for each entry and the write begins at its current
                // length, so entries land in array order at the end of the file.
                RandomAccessFile writer = new RandomAccessFile( docPath, "rw" );
                writer.seek( writer.length() );
                // The separator is written before the entry text, so the appended text begins on
                // its own line even when the last line had no terminator.
                writer.writeBytes( Util.LINE_SEPARATOR ); // start a new line
                writer.writeBytes( userEntry );
                writer.close();
            }
        }
    }


    /**
     * Copies every line that does not match a key line of a listed user into a temporary file,
     * then swaps that file in through replaceFile. An empty userIDs array still rewrites the file,
     * with only its blank lines normalised.
     */
    public void deleteUserEntries(String [] userIDs) throws Exception {
        File usersFile = new File( docPath );
        if( ! usersFile.exists() )
            throw new Exception( "The file \"Users.properties\" does not exist." );

        String tempFileName = FileUtils.createTempFile();
        File tempFile = new File( tempFileName );
        RandomAccessFile usersReader = new RandomAccessFile( usersFile, "r" );
        RandomAccessFile tempWriter = new RandomAccessFile( tempFile, "rw" );

        String currentLine = "";

        int noOfProperties = 5;
        // Five patterns per user, laid out in index-constant order. A line is dropped if any
        // pattern matches it, so the order only matters for readability.
        RE [] res = new RE[ userIDs.length * noOfProperties ];
        for( int i = 0; i < userIDs.length; i++ ){
            String userID = userIDs[i];
            // Each pattern allows leading whitespace and whitespace around "=", and captures the
            // rest of the line as the value.
            RE classRe = new RE( "^\\s*" + userID + "\\.class\\s*=\\s*(.*)$" );
            RE documentRootRe = new RE("^\\s*" + userID + "\\.documentRoot\\s*=\\s*(.*)$");
            RE documentRootLocaleRe = new RE("^\\s*" + userID + "\\.documentRootLocale\\s*=\\s*(.*)$");
            RE stylesheetsRe = new RE( "^\\s*" + userID + "\\.stylesheets\\s*=\\s*(.*)$" );
            RE propertiesRe = new RE( "^\\s*" + userID + "\\.properties\\s*=\\s*(.*)$" );

            res[ i * noOfProperties ] = classRe;
            res[ i * noOfProperties + 1] = documentRootRe;
            res[ i * noOfProperties + 2] = stylesheetsRe;
            res[ i * noOfProperties + 3] = documentRootLocaleRe;
            res[ i * noOfProperties + 4] = propertiesRe;
        }

        RE emptyLineRe = new RE("^\\s*$");
        // Marks a pending run of blank lines. Any run, however long, is written back as a single
        // empty line, and only just before the next line that is kept. Blank lines at the end of
        // the file are therefore dropped, and a run is not reset by deleted lines. For example,
        // "a", "", "", "b" becomes "a", "", "b".
        boolean inVoidLine = false; // is true when the last line some "blank" characters

        // RandomAccessFile.readLine turns each byte into one character and strips the line
        // terminator. writeBytes writes only the low eight bits of each character.
        while( ( currentLine = usersReader.readLine() ) != null ){

            boolean match = false;
            for( int i = res.length - 1; i >= 0; i-- )
                if( res[ i ].match( currentLine ) ){
                    match = true;
                    break;
                }

            if( ! match ){
                // empty line
                if( emptyLineRe.match( currentLine ) ){
                    inVoidLine = true;
                    continue;
                }
                if( inVoidLine ){
                    tempWriter.writeBytes( Util.LINE_SEPARATOR );
                    inVoidLine = false;
                }

                tempWriter.writeBytes( currentLine + Util.LINE_SEPARATOR );
            }
        }
        tempWriter.close();
        usersReader.close();
        // Both streams are closed first, so the temporary file is complete before it replaces the
        // original.
        replaceFile( tempFile, usersFile );
    }


    /**
     * Returns in an array of entry properties of the "userID" user found if Users.properties.
     * 
     * @param userID - the name of the user
     * @return an array of entry properties
     * @throws Exception
     */
    public String[] readFileUsersProperties(String userID) throws Exception {
        // Slots that are never matched stay "" rather than null, which getUserEntry relies on when
        // it skips empty values.
        String[] result = { "", "", "", "", "", "" };
        File usersFile = new File(docPath);
        if (!usersFile.exists()) {
            throw new Exception("The file \"Users.properties\" does not exist.");
        }
        RandomAccessFile usersReader = new RandomAccessFile(docPath, "r");
        String currentLine = "";

        RE classRe = new RE("^\\s*" + userID + "\\.class\\s*=\\s*(.*)$");
        RE documentRootRe = new RE(
                "^\\s*" + userID + "\\.documentRoot\\s*=\\s*(.*)$");
        RE documentRootLocaleRe = new RE("^\\s*" + userID + "\\.documentRootLocale\\s*=\\s*(.*)$");
        RE stylesheetsRe = new RE(
                "^\\s*" + userID + "\\.stylesheets\\s*=\\s*(.*)$");
        RE propertiesRe = new RE(
                "^\\s*" + userID + "\\.properties\\s*=\\s*(.*)$");

        // The scan stops once six matches have been counted, or at end of file. If a key appears
        // more than once before that, the later line's value overwrites the earlier one.
        int noOfProperties = 6;
        int matchedCount = 0;

        while ((currentLine = usersReader.readLine()) != null) {
            // The checks are separate if statements, so one line may be tested against every
            // pattern. The key texts differ after "documentRoot", so the documentRoot pattern does
            // not match a documentRootLocale line, because "Locale" is not whitespace or "=".
            if (classRe.match(currentLine)) {
                result[CLASS_TYPE] = classRe.getParen(1);
                matchedCount++;
            }
            if (documentRootRe.match(currentLine)) {
                result[DOCUMENT_ROOT] = documentRootRe.getParen(1);
                matchedCount++;
            }
            if (documentRootLocaleRe.match(currentLine)) {
                result[DOCUMENT_ROOT_LOCALE] = documentRootLocaleRe.getParen(1);
                matchedCount++;
            }
            if (stylesheetsRe.match(currentLine)) {
                result[STYLESHEETS] = stylesheetsRe.getParen(1);
                matchedCount++;
            }
            if (propertiesRe.match(currentLine)) {
                result[PROPERTIES] = propertiesRe.getParen(1);
                matchedCount++;
            }
            if (matchedCount == noOfProperties) {
                break;
            }
        }
        usersReader.close();
        return result;
    }


    /**
     * This method appends a new line with the new user parameters in the "Users.properties" file
     * 
     * @param userID
     * @param userProperties - string[] with the new user parameters
     * @throws Exception
     */
    public void appendUserInUsersProperties(String userID, String[] userProperties) throws Exception {
        File usersFile = new File(docPath);
        if (!usersFile.exists()) {
            throw new Exception("The file \"Users.properties\" does not exist.");
        }
        RandomAccessFile writer = new RandomAccessFile(docPath, "rw");

        // Writing starts at the current end of the file, so existing content is never touched.
        writer.seek(writer.length());
        String data = "";
        // Two leading separators put a blank line between the previous content and the new block.
        // The lines are written as class, documentRoot, documentRootLocale, stylesheets, and then
        // properties only when that value is non-empty. userProperties must have at least five
        // slots.
        data += Util.LINE_SEPARATOR + Util.LINE_SEPARATOR + userID + ".class=" + userProperties[CLASS_TYPE];
        data += Util.LINE_SEPARATOR + userID + ".documentRoot=" + userProperties[DOCUMENT_ROOT];
        data += Util.LINE_SEPARATOR + userID + ".documentRootLocale=" + userProperties[DOCUMENT_ROOT_LOCALE];        
        data += Util.LINE_SEPARATOR + userID + ".stylesheets=" + userProperties[STYLESHEETS];
        if (!userProperties[PROPERTIES].equals("")) {
            data += Util.LINE_SEPARATOR + userID + ".properties=" + userProperties[PROPERTIES];
        }

        writer.writeBytes(data);
        writer.close();
    }


    /**
     * This method update a user entry in the "Users.properties" file
     * 
     * @param oldUserID is the actual user ID
     * @param newUserID is the new username
     * @param userProperties are the new parameters for the user
     * @param addIfNotExists TRUE when the user entry will be added if not found
     * @throws Exception
     */
    public void updateUserInUsersProperties(String oldUserID, String newUserID,
            String[] userProperties, boolean addIfNotExists) throws Exception {
        // When the file is missing, it is created and filled only if addIfNotExists is set.
        // Otherwise the call returns without doing anything.
        File usersFile = new File(docPath);
        if (!usersFile.exists()) {
            if (addIfNotExists) {
                usersFile.createNewFile();
                appendUserInUsersProperties(newUserID, userProperties);
            }
            return;
        }

        String tempFileName = FileUtils.createTempFile();
        File tempFile = new File(tempFileName);
        RandomAccessFile usersReader = new RandomAccessFile(usersFile, "r");
        RandomAccessFile tempWriter = new RandomAccessFile(tempFile, "rw");

        String currentLine = "";

        RE classRe = new RE("^\\s*" + oldUserID + "\\.class\\s*=\\s*(.*)$");
        RE documentRootRe = new RE("^\\s*" + oldUserID + "\\.documentRoot\\s*=\\s*(.*)$");
        RE documentRootLocaleRe = new RE("^\\s*" + oldUserID + "\\.documentRootLocale\\s*=\\s*(.*)$");
        RE stylesheetsRe = new RE("^\\s*" + oldUserID + "\\.stylesheets\\s*=\\s*(.*)$");
        RE propertiesRe = new RE("^\\s*" + oldUserID + "\\.properties\\s*=\\s*(.*)$");

        RE emptyLineRe = new RE("^\\s*$");
        boolean inVoidLine = false; // is true when the last line some "blank"
                                    // characters

        boolean bClassMatched = false;
        boolean bDocumentRootMatched = false;
        boolean bDocumentRootLocaleMatched = false;
        boolean bStylesheetsMatched = false;
        boolean bPropertiesMatched = false;

        while ((currentLine = usersReader.readLine()) != null) {
            // When a pending blank run is followed by a rewritten line, the blank is not written
            // first. It is emitted before the next copied non-blank line instead.
            if ((!bClassMatched) && (classRe.match(currentLine))) {
                tempWriter.writeBytes(newUserID + ".class=" + userProperties[CLASS_TYPE] + Util.LINE_SEPARATOR);
                bClassMatched = true;
            } else if ((!bDocumentRootMatched) && (documentRootRe.match(currentLine))) {
                tempWriter.writeBytes(newUserID + ".documentRoot=" + userProperties[DOCUMENT_ROOT] + Util.LINE_SEPARATOR);
                bDocumentRootMatched = true;
            } else if ((!bDocumentRootLocaleMatched) && (documentRootLocaleRe.match(currentLine))) {
                tempWriter.writeBytes(newUserID + ".documentRootLocale=" + userProperties[DOCUMENT_ROOT_LOCALE] + Util.LINE_SEPARATOR);
                bDocumentRootLocaleMatched = true;
            } else if ((!bStylesheetsMatched) && (stylesheetsRe.match(currentLine))) {
                tempWriter.writeBytes(newUserID + ".stylesheets=" + userProperties[STYLESHEETS] + Util.LINE_SEPARATOR);
                bStylesheetsMatched = true;
            } else if ((!bPropertiesMatched) && (propertiesRe.match(currentLine))) {
                    tempWriter.writeBytes(newUserID + ".properties=" + userProperties[PROPERTIES] + Util.LINE_SEPARATOR);
                    bPropertiesMatched = true;
            } else {
                // empty line
                if (emptyLineRe.match(currentLine)) {
                    inVoidLine = true;
                    continue;
                }
                if (inVoidLine) {
                    tempWriter.writeBytes(Util.LINE_SEPARATOR);
                    inVoidLine = false;
                }

                tempWriter.writeBytes(currentLine + Util.LINE_SEPARATOR);
            }
        }

        // Keys that were never found are added at the end of the copy with no blank line before
        // them. Unlike appendUserInUsersProperties, the properties line is written here even when
        // its value is empty.
        if (addIfNotExists) {
            if (!bClassMatched) {
                tempWriter.writeBytes(newUserID + ".class=" + userProperties[CLASS_TYPE] + Util.LINE_SEPARATOR);
            }

            if (!bDocumentRootMatched) {
                tempWriter.writeBytes(newUserID + ".documentRoot=" + userProperties[DOCUMENT_ROOT] + Util.LINE_SEPARATOR);
            }

            if (!bDocumentRootLocaleMatched) {
                tempWriter.writeBytes(newUserID + ".documentRootLocale=" + userProperties[DOCUMENT_ROOT_LOCALE] + Util.LINE_SEPARATOR);
            }

            if (!bStylesheetsMatched) {
                tempWriter.writeBytes(newUserID + ".stylesheets=" + userProperties[STYLESHEETS] + Util.LINE_SEPARATOR);
            }

            if (!bPropertiesMatched) {
                tempWriter.writeBytes(newUserID + ".properties=" + userProperties[PROPERTIES] + Util.LINE_SEPARATOR);
            }
        }

        tempWriter.close();
        usersReader.close();
        replaceFile(tempFile, usersFile);
    }

    /**
     * Tries to delete the original and rename the temporary file onto its path. If either step
     * fails, it falls back to Util.copyFile to write the temporary content over usersFile, and
     * then deletes the temporary file. The && keeps the rename from being tried when the delete
     * fails.
     */
    private static void replaceFile(File tempFile, File usersFile) throws Exception {
        if (usersFile.delete() && tempFile.renameTo(usersFile)) return;
        Util.copyFile(tempFile.getPath(), usersFile.getPath());
        tempFile.delete();
    }

}
