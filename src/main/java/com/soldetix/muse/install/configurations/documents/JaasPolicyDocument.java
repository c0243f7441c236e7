/*
 * Reads and rewrites a text policy file made of grant blocks, where a block starts at a line
 * beginning with "grant" and ends at a line containing "};". Every method scans the file one line
 * at a time with the same two patterns, gathers a block's lines in a vector and joins them with
 * the line separator once the closing line is seen. Lookup methods test each joined block against
 * a pattern built from a user name, group name or codeBase path, cache hits in the inherited
 * userEntries map and return them. Rewrite methods copy the file into a temporary file, keeping,
 * dropping or replacing each block, then swap it in for the original; append writes in place, so
 * every change goes straight to disk.
 */
package com.soldetix.muse.install.configurations.documents;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.regexp.RE;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Users document whose backing store is the policy file at the inherited docPath; found entries
 * are cached in the inherited userEntries map under the name they were looked up by.
 */
public class JaasPolicyDocument extends MuseUsersDocument {

    public JaasPolicyDocument(String docPath) {
        // The file is not opened or checked here; each method checks that docPath exists when it
        // is called.
        super(docPath);
    }

    @Override
    public void loadUserEntry(String user) throws Exception {
        // The returned text is discarded; the call matters only because getUserEntry caches a
        // found block in userEntries. It throws FileNotFoundException when the file is absent.
        getUserEntry(user);
    }

    @Override
    public void setUserEntry(String userID, String userEntry, boolean overwrite)
            throws Exception {
        // Wraps the single pair in a two-element array so both entry points share one loop.
        setUserEntries(new String[] { userID, userEntry }, overwrite);
    }

    @Override
    public void setUserEntries(String[] userIDUserEntry, boolean overwrite)
            throws Exception {
        // The array is read as flat pairs, id at even index and entry text at the next, so its
        // length must be even; {"bob", b1, "amy", a1} handles bob and then amy, each with its own
        // pass over the file.
        for (int i = 0; i < userIDUserEntry.length; i += 2) {
            String userID = userIDUserEntry[i];
            String userEntry = userIDUserEntry[i + 1];

            // With overwrite set, updateUserInJaasPolicy runs with addIfNotExists true, so a
            // matching block is replaced and otherwise grantData is added at the end.
            if (overwrite) {
                updateUserInJaasPolicy(userID, userEntry, true);
            } else {
                // Without overwrite, an existing block is left untouched and only an id with no
                // block gets appended; this lookup also caches the block it finds.
                if (getUserEntry(userID) == null) {
                    appendUserInJaasPolicy(userID, userEntry);
                }
            }

        }
    }

    @Override
    public void deleteUserEntry(String userID) throws Exception {
        // One-element array so single and batch deletion take the same path.
        deleteUserEntries(new String[] { userID });
    }

    @Override
    public String getUserEntry(String userID) throws Exception {
        String sxResult = null;
        File xFile_jaas_policy = new File(docPath);
        // The existence check throws before any file handle is opened, so a missing file never
        // leaves a handle behind.
        if (!xFile_jaas_policy.exists()) {
            throw new FileNotFoundException("");
        }

        RandomAccessFile xRandomAccessFile_jaas_policy = new RandomAccessFile(
                docPath, "r");
        // The closing pattern is not anchored, so a line such as "permission x;};" ends a block,
        // and a line that both starts with grant and holds "};" is a one-line block.
        RE finishRecordRE = new RE("\\s*\\}\\s*\\;");
        RE startRecordRE = new RE("^\\s*grant");

        Vector xVector = new Vector();
        boolean startReading = false;
        String currentLine = "";
        // RandomAccessFile.readLine turns each byte into one char, so the text is read byte by
        // byte rather than decoded as multi-byte characters.
        while ((currentLine = xRandomAccessFile_jaas_policy.readLine()) != null) {
            // A second grant line before a close does not reset the vector; its lines join the
            // open block.
            if (startRecordRE.match(currentLine)) {
                startReading = true;
            }
            // Lines before the first grant line and between blocks are never collected, so
            // comments outside blocks can never match.
            if (startReading) {
                xVector.add(currentLine);
            }

            if (startReading && finishRecordRE.match(currentLine)) {
                startReading = false;
                // Each line is preceded by a separator, so lines "grant {" and "};" join to SEP +
                // "grant {" + SEP + "};", and the result always starts with a separator.
                StringBuffer stringLines = new StringBuffer(50);
                // The id must follow the user principal class and whitespace, inside double
                // quotes; with the case flag, a lookup for "bob" also matches a block naming
                // "BOB".
                RE matchCurrentIdRE = new RE(
                        "Principal\\s+com\\.soldetix\\.ice\\.security\\.ICEUserPrincipal\\s+\""
                                + userID + "\"");
                matchCurrentIdRE.setMatchFlags(RE.MATCH_MULTILINE
                        | RE.MATCH_CASEINDEPENDENT);

                for (Enumeration enumeration = xVector.elements(); enumeration
                        .hasMoreElements();) {
                    stringLines.append(Util.LINE_SEPARATOR);
                    stringLines.append(enumeration.nextElement());
                }
                // The first matching block wins and the break stops reading, so later blocks for
                // the same id are neither returned nor cached.
                if (matchCurrentIdRE.match(stringLines.toString())) {
                    sxResult = stringLines.toString();
                    break;
                }
                // Clearing here readies the vector for the next block; after the break it is not
                // needed.
                xVector.clear();
            }
        }
        xRandomAccessFile_jaas_policy.close();
        if (sxResult != null) {
            // Only hits are cached, so a miss leaves any earlier cached value for this id in
            // place.
            userEntries.put(userID, sxResult);
        }

        return sxResult;
    }

    public String getUsersEntry() throws Exception {
        // Caches every block that names any quoted user principal under the name found in it; the
        // return value is the last such block in the file, or null when there is none.
        String sxResult = null;
        File xFile_jaas_policy = new File(docPath);
        if (!xFile_jaas_policy.exists()) {
            throw new FileNotFoundException("");
        }

        RandomAccessFile xRandomAccessFile_jaas_policy = new RandomAccessFile(
                docPath, "r");
        RE finishRecordRE = new RE("\\s*\\}\\s*\\;");
        RE startRecordRE = new RE("^\\s*grant");

        Vector xVector = new Vector();
        boolean startReading = false;
        String currentLine = "";
        while ((currentLine = xRandomAccessFile_jaas_policy.readLine()) != null) {
            if (startRecordRE.match(currentLine)) {
                startReading = true;
            }
            if (startReading) {
                xVector.add(currentLine);
            }

            if (startReading && finishRecordRE.match(currentLine)) {
                startReading = false;
                StringBuffer stringLines = new StringBuffer(50);
                RE matchCurrentIdRE = new RE(
                        "Principal\\s+com\\.soldetix\\.ice\\.security\\.ICEUserPrincipal\\s+\"(.*)\"");
                matchCurrentIdRE.setMatchFlags(RE.MATCH_MULTILINE
                        | RE.MATCH_CASEINDEPENDENT);

                for (Enumeration enumeration = xVector.elements(); enumeration
                        .hasMoreElements();) {
                    stringLines.append(Util.LINE_SEPARATOR);
                    stringLines.append(enumeration.nextElement());
                }
                if (matchCurrentIdRE.match(stringLines.toString())) {
                    sxResult = stringLines.toString();

                    // indexOf finds the first occurrence, so in a block naming several principals
                    // the first quoted name is the one used as the key.
                    String stringIndex = "Principal \"";

                    int from = sxResult.indexOf(stringIndex);
                    int to = sxResult.indexOf("\"", from
                            + stringIndex.length());

                    // Extracts the quoted name after the principal class. For the line Principal
                    // com.soldetix.ice.security.ICEUserPrincipal "bob", the first "Principal" is
                    // followed by "com", so indexOf finds the text ending "ICEUserPrincipal \""
                    // and the substring is bob.
                    String userName = sxResult.substring(from
                            + stringIndex.length(), to);

                    // put replaces, so when two blocks yield the same name the later block is the
                    // one left in the cache.
                    userEntries.put(userName, sxResult);
                    xVector.clear();
                } else {
                    xVector.clear();
                }
            }
        }

        xRandomAccessFile_jaas_policy.close();

        return sxResult;
    }

    /**
     * Rewrites the file with every block that names userID as a user principal replaced by
     * grantData, and adds grantData at the end when none matched and addIfNotExists is set.
     */
    public void updateUserInJaasPolicy(String userID,
            String grantData,
            boolean addIfNotExists) throws Exception {

        File xFile_jaas_policy = new File(docPath);
        // When the file is missing nothing is rewritten: the call either goes to
        // appendUserInJaasPolicy or returns without change.
        if (!xFile_jaas_policy.exists()) {
            if (addIfNotExists) {
                appendUserInJaasPolicy(userID, grantData);
            }
            return;
        }

        // The installer library supplies a temporary path; the rewritten text is built there and
        // moved over the original only after the whole file has been read.
        String tempFileName = FileUtils.createTempFile();
        File xFile_jaas_policy_temp = new File(tempFileName);

        RandomAccessFile xRandomAccessFile_jaas_policy = new RandomAccessFile(
                xFile_jaas_policy, "r");
        RandomAccessFile xRandomAccessFile_jaas_policy_temp = new RandomAccessFile(
                xFile_jaas_policy_temp, "rw");

        RE finishRecordRE = new RE("\\s*\\}\\s*\\;");
        RE startRecordRE = new RE("^\\s*grant");
        // Matches empty and whitespace-only lines, which are the lines whose output is collapsed.
        RE voidLineRE = new RE("^\\s*$");

        Vector xVector = new Vector();
        boolean startReading = false;
        // Stays set across a grant block, so a pending blank is written before the next outside
        // non-blank line; blank lines at the end of the file are never written.
        boolean inVoidLine = false;
        boolean bGrantMatched = false;
        String currentLine = "";
        while ((currentLine = xRandomAccessFile_jaas_policy.readLine()) != null) {
            if (startRecordRE.match(currentLine)) {
                startReading = true;
            }

            // lines outside grant blocks are copied, runs of blank lines collapsed to one
            if (!startReading) {

                if (voidLineRE.match(currentLine)) {
                    inVoidLine = true;
                } else {
                    if (inVoidLine) {
                        xRandomAccessFile_jaas_policy_temp
                                .writeBytes(Util.LINE_SEPARATOR);
                        inVoidLine = false;
                    }
                    xRandomAccessFile_jaas_policy_temp
                            .writeBytes(currentLine + Util.LINE_SEPARATOR);
                }
            }

            if (startReading) {
                xVector.add(currentLine);
            }

            // The grant line itself sets startReading before the copy branch runs, so it goes only
            // into the vector and is never written twice.
            if (startReading && finishRecordRE.match(currentLine)) {
                startReading = false;

                String stringLines = "";
                RE matchCurrentIdRE = new RE(
                        "Principal\\s+com\\.soldetix\\.ice\\.security\\.ICEUserPrincipal\\s+\""
                                + userID + "\"");
                matchCurrentIdRE.setMatchFlags(RE.MATCH_MULTILINE
                        | RE.MATCH_CASEINDEPENDENT);

                for (Enumeration enumeration = xVector.elements(); enumeration
                        .hasMoreElements();) {
                    stringLines += Util.LINE_SEPARATOR
                            + (String) enumeration.nextElement();
                }

                // Kept blocks are written as their joined text, whose leading separator puts an
                // empty line before each block in the output, including at the very start of the
                // file.
                if (!matchCurrentIdRE.match(stringLines)) {
                    xRandomAccessFile_jaas_policy_temp
                            .writeBytes(stringLines + Util.LINE_SEPARATOR);
                } else {
                    // Every matching block, not only the first, is replaced, so two blocks for bob
                    // become two copies of grantData.
                    xRandomAccessFile_jaas_policy_temp
                            .writeBytes(grantData + Util.LINE_SEPARATOR);
                    bGrantMatched = true;
                }
                xVector.clear();
            }

        }
        // Lines of a block with no closing "};" before end of file are still in the vector here
        // and are never written, so the rewrite drops them.
        if (!bGrantMatched && addIfNotExists) {
            // The appended grantData gets two leading separators and no trailing one, the same
            // layout appendUserInJaasPolicy writes.
            xRandomAccessFile_jaas_policy_temp.writeBytes(Util.LINE_SEPARATOR
                    + Util.LINE_SEPARATOR + grantData);
        }

        // Both handles are closed before the delete and rename so neither file is held open while
        // it is replaced.
        xRandomAccessFile_jaas_policy_temp.close();
        xRandomAccessFile_jaas_policy.close();

        xFile_jaas_policy.delete();
        // File.renameTo can return false, for example when the temporary file sits on another file
        // system; the copy then writes the new text to the original path.
        boolean ok = xFile_jaas_policy_temp.renameTo(xFile_jaas_policy);
        if (!ok) {
            Util.copyFile(xFile_jaas_policy_temp.getAbsolutePath(),
                    xFile_jaas_policy.getAbsolutePath());
        }
    }

    public void appendUserInJaasPolicy(String userID, String grantData)
            throws Exception {
        File xFile_jaas_policy = new File(docPath);
        if (!xFile_jaas_policy.exists()) {
            throw new FileNotFoundException("");
        }

        RandomAccessFile xRandomAccessFile = new RandomAccessFile(docPath, "rw");
        // Seeking to the length positions writes after the last byte instead of over the start of
        // the file.
        xRandomAccessFile.seek(xRandomAccessFile.length());

        // writeBytes keeps only the low eight bits of each char, matching the byte-per-char
        // reading elsewhere in this class.
        xRandomAccessFile.writeBytes(Util.LINE_SEPARATOR
                + Util.LINE_SEPARATOR + grantData);

        xRandomAccessFile.close();

    }

    public void deleteUserFromJaasPolicy(String userID) throws Exception {

        File xFile_jaas_policy = new File(docPath);
        if (!xFile_jaas_policy.exists()) {
            throw new FileNotFoundException("");
        }

        String tempFileName = FileUtils.createTempFile();
        File xFile_jaas_policy_temp = new File(tempFileName);

        RandomAccessFile xRandomAccessFile_jaas_policy = new RandomAccessFile(
                xFile_jaas_policy, "r");
        RandomAccessFile xRandomAccessFile_jaas_policy_temp = new RandomAccessFile(
                xFile_jaas_policy_temp, "rw");

        RE finishRecordRE = new RE("\\s*\\}\\s*\\;");
        RE startRecordRE = new RE("^\\s*grant");
        RE voidLineRE = new RE("^\\s*$");

        Vector xVector = new Vector();
        boolean startReading = false;
        boolean inVoidLine = false;
        String currentLine = "";
        while ((currentLine = xRandomAccessFile_jaas_policy.readLine()) != null) {
            if (startRecordRE.match(currentLine)) {
                startReading = true;
            }

            if (!startReading) {

                if (voidLineRE.match(currentLine)) {
                    inVoidLine = true;
                } else {
                    if (inVoidLine) {
                        xRandomAccessFile_jaas_policy_temp
                                .writeBytes(Util.LINE_SEPARATOR);
                        inVoidLine = false;
                    }
                    xRandomAccessFile_jaas_policy_temp
                            .writeBytes(currentLine + Util.LINE_SEPARATOR);
                }
            }

            if (startReading) {
                xVector.add(currentLine);
            }

            if (startReading && finishRecordRE.match(currentLine)) {
                startReading = false;
                String stringLines = "";
                RE matchCurrentIdRE = new RE(
                        "Principal\\s+com\\.soldetix\\.ice\\.security\\.ICEUserPrincipal\\s+\""
                                + userID + "\"");
                matchCurrentIdRE.setMatchFlags(RE.MATCH_MULTILINE
                        | RE.MATCH_CASEINDEPENDENT);

                for (Enumeration enumeration = xVector.elements(); enumeration
                        .hasMoreElements();) {
                    stringLines += Util.LINE_SEPARATOR
                            + (String) enumeration.nextElement();
                }

                // A matching block is simply not written; nothing takes its place, and its leading
                // empty line goes with it.
                if (!matchCurrentIdRE.match(stringLines)) {
                    xRandomAccessFile_jaas_policy_temp
                            .writeBytes(stringLines + Util.LINE_SEPARATOR);

                }
                xVector.clear();
            }

        }

        xRandomAccessFile_jaas_policy_temp.close();
        xRandomAccessFile_jaas_policy.close();

        xFile_jaas_policy.delete();
        boolean ok = xFile_jaas_policy_temp.renameTo(xFile_jaas_policy);
        if (!ok) {
            Util.copyFile(xFile_jaas_policy_temp.getAbsolutePath(),
                    xFile_jaas_policy.getAbsolutePath());
        }

    }

    /**
     * Replaces all content of parent with a single text node. parent must not itself be a
     * Document, because a Document's getOwnerDocument returns null.
     */
    public static void setChildValue(Node parent, String value) {
        NodeList nodeList = parent.getChildNodes();

        // the node list is live, so remove from the end
        for (int i = nodeList.getLength() - 1; i >= 0; i--) {
            parent.removeChild(nodeList.item(i));
        }

        parent.appendChild(parent.getOwnerDocument().createTextNode(value));
    }

    @Override
    public void deleteUserEntries(String[] userIDs) throws Exception {
        // inverse order

        for (int i = userIDs.length - 1; i >= 0; i--) {
            // Each id triggers a full read and rewrite of the file; if one call throws, the
            // remaining ids are skipped while deletions already made stay on disk.
            deleteUserFromJaasPolicy(userIDs[i]);
        }
    }

    @Override
    public void save() {
        // not implemented
    }

    @Override
    public boolean getDefaultOverwriteOption() {
        return false;
    }

    public String getFileEntry(String userID) throws Exception {
        // Finds the first block whose grant names the codeBase path for this id ending in
        // www/WEB-INF/lib/-, and caches it under userID in the same map as user entries, so it
        // replaces any user entry cached for that id.
        String sxResult = null;
        File xFile_jaas_policy = new File(docPath);
        if (!xFile_jaas_policy.exists()) {
            throw new FileNotFoundException("");
        }

        RandomAccessFile xRandomAccessFile_jaas_policy = new RandomAccessFile(
                docPath, "r");
        RE finishRecordRE = new RE("\\s*\\}\\s*\\;");
        RE startRecordRE = new RE("^\\s*grant");

        Vector xVector = new Vector();
        boolean startReading = false;
        String currentLine = "";
        while ((currentLine = xRandomAccessFile_jaas_policy.readLine()) != null) {
            if (startRecordRE.match(currentLine)) {
                startReading = true;
            }
            if (startReading) {
                xVector.add(currentLine);
            }

            if (startReading && finishRecordRE.match(currentLine)) {
                startReading = false;
                StringBuffer stringLines = new StringBuffer(50);
                RE matchCurrentIdRE = new RE(
                        "grant\\s+codeBase\\s+\"file:\\$\\{MUSE_HOME\\}/"
                                + userID + "/www/WEB-INF/lib/-\"");
                matchCurrentIdRE.setMatchFlags(RE.MATCH_MULTILINE
                        | RE.MATCH_CASEINDEPENDENT);

                for (Enumeration enumeration = xVector.elements(); enumeration
                        .hasMoreElements();) {
                    stringLines.append(Util.LINE_SEPARATOR);
                    stringLines.append(enumeration.nextElement());
                }
                // Like getUserEntry, the break keeps only the first matching block.
                if (matchCurrentIdRE.match(stringLines.toString())) {
                    sxResult = stringLines.toString();
                    break;
                }
                xVector.clear();
            }
        }
        xRandomAccessFile_jaas_policy.close();
        if (sxResult != null) {
            userEntries.put(userID, sxResult);
        }

        return sxResult;
    }

    public String getFileEntries(String userID) throws Exception {
        // Gathers every block whose codeBase lies under this id's www, lib or webapps directory;
        // starting from an empty string means a miss returns and caches an empty string instead of
        // null.
        String sxResult = "";
        File xFile_jaas_policy = new File(docPath);
        if (!xFile_jaas_policy.exists()) {
            throw new FileNotFoundException("");
        }

        RandomAccessFile xRandomAccessFile_jaas_policy = new RandomAccessFile(
                docPath, "r");
        RE finishRecordRE = new RE("\\s*\\}\\s*\\;");
        RE startRecordRE = new RE("^\\s*grant");

        Vector xVector = new Vector();
        boolean startReading = false;
        String currentLine = "";
        while ((currentLine = xRandomAccessFile_jaas_policy.readLine()) != null) {
            if (startRecordRE.match(currentLine)) {
                startReading = true;
            }
            if (startReading) {
                xVector.add(currentLine);
            }

            if (startReading && finishRecordRE.match(currentLine)) {
                startReading = false;
                StringBuffer stringLines = new StringBuffer(50);
                RE matchCurrentIdRE = new RE(
                        "grant\\s+codeBase\\s+\"file:\\$\\{MUSE_HOME\\}/"
                                + userID + "/(www|lib|webapps)/");
                matchCurrentIdRE.setMatchFlags(RE.MATCH_MULTILINE
                        | RE.MATCH_CASEINDEPENDENT);

                for (Enumeration enumeration = xVector.elements(); enumeration
                        .hasMoreElements();) {
                    stringLines.append(Util.LINE_SEPARATOR);
                    stringLines.append(enumeration.nextElement());
                }
                if (matchCurrentIdRE.match(stringLines.toString())) {
                    // Each hit is added after a separator, and every block already starts with
                    // one, so two hits give SEP + SEP + block1 + SEP + SEP + block2.
                    sxResult += Util.LINE_SEPARATOR + stringLines.toString();
                }
                xVector.clear();
            }
        }
        xRandomAccessFile_jaas_policy.close();
        if (sxResult != null) {
            userEntries.put(userID, sxResult);
        }

        return sxResult;
    }

    public void deleteFileFromJaasPolicy(String userID) throws Exception {

        File xFile_jaas_policy = new File(docPath);
        if (!xFile_jaas_policy.exists()) {
            throw new FileNotFoundException("");
        }

        String tempFileName = FileUtils.createTempFile();
        File xFile_jaas_policy_temp = new File(tempFileName);

        RandomAccessFile xRandomAccessFile_jaas_policy = new RandomAccessFile(
                xFile_jaas_policy, "r");
        RandomAccessFile xRandomAccessFile_jaas_policy_temp = new RandomAccessFile(
                xFile_jaas_policy_temp, "rw");

        RE finishRecordRE = new RE("\\s*\\}\\s*\\;");
        RE startRecordRE = new RE("^\\s*grant");
        RE voidLineRE = new RE("^\\s*$");

        Vector xVector = new Vector();
        boolean startReading = false;
        boolean inVoidLine = false;
        String currentLine = "";
        while ((currentLine = xRandomAccessFile_jaas_policy.readLine()) != null) {
            if (startRecordRE.match(currentLine)) {
                startReading = true;
            }

            if (!startReading) {

                if (voidLineRE.match(currentLine)) {
                    inVoidLine = true;
                } else {
                    if (inVoidLine) {
                        xRandomAccessFile_jaas_policy_temp
                                .writeBytes(Util.LINE_SEPARATOR);
                        inVoidLine = false;
                    }
                    xRandomAccessFile_jaas_policy_temp
                            .writeBytes(currentLine + Util.LINE_SEPARATOR);
                }
            }

            if (startReading) {
                xVector.add(currentLine);
            }

            if (startReading && finishRecordRE.match(currentLine)) {
                startReading = false;
                String stringLines = "";
                RE matchCurrentIdRE = new RE(
                        "grant\\s+codeBase\\s+\"file:\\$\\{MUSE_HOME\\}/"
                                + userID + "/www/WEB-INF/lib/-\"");
                matchCurrentIdRE.setMatchFlags(RE.MATCH_MULTILINE
                        | RE.MATCH_CASEINDEPENDENT);

                for (Enumeration enumeration = xVector.elements(); enumeration
                        .hasMoreElements();) {
                    stringLines += Util.LINE_SEPARATOR
                            + (String) enumeration.nextElement();
                }

                if (!matchCurrentIdRE.match(stringLines)) {
                    xRandomAccessFile_jaas_policy_temp
                            .writeBytes(stringLines + Util.LINE_SEPARATOR);

                }
                xVector.clear();
            }

        }

        xRandomAccessFile_jaas_policy_temp.close();
        xRandomAccessFile_jaas_policy.close();

        xFile_jaas_policy.delete();
        boolean ok = xFile_jaas_policy_temp.renameTo(xFile_jaas_policy);
        if (!ok) {
            Util.copyFile(xFile_jaas_policy_temp.getAbsolutePath(),
                    xFile_jaas_policy.getAbsolutePath());
        }

    }

    public void deleteEntryPolicy(String entryString) throws Exception {

        File xFile_jaas_policy = new File(docPath);
        if (!xFile_jaas_policy.exists()) {
            throw new FileNotFoundException("");
        }

        String tempFileName = FileUtils.createTempFile();
        File xFile_jaas_policy_temp = new File(tempFileName);

        RandomAccessFile xRandomAccessFile_jaas_policy = new RandomAccessFile(
                xFile_jaas_policy, "r");
        RandomAccessFile xRandomAccessFile_jaas_policy_temp = new RandomAccessFile(
                xFile_jaas_policy_temp, "rw");

        RE finishRecordRE = new RE("\\s*\\}\\s*\\;");
        RE startRecordRE = new RE("^\\s*grant");
        RE voidLineRE = new RE("^\\s*$");

        Vector xVector = new Vector();
        boolean startReading = false;
        boolean inVoidLine = false;
        String currentLine = "";
        while ((currentLine = xRandomAccessFile_jaas_policy.readLine()) != null) {
            if (startRecordRE.match(currentLine)) {
                startReading = true;
            }

            if (!startReading) {

                if (voidLineRE.match(currentLine)) {
                    inVoidLine = true;
                } else {
                    if (inVoidLine) {
                        xRandomAccessFile_jaas_policy_temp
                                .writeBytes(Util.LINE_SEPARATOR);
                        inVoidLine = false;
                    }
                    xRandomAccessFile_jaas_policy_temp
                            .writeBytes(currentLine + Util.LINE_SEPARATOR);
                }
            }

            if (startReading) {
                xVector.add(currentLine);
            }

            if (startReading && finishRecordRE.match(currentLine)) {
                startReading = false;

                String stringLines = "";

                for (Enumeration enumeration = xVector.elements(); enumeration
                        .hasMoreElements();) {
                    stringLines += Util.LINE_SEPARATOR
                            + (String) enumeration.nextElement();
                }

                // The test runs on the joined block including its separators, so an entryString
                // spanning two lines matches only if it uses the same separator.
                if (!(stringLines.indexOf(entryString) >= 0)) {
                    xRandomAccessFile_jaas_policy_temp
                            .writeBytes(stringLines + Util.LINE_SEPARATOR);
                }
                xVector.clear();
            }

        }

        xRandomAccessFile_jaas_policy_temp.close();
        xRandomAccessFile_jaas_policy.close();

        xFile_jaas_policy.delete();
        boolean ok = xFile_jaas_policy_temp.renameTo(xFile_jaas_policy);
        if (!ok) {
            Util.copyFile(xFile_jaas_policy_temp.getAbsolutePath(),
                    xFile_jaas_policy.getAbsolutePath());
        }

    }

    public void replaceEntryPolicy(String oldEntryString, String newEntryString)
            throws Exception {

        File xFile_jaas_policy = new File(docPath);
        if (!xFile_jaas_policy.exists()) {
            throw new FileNotFoundException("");
        }

        String tempFileName = FileUtils.createTempFile();
        File xFile_jaas_policy_temp = new File(tempFileName);

        RandomAccessFile xRandomAccessFile_jaas_policy = new RandomAccessFile(
                xFile_jaas_policy, "r");
        RandomAccessFile xRandomAccessFile_jaas_policy_temp = new RandomAccessFile(
                xFile_jaas_policy_temp, "rw");

        RE finishRecordRE = new RE("\\s*\\}\\s*\\;");
        RE startRecordRE = new RE("^\\s*grant");
        RE voidLineRE = new RE("^\\s*$");

        Vector xVector = new Vector();
        boolean startReading = false;
        boolean inVoidLine = false;
        String currentLine = "";
        while ((currentLine = xRandomAccessFile_jaas_policy.readLine()) != null) {
            if (startRecordRE.match(currentLine)) {
                startReading = true;
            }

            if (!startReading) {

                if (voidLineRE.match(currentLine)) {
                    inVoidLine = true;
                } else {
                    if (inVoidLine) {
                        xRandomAccessFile_jaas_policy_temp
                                .writeBytes(Util.LINE_SEPARATOR);
                        inVoidLine = false;
                    }
                    xRandomAccessFile_jaas_policy_temp
                            .writeBytes(currentLine + Util.LINE_SEPARATOR);
                }
            }

            if (startReading) {
                xVector.add(currentLine);
            }

            if (startReading && finishRecordRE.match(currentLine)) {
                startReading = false;

                String stringLines = "";

                for (Enumeration enumeration = xVector.elements(); enumeration
                        .hasMoreElements();) {
                    stringLines += Util.LINE_SEPARATOR
                            + (String) enumeration.nextElement();
                }

                // A block lacking the old text is written as is; in one holding "read", replacing
                // "read" with "read,write" changes every occurrence in that block.
                if (!(stringLines.indexOf(oldEntryString) >= 0)) {
                    xRandomAccessFile_jaas_policy_temp
                            .writeBytes(stringLines + Util.LINE_SEPARATOR);
                } else {
                    // replace treats both strings as plain text, like the indexOf test above.
                    stringLines = stringLines.replace(oldEntryString,
                            newEntryString);
                    xRandomAccessFile_jaas_policy_temp
                            .writeBytes(stringLines + Util.LINE_SEPARATOR);
                }
                xVector.clear();
            }

        }

        xRandomAccessFile_jaas_policy_temp.close();
        xRandomAccessFile_jaas_policy.close();

        xFile_jaas_policy.delete();
        boolean ok = xFile_jaas_policy_temp.renameTo(xFile_jaas_policy);
        if (!ok) {
            Util.copyFile(xFile_jaas_policy_temp.getAbsolutePath(),
                    xFile_jaas_policy.getAbsolutePath());
        }

    }

    public void deleteFileEntries(String[] userIDs) throws Exception {
        // inverse order

        for (int i = userIDs.length - 1; i >= 0; i--) {
            // Each id costs one full rewrite of the file, and only the www/WEB-INF/lib/- block of
            // each id is removed.
            deleteFileFromJaasPolicy(userIDs[i]);
        }
    }

    /**
     * Same rewrite as updateUserInJaasPolicy, but blocks are matched by the group principal class,
     * so user blocks with the same name are left alone.
     */
    public void updateGroupInJaasPolicy(String userID,
            String grantData,
            boolean addIfNotExists) throws Exception {

        File xFile_jaas_policy = new File(docPath);
        if (!xFile_jaas_policy.exists()) {
            if (addIfNotExists) {
                // When the file is missing, the group data goes through the user append method,
                // which writes grantData as given.
                appendUserInJaasPolicy(userID, grantData);
            }
            return;
        }

        String tempFileName = FileUtils.createTempFile();
        File xFile_jaas_policy_temp = new File(tempFileName);

        RandomAccessFile xRandomAccessFile_jaas_policy = new RandomAccessFile(
                xFile_jaas_policy, "r");
        RandomAccessFile xRandomAccessFile_jaas_policy_temp = new RandomAccessFile(
                xFile_jaas_policy_temp, "rw");

        RE finishRecordRE = new RE("\\s*\\}\\s*\\;");
        RE startRecordRE = new RE("^\\s*grant");
        RE voidLineRE = new RE("^\\s*$");

        Vector xVector = new Vector();
        boolean startReading = false;
        boolean inVoidLine = false;
        boolean bGrantMatched = false;
        String currentLine = "";
        while ((currentLine = xRandomAccessFile_jaas_policy.readLine()) != null) {
            if (startRecordRE.match(currentLine)) {
                startReading = true;
            }

            if (!startReading) {

                if (voidLineRE.match(currentLine)) {
                    inVoidLine = true;
                } else {
                    if (inVoidLine) {
                        xRandomAccessFile_jaas_policy_temp
                                .writeBytes(Util.LINE_SEPARATOR);
                        inVoidLine = false;
                    }
                    xRandomAccessFile_jaas_policy_temp
                            .writeBytes(currentLine + Util.LINE_SEPARATOR);
                }
            }

            if (startReading) {
                xVector.add(currentLine);
            }

            if (startReading && finishRecordRE.match(currentLine)) {
                startReading = false;

                String stringLines = "";
                RE matchCurrentIdRE = new RE(
                        "Principal\\s+com\\.soldetix\\.ice\\.security\\.ICEGroupPrincipal\\s+\""
                                + userID + "\"");
                matchCurrentIdRE.setMatchFlags(RE.MATCH_MULTILINE
                        | RE.MATCH_CASEINDEPENDENT);

                for (Enumeration enumeration = xVector.elements(); enumeration
                        .hasMoreElements();) {
                    stringLines += Util.LINE_SEPARATOR
                            + (String) enumeration.nextElement();
                }

                if (!matchCurrentIdRE.match(stringLines)) {
                    xRandomAccessFile_jaas_policy_temp
                            .writeBytes(stringLines + Util.LINE_SEPARATOR);
                } else {
                    // As with users, every matching group block becomes one copy of grantData.
                    xRandomAccessFile_jaas_policy_temp
                            .writeBytes(grantData + Util.LINE_SEPARATOR);
                    bGrantMatched = true;
                }
                xVector.clear();
            }

        }
        // Appending only after the loop means a group with no block gets grantData once, at the
        // end of the file.
        if (!bGrantMatched && addIfNotExists) {
            xRandomAccessFile_jaas_policy_temp.writeBytes(Util.LINE_SEPARATOR
                    + Util.LINE_SEPARATOR + grantData);
        }

        xRandomAccessFile_jaas_policy_temp.close();
        xRandomAccessFile_jaas_policy.close();

        xFile_jaas_policy.delete();
        boolean ok = xFile_jaas_policy_temp.renameTo(xFile_jaas_policy);
        if (!ok) {
            Util.copyFile(xFile_jaas_policy_temp.getAbsolutePath(),
                    xFile_jaas_policy.getAbsolutePath());
        }
    }

    public String getGroupEntry(String userID) throws Exception {
        // Returns the first block naming the id as a group principal, or null, and caches a hit in
        // userEntries under the same key space as user and file entries.
        String sxResult = null;
        File xFile_jaas_policy = new File(docPath);
        if (!xFile_jaas_policy.exists()) {
            throw new FileNotFoundException("");
        }

        RandomAccessFile xRandomAccessFile_jaas_policy = new RandomAccessFile(
                docPath, "r");
        RE finishRecordRE = new RE("\\s*\\}\\s*\\;");
        RE startRecordRE = new RE("^\\s*grant");

        Vector xVector = new Vector();
        boolean startReading = false;
        String currentLine = "";
        while ((currentLine = xRandomAccessFile_jaas_policy.readLine()) != null) {
            if (startRecordRE.match(currentLine)) {
                startReading = true;
            }
            if (startReading) {
                xVector.add(currentLine);
            }

            if (startReading && finishRecordRE.match(currentLine)) {
                startReading = false;
                StringBuffer stringLines = new StringBuffer(50);
                RE matchCurrentIdRE = new RE(
                        "Principal\\s+com\\.soldetix\\.ice\\.security\\.ICEGroupPrincipal\\s+\""
                                + userID + "\"");
                matchCurrentIdRE.setMatchFlags(RE.MATCH_MULTILINE
                        | RE.MATCH_CASEINDEPENDENT);

                for (Enumeration enumeration = xVector.elements(); enumeration
                        .hasMoreElements();) {
                    stringLines.append(Util.LINE_SEPARATOR);
                    stringLines.append(enumeration.nextElement());
                }
                // The break leaves later blocks for the same group unread, so only the first one
                // is returned and cached.
                if (matchCurrentIdRE.match(stringLines.toString())) {
                    sxResult = stringLines.toString();
                    break;
                }
                xVector.clear();
            }
        }
        xRandomAccessFile_jaas_policy.close();
        if (sxResult != null) {
            userEntries.put(userID, sxResult);
        }

        return sxResult;
    }
}
