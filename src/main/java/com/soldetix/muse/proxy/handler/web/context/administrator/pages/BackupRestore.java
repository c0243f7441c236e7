package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.update.Updater;
import com.soldetix.muse.proxy.util.MuseProxyDateUtils;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.MuseProxyUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A descendant class of WebModuleAdministratorPage that implements the
 * functionality for the 'Backup/Restore' Admin page of type 'User Interface' <br>
 * 
 * <p>
 * <u>Resources which can be accessed </u><br>
 * .../admin/BackupRestore (a query backupRestore page)<br>
 * .../admin/BackupRestore?action=restore&filename=mnm.20021030132608.bak
 * (restores the given backup file) <br>
 * .../admin/BackupRestore?action=backupCurrent (backupPackage action is
 * invoked) <br>
 * .../admin/BackupRestore?action=backupCurrent&comment=comment (backupPackage
 * action is invoked with the given comment) <br>
 * .../admin/BackupRestore?action=setMaxBackups&maxBackups=3 (sets how many
 * backups will be kept)
 * </p>
 * 
 * 
 */
public class BackupRestore extends WebModuleAdministratorPage {
    // ---------Static variables

    /** The fileName of the XSL which is used to create the backupRestore page. */
    static private String PAGE_STYLESHEET = "ProxyAdminBackupRestore.xsl";

    // ---------Current instance variables

    /**
     * The backupRestore page which is returned by
     * WebModuleAdministrator.getPage(Request request).
     * <P>
     * By default the value is null.
     */
    private String pageContent = null;

    // ---------Construction

    /**
     *
     * @param webModuleAdministrator
     *            the administrator web module that owns this page.
     * @param handledRequest
     *            the request being handled.
     */
    public BackupRestore(WebModuleAdministrator webModuleAdministrator, Request handledRequest) {
	// call to the superclass's constructor
	super(webModuleAdministrator, handledRequest);
    }

    // ---------Public methods

    /**
     * @see WebModuleAdministratorPage
     */
    @Override
    public void constructPage() {
	Element adminNode = adminPageDocument.getDocumentElement();
	List<String> parameterValues = null;

	// take the <b>action</b> parameter
	String action = null;
	parameterValues = handledRequest.getParameter("action", true);
	if ((parameterValues != null) && (!parameterValues.isEmpty())) {
	    action = parameterValues.get(0);
	}

	// take the <b>message</b>
	String message = null;

	// take the <b>name</b> parameter
	String name = null;
	parameterValues = handledRequest.getParameter("name", true);
	if ((parameterValues != null) && (!parameterValues.isEmpty())) {
	    name = parameterValues.get(0);
	}

	// take the updater for <b>name</b> parameter facility
	Updater updater = MuseProxy.getUpdatesManager().getUpdater(name);

	// A backup action runs only when the name parameter resolves to a known updater and an action
	// is given; an unknown action still reaches the config save below.
	if (updater != null && action != null && action.length() > 0) {
	    if (action.equals("restore")) {
		// take the <b>filename</b> parameter facility
		String filename = null;
		parameterValues = handledRequest.getParameter("filename", true);
		if ((parameterValues != null) && (!parameterValues.isEmpty())) {
		    filename = parameterValues.get(0);
		}
		try {
		    // The file must lie directly inside the updater's backup directory once both paths are
		    // made canonical, so names such as "../x.bak" or a nested path are refused before
		    // restore is called.
		    if (!isInBackupDirectory(updater, filename)) {
			throw new IOException("Cannot restore " + filename + ".");
		    }
		    updater.restore(filename);
		    message = filename + " was successfully restored.";
		} catch (IOException e) {
		    message = "Cannot restore " + filename + ".";
		}
	    } else if (action.equals("backupCurrent")) {
		// take the <b>comment</b> parameter facility
		String comment = null;
		parameterValues = handledRequest.getParameter("comment", true);
		if ((parameterValues != null) && (!parameterValues.isEmpty())) {
		    comment = parameterValues.get(0);
		}

		// The returned string is shown as the message and may hold several '|' separated parts,
		// each split out below.
		message = updater.backupPackage(null, comment);

	    } else if (action.equals("setMaxBackups")) {
		// take the <b>maxBackups</b> parameter facility
		int maxBackups = 0;
		parameterValues = handledRequest.getParameter("maxBackups", true);
		if ((parameterValues != null) && (!parameterValues.isEmpty())) {
		    try {
			// A missing or non-numeric value leaves maxBackups at 0, and 0 is still passed to the
			// updater and reported as set.
			maxBackups = Integer.parseInt(parameterValues.get(0));
		    } catch (Exception ex) {
		    }
		}

		updater.setMaxBackups(maxBackups);
		message = "Maximum number of backup files was successfully set to " + maxBackups + ".";
	    }

	    // The configuration is saved after any action branch, including one that changed nothing.
	    MuseProxy.getUpdatesManager().saveConfig();
	}

	// With no matching updater the page falls back to the "mnm" updater so the backup list and the
	// maximum can still be shown.
	if (updater == null) {
	    updater = MuseProxy.getUpdatesManager().getUpdater("mnm");
	}

	adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/BackupRestore"));
	adminNode.appendChild(
		ProxyUtil.createXmlNode(adminPageDocument, "MAX_BACKUP_INDEX", "" + updater.getMaxBackups()));
	Node messageElement = null;
	if (message != null) {
	    // the message may hold several '|' separated parts; "ERR: " marks a warning
	    StringTokenizer tokenizer = new StringTokenizer(message, "|");
	    while (tokenizer.hasMoreTokens()) {
		String currentToken = tokenizer.nextToken();
		currentToken = currentToken.trim();
		// A part such as "ERR: disk full" becomes a MESSAGE with the prefix removed and
		// type="warning"; other parts carry the action as an attribute instead.
		if (currentToken.startsWith("ERR: ") == true) {
		    currentToken = currentToken.substring("ERR: ".length());
		    messageElement = adminPageDocument.createElement("MESSAGE");
		    messageElement.appendChild(adminPageDocument.createTextNode(currentToken));
		    ((Element) messageElement).setAttribute("type", "warning");
		    adminNode.appendChild(messageElement);
		} else {
		    messageElement = ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", currentToken);
		    ((Element) messageElement).setAttribute("action", action);
		    adminNode.appendChild(messageElement);
		}
	    }
	}

	// create the DOM node that contain all the information for this page
	adminNode.appendChild(backupRestore(updater, message, adminPageDocument));

	// transform the data from the previously calculated pageData through a
	// predefined XSLT template file
	pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET,
		Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
    }

    /**
     * @see WebModuleAdministratorPage
     */
    @Override
    public byte[] getPage() {
	if (pageContent == null) {
	    return null;
	}

	return pageContent.getBytes(Charset.forName("UTF-8"));
    }

    // ---------Private methods

    /**
     * Checks that the given file name denotes a file located directly inside
     * the backup directory of the given updater.
     *
     * @param updater
     *            the Updater object owning the backup directory.
     * @param filename
     *            the backup file name.
     * @return true if the file lies directly inside the backup directory.
     */
    private boolean isInBackupDirectory(Updater updater, String filename) {
	// A missing filename parameter is treated as outside the directory.
	if (filename == null) {
	    return false;
	}
	String backupDirectory = webModuleAdministrator.getParentWebContext()
		.resolveVariables(updater.getBackupDirectory());
	try {
	    File backupDir = new File(backupDirectory).getCanonicalFile();
	    File backupFile = new File(backupDir, filename).getCanonicalFile();
	    // Comparing the canonical parent with the canonical directory rejects both escapes upward
	    // and files in subdirectories.
	    return backupDir.equals(backupFile.getParentFile());
	} catch (IOException e) {
	    return false;
	}
    }

    /**
     * Creates a <b>BACKUPS</b> node holding a <b>BACKUP</b> child for each of
     * the backup files.
     *
     * @param updater
     *            the Updater object from where can be gathered information.
     * @param message
     *            the control message.
     * @param doc
     *            the document target which 'own' the created nodes.
     * @return The created <b>BACKUPS</b> node.
     */
    private Node backupRestore(Updater updater, String message, Document doc) {

	Element backups = doc.createElement("BACKUPS");

	String backupDirectory = updater.getBackupDirectory();
	// The path attribute keeps the unresolved form with its variables, while the listing uses the
	// resolved form.
	backups.setAttribute("path", backupDirectory);
	backupDirectory = webModuleAdministrator.getParentWebContext().resolveVariables(backupDirectory);

	String[] fileList = null;
	FilenameFilter filter = updater.getFilenameFilter();
	File backupDir = new File(backupDirectory);
	// A missing backup directory leaves the list null, giving an empty BACKUPS node.
	if (backupDir.exists() && backupDir.isDirectory()) {
	    fileList = backupDir.list(filter);
	}

	// sort descending, case-insensitive

	if (fileList != null) {
	    // Descending order on lower-cased names; with timestamped names such as
	    // mnm.20021030132608.bak the newest backup comes first.
	    for (int i = 0; i < fileList.length - 1; i++) {
		for (int j = i + 1; j < fileList.length; j++) {
		    if (fileList[i].toLowerCase().compareTo(fileList[j].toLowerCase()) < 0) {
			String k = fileList[i];
			fileList[i] = fileList[j];
			fileList[j] = k;
		    }
		}
	    }
	}

	for (int i = 0; (fileList != null) && (i < fileList.length); i++) {
	    Element backup = doc.createElement("BACKUP");
	    backup.appendChild(ProxyUtil.createXmlNode(doc, "FILENAME", fileList[i]));

	    // DATE
	    String dateCreation = getBackupFileDateCreation(fileList[i]);
	    backup.appendChild(ProxyUtil.createXmlNode(doc, "DATE", dateCreation));

	    // VERSION and COMMENT
	    Document document = MuseProxyServerUtils.getJarManifest(new File(backupDirectory, fileList[i]));
	    // VERSION and COMMENTS are added only when the backup file yields a manifest.
	    if (document != null) {
		String currentVersion = ICEXmlUtil.getTagValue(document, "VERSION");
		backup.appendChild(ProxyUtil.createXmlNode(doc, "VERSION", currentVersion));

		String comment = ICEXmlUtil.getTagValue(document, "COMMENT");
		backup.appendChild(ProxyUtil.createXmlNode(doc, "COMMENTS", comment));
	    }

	    backups.appendChild(backup);
	}

	return backups;
    }

    /**
     * Returns the ISO 8601 creation date taken from the timestamp between
     * "mnm." and ".bak" in the given backup file name.
     *
     * @param fileName
     *            a String object
     * @return a String object, empty when no timestamp is found
     */
    private String getBackupFileDateCreation(String fileName) {
	if (fileName == null) {
	    return "";
	}

	// For "mnm.20021030132608.bak" the timestamp is "20021030132608", taken between the end of
	// "mnm." and the next ".bak".
	int start = MuseProxyUtils.indexOf(fileName, "mnm.", 0, true);
	if (start == -1) {
	    return "";
	}
	start += "mnm.".length();

	// The search for ".bak" starts after "mnm." so the two markers cannot overlap.
	int end = MuseProxyUtils.indexOf(fileName, ".bak", start, true);
	if (end == -1) {
	    return "";
	}

	String timeStamp = fileName.substring(start, end);

	return MuseProxyDateUtils.getISO8601Date(timeStamp);
    }
}
