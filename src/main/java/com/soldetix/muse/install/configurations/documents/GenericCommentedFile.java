/*
 * Keeps per-user text blocks in a plain file. Each block is framed by marker lines built from the
 * comment delimiters, "<start> BEGIN: <user> <end>" and "<start> END: <user> <end>". Lookups
 * reread the whole file and cut a block out by index. Inserts place a new block just before the
 * first occurrence of the insert anchor, and deletes cut blocks out. Each write goes to
 * docPath.tmp, which then replaces the file, so the disk is updated at once.
 */
package com.soldetix.muse.install.configurations.documents;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class GenericCommentedFile extends MuseUsersDocument
{

    /**
     * Delimiters of a comment in the file's own syntax, such as "<!--" and "-->", which give the
     * marker "<!-- BEGIN: web -->".
     */
    private String commentStartIdentifier=null;
    private String commentEndIdentifier=null;
    /**
     * Text before which new blocks are inserted; only its first occurrence is used.
     */
    private String insertBeforeIdentifier=null;

    public GenericCommentedFile(String docPath,String commentStartIdentifier,String commentEndIdentifier,String insertBeforeIdentifier)
    {
        super(docPath);
        this.commentStartIdentifier=commentStartIdentifier;
        this.commentEndIdentifier=commentEndIdentifier;
        this.insertBeforeIdentifier=insertBeforeIdentifier;
    }

    public String getUserEntry(String user)
    throws Exception
    {
        // Rereads the file each call; a user absent from the file is dropped from userEntries,
        // so null is returned.
        loadUserEntry(user);
        return (String)userEntries.get(user);
    }


    public void loadUserEntry(String user)
    throws Exception
    {
        String partStartIdentifier = commentStartIdentifier+" BEGIN: "+user+" "+commentEndIdentifier;
        // The space and end delimiter after the name keep user "web" from matching the markers of
        // "web2".
        String partEndIdentifier = commentStartIdentifier+" END: "+user+" "+commentEndIdentifier;

        // FileReader decodes with the platform default charset. The loop ends when read returns -1
        // at end of file.
        FileReader fr = new FileReader(new File(docPath));
        StringBuffer buf = new StringBuffer();
        char[] charBuf = new char[4096];
        int read;
        while ((read = fr.read(charBuf)) > 0) buf.append(charBuf, 0, read);
        fr.close();

        int first=-1;
        int last=-1;

        first = buf.indexOf(partStartIdentifier);
        if (first != -1) {
            // The end marker is searched from the start marker on, so an END line appearing before
            // the BEGIN is not taken.
            last = buf.indexOf(partEndIdentifier, first);
        }

        if( last>=0 ) {
            // The stored entry includes both marker lines, so it can be written back verbatim by
            // setUserEntry.
            last += partEndIdentifier.length();
            String userEntry = buf.substring(first,last);
            userEntries.put(user, userEntry);
        } else {
            // A start marker with no end after it counts as absent.
            userEntries.remove(user);
        }
    }




    public void setUserEntry(String userID, String userEntry, boolean overwrite)
    throws Exception
    {
        // Overwrite deletes the old block and rewrites the file before the file is reread below.
        if(overwrite) deleteUserEntry(userID);
        else {
            if(getUserEntry(userID)==null) {} // everything OK, nothing to do
            else return; // user entry already exists
        }


        FileReader fr = new FileReader(new File(docPath));
        StringBuffer buf = new StringBuffer();
        char[] charBuf = new char[4096];
        int read;
        while ((read = fr.read(charBuf)) > 0) buf.append(charBuf, 0, read);
        fr.close();

        int first=-1;

        first = buf.indexOf(insertBeforeIdentifier);


        // If the anchor is not in the file, nothing is written and no error is raised.
        if(first!=-1) {
            // put the new entry in the buf

            File tmp = new File(docPath+".tmp");
            FileWriter fw = new FileWriter(tmp);
            fw.write(buf.substring(0,first));
            fw.write(userEntry);
            // The newline keeps the anchor text starting on its own line after the new block.
            fw.write("\n");
            fw.write(buf.substring(first));
            fw.close();

            // update the original file
            File orig = new File(docPath);
            // The original is deleted before the rename, since the temporary file replaces it
            // under the same name.
            orig.delete();
            tmp.renameTo(orig);
        }

    }


    public void deleteUserEntry(String userID)
    throws Exception
    {
        deleteUserEntries(new String[]{userID});
    }


    public void deleteUserEntries(String[] userIDs)
    throws Exception
    {
        FileReader fr = new FileReader(new File(docPath));
        StringBuffer buf = new StringBuffer();
        char[] charBuf = new char[4096];
        int read;
        while ((read = fr.read(charBuf)) > 0) buf.append(charBuf, 0, read);
        fr.close();

        boolean changed = false;

        // Deletions change the buffer in place, so each later search runs on text with earlier
        // blocks already removed. Only the first block per user is removed.
        for(int i = userIDs.length - 1; i >= 0; i--)
        {
            String partStartIdentifier = commentStartIdentifier+" BEGIN: "+userIDs[i]+" "+commentEndIdentifier;
            String partEndIdentifier = commentStartIdentifier+" END: "+userIDs[i]+" "+commentEndIdentifier;

            int first=-1;
            int last=-1;

            first = buf.indexOf(partStartIdentifier);
            if (first != -1) {
                last = buf.indexOf(partEndIdentifier, first);
            }

            if( last>=0 ) {
                last += partEndIdentifier.length();
                buf.delete(first,last);
                changed = true;
            }
        }

        // The file is rewritten only when at least one block was found.
        if(changed) {
            // commit the changes

            File tmp = new File(docPath+".tmp");
            FileWriter fw = new FileWriter(tmp);
            fw.write(buf.toString());
            fw.close();

            // update the original file
            File orig = new File(docPath);
            orig.delete();
            tmp.renameTo(orig);
        }


    }


    public void save()
    throws Exception
    {
        // nothing to do: setUserEntry and deleteUserEntries write the file themselves
    }

    public void setUserEntries(String userIDUserEntry[], boolean overwrite)
    throws Exception
    {
        // Pairs are id then entry. An odd length makes i+1 go past the end on the last id.
        for(int i=0; i<userIDUserEntry.length; i+=2) {
            setUserEntry(userIDUserEntry[i], userIDUserEntry[i+1], overwrite);
	    }
    }

    public boolean getDefaultOverwriteOption(){
        return false;
    }
}
