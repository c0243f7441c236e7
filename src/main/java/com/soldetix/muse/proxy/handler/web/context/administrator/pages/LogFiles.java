/*
 * Serves the administrator log-files page in one of two modes, chosen by the "action" request
 * parameter. With "download", the semicolon-separated names in "downloadedLogFiles" are cut down
 * to bare file names and resolved in the directory of the main log file. Those files are zipped
 * into a timestamped archive in that same directory, which is exposed as a stream, with zip
 * download headers set on the reply. Otherwise the default, access, statistics and ext log files
 * found there are listed as XML, sorted by rotation number, and rendered through the page
 * stylesheet into bytes. Callers run constructPage first, then read getPage or
 * getPageAsInputStream, depending on which mode filled its field.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.io.DeleteOnCloseFileInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LogFiles extends WebModuleAdministratorPage {


	/** Stylesheet to be applied */
	private static String PAGE_STYLESHEET = "ProxyAdminLogFiles.xsl";
	
	/**
	 * Holds the rendered listing page, or the error text when the archive stream cannot be set up;
	 * stays null after a successful download or when no archive is created.
	 */
	private byte[] replyContent = null;
	/**
	 * Holds the archive stream after a successful download; it stays null in listing mode.
	 */
	private InputStream replyContentIS = null;
	
	/**
	 * The reply whose headers are set here directly in download mode; listing mode leaves it
	 * untouched.
	 */
	private Reply reply = null;
	
	 
	/**
	 * Creates a new instance of LogFiles
	 */
	public LogFiles(WebModuleAdministrator webModuleAdministrator, Request handledRequest, Reply reply) 
	{
		super(webModuleAdministrator, handledRequest);
		this.handledRequest = handledRequest;
		this.reply = reply;
	}
		
	
	public void constructPage() {

		Element adminNode = adminPageDocument.getDocumentElement();
		
		String action = null;
		
		// Only the first value of "action" counts, and anything other than "download" after
		// trimming, including no action at all, shows the listing.
		List<String> parameterValues = handledRequest.getParameter("action", true);
		if ((parameterValues != null) && (! parameterValues.isEmpty())) {
			action = parameterValues.get(0);
		}

		if ((action != null) && (action.trim().equals("download"))) {
			String logFilesString = null;
			parameterValues = handledRequest.getParameter("downloadedLogFiles", true);
			
			if ((parameterValues != null) && (! parameterValues.isEmpty())) {
				logFilesString = parameterValues.get(0);
			}
			
			String logFilesPath = getLogFilesPath();
			
			Vector<String> logFilesNames = new Vector<String>();
			
			if ((logFilesString != null) && (logFilesString.trim().length() > 0)) {
				// Example: "a.log;../b.log" yields tokens "a.log" and "../b.log", and getName
				// reduces both to bare names, so the paths become <logdir>/a.log and
				// <logdir>/b.log.
				StringTokenizer token = new StringTokenizer(logFilesString,";");
				while(token.hasMoreTokens()) {
					// only plain file names inside the log directory are accepted
					logFilesNames.add(logFilesPath + File.separator + new File(token.nextToken()).getName());
				}
			}
			
			// The millisecond timestamp keeps archive names apart between requests; the archive is
			// written into the log directory itself.
			String zipOutputFileName = logFilesPath + File.separator +  "ProxyLogs_" + System.currentTimeMillis() + ".zip";
			
			boolean zipFileCreated = false;
			try {
				// An IOException, or an empty selection (which returns false), leaves
				// zipFileCreated false, so neither reply field is set.
				zipFileCreated = createArchiveFiles( logFilesNames, zipOutputFileName );
 			} catch (IOException e) {
 				MuseProxy.log(ICELog.ERROR, this, "Error archiving the logs: " + e.getMessage());
			}
			
			if (zipFileCreated)
			{
				try {
					File zipFile = new File(zipOutputFileName);
					replyContentIS = new DeleteOnCloseFileInputStream(zipFile);
					reply.setHeaderField("Content-Type","application/zip");
					reply.setHeaderField("Content-Disposition","attachment; filename=\"" + zipFile.getName() + "\"");
					// The length is read after createArchiveFiles has closed the zip stream, so it
					// covers the finished archive.
					reply.setHeaderField("Content-Length",Long.toString(zipFile.length()));
				} catch (Exception e) {
					String errorMessage = "Cannot create the zip file '" + zipOutputFileName + "'";
					MuseProxy.log(ICELog.ERROR, this, errorMessage + ": " + e.getMessage());
					// The error message becomes a plain body, encoded with the platform default
					// charset.
					replyContent = errorMessage.getBytes();
					reply.setHeaderField("Content-Type","text/html");
				}
			}
		}
		else {
			String tmpLogFilePath = getLogFilesPath();
			
			adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/logfiles"));
			adminNode.appendChild(createLogFilesNode(tmpLogFilePath, adminPageDocument));
			// The XML built from adminNode, with the ACTIVE_TAB marker and the LOG_FILES element,
			// is turned into HTML by the stylesheet, then stored as bytes in the default charset.
			String pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
			replyContent = pageContent.getBytes();
		}
	}

	
	/**
	 * Returns the listing or error bytes; null after a successful download, where the stream is
	 * used instead.
	 */
	public byte[] getPage() {
	
		return replyContent;
	}

	
	/**
	 * Returns the archive stream, or null whenever no archive was handed out.
	 */
	public InputStream getPageAsInputStream() {
	
		return replyContentIS;
	}
	
	
	/**
	 * Returns the parent directory of the main log file, for example "logs" for a resolved name of
	 * "logs/proxy.log". It returns null when there is no log or its file name is blank.
	 */
	private String getLogFilesPath(){
		
		String tmpLogFileString = null;
		
		ICELog log = MuseProxy.getLog();
		
		if(log != null) {
			tmpLogFileString = log.getLogFileName();
		}
		
		if ((tmpLogFileString == null) || (tmpLogFileString.trim().length() == 0)) {
			return null;
		}
		
		// Variables in the configured log file name are resolved by the parent web context before
		// the parent directory is taken.
		File tmpLogFile = new File(webModuleAdministrator.getParentWebContext().resolveVariables(tmpLogFileString));
		
		return tmpLogFile.getParent();
		
	}

	
	/** Zip archiving
	 *  @param filesNames the paths of the files to be included in the archive (only if the files exists) 
	 *  @param zipOutputFileName the path of the archive
	 */
	private boolean createArchiveFiles( Vector<String> filesNames, String zipOutputFileName) throws IOException {
		
		// With nothing to archive, no zip file is created and false tells the caller to send no
		// download.
		if ((filesNames == null) || (filesNames.size() == 0)){
			return false;
		}
		
		ZipOutputStream zipoutput = new ZipOutputStream(new FileOutputStream(zipOutputFileName));
				
		for(int i=0; i < filesNames.size();i++) {
			String tmpFileName = filesNames.get(i);
			File entryFile = new File(tmpFileName);
			// Names that do not exist are skipped silently, so the archive can hold fewer entries
			// than requested, or none at all, and true is still returned.
			if (entryFile.exists()) {
				InputStream in = new FileInputStream(tmpFileName);
				addEntry(zipoutput, in, entryFile.getName());
				in.close();				
			}
		}
		
		zipoutput.close();
		return true;			
	}


	/* Adds an entry for a file */
	private void addEntry(ZipOutputStream out, InputStream sourceStream, String entryName) throws IOException{
		// Backslashes become '/' because zip entry names use forward slashes.
		ZipEntry entry = new ZipEntry(entryName.replace('\\', '/'));

		BufferedInputStream in = new BufferedInputStream(sourceStream);
			
		out.putNextEntry(entry);

		byte buf[] = new byte[10240];
		int len, i;
			
		// Copies in 10 KB chunks until read returns -1; the source stream is closed by the caller.
		for(i = 0; (len = in.read(buf)) >= 0; i++) {
			out.write(buf, 0, len);
		}
		out.closeEntry();			
	}
	
	
		
	/* Returns the information about the logs and/or archived log files */
	private Node createLogFilesNode(String logFilesPath, Document adminPageDocument) {
				
		// Each name stays null when its logger is absent, and that log is then neither named in
		// the XML nor listed; ext.log is always included, with no date pattern.
		String defaultLogName = null;
		String defaultPattern = null;	
		String accessLogName = null;
		String accessPattern = null;
		String statisticsLogName = null;
		String statisticsPattern = null;
		String extLogName = "ext.log";
		
		ICELog defaultLog = MuseProxy.getLog();
		if(defaultLog != null) {
			// Only the bare file name is kept, because files are looked up inside logFilesPath.
			defaultLogName = (new File(defaultLog.getLogFileName())).getName();
			defaultPattern = defaultLog.getPattern();
		}
		
		ICELog accessLog = MuseProxy.getAccessLog();
		if(accessLog != null) {
			accessLogName = (new File(accessLog.getLogFileName())).getName();
			accessPattern = accessLog.getPattern();
		}
		
		ICELog statisticsLog = MuseProxy.getStatisticsLog();
		if(statisticsLog != null) {
			statisticsLogName = (new File(statisticsLog.getLogFileName())).getName();
			statisticsPattern = statisticsLog.getPattern();
		}		
		
		
		Element logFilesElement = adminPageDocument.createElement("LOG_FILES");
		
		if(defaultLogName != null){
			logFilesElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "DEFAULT_LOG_NAME", defaultLogName));
		}
		
		if(accessLogName != null){
			logFilesElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACCESS_LOG_NAME", accessLogName));
		}
		
		if(statisticsLogName != null){
			logFilesElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "STATISTICS_LOG_NAME", statisticsLogName));
		}
		
		if(extLogName != null){
			logFilesElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "EXT_LOG_NAME", extLogName));
		}
		
		// The path attribute and the file listings appear only for a non-blank directory, and the
		// listings only if that directory exists; the *_LOG_NAME elements are added regardless.
		if ((logFilesPath != null) && (logFilesPath.trim().length() > 0)) {
			
			File dir = new File(logFilesPath);
			logFilesElement.setAttribute("path", logFilesPath);
			
			if (dir.exists()) {
				
				if (defaultLogName != null){
					addLogFileToDocument(adminPageDocument, logFilesElement, dir, defaultLogName , "default", defaultPattern);
				}
				
				if (accessLogName != null){
					addLogFileToDocument(adminPageDocument, logFilesElement, dir, accessLogName , "access", accessPattern);
				}
				
				if (statisticsLogName != null){
					addLogFileToDocument(adminPageDocument, logFilesElement, dir, statisticsLogName , "statistics", statisticsPattern);
				}
				
				if (extLogName != null){
					addLogFileToDocument(adminPageDocument, logFilesElement, dir, extLogName , "ext", null);
				}				
				
			}
		}
		
		return logFilesElement;
	}
	
	/**
	 * Adds a LOG_FILE element for every matching file in the log directory.
	 * @param document
	 * @param logFilesElement
	 * @param logFilesDirectory
	 * @param logFileName
	 * @param logFileType
	 * @param pattern date pattern the file names must match; when null the names must start with logFileName
	 */
	private void addLogFileToDocument(Document document, Element logFilesElement, File logFilesDirectory, final String logFileName, String logFileType, String pattern) {
		FilenameFilter filter = null;
		// With a pattern, file names are matched against that date format alone, and logFileName
		// is not checked; without a pattern, the name prefix decides.
		if(pattern != null) {
			final SimpleDateFormat formatter = new SimpleDateFormat(pattern);
			filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					try {
						// DateFormat.parse(String) only needs the start of the name to fit the
						// pattern, so trailing text such as a rotation suffix is ignored; a name
						// whose beginning does not fit is rejected.
						formatter.parse(name);
						return true;
					} catch (ParseException e) {
						return false;
					}
				}
				
			};
		}
		else {
			filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.startsWith(logFileName);
				}
				
			};
		}
		
		// Arrays.asList gives a fixed-size list backed by the array, which is enough for sorting
		// in place.
		List<String> children = Arrays.asList(logFilesDirectory.list(filter));
		sortLogFiles(children);
		
		for(int i=0; i < children.size();i++) {
			Element logFileElement = document.createElement("LOG_FILE");
			String fileName = children.get(i);
			logFileElement.setAttribute("enabled", "true");
			logFileElement.setAttribute("type", logFileType);
			logFileElement.appendChild(document.createTextNode(fileName));
			logFilesElement.appendChild(logFileElement);
		}
	}
	
	/**
	 * The order: log, log.1 ... log.9, log.10
	 * @param list
	 */
	private void sortLogFiles(List<String> list) {
		// Orders names without ".log." first, alphabetically and ignoring case. Next come names
		// ending ".log.N", in ascending numeric N. Names with ".log." followed by a non-numeric
		// suffix come last, sorted alphabetically.
		class ComparatorLogFiles implements Comparator<String> {
			@Override
			public int compare(String firstFileName, String secondFileName) {
				
				Integer pos1;
				Integer pos2;
				
				// "proxy.log" has no ".log." because the trailing dot is required, so the current,
				// unrotated file sorts ahead of its rotations.
				int index1 = firstFileName.indexOf(".log.");
				int index2 = secondFileName.indexOf(".log.");
				
				if (index1 != -1) {
					if (index2 != -1) {
						index1 +=  ".log.".length();
						index2 +=  ".log.".length();
						try {
							// Example: "proxy.log.10" vs "proxy.log.9" gives the suffixes 10 and
							// 9, so .9 sorts first, unlike plain string order.
							pos1 = Integer.parseInt(firstFileName.substring(index1));
						}
						catch (NumberFormatException e) {
							pos1 = -1;
						}
						try {
							pos2 = Integer.parseInt(secondFileName.substring(index2));
						}
						catch (NumberFormatException e) {
							pos2 = -1;
						}
						// A suffix such as "old" in "proxy.log.old" parses to -1, which places
						// that name after every numbered rotation.
						if (pos1 == -1) {
							if (pos2 == -1) {
								return firstFileName.compareToIgnoreCase(secondFileName);
							}
							else {
								return 1;
							}
						}
						else {
							if (pos2 == -1) {
								return -1;
							}
							else {
								return pos1.compareTo(pos2);
							}
						}
					}
					else {
						return 1;
					}
				}
				else {
					if (index2 != -1) {
						return -1;
					}
					else {
						return firstFileName.compareToIgnoreCase(secondFileName);
					}
				}
				
			}
			
		}
		Collections.sort(list, new ComparatorLogFiles());
	}


}
