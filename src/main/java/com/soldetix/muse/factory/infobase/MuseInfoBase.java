package com.soldetix.muse.factory.infobase;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.net.ICEURLReaderFTPConnection;
import com.soldetix.ice.util.serial.ICESerialProperties;
import com.soldetix.muse.factory.infobase.core.Importer;
import com.soldetix.muse.factory.infobase.core.partner.exporter.PartnerSpRecordsExportSession;
import com.soldetix.muse.factory.infobase.core.partner.exporter.PartnerSpRecordsExporter;
import com.soldetix.muse.factory.infobase.core.partner.importer.PartnerSpRecordsImportSession;
import com.soldetix.muse.factory.infobase.core.partner.importer.PartnerSpRecordsImporter;
import com.soldetix.muse.factory.infobase.response.InfoBaseXmlResponse;
import com.soldetix.muse.factory.infobase.security.ImportPermission;
import com.soldetix.muse.factory.infobase.security.PartnerSPDBExportPermission;
import com.soldetix.muse.factory.infobase.security.RegistrationPermission;
import com.soldetix.muse.factory.infobase.security.RepackPermission;
import com.soldetix.muse.factory.infobase.security.SourceDownloadPermission;
import com.soldetix.muse.factory.infobase.security.ViewPermission;
import com.soldetix.muse.factory.infobase.util.FileUtil;
import com.soldetix.muse.factory.infobase.util.JarUtil;
import com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil;
import com.soldetix.muse.factory.infobase.util.XmlUtil;
import com.soldetix.muse.factory.infobase.util.data.DocumentIdValidator;
import com.soldetix.muse.factory.infobase.util.data.InfoBaseXmlResult;
import com.soldetix.muse.factory.infobase.util.data.InfoBaseXmlResultSet;
import com.soldetix.muse.factory.infobase.views.MuseInfoBaseViewEntry;
import com.soldetix.muse.factory.infobase.views.MuseInfoBaseViewXML;
import com.soldetix.muse.factory.infobase.views.UserViewsManager;
import com.soldetix.muse.xmldb.ibms.InfoBaseManager;
import com.soldetix.muse.xmldb.ibms.result.SourceImportResult;
import freemarker.template.SimpleHash;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmldb.api.base.XMLDBException;

/**
 * <p>Title: Muse Infobase</p>
 * <p>Description: Muse Infobase</p> 
 */public class MuseInfoBase implements DocumentIdValidator{

    /**
     * Returned as is by getVersion and not used anywhere else in this class.
     */
    private static final String VERSION = "1.0.4.5";
	
	/**
	 * Shared parser for AUTOMATIC_UPDATE_REQUEST values in cleanAutomaticUpdate; the pattern needs
	 * a date, a 24-hour time and a time zone designator, so a stored value without the zone part
	 * fails to parse and is then handled as described there.
	 */
	protected static DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
	
	/**
	 * Default number of days an automatic update request stays valid; with the value 10,
	 * cleanAutomaticUpdate compares the request's age against 10 * 24 * 60 * 60 * 1000 =
	 * 864,000,000 milliseconds.
	 */
	public static final int AUTOMATIC_UPDATE_REQUEST_EXPIRY = 10;
	
	/** The automatic update request expiry, starting from the default value */
	protected int automaticUpdateRequestExpiry = AUTOMATIC_UPDATE_REQUEST_EXPIRY;
	
	/**
	 * Codes stored as the download method of a download history record. getSourcePackages and
	 * getPackages start from SPI_DOWNLOAD and let a downloadMethod request parameter replace it
	 * with whatever string the caller sends, not only one of these codes.
	 */
	public static class HistoryDHRSAR{
		public static String SF_DOWNLOAD = "100";
		public static String SPI_DOWNLOAD = "200";
		public static String SPI_DOWNLOAD_CLIENT = "300";
		public static String PROXY_DOWNLOAD_CLIENT = "400";
		public static String SP_ASSISTANT_DOWNLOAD_CLIENT = "500";
	}
	
    /**
     * Codes stored as the type of a test history record. setTestHistory falls back to
     * MUSE_ADMIN_WEB_INTERFACE when the request has no type, and postImportAction writes the two
     * REPACKER codes after a search package import, in the order reset first, then
     * works-by-default.
     */
    public static class TypeTHR{
        public static String MUSE_ADMIN_WEB_INTERFACE = "100";
        public static String MUSE_ADMIN_CLIENT = "200";
        public static String SOURCE_CHECKER = "300";
        public static String REPACKER_RESET = "400";
        public static String REPACKER_SOURCE_WORKS_BY_DEFAULT = "450";
    }
	
    /**
     * Logger shared by every instance and also pushed into the InfoBaseManager and Importer
     * classes; set through setLog and passed on again by init. While it is null, log() silently
     * drops every message, so nothing is reported until setLog has been called.
     */
    private static ICELog log = null;

	/** The known ftp server names */
	private static String serverNames[] = new String[0];
	
	/**
	 * Used by init as the single FTP server name when the FTP_SERVER system property is missing or
	 * blank.
	 */
	public static final String DEFAULT_FTP_SERVER = "ftp.vendor.example";

	/**
	 * Created by init; almost every instance method dereferences it without a null test, so
	 * calling them before init ends in a NullPointerException, while getDBUser and getDBPassword
	 * return null instead.
	 */
	private InfoBaseManager infoBaseManager = null;
	/**
	 * The instance obtained from Importer.getInstance, wired to this object's manager by init and
	 * used by the repack and pack operations.
	 */
	private Importer importer = null;
	
	/**
	 * Upper-case package type names: "SAR" first, then one per MAP element of MappingsIndex.xml,
	 * in document order. isProfile and isProfileAHR test archive entry names against this list, so
	 * init must have filled it before any version or installation info is read from a package. A
	 * second init appends the same names again, which leaves those prefix tests with the same
	 * answers.
	 */
	private List<String> packageTypes = new ArrayList<String>();
	
	/**
	 * Running exports keyed by partner ID, shared by all instances: exportPartnerSpRelatedRecords
	 * refuses a second export for a partner that already has an entry and removes the entry in its
	 * finally block once its own export ends.
	 */
	private static Map<String, PartnerSpRecordsExportSession> exportSessions = new HashMap<String, PartnerSpRecordsExportSession>();
	
	/**
	 * Holds the running partner record import session; importPartnerSpRelatedRecords refuses to
	 * start while the list holds any session, whatever the partner, and removes its own session in
	 * a finally block.
	 */
	private static List<PartnerSpRecordsImportSession> importSessions = new ArrayList<PartnerSpRecordsImportSession>();
	
	
	/**
	 * Returns package types
	 * @return package types
	 */
	private List<String> getPackageTypes() {
		// Returns the field itself rather than a copy, so any change a caller makes to the list is
		// seen by isProfile and isProfileAHR.
		return packageTypes;
	}

	public static String getVersion(){
		return VERSION;
	}
	
	public String getLastUpdate() throws XMLDBException, IOException{
		// Pure delegation through getInfoBaseManager; the same holds for getUpdatedData,
		// getPartnerProducts and getPartnerInformation below, which pass their arguments through
		// unchanged and let database and I/O exceptions propagate to the caller.
		return getInfoBaseManager().getLastUpdateDate();
	}
	
	public String getUpdatedData(String updateKey) throws XMLDBException, IOException{
		return getInfoBaseManager().getUpdatedData(updateKey);
	}
 
	public  String getPartnerProducts(String user,String group) throws XMLDBException, IOException{
		return getInfoBaseManager().getPartnerProducts(user,group);
	}
	
	public Map<String,String> getPartnerInformation(String user) throws XMLDBException, IOException, SAXException{
		return getInfoBaseManager().getPartnerInformation(user);
	}
	
	/**
	 * Sets the logger.
	 */
	public static void setLog(ICELog newLog){
		// Stores the logger for the whole class and forwards it to InfoBaseManager at once; the
		// Importer class only receives it when init runs, so setLog has to be called before init
		// for both collaborators to log.
		log = newLog;
		InfoBaseManager.setLog(log);
	}
	
	/**
	 * This method will initialize Facade attributes.
	 */
	public void init() throws IOException, XMLDBException{
		
		// Pushes the current static logger into both collaborator classes before anything is
		// created, so messages produced while building the manager are already logged when setLog
		// ran first.
		InfoBaseManager.setLog(log);
		Importer.setLog(log);
		try{

			// Builds the manager from the configured XML:DB URL; an exception here leaves
			// infoBaseManager unset and propagates to the caller unchanged.
			infoBaseManager = new InfoBaseManager(MuseInfoBaseConfiguration.xmldbURL);

			importer = Importer.getInstance();
			// The Importer works on the manager created just above; calling init again hands it
			// the newer manager and the older one is no longer used by it.
			importer.setInfoBaseManager(infoBaseManager);
			
			// Throws IOException when MappingsIndex.xml is missing or cannot be parsed; the
			// manager and importer are already set at that point, but the FTP server list below is
			// then not filled.
			initPackageTypes();

			// The server list is static and filled only while still empty, so the FTP_SERVER
			// property is read by the first init that gets this far and later values are ignored.
			// Example: with FTP_SERVER unset, serverNames becomes one element holding
			// DEFAULT_FTP_SERVER, and the FTP methods then only resolve server index 0 to a host
			// name.
			if (serverNames.length < 1) {
				serverNames = new String[1];
				String server = System.getProperty("FTP_SERVER");
				if (server == null || server.trim().length() == 0) {
					serverNames[0] = DEFAULT_FTP_SERVER;
				}
				else {
					serverNames[0] = server;
				}
			}
		}catch(IOException io){
			// Both catch blocks rethrow the exception unchanged, so callers see the original
			// IOException or XMLDBException.
			throw io;
		}catch(XMLDBException xmld){
			throw xmld;
		}
	}
	
  	/**
  	 * Reads MappingsIndex.xml from the configured packages directory, or from
  	 * ${MODULES_HOME}/profiles when it is not there, and appends each MAP element's type
  	 * attribute, trimmed and upper-cased, after the fixed "SAR" entry. A missing file or a parse
  	 * error is printed to standard output and thrown as IOException, which aborts init.
  	 */
  	private void initPackageTypes() throws IOException {
		//initializing package types from MappingsIndex.xml
		packageTypes.add("SAR");
		
		// Variables such as ${MODULES_HOME} are resolved before the existence test, so both
		// candidate paths are concrete file system paths by the time FileUtil.fileExists checks
		// them.
		String packagePropertiesFile = ICEConfiguration.resolveVariables(MuseInfoBaseConfiguration.packagesDirectory+"/"+"MappingsIndex.xml");
		if(!FileUtil.fileExists(packagePropertiesFile)){
			packagePropertiesFile = ICEConfiguration.resolveVariables("${MODULES_HOME}/profiles/"+"MappingsIndex.xml");
		}
		
		Document doc = null;
		
		if(FileUtil.fileExists(packagePropertiesFile)){
			
			try{
				doc = ICEXmlUtil.createXmlDocument(new File(packagePropertiesFile),false);
			}catch(IOException ioe){
			    System.out.println("\"" + packagePropertiesFile + "\" file appears to be invalid : " + ioe.getMessage() );
				throw new IOException("\"" + packagePropertiesFile + "\" file appears to be invalid : " + ioe.getMessage() );
			}catch(SAXException sex){
			    System.out.println("\"" + packagePropertiesFile + "\" file appears to be invalid : " + sex.getMessage() );
				throw new IOException("\"" + packagePropertiesFile + "\" file appears to be invalid : " + sex.getMessage() );
			}
			
			// Guards against a null document from the parser; the list then keeps only the fixed
			// "SAR" entry.
			if(doc == null) return;
			
			Element searchRoot = doc.getDocumentElement();
			// getElementsByTagName matches MAP elements at any depth below the root, in document
			// order, so nesting inside the index file does not hide an entry.
			NodeList nlist = searchRoot.getElementsByTagName("MAP");
			int nlistlen = nlist != null ? nlist.getLength() : 0;
			
			Element map = null;
			String type = null;
			String fileName = null;
			int index = 0;
			int arIdx = 0;
			while(index < nlistlen){
				map = (Element)nlist.item(index);
				
				type = map.getAttribute("type");
				// DOM getAttribute returns an empty string for a missing attribute, so a MAP
				// without a type attribute adds an empty entry, while type=" repack " adds
				// "REPACK".
				type = type != null? type.trim() : "";
				
				fileName = ICEXmlUtil.getChildValue(map, "FILE");
				fileName = fileName != null? fileName.trim() : "";
				
				fileName = ICEConfiguration.resolveVariables(fileName);
				
				if(File.separator.equals("/")){
					fileName = fileName.replace('\\','/');
				}else{
					fileName = fileName.replace('/','\\');
				}
				
				fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
				
				// Only the type reaches the list; the trimmed, upper-cased name is what isProfile
				// joins into an entry prefix, e.g. "infobase/REPACK." for a MAP of type repack,
				// and what isProfileAHR lower-cases again into "infobase/AHR.repack_".
				packageTypes.add(type.toUpperCase());
				
				index++;
				arIdx += 2;
			}
		}else{
		    System.out.println("Cannot find \"" + packagePropertiesFile + "\" file.");
			throw new IOException("Cannot find \"" + packagePropertiesFile + "\" file.");
		}
	}

	/**
	 * Reads packageName without the trimming done by getParameter, turns it into a package file
	 * name with doPackageFileName and returns that file's XML encoding from getFile.
	 */
	public String getPackageFile(RequestParameters request) throws MuseInfoBaseException {
		String packageName = request.getParameter("packageName");
		
		// Only an absent parameter is rejected here; an empty value is passed on to the file name
		// mapping.
		if(packageName == null){
			throw new MuseInfoBaseException("The package name is empty.");
		}
		
		String packageFileName= MuseInfoBaseUtil.doPackageFileName(packageName);
		
		return getFile(request, packageFileName);
	}
	
	/**
	 * Takes every raw packageName value, blank ones included, because it calls getParameterValues
	 * directly instead of getParameters; each value then gets its own result or error in the
	 * private overload, so one bad name does not hide the others.
	 */
	public InfoBaseXmlResultSet getPackagesFileInfo(RequestParameters request, String spDirectory) throws MuseInfoBaseException {
		String[] packagesName = request.getParameterValues("packageName");
		
		if(packagesName == null || packagesName.length == 0){
			throw new MuseInfoBaseException("The package name is empty.");
		}
		return getPackagesFileInfo(packagesName,spDirectory);
	}
	
	/**
	 * Encodes one file from the download directory into an XML element with FileUtil.encodeFile
	 * and returns that element serialized. The file name is joined to the download directory and
	 * the result must both resolve inside it after canonicalization and exist; when either test
	 * fails the same "not found" message is thrown, so a caller cannot tell the two cases apart.
	 */
	public String getFile(RequestParameters request, String fileName) throws MuseInfoBaseException ,MuseInfoBaseExceptions {
		
		String searchFilePath = MuseInfoBaseConfiguration.downloadDirectory + File.separator+fileName;
		Document doc = ICEXmlUtil.createXmlDocument();
		Element fileElement = null;
		String responseXMLString = null;
		// The containment test comes first, so a name like "../other/file" is refused before the
		// existence test is run on a path outside the directory.
		if (isInsideDirectory(MuseInfoBaseConfiguration.downloadDirectory, searchFilePath) && FileUtil.fileExists(searchFilePath)){
			
			try {
				fileElement = FileUtil.encodeFile(doc, searchFilePath);
				// The element is attached to the document before it is serialized; an I/O failure
				// while encoding is logged with its cause and reported to the caller only as "not
				// found".
				doc.appendChild(fileElement);
	
				responseXMLString = ICEXmlUtil.nodeToString(fileElement);
	
			} catch (IOException e) {
				log(ICELog.ERROR, "downloadFile: I/O Error occured:" + e.getMessage());
				throw new MuseInfoBaseException("File " + fileName + " not found.");
			}
		}
		else {
			throw new MuseInfoBaseException("File " + fileName + " not found.");
		}
		return responseXMLString;

	}
	
	/**
	 * Builds one RESULT-SET with a RESULT per targetID, each naming the source package file and,
	 * when the caller may have it and it exists, carrying the whole file as base64 text in a DATA
	 * element. Problems with one target (unknown source, no access, missing file, read error)
	 * become ERROR children of that RESULT and do not stop the others, but a database or I/O
	 * failure during the access checks aborts the whole call. Each successful encoding is recorded
	 * in the download history with the chosen download method.
	 */
	public String getSourcePackages(RequestParameters request, String userName,String partnerID,String customerID,String remoteAddr) throws MuseInfoBaseException, MuseInfoBaseExceptions {
		
		// Trimmed, non-empty targetID values in request order; null when there are none, which is
		// rejected just below.
		String[] targets = getParameters( request, "targetID");
		String downloadMethod = HistoryDHRSAR.SPI_DOWNLOAD;
		if(request.getParameter("downloadMethod")!=null){
			downloadMethod = request.getParameter("downloadMethod");
		}
		
		if(targets==null||targets.length==0){
			throw new MuseInfoBaseException("Targets list is empty.");
		}
		

		Document doc = ICEXmlUtil.createXmlDocument();
		
		Element filesElement = doc.createElement("RESULT-SET");
		doc.appendChild(filesElement);
		// count is the number of requested targets and is set before any of them is checked, so it
		// also counts RESULT elements that end up holding only an ERROR.
		filesElement.setAttribute("count", targets.length+"");
		
		for(int i=0;i<targets.length;i++){
			
			String targetID = targets[i];
			String packageFileName = MuseInfoBaseUtil.doPackageFileName(targetID);
			String packageFilePath = MuseInfoBaseConfiguration.downloadDirectory + File.separator+packageFileName;

			Element fileElement = doc.createElement("RESULT");
			// Positions start at 1 and follow the order of the targetID values after blanks were
			// dropped.
			fileElement.setAttribute("position", ""+(i+1));
			fileElement.appendChild(ICEXmlUtil.createNode(doc, "ID", targetID));
			// ID and NAME both carry the target ID exactly as given; no name lookup happens here.
			fileElement.appendChild(ICEXmlUtil.createNode(doc, "NAME", targets[i]));
			
			
			filesElement.appendChild(fileElement);
			
			// SOURCE_PACKAGE holds the mapped file name; its date and length attributes are added
			// only when the data is actually encoded below.
			Element sourcePackageElement = ICEXmlUtil.createNode(doc, "SOURCE_PACKAGE", packageFileName);
			fileElement.appendChild(sourcePackageElement);
			boolean sarExists = true;
			// Both flags stay true for callers whose partner ID is "staff" or "partner", because
			// the checks that clear them are skipped for those two IDs.
			boolean hasAccess = true;
			//check if partner or customer have the right to see the package
			if(!partnerID.equals("staff") && !partnerID.equals("partner")){
				// Runs only for callers whose partnerID is neither "staff" nor "partner";
				// partnerID must not be null, since equals is called on it before this block.
				try{
					String sarID = packageFileName;
					// The record ID is the file name without its last extension, e.g. "ABC.sp"
					// becomes "ABC"; a name whose only dot is at index 0 is kept whole because the
					// test is lastPointIndex > 0.
					int lastPointIndex = sarID.lastIndexOf('.');
					if(lastPointIndex > 0) {
						sarID = sarID.substring(0,lastPointIndex);
					}
					
					// An unknown source adds an ERROR and clears sarExists, but the access check
					// below still runs, so when the file exists and access is also denied this
					// RESULT carries two ERROR elements.
					if(!infoBaseManager.idExists("SAR",sarID)){
						log(ICELog.WARNING, "getSourcePackages: Source having the ID ["+sarID+"] not found in Source Factory. It may be a Source created at the partner side therefore the ["+packageFileName+"] file associated does not exist in this Source Factory and thus cannot be downloaded.");
						fileElement.appendChild(ICEXmlUtil.createNode(doc, "ERROR", "There is no Source having the ID ["+sarID+"] in the Source Factory that you are connecting to. It may be a Source created at the partner side therefore the ["+packageFileName+"] file associated does not exist in this Source Factory and thus cannot be downloaded."));
						sarExists = false;
					}
					
					// The no-access ERROR is added only when the file exists; in both cases
					// hasAccess becomes false, which keeps the DATA element out of this RESULT.
					if(!infoBaseManager.checkSourceAccessRights(sarID,partnerID,customerID)){
						log(ICELog.WARNING, "getSourcePackages: File ["+packageFileName+"] tried to be downloaded by partner ["+partnerID+"], " +
								(customerID!=null&&customerID.length()>0?"customer ["+customerID+"], ":"")+"but it does not have this right.");
						if (FileUtil.fileExists(packageFilePath)){
							fileElement.appendChild(ICEXmlUtil.createNode(doc, "ERROR", "You do not have access to download this Source Package ["+packageFileName+"]."));
						}
						hasAccess = false;
					}	
				}catch(IOException eio){
					log(ICELog.ERROR, "getSourcePackages: error downloading Source Package: "+packageFileName);
					// Unlike the per-target problems above, database and I/O failures during these
					// checks abort the whole call, and no RESULT-SET is returned.
					throw new MuseInfoBaseException(eio.getMessage());
				}catch(XMLDBException exmldb){
					log(ICELog.ERROR, "getSourcePackages: error downloading Source Package: "+packageFileName);
					throw new MuseInfoBaseException(exmldb.getMessage());
				}
			}
			
			if (FileUtil.fileExists(packageFilePath)){
				
			    if(hasAccess){
			        try {
			            
			            File file = new File(packageFilePath);
			            // Checks again that the resolved path stays inside the download directory;
			            // a target whose mapped file name escapes it throws here and ends up as an
			            // ERROR of its own RESULT instead of aborting the loop.
			            if (!isInsideDirectory(MuseInfoBaseConfiguration.downloadDirectory, packageFilePath)) throw new IOException("File ["+packageFileName+"] not found.");
			            // date is the file's modification time converted by getUTCTime, length its
			            // size in bytes, both read before the content is encoded.
			            sourcePackageElement.setAttribute("date", MuseInfoBaseUtil.getUTCTime(new Date(file.lastModified())) );
			            sourcePackageElement.setAttribute("length", ""+file.length());
						String encodedFileString = MuseInfoBaseUtil.encodeToBase64(packageFilePath);
						Element dataElement = doc.createElement("DATA");
						dataElement.appendChild(doc.createTextNode(encodedFileString));
						fileElement.appendChild(dataElement);
						// The history record is written only after the DATA element is in place;
						// addDownloadHistoryRecord catches every Throwable, so a failed record
						// never removes the data already added.
						addDownloadHistoryRecord(targetID, downloadMethod, userName, partnerID, customerID, remoteAddr);
					}catch (IOException e) {
						log(ICELog.ERROR, "downloadFile: I/O Error occured:" + e.getMessage());
						fileElement.appendChild(ICEXmlUtil.createNode(doc, "ERROR"," I/O Error occured  ["+packageFileName+"]:" + e.getMessage()));
					}
				}
			} else {
			    // When the source record is unknown, the earlier ERROR already explains the absent
			    // file, so this message is only added while sarExists is still true, which is
			    // always the case for "staff" and "partner" callers.
			    if(sarExists){
			        log(ICELog.ERROR, "getSourcePackages: File ["+packageFileName+"] not found. The Source ID exists in Source Factory, but its production status might be 9xx or 700.");
			        fileElement.appendChild(ICEXmlUtil.createNode(doc, "ERROR","File ["+packageFileName+"] not found. The Source ID exists in Source Factory, but its production status might be 9xx  or 700."));
			    }
			}
		}
		
		// The serialized RESULT-SET element is returned, not the whole document.
		return ICEXmlUtil.nodeToString(filesElement);
	}
	 
	/**
	 * Variant of getSourcePackages for any package type: packagesType (default "Search") is
	 * written as PACKAGE_TYPE, used in the access check and passed on to the download history. It
	 * does not check that a source record exists, so every missing file gets exactly one not-found
	 * ERROR.
	 */
	public String getPackages(RequestParameters request, String userName,String partnerID,String customerID,String remoteAddr) throws MuseInfoBaseException, MuseInfoBaseExceptions {
		
		String[] targets = getParameters( request, "targetID");
		String downloadMethod = HistoryDHRSAR.SPI_DOWNLOAD;
		if(request.getParameter("downloadMethod") != null){
			downloadMethod = request.getParameter("downloadMethod");
		}
		
		if(targets == null || targets.length == 0){
			throw new MuseInfoBaseException("Targets list is empty.");
		}
		
		// The type comes from the packagesType parameter, trimmed; a blank value counts as absent
		// and falls back to "Search".
		String type = getParameter(request,"packagesType");
		if(type == null) type = "Search";
		
		Document doc = ICEXmlUtil.createXmlDocument();
		
		Element filesElement = doc.createElement("RESULT-SET");
		doc.appendChild(filesElement);
		filesElement.setAttribute("count", targets.length+"");
		
		for(int i=0;i<targets.length;i++){
			
			String targetID = targets[i];
			String packageFileName = MuseInfoBaseUtil.doPackageFileName(targetID);
			String packageFilePath = MuseInfoBaseConfiguration.downloadDirectory + File.separator+packageFileName;

			Element fileElement = doc.createElement("RESULT");
			fileElement.setAttribute("position", ""+(i+1));
			fileElement.appendChild(ICEXmlUtil.createNode(doc, "ID", targetID));
			fileElement.appendChild(ICEXmlUtil.createNode(doc, "NAME", targets[i]));
			
			
			filesElement.appendChild(fileElement);
			
			// PACKAGE plays the role SOURCE_PACKAGE has in getSourcePackages and later receives
			// the date and length attributes.
			Element packageElement = ICEXmlUtil.createNode(doc, "PACKAGE", packageFileName);
			fileElement.appendChild(packageElement);
			
			Element packageTypeElement = ICEXmlUtil.createNode(doc, "PACKAGE_TYPE",type);
			fileElement.appendChild(packageTypeElement);
			
			boolean hasAccess = true;
			//check if partner or customer have the right to see the package
			if(!partnerID.equals("staff") && !partnerID.equals("partner")){
				try{
					String sarID = packageFileName;
					int lastPointIndex = sarID.lastIndexOf('.');
					if(lastPointIndex > 0) {
						sarID = sarID.substring(0,lastPointIndex);
					}
						
					// Access is checked per package type, using the same extension-stripped ID as
					// getSourcePackages; "ABC.sp" with type "Search" is checked as "ABC" for that
					// type.
					if(!infoBaseManager.checkPackageAccessRights(sarID,partnerID,customerID,type)){
						log(ICELog.WARNING, "getPackages: File ["+packageFileName+"] tried to be downloaded by partner ["+partnerID+"], " +
								(customerID!=null&&customerID.length()>0?"customer ["+customerID+"], ":"")+"but it does not have this right.");
						if (FileUtil.fileExists(packageFilePath)){
							fileElement.appendChild(ICEXmlUtil.createNode(doc, "ERROR", "You do not have access to download this package ["+packageFileName+"]."));
						}
						hasAccess = false;
					}	
				}catch(IOException eio){
					log(ICELog.ERROR, "getPackages: error downloading package: "+packageFileName);
					throw new MuseInfoBaseException(eio.getMessage());
				}catch(XMLDBException exmldb){
					log(ICELog.ERROR, "getPackages: error downloading package: "+packageFileName);
					throw new MuseInfoBaseException(exmldb.getMessage());
				}
			}
			
			if (FileUtil.fileExists(packageFilePath)){
			    if(hasAccess){
			        try {
			            
			            File file = new File(packageFilePath);
			            if (!isInsideDirectory(MuseInfoBaseConfiguration.downloadDirectory, packageFilePath)) throw new IOException("File ["+packageFileName+"] not found.");
			            packageElement.setAttribute("date", MuseInfoBaseUtil.getUTCTime(new Date(file.lastModified())) );
			            packageElement.setAttribute("length", ""+file.length());
						String encodedFileString = MuseInfoBaseUtil.encodeToBase64(packageFilePath);
						Element dataElement = doc.createElement("DATA");
						dataElement.appendChild(doc.createTextNode(encodedFileString));
						fileElement.appendChild(dataElement);
						// Uses the history overload that records the package type as well as the
						// download method.
						addDownloadHistoryRecord(targetID, downloadMethod, userName, partnerID, customerID, remoteAddr,type);
					}catch (IOException e) {
						log(ICELog.ERROR, "downloadFile: I/O Error occured:" + e.getMessage());
						fileElement.appendChild(ICEXmlUtil.createNode(doc, "ERROR"," I/O Error occured  ["+packageFileName+"]:" + e.getMessage()));
					}
				}
			} else {
				log(ICELog.ERROR, "getPackages: File ["+packageFileName+"] not found.");
				// A missing file gets exactly this ERROR, because the access-denied message above
				// is only added for files that exist.
				fileElement.appendChild(ICEXmlUtil.createNode(doc, "ERROR","File ["+packageFileName+"] not found."));
			}
		}
		
		return ICEXmlUtil.nodeToString(filesElement);
	}

	
    /**
     * Opens a source package from the download directory as a buffered stream that the caller must
     * close. The sourcePackageName parameter is used as the file name as is, without
     * doPackageFileName, and has to pass, in this order, a SourceDownloadPermission check when a
     * security manager is installed, an access-rights check for callers other than "staff" and
     * "partner", and the directory containment check.
     */
    public InputStream downloadSourcePackage(RequestParameters request, String partnerID, String customerID) throws MuseInfoBaseException {
		
		String packageFileName = getParameter(request,"sourcePackageName");
		if(packageFileName == null){
			throw new MuseInfoBaseException("Source package name is empty.");
		}
		
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			try{
				// The permission object carries the requested file name; a SecurityException is
				// logged as a warning and turned into a no-permission error.
				sm.checkPermission(new SourceDownloadPermission(packageFileName));
			}catch(SecurityException se){
				log(ICELog.WARNING,"No permission to download package "+packageFileName);
				throw new MuseInfoBaseException("No permission to download package "+packageFileName);
			}
		}
		
		if(!partnerID.equals("staff") && !partnerID.equals("partner")){
			try{
				// Same record ID derivation as getSourcePackages: the last extension is stripped
				// unless the only dot is the first character.
				String sarID = packageFileName;
				int lastPointIndex = sarID.lastIndexOf('.');
				if(lastPointIndex > 0) {
					sarID = sarID.substring(0,lastPointIndex);
				}
				
				if(!infoBaseManager.checkSourceAccessRights(sarID, partnerID, customerID)){
					log(ICELog.WARNING, "downloadSourcePackage: File "+packageFileName+" tried to be downloaded by partner "+partnerID+", " +
	            			"customer "+customerID+", but it does not have this right.");
					throw new MuseInfoBaseException("You do not have access to download this Source Package.");
				}	
			}catch(Exception e){
				log(ICELog.ERROR, "downloadSourcePackage: error downloading source package: "+packageFileName);
				throw new MuseInfoBaseException(e.getMessage());
			}
		}
		
		String packageFilePath = MuseInfoBaseConfiguration.downloadDirectory + File.separator+packageFileName;

		// A name such as "../conf/x" resolves outside the download directory and is reported with
		// the same "not found" message as a missing file.
		if(!isInsideDirectory(MuseInfoBaseConfiguration.downloadDirectory, packageFilePath)){
			log(ICELog.ERROR,"downloadSourcePackage: File "+packageFilePath+" not found.");
			throw new MuseInfoBaseException("File "+packageFileName+" not found.");
		}

		InputStream stream = null;
		try{
			// Only FileNotFoundException is mapped; the stream is handed to the caller open, and
			// the NOTICE line is logged when the file is opened, not when it has been read.
			stream = new BufferedInputStream(new FileInputStream(packageFilePath));
			log(ICELog.NOTICE,"SP "+packageFileName+" was downloaded.");
			
		}catch(FileNotFoundException fnfe){
			log(ICELog.ERROR,"downloadSourcePackage: File "+packageFilePath+" not found.");
			throw new MuseInfoBaseException("File "+packageFileName+" not found.");
		}
		
		return stream;
	}
	
	
	/**
	 * Decides whether filePath lies below baseDirectory by comparing canonical paths, which
	 * resolve ".." segments and symbolic links. The base always ends with a separator before the
	 * prefix test, so "/dl" does not accept "/dl2/a.sp", and the base directory itself does not
	 * count as inside. Any IOException while canonicalizing answers false, which callers report as
	 * not found.
	 */
	private static boolean isInsideDirectory(String baseDirectory, String filePath) {
		try {
			String base = new File(baseDirectory + File.separator).getCanonicalPath();
			// getCanonicalPath drops the separator appended above except for a file system root,
			// so it is appended again here before the prefix test.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			String target = new File(filePath).getCanonicalPath();
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Looks up a manual's record for the partner and optional version, checks its available
	 * attribute and opens the file under the manuals directory as a buffered stream the caller
	 * must close. manualID is required; without it nothing is looked up.
	 */
	public InputStream downloadMuseManual(RequestParameters request, String partnerID, String customerID) throws MuseInfoBaseException {
		
		String manualID = getParameter(request,"manualID");
		String museVersion = getParameter(request,"museVersion");
		
		if(manualID == null){
			throw new MuseInfoBaseException("The manual name is not specified.");
		}
		
	 	Document doc = null;
	 	try{
	 		// Only XMLDBException is mapped here; the returned record decides availability,
	 		// version subdirectory and relative path for this partner.
	 		doc = infoBaseManager.getManualInfo(manualID,partnerID,museVersion);
 	 	}catch(XMLDBException xmldbe){
 	 		log(ICELog.ERROR,"[downloadMuseManual] XMLDBException: "+xmldbe.getMessage());
			throw new MuseInfoBaseException("Obtain manual information error:"+xmldbe.getMessage());
		}
	 	
	 	log(ICELog.DEBUG,"[downloadMuseManual] Manual Info: "+ICEXmlUtil.documentToString(doc));
	 	
	 	Element manualElement = doc.getDocumentElement();
	 	
	 	if(manualElement == null){
	 		throw new MuseInfoBaseException("The manual \""+manualID+"\" not found.");
	 	}
	 	
	 	// Boolean.parseBoolean accepts only "true", in any letter case; a missing attribute reads
	 	// as an empty string and so means not available, which is refused with a no-access
	 	// message.
	 	boolean available = Boolean.parseBoolean(manualElement.getAttribute("available"));
	 	
	 	if(!available){
	 		throw new MuseInfoBaseException("You do not have access to download \""+manualID+"\" manual.");
	 	}
	 	
	 	String version = manualElement.getAttribute("version");
	 	String manualDirectory = ICEXmlUtil.getChildValue(manualElement,"path");
	 	
	 	// Path assembly: manuals directory, then the directory from getVersionDirectory(version)
	 	// when the record has a non-blank version, then the record's path when non-blank, then the
	 	// manual ID; e.g. with path "guides" and no version the result is
	 	// <manuals>/guides/<manualID>.
	 	String manualFilePath = MuseInfoBaseConfiguration.museManualsDirectory + File.separator+
	 											(version != null && !version.trim().equals("")?MuseInfoBaseUtil.getVersionDirectory(version)+File.separator:"")+
	 											(manualDirectory != null && !manualDirectory.trim().equals("")?manualDirectory+File.separator:"")+ 
	 											manualID;

		InputStream stream = null;
		try{
			stream = new BufferedInputStream(new FileInputStream(manualFilePath));
			log(ICELog.DEBUG,"Manual "+manualFilePath+" was downloaded by "+partnerID);
			
		}catch(SecurityException se){
			log(ICELog.ERROR,"[downloadMuseManual]: SecurityException: "+se.getMessage());
			throw new MuseInfoBaseException("You do not have access to \""+manualID+"\" manual.");
		}catch(FileNotFoundException fnfe){
			log(ICELog.ERROR,"[downloadMuseManual]: File "+manualFilePath+" not found.");
			throw new MuseInfoBaseException("Manual \""+manualID+"\" not found.");
		} 

		return stream;
	}

	/**
	 * method for getting from the local disk a requested package file
	 */
	public InputStream downloadPackageFile(RequestParameters request) throws MuseInfoBaseException {
		String packageName = getParameter(request, "packageName");
		if (packageName == null) {
			throw new MuseInfoBaseException("The package file name is empty.");
		}
		// The parameter is mapped to a file name with doPackageFileName, as in getPackageFile,
		// unlike downloadSourcePackage, which uses its parameter directly as the file name.
		String packageFileName = MuseInfoBaseUtil.doPackageFileName(packageName);
		String packageFilePath = MuseInfoBaseConfiguration.downloadDirectory + File.separator + packageFileName;
		File baseDir = new File(MuseInfoBaseConfiguration.downloadDirectory + File.separator);
		// Same containment rule as the String overload, applied through the File overload below; a
		// name resolving outside gets the not-found message.
		if (!isInsideDirectory(baseDir, new File(packageFilePath))) {
			log(ICELog.ERROR, "downloadPackageFile: File " + packageFilePath + " not found.");
			throw new MuseInfoBaseException("File " + packageFileName + " not found.");
		}
		InputStream stream = null;
		try {
			stream = new BufferedInputStream(new FileInputStream(packageFilePath));
			log(ICELog.NOTICE, "SP " + packageFileName + " was downloaded.");
			// The caller owns the returned stream and must close it.
			return stream;
		} catch (FileNotFoundException e) {
			log(ICELog.ERROR, "downloadPackageFile: File " + packageFilePath + " not found.");
			throw new MuseInfoBaseException("File " + packageFileName + " not found.");
		}
	}

	/**
	 * File-based twin of the String overload: the canonical base with a trailing separator must
	 * prefix the canonical file path, and an IOException during canonicalization counts as
	 * outside.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Logs into an FTP server with the partner's stored credentials and returns the open,
	 * logged-in connection, which the caller must use and disconnect. server is a decimal index
	 * into the static serverNames list, and fullpath, prefixed with "/", is used only for the
	 * SourceDownloadPermission check and in messages, not to open a file here.
	 */
	public ICEURLReaderFTPConnection downloadMusePackage(RequestParameters request, String user, String server, String fullpath) throws MuseInfoBaseException {
		String ftpUser = "";
		String ftpPassword = "";
		String ftpServer = "";
		try {
      // A database or I/O error while reading the credentials aborts before any permission check
      // or network activity.
      Document doc = infoBaseManager.getPartnerFTPAccess(user);
			ftpUser = ICEXmlUtil.getTagValue(doc, "FTP_USER");
			ftpPassword = ICEXmlUtil.getTagValue(doc, "FTP_PASSWORD");
		} catch (IOException e) {
			throw new MuseInfoBaseException(e.getMessage());
		} catch (XMLDBException e) {
			throw new MuseInfoBaseException(e.getMessage());
		}
    // Integer.parseInt throws an unchecked NumberFormatException for a non-numeric server value;
    // an index at or beyond the list length leaves the server name empty, and the connect call
    // below decides the outcome.
    int serverIndex = Integer.parseInt(server);
    if (serverIndex < serverNames.length) {
      ftpServer = serverNames[serverIndex];
    }

		String packageFilePath =  "/" + fullpath;
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			try {
				// The permission is checked after the credentials lookup and before any connection
				// is opened.
				sm.checkPermission(new SourceDownloadPermission(packageFilePath));
			} catch (SecurityException e) {
				log(ICELog.WARNING, "No permission to download " + packageFilePath);
				throw new MuseInfoBaseException("No permission to download " + packageFilePath);
			}
		}

		try {
			ICEURLReaderFTPConnection connection = new ICEURLReaderFTPConnection();
			boolean result = connection.connect(ftpServer);
			if(! result) {
				throw new MuseInfoBaseException("Cannot connect to FTP server [" + ftpServer + "].");
			}
			// On a failed login the connection is disconnected on a best-effort basis before the
			// error is thrown, so only a logged-in connection is ever returned.
			result = connection.login(ftpUser, ftpPassword);
			if(! result) {
				try {
					connection.disconnect();
				} catch (Exception ee) {
					//ignore
				}
				throw new MuseInfoBaseException("Cannot login to FTP server [" + ftpServer + "]. Invalid username or password.");
			}
			return connection;
		} catch (FileNotFoundException e) {
			log(ICELog.ERROR, "downloadPackageFile: File " + packageFilePath + " not found.");
			throw new MuseInfoBaseException("File [" + packageFilePath + "] not found.");
		} catch (MalformedURLException e) {
			log(ICELog.ERROR, packageFilePath + " is not a valid URL.");
			throw new MuseInfoBaseException(packageFilePath + " is not a valid URL.");
		} catch (IOException e) {
			log(ICELog.ERROR, "I/O Exception: Cannot read from " + packageFilePath + ": " + e.getMessage());
			throw new MuseInfoBaseException("I/O Exception: Cannot read from " + packageFilePath + ": " + e.getMessage());
		}
	}

	/**
	 * Same credential, server index and permission steps as downloadMusePackage, then asks the
	 * server for the size of each file named by a "file" request parameter below "/" + fullPath,
	 * and returns a Hashtable from file name to Long size. The connection is closed here before
	 * returning; without any file parameter the table is empty.
	 */
	public Hashtable musePackageInformation(RequestParameters request, String user, String server, String fullPath) throws MuseInfoBaseException {
		String ftpUser = "";
		String ftpPassword = "";
		String ftpServer = "";
		Hashtable fileSizes = new Hashtable();

		try {
      Document doc = infoBaseManager.getPartnerFTPAccess(user);
			ftpUser = ICEXmlUtil.getTagValue(doc, "FTP_USER");
			ftpPassword = ICEXmlUtil.getTagValue(doc, "FTP_PASSWORD");
		} catch (IOException e) {
			throw new MuseInfoBaseException(e.getMessage());
		} catch (XMLDBException e) {
			throw new MuseInfoBaseException(e.getMessage());
		}

    int serverIndex = Integer.parseInt(server);
    if (serverIndex < serverNames.length) {
      ftpServer = serverNames[serverIndex];
    }

    String packageFilePath =  "/" + fullPath;
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      try {
        sm.checkPermission(new SourceDownloadPermission(packageFilePath));
      } catch (SecurityException e) {
        log(ICELog.WARNING, "No permission to download " + packageFilePath);
        throw new MuseInfoBaseException("No permission to download " + packageFilePath);
      }
    }

    try {
			ICEURLReaderFTPConnection connection = new ICEURLReaderFTPConnection();
			boolean result = connection.connect(ftpServer);
			if(! result) {
				throw new MuseInfoBaseException("Cannot connect to FTP server [" + ftpServer + "].");
			}
			result = connection.login(ftpUser, ftpPassword);
			if(! result) {
				try {
					connection.disconnect();
				} catch (Exception ee) {
					//ignore
				}
				throw new MuseInfoBaseException("Cannot login to FTP server [" + ftpServer + "]. Invalid username or password.");
			}
			String[] files = request.getParameterValues("file");
			if (files != null) {
				for (int i = 0; i < files.length; ++i) {
					// Example: fullPath "pkg/v2" and file "a.jar" query "/pkg/v2/a.jar"; the raw
					// parameter value is used, without trimming, both in the path and as the table
					// key.
					long size = connection.getFileSize("/" + fullPath + "/" + files[i]);
					fileSizes.put(files[i], Long.valueOf(size));
				}
			}
			// Disconnect failures are ignored because the sizes are already collected.
			try {
				connection.disconnect();
			} catch (Exception ee) {
				//ignore
			}
			return fileSizes;
		} catch (FileNotFoundException e) {
			log(ICELog.ERROR, "downloadPackageFile: File " + packageFilePath + " not found.");
			throw new MuseInfoBaseException("File [" + packageFilePath + "] not found.");
		} catch (MalformedURLException e) {
			log(ICELog.ERROR, packageFilePath + " is not a valid URL.");
			throw new MuseInfoBaseException(packageFilePath + " is not a valid URL.");
		} catch (IOException e) {
			log(ICELog.ERROR, "I/O Exception: Cannot read from " + packageFilePath + ": " + e.getMessage());
			throw new MuseInfoBaseException("I/O Exception: Cannot read from " + packageFilePath + ": " + e.getMessage());
		}
	}

	/**
	 * method for getting from xmldb the last updates information (date) about the packages
	 */
	public InfoBaseXmlResultSet getSourcePackageUpdatesInfo(RequestParameters request) throws MuseInfoBaseException, MuseInfoBaseExceptions {
		String[] targetsID = null;
		Document doc = null;
		int i = 0;

		targetsID = getParameters(request, "targetID");
		if (targetsID != null && targetsID.length > 0) {
			String[] recordIDs = new String[targetsID.length];
			for(i=0; i < targetsID.length; i++) {
				// Each target is turned into a record ID with doID before the database query,
				// keeping the request order.
				recordIDs[i] = MuseInfoBaseUtil.doID(targetsID[i]);
			}
			try {
				doc = infoBaseManager.getSourcePackageUpdatesInfo(recordIDs);
			} catch (XMLDBException e) {
				log(ICELog.ERROR, "Get updates failed: " + e.getMessage());
				throw new MuseInfoBaseException("Get updates failed: " + e.getMessage());
			} catch (IOException e) {}
			return new InfoBaseXmlResultSet(doc);
		} else {
			throw new MuseInfoBaseException("Targets list is empty.");
		}
	}

	/**
	 * method for getting from xmldb the test definition information for a targetID and applicationID
	 */
	public InfoBaseXmlResultSet getTestDefinition(RequestParameters request) throws MuseInfoBaseException, MuseInfoBaseExceptions {
		// Both IDs are required and trimmed; a blank value counts as missing.
		String targetID = getParameter(request, "targetID");
		if (targetID == null) throw new MuseInfoBaseException("Target is missing.");
		String applicationID = getParameter(request, "applicationID");
		if (applicationID == null) throw new MuseInfoBaseException("Application is missing.");
		try {
			Document xmlDoc = infoBaseManager.getTestDefinitionRecord(targetID, applicationID);
			return new InfoBaseXmlResultSet(xmlDoc);
		} catch (IOException e) {
		} catch (XMLDBException e) {
			log(ICELog.ERROR, e.getMessage());
			String errorMessage = e.getMessage();
			// A "document not found" message from the database is replaced by one naming the
			// target and application; other database messages are passed on unchanged after being
			// logged.
			if(e.getMessage().indexOf("document not found") != -1) {
				errorMessage = "No Test Definition Record found for targetID [ " + targetID + " ] and application [ " + applicationID + " ]";
			}
			throw new MuseInfoBaseException(errorMessage);
		}
		return null;
	}

	/**
	 * method for setting on xmldb the test definition information for a targetID and applicationID
	 */
	public void setTestDefinition(RequestParameters request) throws MuseInfoBaseException, MuseInfoBaseExceptions {
		String targetID = getParameter(request, "targetID");
		if (targetID == null) throw new MuseInfoBaseException("Target is missing.");
		String applicationID = getParameter(request, "applicationID");
		if (applicationID == null) throw new MuseInfoBaseException("Application is missing.");
		String query = getParameter(request, "query");
		if (query == null) throw new MuseInfoBaseException("Query is missing.");
		// The query text is stored as received, after trimming; any of the three exception types
		// is logged and rethrown with its message.
		try {
			infoBaseManager.setTestDefinitionRecord(targetID, applicationID, query);
		} catch (IOException | SAXException | XMLDBException e) {
			log(ICELog.ERROR, e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}
	}

	/**
	 * method for getting from xmldb the test history information for a targetID and applicationID
	 */
	public InfoBaseXmlResultSet getTestHistory(RequestParameters request) throws MuseInfoBaseException, MuseInfoBaseExceptions {
		String targetID = getParameter(request, "targetID");
		if (targetID == null) throw new MuseInfoBaseException("Target is missing.");
		String applicationID = getParameter(request, "applicationID");
		if (applicationID == null) throw new MuseInfoBaseException("Application is missing.");
		try {
			Document xmlDoc = infoBaseManager.getTestHistoryRecord(targetID, applicationID);
			return new InfoBaseXmlResultSet(xmlDoc);
		} catch (IOException e) {
		} catch (XMLDBException e) {
			log(ICELog.ERROR, e.getMessage());
			String errorMessage = e.getMessage();
			if(e.getMessage().indexOf("document not found") != -1) {
				errorMessage = "No Test History Record found for targetID [ " + targetID + " ] and application [ " + applicationID + " ]";
			}
			throw new MuseInfoBaseException(errorMessage);
		}
		return null;
	}

	/**
	 * method for setting on xmldb the test history information for a targetID and applicationID
	 */
	public void setTestHistory(RequestParameters request) throws MuseInfoBaseException, MuseInfoBaseExceptions {
		String targetID = getParameter(request, "targetID");
		if (targetID == null) throw new MuseInfoBaseException("Target is missing.");
		String applicationID = getParameter(request, "applicationID");
		if (applicationID == null) throw new MuseInfoBaseException("Application is missing.");
		String query = getParameter(request, "query");
		if (query == null) throw new MuseInfoBaseException("Query is missing.");

		String description = getParameter(request, "description");
		// Each optional text goes through XmlUtil.unescape and then XmlUtil.escape, so a value
		// arriving already escaped and the same value arriving raw are stored the same way.
		description = description != null ? XmlUtil.escape(XmlUtil.unescape(description)) : null;
		String hits = getParameter(request, "hits");
		hits = hits != null ? XmlUtil.escape(XmlUtil.unescape(hits)) : null;
		String retrieved = getParameter(request, "retrieved");
		retrieved = retrieved != null ? XmlUtil.escape(XmlUtil.unescape(retrieved)) : null;
		String type = getParameter(request, "type");
		// type falls back to the web interface code from TypeTHR when the request has none.
		type = type != null ? XmlUtil.escape(XmlUtil.unescape(type)) : TypeTHR.MUSE_ADMIN_WEB_INTERFACE;
		String statusString = getParameter(request, "status");
		if (statusString == null) throw new MuseInfoBaseException("Status is missing.");
		int status = -1;
		try {
			status = Integer.parseInt(statusString);
			// Only 0 and 1 are valid and are mapped below to false and true; this exception is
			// thrown inside the try but is not a NumberFormatException, so it passes the catch
			// unchanged.
			if(status < 0 || status > 1) {
				throw new MuseInfoBaseException("Invalid status value.");
			}
		} catch (NumberFormatException e) {
			throw new MuseInfoBaseException("Invalid status value.");
		}
		// The parameter is named packageType here, while getPackages and the info getters read
		// packagesType; both default to "Search".
		String packagesType = getParameter(request, "packageType");
		if (packagesType == null) packagesType = "Search";

		String date = getParameter(request, "date");
		// Without a date parameter the record is stamped with the current time as formatted by
		// getUTCTime.
		if (date == null) date = MuseInfoBaseUtil.getUTCTime(new Date());

		try {
			infoBaseManager.setTestHistoryRecord(targetID, applicationID, status == 1, query,
					hits, retrieved, type, description, date, packagesType);
		} catch (IOException e) {
			log(ICELog.ERROR, e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		} catch (SAXException ex) {
			log(ICELog.ERROR, ex.getMessage());
			throw new MuseInfoBaseException(ex.getMessage());
		} catch (XMLDBException e) {
			log(ICELog.ERROR, e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}
	}

	/**
	 * Method for getting the ftp user and password of a partner
	 */
	public InfoBaseXmlResponse getPartnerFTPAccess(RequestParameters request, String partner) throws MuseInfoBaseException, MuseInfoBaseExceptions {
    Document responseDoc = ICEXmlUtil.createXmlDocument();
    Element ftpAccess = responseDoc.createElement("PARTNER_FTP_ACCESS");
    Element ftpUserEl = responseDoc.createElement("FTP_USER");
    Element ftpPassEl = responseDoc.createElement("FTP_PASSWORD");
    responseDoc.appendChild(ftpAccess);
    ftpAccess.appendChild(ftpUserEl);
    ftpAccess.appendChild(ftpPassEl);
		try {
      // The empty elements are built first and only filled once the lookup succeeds; on failure
      // the method throws and the partly built document is dropped.
      Document doc = infoBaseManager.getPartnerFTPAccess(partner);
			String ftpUser = ICEXmlUtil.getTagValue(doc, "FTP_USER");
			String ftpPassword = ICEXmlUtil.getTagValue(doc, "FTP_PASSWORD");
      ICEXmlUtil.setNodeValue(ftpUserEl, ftpUser);
      ICEXmlUtil.setNodeValue(ftpPassEl, ftpPassword);
		} catch (IOException e) {
			throw new MuseInfoBaseException(e.getMessage());
		} catch (XMLDBException e) {
			throw new MuseInfoBaseException(e.getMessage());
		}

    InfoBaseXmlResponse response = new InfoBaseXmlResponse();
    response.setResponseMessage(ICEXmlUtil.nodeToString(ftpAccess));
    return response;
	}

	/**
	 * Method for getting the information for a target
	 */
	public String getTargetInfo(RequestParameters request) throws MuseInfoBaseException, MuseInfoBaseExceptions {
		String recordID = getParameter(request, "recordID");
		if (recordID == null) throw new MuseInfoBaseException("No name for target.");
		try {
			return infoBaseManager.getTargetInfo(recordID);
		} catch (XMLDBException e) {
			throw new MuseInfoBaseException(e.getMessage());
		}
	}

	/**
	 * Method for getting the information about two targets
	 */
	public String getTargetsInfo(RequestParameters request) throws MuseInfoBaseException, MuseInfoBaseExceptions {
		String[] recordIDs = getParameters(request, "recordID");
		if (recordIDs == null) throw new MuseInfoBaseException("No names for targets.");
		// Exactly two trimmed, non-empty recordID values are required; blank values are dropped
		// before counting, so "a", " ", "b" counts as two.
		if (recordIDs.length != 2) throw new MuseInfoBaseException("Incorrect number of names for targets.");
		try {
			return infoBaseManager.getTargetsInfo(recordIDs);
		} catch (XMLDBException e) {
			throw new MuseInfoBaseException(e.getMessage());
		}
	}

	/**
	 * Method for getting from xmldb the sources description information
	 */
	public InfoBaseXmlResultSet getSourcesDescription(RequestParameters request) throws MuseInfoBaseException {
		String[] sourceIDs = getParameters(request, "sourceID");
		if (sourceIDs == null) throw new MuseInfoBaseException("Source IDs list is empty.");
		String lastRunDate = getParameter(request, "lastRunDate");
		// An absent lastRunDate is passed to the manager as an empty string rather than null.
		if (lastRunDate == null) lastRunDate = "";
		try {
			Document responseDoc = infoBaseManager.getSourcesDescription(sourceIDs, lastRunDate);
			return new InfoBaseXmlResultSet(responseDoc);
		} catch (XMLDBException e) {
			throw new MuseInfoBaseException(e.getMessage());
		}
	}

	/**
	 * Method for updating source description (by ID)
	 */
	public InfoBaseXmlResultSet updateSourceDescription(RequestParameters request) throws MuseInfoBaseException {
		String sourceID = getParameter(request, "sourceID");
		if(sourceID == null) {
			throw new MuseInfoBaseException("Source IDs list is empty.");
		}
		String sourceDescription = getParameter(request, "description");
		if(sourceDescription == null) {
			sourceDescription = "";
		}
		try {
			// The caller's IP comes from the underlying request and is passed to the database
			// update with the description; a missing description is stored as empty.
			String ip = request.getRequest().getRemoteAddr();
			Document responseDoc = infoBaseManager.updateSourceDescription(sourceID, sourceDescription, ip);
			return new InfoBaseXmlResultSet(responseDoc);
		} catch (XMLDBException e) {
			throw new MuseInfoBaseException(e.getMessage());
		}
	}

	/**
	 * execute a view from a instance of MuseInfoBaseViewXML, collecting its ERROR messages into errors
	 */
	private InfoBaseXmlResultSet executeView(MuseInfoBaseViewXML museInfoBaseView, RequestParameters request, Map scriptParameters, Vector errors) throws MuseInfoBaseException {
		// Collects ERROR texts into the caller's vector and sets them on the returned result set.
		return executeView(museInfoBaseView, request, scriptParameters, errors, true);
	}

	/**
	 * execute a view from a instance of MuseInfoBaseViewXML, without extracting errors
	 */
	private InfoBaseXmlResultSet executeView(MuseInfoBaseViewXML museInfoBaseView, RequestParameters request, Map scriptParameters) throws MuseInfoBaseException {
		// Leaves ERROR elements inside the returned document and sets no error list on the result.
		return executeView(museInfoBaseView, request, scriptParameters, null, false);
	}


	/**
	 * Runs a view's XQuery against the /db/infobase collection and wraps the parsed answer in a
	 * result set. For the editing view types (edit, update, delete, editnew, insert) and with
	 * extractErrors set, ERROR elements are moved out of the document into the errors list. Every
	 * failure, from query building to parsing, is logged with its stack trace text and rethrown
	 * with its message only.
	 */
	private InfoBaseXmlResultSet executeView(MuseInfoBaseViewXML museInfoBaseView, RequestParameters request, Map scriptParameters, Vector errors, boolean extractErrors) throws MuseInfoBaseException {

		try {
			// The view validates document IDs through this object's idExists, which in turn asks
			// the manager.
			museInfoBaseView.setIdValidator(this);
			// The query text is built from the view definition, the request parameters and the
			// script parameters together.
			String xquery = museInfoBaseView.processQuery(request, scriptParameters);
			log(ICELog.DEBUG, "Execute XQUERY [displayView] :" + xquery + "\n");

			String collection = "/db/infobase";
			// Write views (update, insert and delete) run with the synchronize flag set; every
			// other view type runs without it.
			boolean synchronize = (museInfoBaseView.getType().compareTo("update") == 0) || (museInfoBaseView.getType().equals("insert")
							|| museInfoBaseView.getType().equals("delete"));

			String result = infoBaseManager.query(collection, xquery, 100, 1, synchronize);

			log(ICELog.DEBUG, "View Response:" + result + "\n");
			Document docResponse = ICEXmlUtil.createXmlDocument(result, false);

			// move the ERROR elements of the response into the errors list
			if (extractErrors && (museInfoBaseView.getType().equals("edit")
							|| museInfoBaseView.getType().equals("update")
							|| museInfoBaseView.getType().equals("delete")
							|| museInfoBaseView.getType().equals("editnew")
							|| museInfoBaseView.getType().equals("insert"))) {

				Element rootElement = docResponse.getDocumentElement();
				NodeList errorsNodeList = rootElement.getElementsByTagName("ERROR");
				// A null list is replaced by a fresh vector, which is then set on the response;
				// the caller's own null reference does not see it.
				if (errors == null) {
					errors = new Vector();
				}
				// the list is live: each removal moves the next ERROR to index 0
				for (int k = 0, length = errorsNodeList.getLength(); k < length; k++) {
					Node node = errorsNodeList.item(0);
					String error = ICEXmlUtil.getNodeValue(node);
					errors.add(error);
					Node parent = node.getParentNode();
					parent.removeChild(node);
				}
			}
			InfoBaseXmlResultSet response = new InfoBaseXmlResultSet(docResponse);
			if (extractErrors) {
				response.setErrors(errors);
			}
			return response;
		} catch (Exception e) {
			log(ICELog.ERROR, "Execute view error: " + e.getMessage() + " : " + MuseInfoBaseUtil.exceptionToString(e));
			throw new MuseInfoBaseException(e.getMessage());
		}
	}

	/**
	 * Method for getting specified view
	 */
	public InfoBaseXmlResponse displayView(RequestParameters request, UserViewsManager viewsManager, Map scriptParameters) throws MuseInfoBaseException, MuseInfoBaseExceptions {
		MuseInfoBaseViewXML museInfoBaseView = getView(request, viewsManager);
		String type = museInfoBaseView.getType();

		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			try {
				// The permission name comes from UserViewsManager for the view's type, so grants
				// are per view type rather than per view.
				sm.checkPermission(new ViewPermission(UserViewsManager.getDisplayPermissionName(type)));
			} catch (SecurityException e) {
				log(ICELog.WARNING, "No permission:" + UserViewsManager.getDisplayPermissionName(type) + " on view " + museInfoBaseView.getId());
				throw new MuseInfoBaseException("No permission to use '" + UserViewsManager.getDisplayPermissionName(type) + "' views");
			}
		}

		InfoBaseXmlResponse response = null;

		try {
			Vector errors = new Vector();
			InfoBaseXmlResultSet infoBaseResultSet = executeView(museInfoBaseView, request, scriptParameters, errors);
			Document xmldoc = infoBaseResultSet.getXmlDocument();

			// Possible values for the result and for metadata inputs are filled into the document
			// before the parameter and metadata elements are built from it.
			museInfoBaseView.processPossiblesValues(xmldoc);
			museInfoBaseView.processMetaDataInputPossiblesValues(xmldoc);

			Element parametersElement = museInfoBaseView.getParameters(xmldoc);
			Element metaDataElement = museInfoBaseView.getMetaData(xmldoc, viewsManager);
			Element viewInfoElement = museInfoBaseView.getViewInfo(xmldoc);
			xmldoc.getDocumentElement().appendChild(viewInfoElement);
			xmldoc.getDocumentElement().appendChild(parametersElement);
			xmldoc.getDocumentElement().appendChild(metaDataElement);
			// Example: a delete view whose answer holds two ERROR elements returns status ERROR
			// with both texts, and the returned document no longer contains them.
			response = new InfoBaseXmlResponse((errors.size() == 0) ? InfoBaseXmlResponse.DONE : InfoBaseXmlResponse.ERROR,
							ICEXmlUtil.nodeToString(xmldoc.getDocumentElement()), errors);
			return response;
		} catch (Exception e) {
			// Any failure after the permission check, including ones already wrapped by
			// executeView, is rethrown with its message only.
			throw new MuseInfoBaseException(e.getMessage());
		}
	}
    

    /**
     * execute an import view command
     * @param request the mandatory parameters for the command (viewID, sarID, sourcePackage)
     * @param viewsManager the active views manager
     * @param scriptParameters the global parameters
     * @return an <code>InfoBaseXmlResultSet</code> containing the result of the view
     * @throws MuseInfoBaseException
     */
    public InfoBaseXmlResultSet executeImportView(RequestParameters request, UserViewsManager viewsManager, Map scriptParameters) throws MuseInfoBaseException, MuseInfoBaseExceptions{

        // sarID and sourcePackage are only checked for presence here; the view reads its values
        // through processQuery from the same request.
        String sarID = getParameter(request,"sarID");
        String sourcePackage = getParameter(request,"sourcePackage");

        //verify input parameters
        if(sarID == null)                  throw new MuseInfoBaseException("Target ID is missing.");
        if(sourcePackage == null)      throw new MuseInfoBaseException("Source Package name is missing.");

        //check for security
        SecurityManager sm = System.getSecurityManager();
        if(sm != null){
            try{
                // The import permission carries the source package name and is checked before the
                // view file is loaded.
                sm.checkPermission(new ImportPermission(sourcePackage));
            }catch(SecurityException se){
                log(ICELog.ERROR,"No permission to import package " + sourcePackage);
                throw new MuseInfoBaseException("No permission to import package " + sourcePackage);
            }
        }

        //get the requested view
        MuseInfoBaseViewXML museInfoBaseView = getView(request,viewsManager);

        //the result set of the view
        InfoBaseXmlResultSet infoBaseResultSet = null;

        // The view runs without error extraction, so ERROR elements stay inside the returned
        // document for the caller to read.
        try{
            //execute the view through xml:db process
            infoBaseResultSet = executeView(museInfoBaseView,request,scriptParameters);

        }catch(Exception ex){
              throw new MuseInfoBaseException(ex.getMessage());
        }

        //return the result set
        return infoBaseResultSet;
    }

    /**
     * update the current view xml document by running the view metadata query
     * @param request the mandatory parameters for the command (viewID)
     * @param viewsManager the active view manager
     * @param scriptParameters the global parameters
     * @return an <code>InfoBaseXmlResponse</code> object containing the result of the view updating
     * @throws MuseInfoBaseException
     */
    public InfoBaseXmlResponse updateView(RequestParameters request, UserViewsManager viewsManager, Map scriptParameters) throws MuseInfoBaseException,
                                                                                                                                             MuseInfoBaseExceptions{
        //get the requested view
        MuseInfoBaseViewXML museInfoBaseView = getView(request,viewsManager);


        //the response
        InfoBaseXmlResponse response = null;

        // Compared with displayView, the query runs through the four-argument query without the
        // synchronize flag, metadata input values are not processed and no parameters element is
        // added; only VIEW info and metadata are appended, and the status is always DONE.
        try{
            
            //process view query
            String xquery = museInfoBaseView.processQuery(request,scriptParameters);
            //create a collection context
            String collection = "/db/infobase";

            // The query text is logged at DEBUG level before it runs, and the raw result right
            // after.
            log(ICELog.DEBUG,"Execute XQUERY [updateView] :" + xquery + "\n");

            //execute the query
            String result = infoBaseManager.query(collection,xquery,100,1);

            log(ICELog.DEBUG,"Result:" + result);

            //build the document for response
            Document docResponse = ICEXmlUtil.createXmlDocument(result,false);

            //build an InfoBaseXmlResultSet object out of it
            InfoBaseXmlResultSet infoBaseResultSet = new InfoBaseXmlResultSet(docResponse);
            Document xmldoc = infoBaseResultSet.getXmlDocument();

            //process possible values

            museInfoBaseView.processPossiblesValues(xmldoc);

            // get the metaData of the view
            Element metaDataElement = museInfoBaseView.getMetaData(xmldoc, viewsManager);

            // get the view info
            Element viewInfoElement = museInfoBaseView.getViewInfo(xmldoc);

            // add the view info and the metaData to the xml document
            xmldoc.getDocumentElement().appendChild(viewInfoElement);
            // Metadata is appended after the view info, the same relative order displayView uses.
            xmldoc.getDocumentElement().appendChild(metaDataElement);

            //build the InfoBaseXmlResponse object
            response = new InfoBaseXmlResponse(InfoBaseXmlResponse.DONE,ICEXmlUtil.nodeToString(xmldoc.getDocumentElement()),(Vector)null);

        }catch(Exception ex){
            log(ICELog.ERROR,"Execute Update View error: " + ex.getMessage()+
                              " : "+MuseInfoBaseUtil.exceptionToString(ex));
            throw new MuseInfoBaseException(ex.getMessage());
        }

        //return the response object
        return response;
    }


    /**
     * returns a muse info base view
     * @param request the request parameter that should contain the ID of the view
     * @param viewManager the active view manager
     * @return a <code>MuseInfoBaseViewXML</code> object
     * @throws MuseInfoBaseException when the request is missing the view ID
     *                               when no view matches the view ID
     *                               when the view file has errors
    */
    private MuseInfoBaseViewXML getView(RequestParameters request, UserViewsManager viewManager) throws MuseInfoBaseException{
        //get the view ID from RequestParameters
        String viewID = getParameter(request,"viewID");
        // The view ID is required; the views manager maps it to a definition file whose path may
        // contain variables, resolved right after.
        if(viewID == null) throw new MuseInfoBaseException("No ID for view.");

        //get the view definition file from manager
        String viewFileName = viewManager.getViewFile(viewID);
        viewFileName = ICEConfiguration.resolveVariables(viewFileName);

        //check for the definition file
        if(viewFileName == null) throw new MuseInfoBaseException("View "+viewID+ " not found.");

        log(ICELog.DEBUG,"Loading view file: " + viewFileName);

        //get the dom document for the view file
        Document doc = null;
        try{
            // The definition is parsed from disk on every call, so edits to a view file are picked
            // up by the next request.
            doc = ICEXmlUtil.createXmlDocument(new File(viewFileName),false);
        }catch(FileNotFoundException ex){
            log(ICELog.ERROR,"View  [" + viewID + "] definition file not found:" + ex.getMessage());
            throw new MuseInfoBaseException("View  [" + viewID + "] definition file not found.");
        }catch(IOException ex){
            log(ICELog.ERROR,"I/O error occured when processing view [" + viewID + "] definition file:" + ex.getMessage());
            throw new MuseInfoBaseException("I/O error occured when processing view [" + viewID + "] definition file.");
        }catch(SAXException ex){
            // A SAXException often wraps the real cause, so the nested exception's message is
            // logged when present; the caller gets a generic processing message either way.
            log(ICELog.ERROR,"XML error occured when processing view [" + viewID + "] definition file:" +
                             (ex.getException()!= null?ex.getException().getMessage():ex.getMessage()));
            throw new MuseInfoBaseException("I/O error occured when processing view [" + viewID + "] definition file.");
        }

        //create a view with the doc loaded
        MuseInfoBaseViewXML museInfoBaseView = new MuseInfoBaseViewXML(doc);
        //set the view id
        museInfoBaseView.setId(viewID);

        // The views manager entry for the same ID supplies the init parameters; the view's ID
        // comes from the request, not from the file.
        MuseInfoBaseViewEntry museInfoBaseViewEntry = viewManager.getViewEntry(viewID);
        //set the init parameters
        museInfoBaseView.setInitParameters(museInfoBaseViewEntry.getInitParameters());

        //return the created view
        return museInfoBaseView;
    }



    /**
     *  Get the list of views that match some parameters:
     *  @param request the request object with filter parameters (type, level)
     *  @param viewManager instance of view manager
     *  @return the list of views as an xml string
     *  @throws MuseInfoBaseException
     */
    public String getViewsList(RequestParameters request, UserViewsManager viewManager) throws MuseInfoBaseException,
                                                                                               MuseInfoBaseExceptions{

        //check for view manager
        if(viewManager == null) throw new MuseInfoBaseException("User View Manager is empty.");

        //get the request parameters
        String type = getParameter(request,"type");
        String level = getParameter(request,"level");

        //check the parameters for default values
        if(type == null) type = "list";
        // Without filters the "list" type and the "full" level are requested.
        if(level == null) level = "full";

        //get the views list
        Vector viewsEntries = viewManager.getViews(type,level);

        Document doc = null;
        Element root = null;

        //create a new Document
        doc = ICEXmlUtil.createXmlDocument();
        root = doc.createElement("LIST-VIEWS");
        doc.appendChild(root);

        //return the list data as an XML document
        Iterator i = viewsEntries.iterator();
        while(i.hasNext())
        {
                //get the data
                MuseInfoBaseViewEntry viewEntry = (MuseInfoBaseViewEntry)i.next();
                // Each view entry serializes itself into an element of the new document, in the
                // order the manager returns them.
                Element viewElement = viewEntry.toXML(doc);
                root.appendChild(viewElement);
        }

        String response = null;

        //finalize the document
        response = ICEXmlUtil.documentToString(doc);

        //and return the xml
        return response;
    }

    /**
     * verifies that a file path denotes a file located inside the given directory
     * @param directory the base directory
     * @param path the file path
     * @throws MuseInfoBaseException when the path points outside the directory
     */
    private static void checkInDirectory(String directory, String path) throws MuseInfoBaseException{
        // Throwing form of isInsideDirectory used by the repack and import operations: the
        // canonical path must start with the canonical directory plus a separator, e.g. directory
        // /tmp/pk accepts /tmp/pk/a.jar and refuses /tmp/pk/../a.jar.
        try{
            String base = new File(directory + File.separator).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if(!target.startsWith(prefix)) throw new MuseInfoBaseException("Invalid file name: " + path);
        }catch(IOException ex){
            throw new MuseInfoBaseException(ex.getMessage());
        }
    }

    /**
     * Checks the keys repackSourcePackage needs in the map built by
     * processSourcePackageParameters. mapTargetID, sourcePackage, rePackedSourcePackageName and
     * carIDs are always required, the two file names must stay inside their temp directories, and
     * search packages, or a map without a type, also need the SAR, DAR, TAR and HAR IDs.
     */
    private void validateRepackParameters(Map sourcePackageParameters) throws MuseInfoBaseException{
        String sourcePackageType = (String)sourcePackageParameters.get("sourcePackageType");
        String mapTargetID = (String)sourcePackageParameters.get("mapTargetID");
        String sourcePackage = (String)sourcePackageParameters.get("sourcePackage");
        String rePackedSourcePackageName = (String)sourcePackageParameters.get("rePackedSourcePackageName");

        String sarID = (String)sourcePackageParameters.get("sarID");
        String darID = (String)sourcePackageParameters.get("darID");
        String tarID = (String)sourcePackageParameters.get("tarID");
        String harID = (String)sourcePackageParameters.get("harID");
        // carIDs is a String array, null when the carInfos parameter was empty, so a package
        // without any CAR entry is rejected by the check below.
        String []carIDs = (String[])sourcePackageParameters.get("carIDs");
        String []aarIDs = (String[])sourcePackageParameters.get("aarIDs");

        //verify input parameters
        if(mapTargetID == null)                  throw new MuseInfoBaseException("Map target ID is missing.");
        if(sourcePackage == null)                throw new MuseInfoBaseException("Source Package name is missing.");
        if(rePackedSourcePackageName == null)    throw new MuseInfoBaseException("Source Package re-pack name is missing.");
        if(carIDs == null)                       throw new MuseInfoBaseException("CAR IDs are missing.");

        // The original package must lie in the packages temp directory and the repacked output in
        // the download temp directory, the two places repackSourcePackage later moves them from.
        checkInDirectory(MuseInfoBaseConfiguration.packagesTempDirectory,
                         MuseInfoBaseConfiguration.packagesTempDirectory + File.separator + sourcePackage);
        checkInDirectory(MuseInfoBaseConfiguration.downloadTempDirectory,
                         MuseInfoBaseConfiguration.downloadTempDirectory + File.separator + rePackedSourcePackageName);

        if(sourcePackageType == null || sourcePackageType.equals("Search")) {
            if(sarID == null)                    throw new MuseInfoBaseException("SAR ID is missing.");
            if(darID == null)                    throw new MuseInfoBaseException("DAR ID is missing.");
            if(tarID == null)                    throw new MuseInfoBaseException("TAR ID is missing.");
            if(harID == null)                    throw new MuseInfoBaseException("HAR ID is missing.");
        }
    }

    /**
     * re-packing a Source Package
     * @param sourcePackageParameters the repack parameters
     * @return an <code>InfoBaseXmlResultSet</code> object with the repack errors, if any
     * @throws MuseInfoBaseException
     */
    public InfoBaseXmlResultSet repackSourcePackage(Map sourcePackageParameters) throws MuseInfoBaseException,
                                                                                        MuseInfoBaseExceptions{
        //check parameters
        validateRepackParameters(sourcePackageParameters);

        // Both names are read again after validation; the two move steps below use them as plain
        // file names.
        String sourcePackage = (String)sourcePackageParameters.get("sourcePackage");
        String rePackedSourcePackageName = (String)sourcePackageParameters.get("rePackedSourcePackageName");

        InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
        Vector errors = new Vector();

        try{
            // The importer appends repack problems to errors instead of throwing; only an
            // IOException aborts, before any file is moved.
            importer.repackSourcePackage(sourcePackageParameters, errors);

            if(errors.size() > 0){
                xmlResultSet.setErrors(errors);
            }

         }catch(IOException ex){
             log(ICELog.ERROR,"Failed repacking Source Package : " + ex.getMessage());
             throw new MuseInfoBaseException(ex.getMessage());
        }

         //move repacked SP to sp download dir
         try{
             // The repacked package must reach the download directory; a failed move aborts the
             // call.
             FileUtil.moveFile(MuseInfoBaseConfiguration.downloadTempDirectory,
                               MuseInfoBaseConfiguration.downloadDirectory,rePackedSourcePackageName);
         }catch(IOException ex){
             log(ICELog.ERROR,"Failed moving Source Package Transmission Record from temp directory : " + ex.getMessage());
             throw new MuseInfoBaseException(ex.getMessage());
        }
        //move source package for storage
        try{
            // Archiving the original package is best effort: a failed move is only logged as a
            // warning and the result set is still returned.
            FileUtil.moveFile(MuseInfoBaseConfiguration.packagesTempDirectory,
                              MuseInfoBaseConfiguration.packagesDirectory,sourcePackage);
        }catch(IOException ex){
             log(ICELog.WARNING,"Failed moving Source Package from temp directory : " + ex.getMessage());
        }

        //return the result set
        return xmlResultSet;
    }

    /**
     * repack a source package and update the source in the repository
     * @param sourcePackageParameters the repack parameters
     * @return an <code>InfoBaseXmlResultSet</code> object with the repack errors, if any
     * @throws MuseInfoBaseException
     */
    public InfoBaseXmlResultSet repackUpdatedSource(Map sourcePackageParameters) throws MuseInfoBaseException{
        // Copies the map archive <packages>/<mapTargetID>.jar into the download temp directory,
        // lets the importer repack it, moves the resulting <mapTargetID>.sp into the download
        // directory and deletes the temporary copy. Example: mapTargetID "X" reads X.jar and
        // publishes X.sp; errors reported by the importer travel on the result set.
        InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
        String mapTargetID = (String)sourcePackageParameters.get("mapTargetID");

        String tmpOutputFile = MuseInfoBaseConfiguration.downloadTempDirectory + File.separator + mapTargetID + ".jar";
        String outputFile = MuseInfoBaseConfiguration.packagesDirectory + File.separator + mapTargetID + ".jar";

        // All three paths are checked before any file is touched, so an ID such as "../y" fails
        // without side effects.
        checkInDirectory(MuseInfoBaseConfiguration.downloadTempDirectory, tmpOutputFile);
        checkInDirectory(MuseInfoBaseConfiguration.packagesDirectory, outputFile);
        checkInDirectory(MuseInfoBaseConfiguration.downloadTempDirectory,
                         MuseInfoBaseConfiguration.downloadTempDirectory + File.separator + mapTargetID + ".sp");

        Vector errors = new Vector();

        try{
            // copy the target map from packages directory to download temp directory
            FileUtil.copyFile(outputFile, tmpOutputFile);

            // The importer reports problems through errors; an I/O failure in any step aborts the
            // call, and the temporary copy is then left in place because deletion is the last
            // step.
            importer.repackUpdatedSource(sourcePackageParameters, errors);

            // move repacked SP to sp download dir
            FileUtil.moveFile(MuseInfoBaseConfiguration.downloadTempDirectory,
                              MuseInfoBaseConfiguration.downloadDirectory,mapTargetID + ".sp");

            // delete the temporary copy of the map
            FileUtil.deleteFile(tmpOutputFile);

            if(errors.size() > 0){
                xmlResultSet.setErrors(errors);
            }

            return xmlResultSet;

        }catch(FileNotFoundException ex){
            log(ICELog.ERROR,"Failed repacking Source Package : " + ex.getMessage());
            throw new MuseInfoBaseException(ex.getMessage());
        }catch(IOException ex){
            log(ICELog.ERROR,"Failed repacking Source Package : " + ex.getMessage());
            throw new MuseInfoBaseException(ex.getMessage());
        }
    }

    /**
     * import map.xml files in custom infoBase and pack them
     * @param request the mandatory parameters for the command (targetID)
     * @return an <code>InfoBaseXmlResultSet</code> object with the errors, if any
     * @throws MuseInfoBaseException
     * @throws MuseInfoBaseExceptions
     */
    public InfoBaseXmlResultSet importAndPackMapFiles(RequestParameters request)throws MuseInfoBaseException,
                                                                                       MuseInfoBaseExceptions{


        //get the targetIDs parameter
        String[] targetIDs = getParameters(request,"targetID");

        //verify request
        if(targetIDs == null) throw new MuseInfoBaseException("Target IDs are missing.");
        for(int i=0;i<targetIDs.length;i++) if(targetIDs[i] == null || targetIDs.length == 0) throw new MuseInfoBaseException("Invalid number of target IDs.");

        String fileName = null; //the name of the file to be imported
        String packedFileName = null; // the name of the packed file

        File mapFile = null;        //a file object for the map xml file
        File completeMapFile = null; //a complete map file object
        File excludedMapFile = null; // an excluded map file object

        Vector errors = new Vector();
        try{
            //import and pack all files in targetIDs array
            for(int i=0; i<targetIDs.length; i++){
                //get the file to be imported
                fileName = targetIDs[i];

                // Both the temp and the final location of each name must stay inside their
                // directories; the file is then taken from the packages temp directory first and
                // from the packages directory otherwise.
                checkInDirectory(MuseInfoBaseConfiguration.packagesTempDirectory,
                                 MuseInfoBaseConfiguration.packagesTempDirectory+File.separator+fileName);
                checkInDirectory(MuseInfoBaseConfiguration.packagesDirectory,
                                 MuseInfoBaseConfiguration.packagesDirectory+File.separator+fileName);

                //try to find the file in the packages temp directory
                mapFile = new File(MuseInfoBaseConfiguration.packagesTempDirectory+File.separator+fileName);
                if(!mapFile.exists()){
                    mapFile = new File(MuseInfoBaseConfiguration.packagesDirectory+File.separator+fileName);
                    if(!mapFile.exists()) throw new MuseInfoBaseException("Map file [ " + mapFile.getName() + " ] missing. Cannot proceed with packing and importing.");
                }

                //create an entry in the LIR collection for this file
                String lirID = MuseInfoBaseUtil.doID(mapFile.getName());
                infoBaseManager.setInfoBaseLIRDocument(lirID,mapFile.getName(),mapFile.length(),"1.1.1.1");

                //import and pack the file
                packedFileName = importer.packMapFile(errors,mapFile.getName(),lirID);

                //try to find the complete map file, and if exists, store it in the infobase
                String completeFileName = fileName.replace(".xml","_complete.xml");
                // Companion files are found by replacing every ".xml" in the name, e.g. "m.xml"
                // gives "m_complete.xml" and "m_excluded.xml"; each one found is stored as
                // LIR.<doID(name)>.xml in /db/infobase/SP/LIR/ and then moved to the packages
                // directory.
                completeMapFile = new File(MuseInfoBaseConfiguration.packagesTempDirectory+File.separator+completeFileName);
                if (completeMapFile.exists()){
                    infoBaseManager.storeXMLResourceIntoDatabase("/db/infobase/SP/LIR/",
                                                                   "LIR."+MuseInfoBaseUtil.doID(completeFileName)+".xml",
                                                                   FileUtil.getFileContent(completeMapFile));

                    log(ICELog.DEBUG,"Stored file in database: " + completeFileName);
                    FileUtil.moveFile(MuseInfoBaseConfiguration.packagesTempDirectory,
                                      MuseInfoBaseConfiguration.packagesDirectory,completeMapFile.getName());
                }else log(ICELog.DEBUG,"File: [" + completeFileName + "] not found.");

                //try to find the excluded map file, and if exists, store it in the infobase
                String excludedFileName = fileName.replace(".xml","_excluded.xml");
                excludedMapFile = new File(MuseInfoBaseConfiguration.packagesTempDirectory+File.separator+excludedFileName);
                if(excludedMapFile.exists()){
                    infoBaseManager.storeXMLResourceIntoDatabase("/db/infobase/SP/LIR/",
                                                                   "LIR."+MuseInfoBaseUtil.doID(excludedFileName)+".xml",
                                                                   FileUtil.getFileContent(excludedMapFile));
                    log(ICELog.DEBUG,"Stored file in database: " + excludedMapFile);
                    FileUtil.moveFile(MuseInfoBaseConfiguration.packagesTempDirectory,
                                      MuseInfoBaseConfiguration.packagesDirectory,excludedMapFile.getName());
                }else log(ICELog.DEBUG,"File: [" + excludedMapFile + "] not found.");


                //move source package for download
                FileUtil.moveFile(MuseInfoBaseConfiguration.downloadTempDirectory,
                                  MuseInfoBaseConfiguration.downloadDirectory,packedFileName);

                //move the file from temp to local files directory
                FileUtil.moveFile(MuseInfoBaseConfiguration.packagesTempDirectory,
                                  MuseInfoBaseConfiguration.packagesDirectory,mapFile.getName());
            }

            // Reached only when every target was processed; an exception for one target stops the
            // loop, leaving the earlier targets already packed and moved.
            InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
            if(errors.size() > 0) xmlResultSet.setErrors(errors);

            return xmlResultSet;

        } catch (Exception ex){
            //throw the exception
            log(ICELog.ERROR,ex.getMessage());
            // All failures, including the missing-file and containment errors thrown above, are
            // logged and rethrown with their message only.
            throw new MuseInfoBaseException(ex.getMessage());
        }
    }

    /**
     * import a custom jar file in custom infoBase and pack it
     * @param request the mandatory parameters for the command (fileName)
     * @return an <code>InfoBaseXmlResultSet</code> object with the errors, if any
     * @throws MuseInfoBaseException
     * @throws MuseInfoBaseExceptions
     */
    public InfoBaseXmlResultSet importAndPackCustomJarFile(RequestParameters request)throws MuseInfoBaseException,
                                                                                            MuseInfoBaseExceptions{
        //get the fileName parameter
        String fileName = getParameter(request,"fileName");
        String packedFileName = null; // the name of the packed file
        File customFile = null;        //a file object for the jar file

        Vector errors = new Vector();

        // Both possible locations of the file must stay inside their directories before it is
        // looked up; the packages temp directory is searched first.
        checkInDirectory(MuseInfoBaseConfiguration.packagesTempDirectory,
                         MuseInfoBaseConfiguration.packagesTempDirectory+File.separator+fileName);
        checkInDirectory(MuseInfoBaseConfiguration.packagesDirectory,
                         MuseInfoBaseConfiguration.packagesDirectory+File.separator+fileName);

        try{

            //try to find the file in the packages temp directory
            customFile = new File(MuseInfoBaseConfiguration.packagesTempDirectory+File.separator+fileName);
            if(!customFile.exists()){
                customFile = new File(MuseInfoBaseConfiguration.packagesDirectory+File.separator+fileName);
                if(!customFile.exists()) throw new MuseInfoBaseException("Jar file [ " + fileName + " ] missing. Cannot proceed with packing and importing.");
            }

            //create an entry in the LIR collection for this file
            String lirID = MuseInfoBaseUtil.doID(fileName);
            // Default version recorded when the jar has no readable journal entry.
            String version = "1.1.1.1";

            //get the jar file version if exists
            JarFile jar = null;
            try{
                // Any failure while reading the version, including a missing
                // "META-INF/journal.txt" entry, is caught as Throwable and only logged, keeping
                // the default version. The jar is closed afterwards on every path.
                jar = new JarFile(customFile);
                JarEntry je = jar.getJarEntry("META-INF/journal.txt");
                BufferedReader in = new BufferedReader(new InputStreamReader(jar.getInputStream(je)));
                version = FileUtil.getRev(in);

            }catch(Throwable e){
                log(ICELog.ERROR,e.getMessage());
            }finally{
                if(jar != null)
                    try{jar.close();}catch(IOException e){log(ICELog.ERROR,e.getMessage());}
            }

            // The LIR document records the file size and the version found above, and is written
            // before the file is packed.
            infoBaseManager.setInfoBaseLIRDocument(lirID,fileName,customFile.length(),version);

            //import and pack the file
            packedFileName = importer.packJarFile(errors,customFile.getName(),lirID);

            //move source package for download
            FileUtil.moveFile(MuseInfoBaseConfiguration.downloadTempDirectory,
                              MuseInfoBaseConfiguration.downloadDirectory,packedFileName);

            //move the file from temp to local files directory
            FileUtil.moveFile(MuseInfoBaseConfiguration.packagesTempDirectory,
                              MuseInfoBaseConfiguration.packagesDirectory,customFile.getName());


            // By this point the packed file has been moved to the download directory and the jar
            // from the packages temp directory to the packages directory; packing problems
            // reported by the importer are attached as errors.
            InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
            if(errors.size() > 0) xmlResultSet.setErrors(errors);
            return xmlResultSet;

        } catch (IOException ex){
            //throw the exception
            log(ICELog.ERROR,ex.getMessage());
            throw new MuseInfoBaseException(ex.getMessage());
        } catch (XMLDBException ex){
            //throw the exception
            log(ICELog.ERROR,ex.getMessage());
            throw new MuseInfoBaseException(ex.getMessage());
        }
    }

     /**
     * Gets exclusive sources for a specified ownerID
     * @param ownerID the ID of the owner
     * @return an <code>InfoBaseXmlResultSet</code> object with the exclusive sources
     * @throws MuseInfoBaseException
     */
    public InfoBaseXmlResultSet getExclusiveSources(String ownerID) throws MuseInfoBaseException {
        // The manager returns XML text, parsed here into the result set; any failure is rethrown
        // with its message.
        try{
            Document sourcesDoc = ICEXmlUtil.createXmlDocument(infoBaseManager.getExclusiveSources(ownerID),false);
            return new InfoBaseXmlResultSet(sourcesDoc);
        }catch(Exception ex){
            //throw the exception
            throw new MuseInfoBaseException(ex.getMessage());
        }
    }

    /**
     * Gets all exclusive sources. Requires a <code>RepackPermission</code>
     * when a security manager is installed.
     *
     * @return an <code>InfoBaseXmlResultSet</code> object with all exclusive sources
     * @throws MuseInfoBaseException
     */
    public InfoBaseXmlResultSet getAllExclusiveSources() throws MuseInfoBaseException {

        //check for security
        SecurityManager sm = System.getSecurityManager();
        if(sm != null){
            try{
                sm.checkPermission(new RepackPermission());
            }catch(SecurityException se){
                log(ICELog.WARNING,"No permission to run command [getAllExclusiveSources]");
                throw new MuseInfoBaseException("No permission to run command [getAllExclusiveSources]");
            }
        }

        try{
            // Uses the same query with an empty owner ID, behind the RepackPermission check above.
            Document sourcesDoc = ICEXmlUtil.createXmlDocument(infoBaseManager.getExclusiveSources(""),false);
            return new InfoBaseXmlResultSet(sourcesDoc);
        }catch(Exception ex){
            //throw the exception
            throw new MuseInfoBaseException(ex.getMessage());
        }
    }

    /**
     * gets the specified filetype of a specified map file
     * @param request the request parameters (fileName, filterType)
     * @return a document with the LIR and the requested map file content
     * @throws MuseInfoBaseException
     */
    public Document getLastRepackedMapFile(RequestParameters request) throws MuseInfoBaseException{

        //check for security
        SecurityManager sm = System.getSecurityManager();
        if(sm != null){
            try{
                sm.checkPermission(new RepackPermission());
            }catch(SecurityException se){
                log(ICELog.WARNING,"No permission to run command [getLastRepackedMapFile]");
                throw new MuseInfoBaseException("No permission to run command [getLastRepackedMapFile]");
            }
        }

        //get parameters
        String fileName = getParameter(request, "fileName");
        String filterType = getParameter(request, "filterType");

        //check for fileName parameter
        if(fileName == null) throw new MuseInfoBaseException("Parameter fileName is missing.");
        //set a default value for filterType
        if(filterType == null) filterType = "repacked";

        //make a new xml document
        Document doc = ICEXmlUtil.createXmlDocument();
        Element root = doc.createElement("LAST-REPACKED-MAP-FILE");
        doc.appendChild(root);
        root.setAttribute("fileName", fileName);
        root.setAttribute("filterType", filterType);

        // The package is <download>/<fileName>.sp with variables resolved, and it must stay inside
        // the resolved download directory.
        String spFilePath = MuseInfoBaseConfiguration.downloadDirectory + FileUtil.separator + fileName + ".sp";
        spFilePath = ICEConfiguration.resolveVariables(spFilePath);
        checkInDirectory(ICEConfiguration.resolveVariables(MuseInfoBaseConfiguration.downloadDirectory), spFilePath);

        // The LIR entry inside the package is named after doID of the file name.
        String lirFileLocation = "infobase/LIR." + MuseInfoBaseUtil.doID(fileName) + ".xml";
        Document lirDoc = null;
        try{
            //put the lir file content into the xml too
            lirDoc = FileUtil.getFileFromArchive(spFilePath,lirFileLocation);
            root.appendChild(doc.importNode(lirDoc.getDocumentElement(), true));
        } catch (Exception ex){
            // Without a readable LIR entry the document is returned holding only the root and its
            // attributes, whatever the filter type, so an invalid filterType is not reported in
            // that case.
            return doc;
        }

        // repacked: the map file itself is read from the same package; failures are silent and
        // return what has been collected so far.
        if(filterType.equals("repacked")){
            //get eventually the last repacked copy from the sp file
            Document mapDoc = null;
            try{
                //get the map file and put it in the doc too
                mapDoc = FileUtil.getFileFromArchive(spFilePath,fileName);
                root.appendChild(doc.importNode(mapDoc.getDocumentElement(), true));
                return doc;
            } catch (Exception ex){
                //skip exceptions
                return doc;
            }

        }else if(filterType.equals("complete") || filterType.equals("excluded")){
            //get eventually the complete/excluded copy from the LIR collection
            fileName = fileName.replace(".xml","_" + filterType + ".xml");
            // complete and excluded copies come from the database instead of the package, e.g.
            // fileName "m.xml" with filter complete reads LIR.<doID("m_complete.xml")>.xml from
            // this collection.
            String lirCollection = "/db/infobase/SP/LIR/";
            String resourceID = "LIR." + MuseInfoBaseUtil.doID(fileName) + ".xml";

            try{
                String response = infoBaseManager.getXMLResourceFromDatabase(lirCollection,resourceID);
                Document responseDoc = ICEXmlUtil.createXmlDocument(response, false);
                root.appendChild(doc.importNode(responseDoc.getDocumentElement(), true));
            } catch (Exception ex){
                String errorMessage = ex.getMessage();
                log(ICELog.ERROR,errorMessage);
                // Only this branch throws on a failure, turning "document not found" into a
                // message naming the map file.
                if(ex.getMessage().indexOf("document not found") != -1){
                    errorMessage = "Map file [" + fileName + " ] not found.";
                }
                throw new MuseInfoBaseException(errorMessage);
            }
        }else{
            throw new MuseInfoBaseException("Invalid filter type: " + filterType);
        }

        return doc;
    }

    /**
     * Takes the source package from the temporary packages directory, or from the packages directory
     * if it is not in the temporary one, and copies it in the downloads directory, keeping its last
     * modified date, if it is more recent than the copy already in the downloads directory.
     * The source package is moved from temporary packages directory to the packages directory,
     * if it is in temporary packages directory.
     * Parameters:
     *         targetID  -    target ID (Mandatory)
     * Throws:
     *          MuseInfoBaseException
     */

    public void moveLastUpdated(RequestParameters request) throws MuseInfoBaseException, MuseInfoBaseExceptions {
        String targetID = getParameter(request, "targetID");

        if (targetID == null) {
            throw new MuseInfoBaseException("Target ID is missing.");
        }

        if (targetID == null || targetID.length() == 0) {
            throw new MuseInfoBaseException("Invalid number of target IDs.");
        }
        // Rejects names with separators and the dot names, so the target cannot reach outside the
        // package and download directories.
        if (!isPlainFileName(targetID)) {
            throw new MuseInfoBaseException("Invalid target ID: " + targetID);
        }
        String mSource = MuseInfoBaseConfiguration.packagesTempDirectory + File.separator + targetID;
        File fis =  new File(mSource);
        boolean inTempPackagesDir = true;
        // The packages temp directory has priority; inTempPackagesDir records where the file came
        // from for the move at the end.
        if(!fis.exists())
        {
           inTempPackagesDir = false;
           mSource = MuseInfoBaseConfiguration.packagesDirectory + File.separator + targetID;
        }

        String mDest = MuseInfoBaseConfiguration.downloadDirectory + File.separator + targetID;
        fis =  new File(mSource);
        if(!fis.exists())
           mDest = MuseInfoBaseConfiguration.downloadDirectory + File.separator + targetID;
        File ms = new File(mSource);
        File md = new File(mDest);
            if(ms.exists())
            {
                long sd = ms.lastModified();

               // Copies when the download copy is missing or older, e.g. source modified at 2000
               // ms and copy at 1500 ms; equal times count as not changed.
               if((!md.exists()) || (sd > md.lastModified()))
               {
                    log(ICELog.NOTICE, "Moving " + targetID + ".");
                    // The old copy is deleted first, and the new copy gets the source's
                    // modification time, so the next comparison sees equal times and skips the
                    // copy.
                    if(md.exists())
                       md.delete();
                      try {
                          FileUtil.copyFile(mSource, mDest);
                          md = new File(mDest);
                          md.setLastModified(sd);
                      }
                      catch(FileNotFoundException e){ log(ICELog.ERROR, e.getMessage());
                          throw new MuseInfoBaseException(e.getMessage()); }
                      catch(IOException e){ log(ICELog.ERROR, e.getMessage());
                          throw new MuseInfoBaseException(e.getMessage()); }
             }
             else
               log(ICELog.NOTICE, targetID + " not changed.");

            // The move out of the temp directory happens whether or not a copy was made above.
            try{
                  if(inTempPackagesDir)
                      FileUtil.moveFile(MuseInfoBaseConfiguration.packagesTempDirectory,MuseInfoBaseConfiguration.packagesDirectory, targetID);
            }catch(IOException e){ log(ICELog.ERROR, e.getMessage());
                  throw new MuseInfoBaseException(e.getMessage()); }
         }else{
                log(ICELog.ERROR, targetID +" not found!");
                throw new MuseInfoBaseException(targetID +" not found!");
         }
     return;
    }

    /*
     * Returns the file name, name, update date, size and version of each source package
     * read from the InfoBase file inside the source package.
     * spDirectory is the main directory where the source packages are searched.
     *
     * A package that is not found or whose InfoBase file can't be read adds an error
     * to the result set and no result.
     * */
    private InfoBaseXmlResultSet getPackagesFileInfo(String[] packagesName, String spDirectory) throws MuseInfoBaseException {
      InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
      Vector errors = new Vector();

      for(String packageName :  packagesName){
        String packageFileName = MuseInfoBaseUtil.doPackageFileName(packageName);
        // The directory is joined with "/" whatever the platform separator; the InfoBase entry
        // read from the package is infobase/LIR.<doID(packageName)>.xml.
        String jpath = ICEConfiguration.resolveVariables(spDirectory)+"/"+packageFileName;
        String infoBaseFile = "infobase/LIR."+MuseInfoBaseUtil.doID(packageName)+".xml";
        InputStream is = null;
        JarFile jarFile = null;
        if(!FileUtil.fileExists(jpath))
        {
             errors.add("File "+packageFileName+" not found.");
        }
        else
        {
          try{
              jarFile = JarUtil.createJarFile(jpath);
              is = JarUtil.getInputStream(jarFile,  infoBaseFile);
          }catch(Exception e){
             log(ICELog.ERROR, "Can't find InfoBase file [" + infoBaseFile + "] in [" + packageFileName + "] "+e.getMessage());
             errors.add("Can't find InfoBase file [" + infoBaseFile + "] in [" + packageFileName + "] "+e.getMessage());
             if(is !=null)
                 try{is.close();}
                 catch(IOException e1){log(ICELog.ERROR, "getPackagesFileInfo: " + e1.getMessage() + " : "+ MuseInfoBaseUtil.exceptionToString(e1));}
          }
          try{
              Document doc = ICEXmlUtil.createXmlDocument(is, false);
              InfoBaseXmlResult xmlResult = new InfoBaseXmlResult();
              // The result carries the package file name plus NAME, DATE_UPDATED, SIZE and VERSION
              // as read from the LIR document.
              xmlResult.addField("FILE_NAME", packageFileName);
              xmlResult.addField("NAME", ICEXmlUtil.getTagValue(doc, "NAME"));
              xmlResult.addField("DATE_UPDATED", ICEXmlUtil.getTagValue(doc, "DATE_UPDATED"));
              xmlResult.addField("SIZE", ICEXmlUtil.getTagValue(doc, "SIZE"));
              xmlResult.addField("VERSION", ICEXmlUtil.getTagValue(doc, "VERSION"));
              xmlResultSet.appendResult(xmlResult);
          }catch(Exception e){
              log(ICELog.ERROR, "Can't parse file [" + infoBaseFile + "]" + e.getMessage());
              errors.add("Can't parse file [" + infoBaseFile + e.getMessage());
          }

          // The entry stream and the jar are closed for every package that exists; close failures
          // are only logged.
          if(is !=null)
            try{is.close();}
            catch(IOException e){log(ICELog.ERROR, "getPackagesFileInfo -close jar file: "  + e.getMessage() );}
          if(jarFile !=null)
            try{jarFile.close();}
            catch(IOException e){log(ICELog.ERROR, "getPackagesFileInfo - close jar file: "  + e.getMessage() );}
        }
      }
      if(errors.size()>0)
         xmlResultSet.setErrors(errors);
      return xmlResultSet;
  }

  /**
   * Calls getSourcePackageVersionInfo for each trimmed targetID and merges its first result and
   * its errors. An exception for one target, such as a missing package file, becomes an error
   * string and the loop goes on with the next target.
   */
  public InfoBaseXmlResultSet getSourcePackagesVersionInfo( RequestParameters request, String spDirectory ) throws MuseInfoBaseException, MuseInfoBaseExceptions
  {
        String[] targetID = getParameters(request, "targetID");
        if (targetID == null) {
              throw new MuseInfoBaseException("Target ID is missing.");
        }
        Vector errors = new Vector();
        InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();


        for (int i = 0; i < targetID.length; i++) {
               try {
             InfoBaseXmlResultSet targetResultSet = getSourcePackageVersionInfo(targetID[i], spDirectory);
             if( targetResultSet.getFirstResult() != null) {
               xmlResultSet.appendResult((InfoBaseXmlResult) targetResultSet.getFirstResult());
             }
             if( targetResultSet.getErrors() != null )
               errors.addAll(targetResultSet.getErrors());
           }catch( Exception e ) {
             log(ICELog.ERROR, "getSourcePackagesVersionInfo: " + e.getMessage() );
             errors.add(e.getMessage());
           }
        }

        if (errors.size()>0)
            xmlResultSet.setErrors(errors);
        return xmlResultSet;
    }

   /**
    * Asks the database for version info of all targets in one call; the spDirectory argument is
    * not read. Errors already in the returned document are collected and set again; if the call
    * throws, the empty result set created above carries the exception message.
    */
   public InfoBaseXmlResultSet getGlobalPackagesVersionInfo( RequestParameters request, String spDirectory ) throws MuseInfoBaseException, MuseInfoBaseExceptions
   {
     String  [] targetIDs = getParameters(request, "targetID");
     String type = getParameter( request, "packagesType" );

     if (targetIDs == null)
         throw new MuseInfoBaseException("Target ID is missing.");
     if(type == null)
         type = "Search";

     Vector errors = new Vector();
     InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();

     try {
       Document doc =  infoBaseManager.getGlobalPackagesVersionInfo( targetIDs, type);
       xmlResultSet = new InfoBaseXmlResultSet(doc);
       if( xmlResultSet.getErrors() != null )
         errors.addAll(xmlResultSet.getErrors());
     }catch( Exception e ) {
       log(ICELog.ERROR, "getGlobalPackagesVersionInfo: " + e.getMessage() );
       errors.add(e.getMessage());
     }

     if (errors.size()>0)
        xmlResultSet.setErrors(errors);
     return xmlResultSet;
   }


   public InfoBaseXmlResultSet getGlobalSourcePackagesVersionInfo( RequestParameters request, String spDirectory ) throws MuseInfoBaseException, MuseInfoBaseExceptions
   {

     String  [] targetIDs = getParameters(request, "targetID");
     if (targetIDs == null)
         throw new MuseInfoBaseException("Target ID is missing.");
      Vector errors = new Vector();
      InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
      // Same single-call pattern without a package type.
      try {
         Document doc =  infoBaseManager.getGlobalSourcePackagesVersionInfo( targetIDs);
         xmlResultSet = new InfoBaseXmlResultSet(doc);
         if( xmlResultSet.getErrors() != null )
          errors.addAll(xmlResultSet.getErrors());
      }catch( Exception e ) {
        log(ICELog.ERROR, "getGlobalSourcePackagesVersionInfo: " + e.getMessage() );
        errors.add(e.getMessage());
      }
      if (errors.size()>0)
         xmlResultSet.setErrors(errors);
      return xmlResultSet;
   }


        /*
        * The method receives the target IDs list and returns the source packages info,
        * or, for a packages type other than Search, the packages info of that type.
        **/

    public InfoBaseXmlResultSet getSourcePackagesInfo(RequestParameters request) throws MuseInfoBaseException, MuseInfoBaseExceptions {

        String[] targetIDs = getParameters(request, "targetID");
        String type = getParameter( request, "packagesType" );
        if (targetIDs == null) {
              throw new MuseInfoBaseException("Target ID is missing.");
         }
        if(type == null)
            type = "Search";
        Vector errors = new Vector();
        InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();

        try {
            Document doc = null;
            // "Search" uses the source package query; any other type uses the generic package
            // query with that type.
            if(type.equals("Search"))
                doc =  infoBaseManager.getSourcePackagesInfo(targetIDs );
            else
                doc = infoBaseManager.getPackagesInfo( targetIDs, type );
            xmlResultSet = new InfoBaseXmlResultSet(doc);
            if( xmlResultSet.getErrors() != null )
             errors.addAll(xmlResultSet.getErrors());

        }catch( Exception e ) {
                log(ICELog.ERROR, "getSourcePackagesInfo: " + e.getMessage() );
                errors.add(e.getMessage());
            }

        if (errors.size()>0)
            xmlResultSet.setErrors(errors);
        return xmlResultSet;

     }

    public InfoBaseXmlResultSet getPackagesStatus( RequestParameters request, String mode  ) throws MuseInfoBaseException, MuseInfoBaseExceptions{

      String [] targetID = getParameters( request, "targetID" );
      String type = getParameter( request, "packagesType" );

      if ( targetID == null)
           throw new MuseInfoBaseException("Target ID is missing.");
      if( type == null )
          type = "Search";

      Vector errors = new Vector();
      InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();

      try {
            // mode and the package type (default "Search") are passed to the manager unchanged.
            Document doc = infoBaseManager.getPackageTestHistoryStatus( targetID, mode, type);
            xmlResultSet = new InfoBaseXmlResultSet(doc);
            if( xmlResultSet.getErrors() != null )
               errors.addAll(xmlResultSet.getErrors());

      }catch( Exception e ) {
          log(ICELog.ERROR,"getPackagesStatus: " + e.getMessage());
          errors.add(e.getMessage());
      }

      if (errors.size()>0 )
              xmlResultSet.setErrors(errors);

      return xmlResultSet;
    }

    public InfoBaseXmlResultSet getSourcePackagesStatus( RequestParameters request, String deliveryModeComponent)
            throws MuseInfoBaseException, MuseInfoBaseExceptions {

       // Defaults to the single bulk lookup without per-target test status.
       return getSourcePackagesStatus(request, deliveryModeComponent, false);
    }

    public InfoBaseXmlResultSet getSourcePackagesStatus( RequestParameters request, String deliveryModeComponent, boolean computeTestStatus)
            throws MuseInfoBaseException, MuseInfoBaseExceptions {

      String[] targetID = getParameters(request, "targetID");

      if (targetID == null) {
          throw new MuseInfoBaseException("Target ID is missing.");
      }

      Vector errors = new Vector();
      InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
      // With computeTestStatus each target is queried on its own and its status stored as an
      // ID/STATUS result; otherwise one query covers all targets.
      if(computeTestStatus)
      {
          for ( int i=0; i<targetID.length; i++)
          {
              try
              {
                   String testHistory = infoBaseManager.getTestHistoryStatus( targetID[i], deliveryModeComponent, computeTestStatus);
                    // A null status is reported as the fixed code "200".
                    if ( testHistory == null )
                      testHistory = "200";
                    InfoBaseXmlResult infoBaseResult = new InfoBaseXmlResult();
                    infoBaseResult.addField("ID", targetID[i]);
                    infoBaseResult.addField("STATUS", testHistory );
                    xmlResultSet.appendResult(infoBaseResult);;
              }catch(Exception e)
              {
                  // Per-target failures are collected without logging and do not stop the loop.
                  errors.add(e.getMessage());
              }
          }
      }
      else
      {
		  try {
              Document doc = infoBaseManager.getTestHistoryStatus(targetID, deliveryModeComponent);
              xmlResultSet = new InfoBaseXmlResultSet(doc);
              if (xmlResultSet.getErrors() != null)
                  errors.addAll(xmlResultSet.getErrors());
          } catch (Exception e) {
              log(ICELog.ERROR, "getSourcePackagesStatus: " + e.getMessage());
              errors.add(e.getMessage());
          }
	  }
      if (errors.size()>0)
          xmlResultSet.setErrors(errors);

      return xmlResultSet;
    }



    /* Returns the date, version and tier from the profile InfoBase file and the highest
     * status from the AHR InfoBase files of the source package
     * */
    public InfoBaseXmlResultSet getSourcePackageVersionInfo(String targetID, String spDirectory) throws MuseInfoBaseException, IOException {
        if ( targetID == null) {
            throw new MuseInfoBaseException("Target ID is missing.");
        }
        // The target ID is mapped to a package file name, which must be a plain name so the joined
        // path cannot leave spDirectory.
        String sourcePackageName = MuseInfoBaseUtil.doPackageFileName(targetID);
        if (sourcePackageName == null || !isPlainFileName(sourcePackageName)) {
            throw new MuseInfoBaseException("Invalid target ID: " + targetID);
        }
        String jpath = ICEConfiguration.resolveVariables(spDirectory) + File.separator + sourcePackageName;
        // A missing package throws FileNotFoundException instead of being collected;
        // getSourcePackagesVersionInfo turns it into an error string.
        if(!FileUtil.fileExists(jpath))
         throw new FileNotFoundException("File "+jpath+" not found.");
         // Three slots: the profile entry, the profile's AHR entry and the CAR AHR entry, each
         // holding an archive entry name or null.
         String[] infoBaseFiles = new String[3];
         int SARFileIndex = 0;
         int AHRSARFileIndex = 1;
         int AHRCARFileIndex = 2;
         Vector errors = new Vector();
         InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
         JarFile jarFile = null;
         try{
               jarFile = JarUtil.createJarFile(jpath);
               Enumeration jarEntries = jarFile.entries();
               String entryPrefix = "infobase/";
               // Each matching entry fills its slot, a later match overwriting an earlier one;
               // because the bound is inclusive, scanning ends when entries run out or after the
               // fourth match.
               for (int assignedCount = 0; jarEntries.hasMoreElements() && assignedCount <= infoBaseFiles.length;) {
                        String jarEntry = ((JarEntry) jarEntries.nextElement()).getName();
                        // An entry is tested as profile first, then as profile AHR, then as CAR
                        // AHR, so it fills at most one slot.
                        if (isProfile(jarEntry, entryPrefix)) {
                             infoBaseFiles[SARFileIndex] = jarEntry;
                             assignedCount++;
                        }
                        else
                        if (isProfileAHR(jarEntry, entryPrefix)) {
                             infoBaseFiles[AHRSARFileIndex] = jarEntry;
                             assignedCount++;
                        }
                        else
                        if (jarEntry.startsWith(entryPrefix + "AHR.car_")) {
                             infoBaseFiles[AHRCARFileIndex] = jarEntry;
                             assignedCount++; }
                    }
               InfoBaseXmlResult xmlResult = new InfoBaseXmlResult();
               xmlResult.addField("NAME", targetID);
               xmlResult.addField("PACKAGE_NAME", sourcePackageName);
               xmlResult.addField("PACKAGE_SIZE", String.valueOf(new File(jpath).length()));

               InputStream is = null;
               String packageVersion = null;
               String packageDate = null;
               // The overall status starts at "000" and is replaced by each AHR status that the
               // utility's compare ranks above it, so the highest status found wins.
               String overallStatus = "000";
               String tier = "";
               for (int i = 0; i < infoBaseFiles.length; i++) {
                   try {
                       if (infoBaseFiles[i] != null) {
                           is = JarUtil.getInputStream(jarFile,  infoBaseFiles[i]);
                           Document doc = ICEXmlUtil.createXmlDocument(is, false);
                           // The profile entry supplies PACKAGE_DATE, PACKAGE_VERSION and TIER;
                           // the AHR entries only contribute their STATUS.
                           if (i == SARFileIndex) {
                               packageDate = ICEXmlUtil.getTagValue(doc, "PACKAGE_DATE");
                               packageVersion = ICEXmlUtil.getTagValue(doc, "PACKAGE_VERSION");
                               tier = ICEXmlUtil.getTagValue(doc, "TIER");
                           } else {
                               String status = ICEXmlUtil.getTagValue(doc, "STATUS");
                               overallStatus = (MuseInfoBaseUtil.compare(overallStatus, status)) <= -1 ? status : overallStatus;
                           }
                       }
                   } catch (FileNotFoundException e) {
                       log(ICELog.ERROR, "Can't find InfoBase file [" + infoBaseFiles[i] + "] in [" + sourcePackageName + "] " + e.getMessage());
                       errors.add("Can't find InfoBase file [" + infoBaseFiles[i] + "] in [" + sourcePackageName + "] " + e.getMessage());
                       if (is != null)
                           try {is.close();
                           } catch (IOException e1) { log(ICELog.ERROR, "getSourcePackageVersionInfo - close jar file: " + e1.getMessage()); }
                   } catch (IOException e) {
                       log(ICELog.ERROR, e.getMessage());
                       errors.add(e.getMessage());
                       if (is != null) {
                           try { is.close(); }
                           catch (IOException e1) { e1.printStackTrace(); log(ICELog.ERROR, "getSourcePackageVersionInfo - close jar file: " + e1.getMessage()); }
                       }
                   } catch (SAXException e) {
                       log(ICELog.ERROR, "Can't parse file [" + infoBaseFiles[i] + "]" + e.getMessage());
                       errors.add("Can't parse file [" + infoBaseFiles[i] + "]" + e.getMessage());
                   }
               }
               // A missing version is reported as an empty string, while a missing date stays
               // null.
               if (packageVersion == null)
                   packageVersion = "";
               xmlResult.addField("PACKAGE_DATE", packageDate);
               xmlResult.addField("PACKAGE_VERSION", packageVersion);
               xmlResult.addField("STATUS", overallStatus);
               xmlResult.addField("TIER", tier);
               xmlResultSet.appendResult(xmlResult);
         }catch(IOException e){
                log(ICELog.ERROR, "getSourcePackageVersionInfo - IOException: " + e.getMessage());
                errors.add(e.getMessage());
         }finally{
                // The jar is closed on every path; a failure reading it leaves an error and no
                // result.
                if(jarFile != null)
                  try{jarFile.close();}
                  catch(IOException e){log(ICELog.ERROR, "getSourcePackageVersionInfo - close jar file: " + e.getMessage());}
         }
         if(errors.size()>0)
           xmlResultSet.setErrors(errors);
         return xmlResultSet;
    }  

  /**
   * Accepts only a single path component: empty, "." and "..", any slash, backslash or NUL
   * character are refused, and File.getName must give the name back unchanged. Example: "a.sp"
   * passes, "../a.sp" and "dir\a.sp" fail. The argument must not be null.
   */
  private static boolean isPlainFileName(String name) {
    if (name.isEmpty() || name.equals(".") || name.equals("..")) {
      return false;
    }
    if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) {
      return false;
    }
    return new File(name).getName().equals(name);
  }

    /**
     * True when the entry name starts with entryPrefix + "AHR." + a package type in lower case +
     * "_", e.g. "infobase/AHR.sar_" for type SAR; stops at the first match.
     */
    private boolean isProfileAHR(String file, String entryPrefix) {
        boolean isProfileAHR = false;
        int length = packageTypes.size();
        for (int i = 0; i < length; i++) {
            String type = packageTypes.get(i).toLowerCase();
            if (file.startsWith(entryPrefix + "AHR." + type + "_")) {
                isProfileAHR = true;
                break;
            }
        }
        return isProfileAHR;
    }


    /**
     * True when the entry name starts with entryPrefix + a package type as stored, upper case, +
     * ".", e.g. "infobase/SAR." for type SAR; stops at the first match.
     */
    private boolean isProfile(String file, String entryPrefix) {
        boolean isProfile = false;
        int length = packageTypes.size();
        for (int i = 0; i < length; i++) {
            String type = packageTypes.get(i);
            if (file.startsWith(entryPrefix + type + ".")) {
                isProfile = true;
                break;
            }
        }
        return isProfile;
    }


/**
 * Marks each trimmed targetID as downloaded from the configured local download directory and
 * returns only the merged errors; an exception for one target, such as a missing package, is
 * logged and collected and the loop goes on.
 */
public InfoBaseXmlResultSet setSourcePackagesDownloadInfo(RequestParameters request) throws MuseInfoBaseException {

	 String [] targetID = getParameters(request, "targetID");
	 if ( targetID == null )
		throw new MuseInfoBaseException("The targets list is empty.");

     Vector errors = new Vector();

     for ( int i=0; i<targetID.length; i++ ) {
        try {
			InfoBaseXmlResultSet result = setSourcePackageDownloadInfo( MuseInfoBaseConfiguration.localDownloadDirectory, targetID[i] );
            if ( result.getErrors() != null )
               errors.addAll( result.getErrors());
        } catch( MuseInfoBaseException e ) {
               log(ICELog.ERROR, "setSourcePackageDownloadInfo:" + e.getMessage());
               errors.add(e.getMessage());
        }
   	 }

	InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
      if (errors.size()>0) {
         xmlResultSet.setErrors(errors);
      }
    return xmlResultSet;
  }

  /**
   * Set or update the IHR document attached to a source archive
   * from the local repository of packages downloaded.
   * After the Source Package downloads is marked in the profile as "download".
   *
   * @param location  The local directory from where the sorce package is downloaded
   * @param targetID  This is the package name as is defined in Muse Source Archive Index
   *
   * @exception MuseInfoBaseException  Throwed when the input parameters are not set correctly
   * @exception MuseInfoBaseExceptions Throwed when the input parameters are not set correctly
   *
   * @return InfoBaseXmlResultSet object
   */
  public InfoBaseXmlResultSet setSourcePackageDownloadInfo(String location, String targetID)
    throws MuseInfoBaseException, MuseInfoBaseExceptions
  {
    // targetID is the only required argument; location may hold variables, resolved below before
    // the package path is built.
    if (targetID == null) throw new MuseInfoBaseException("Target ID is missing.");

    String sourcePackageName = MuseInfoBaseUtil.doPackageFileName(targetID); // the Source archive file name
    String jpath = ICEConfiguration.resolveVariables(location) + File.separator + sourcePackageName; // from the Sourch Archive local repository
    String ihrID = MuseInfoBaseUtil.doID(targetID);  // the IHR profile name; it is the InfoBase profile information attached of the Source Archive
    String infoBaseFile = "infobase/IHR." + ihrID + ".xml"; // the IHR xml profile in the source archive

    InputStream is = null;

    JarFile jarFile = null;

    Vector errors = new Vector();

    InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();

    // The package must exist locally; otherwise the call throws instead of collecting an error.
    if (!FileUtil.fileExists(jpath))
    {
      throw new MuseInfoBaseException("Source package "+sourcePackageName+" not found in local source package repository.");
    }

    try
    {
      jarFile = JarUtil.createJarFile(jpath);

      Document doc = null;

      try {

        // The stored record is preferred; the first argument 4 is the same record kind every
        // installation method of this class passes, and a database error here falls back to the
        // copy inside the archive.
        doc = infoBaseManager.getInfoBaseXmlDocument(4, ihrID, true, targetID);

      }catch (XMLDBException e){}

      // Fallback: infobase/IHR.<doID(targetID)>.xml read from the archive; read and parse failures
      // are collected as errors.
      if (doc == null)
      {
        try
        {
          is = JarUtil.getInputStream(jarFile, infoBaseFile);

          doc = ICEXmlUtil.createXmlDocument(is, false);
        }
        catch (FileNotFoundException e)
        {
          log(ICELog.ERROR, "Can't find InfoBase file ["+infoBaseFile+"] in ["+sourcePackageName+"] " + e.getMessage());
          errors.add("Can't find InfoBase file ["+infoBaseFile+"] in ["+sourcePackageName+"] " + e.getMessage());

          if (is != null)
            try {is.close();}catch(java.io.IOException _ie) {log(ICELog.ERROR, "setSourcePackageDownloadInfo - close jar entry: " + _ie.getMessage());}

        }
        catch (IOException e)
        {
          log(ICELog.ERROR, e.getMessage());
          errors.add(e.getMessage());

          if (is != null)
            try {is.close();}catch(java.io.IOException _ie) {log(ICELog.ERROR, "setSourcePackageDownloadInfo - close jar entry: " + _ie.getMessage());}

        }
        catch (org.xml.sax.SAXException e)
        {
          log(ICELog.ERROR, "Can't parse file ["+infoBaseFile+"]" + e.getMessage());
          errors.add("Can't parse file ["+infoBaseFile + e.getMessage());
        }
        
      }

      try
      {
        // NAME, TYPE "download", DOWNLOAD_DATE (now, via getUTCTime) and SOURCE "file:<path>" are
        // set, and the record is stored under the same ID; any failure here is collected.
        ICEXmlUtil.setTagValue(doc, "NAME", targetID);

        ICEXmlUtil.setTagValue(doc, "TYPE", "download");

        ICEXmlUtil.setTagValue(doc, "DOWNLOAD_DATE", MuseInfoBaseUtil.getUTCTime(new Date()));

        ICEXmlUtil.setTagValue(doc, "SOURCE", "file:"+jpath);

        infoBaseManager.setInfoBaseXmlDocument(4, ihrID, doc);
        
      } catch (Exception e)
      {
        log(ICELog.ERROR, "Can't update file ["+infoBaseFile + "]" + e.getMessage());
        errors.add("Can't update file ["+infoBaseFile + e.getMessage());
      }

    }catch(IOException e)
    {
      log(ICELog.ERROR, "setSourcePackageDownloadInfo - IOException: " + e.getMessage());
      errors.add(e.getMessage());
    }
    finally
    {
      if (jarFile != null)
        try {jarFile.close();}catch(java.io.IOException _ie) {log(ICELog.ERROR, "setSourcePackageDownloadInfo - close jar file: " + _ie.getMessage());}
    }

    if (errors.size() > 0) xmlResultSet.setErrors(errors);

    return xmlResultSet;
  }

  /**
   * Set or update the IHR document for all package files
   * from the local repository - Downloads package files.
   * The parameters are taken from request parameters and requires at least one parameter with the server pages submit
   * method.
   * <br>Multiple targets can be specified (parameter name "packageName").
   *
   * @param request  the RequestParameters object
   *
   * @exception MuseInfoBaseException  Throwed when no package names are given
   *
   * @return InfoBaseXmlResultSet object
   */
  public InfoBaseXmlResultSet setPackageFilesDownloadInfo(RequestParameters request) throws MuseInfoBaseException
  {
    String packageNames[] = getParameters(request, "packageName");

    // Only the absence of any non-blank packageName is rejected; each name is then processed on
    // its own and the errors are merged.
    if (packageNames == null)
    {
      throw new MuseInfoBaseException("The package names list is empty.");
    }

    int length = packageNames.length;

    Vector errors = new Vector();

    for (int i=0; i<length; i++)
    {
      try
      {
        InfoBaseXmlResultSet result = setPackageFileDownloadInfo(MuseInfoBaseConfiguration.localDownloadDirectory,
                                                                 packageNames[i]);
        if (result.getErrors() != null) errors.addAll(result.getErrors());
      }
      catch (MuseInfoBaseException e)
      {
         log(ICELog.ERROR, "setPackageFilesDownloadInfo:" + e.getMessage());
         errors.add(e.getMessage());
      }
    }

    InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();

    if (!errors.isEmpty()) xmlResultSet.setErrors(errors);

    return xmlResultSet;
  }

  /**
   * Set or update the IHR document for a package file
   * from the local repository.
   * The package name is the ID of the IHR document that will be created or updated.
   *
   * @param location  The local directory from where the package file is retrived
   * @param packageName  This is the package file name
   *
   * @exception MuseInfoBaseException  Throwed when the input parameters are not set correctly
   * @exception MuseInfoBaseExceptions Throwed when the input parameters are not set correctly
   *
   * @return InfoBaseXmlResultSet object
   */
  public InfoBaseXmlResultSet setPackageFileDownloadInfo(String location, String packageName)
    throws MuseInfoBaseException, MuseInfoBaseExceptions
  {
    if (packageName == null) throw new MuseInfoBaseException("Package name is missing.");

    String packageFileName = MuseInfoBaseUtil.doPackageFileName(packageName);

    String jpath = ICEConfiguration.resolveVariables(location) + File.separator + packageFileName;

    if (!FileUtil.fileExists(jpath))
    {
      throw new MuseInfoBaseException("Package "+packageFileName+" not found in local source packages repository.");
    }

    String ihrID = MuseInfoBaseUtil.doID(packageName);  // the IHR profile name; it is the InfoBase profile information attached of the package archive

    Vector errors = new Vector();

    try
    {
      Document ihrDocument = null;

      try
      {
        // The stored record is used when present; on a database error the IHR template from
        // /db/infobase/templates is loaded instead, and template failures are only logged as
        // warnings.
        ihrDocument = infoBaseManager.getInfoBaseXmlDocument(4, ihrID, true, packageFileName);
      }
      catch (XMLDBException e1)
      {
        // no IHR document available ... fall back to the IHR template stored in the database
        try
        {
          ihrDocument = ICEXmlUtil.createXmlDocument( infoBaseManager.getXMLResourceFromDatabase("/db/infobase/templates", "IHR.xxx.xml"), false);
        }
        catch(XMLDBException e2){log(ICELog.WARNING, "Can't load the IHR template: " + e2.getMessage());}
        catch(org.xml.sax.SAXException e3){log(ICELog.WARNING, "Can't load the IHR template: " + e3.getMessage());}
      }

      try
      {
        // ID is written as well as the other tags, which gives a record started from the template
        // its identity.
        ICEXmlUtil.setTagValue(ihrDocument, "ID", ihrID);

        ICEXmlUtil.setTagValue(ihrDocument, "NAME", packageName);

        ICEXmlUtil.setTagValue(ihrDocument, "TYPE", "download");

        ICEXmlUtil.setTagValue(ihrDocument, "DOWNLOAD_DATE", MuseInfoBaseUtil.getUTCTime(new Date()));

        ICEXmlUtil.setTagValue(ihrDocument, "SOURCE", "file:"+jpath);

        infoBaseManager.setInfoBaseXmlDocument(4, ihrID, ihrDocument);

      } catch (Exception e)
      {
        log(ICELog.ERROR, "Can't update IHR document ["+ihrID + "]: " + e.getMessage());
        errors.add("Can't update IHR document ["+ihrID + "]: " + e.getMessage());
      }

    }catch(IOException e)
    {
      log(ICELog.ERROR, e.getMessage());
      errors.add(e.getMessage());
    }

    InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();

    if (!errors.isEmpty()) xmlResultSet.setErrors(errors);

    return xmlResultSet;
  }

  /**
   * Set or update the IHR document for a source archive from the local repository of packages.
   * The source archive is marked in the profile as "installed".
   * <br>The parameters required are "targetID[]" (String array) and "applicationID" (String) retrived from
   * RequestParameters object.
   *
   * @param request  RequestParameters object containing the targetID (Srouce Archive) and application ID
   *
   * @exception MuseInfoBaseException  Throwed when the input parameters are not set correctly
   *
   * @return InfoBaseXmlResultSet object
   */
  public InfoBaseXmlResultSet setSourcePackagesInstallationInfo(RequestParameters request)
    throws MuseInfoBaseException
  {
    // targetID values and the optional applicationID and packageType come from the request; each
    // target is processed with the local download directory and the errors are merged.
    String targetID[] = getParameters(request, "targetID");

    String applicationID = getParameter(request, "applicationID");

    String packageType = getParameter(request, "packageType");

    if (packageType == null) packageType = "Search";

    if (targetID == null)
    {
      throw new MuseInfoBaseException("The targets list is empty.");
    }

    Vector errors = new Vector();

    int length = targetID.length;

    for (int i=0; i<length; i++)
    {
      try
      {
        InfoBaseXmlResultSet result = setSourcePackageInstallationInfo(MuseInfoBaseConfiguration.localDownloadDirectory,
                                                                       targetID[i], applicationID, packageType);
        if (result.getErrors() != null) errors.addAll(result.getErrors());
      }
      catch (MuseInfoBaseException e)
      {
         log(ICELog.ERROR, "setSourcePackagesInstallationInfo:" + e.getMessage());
         errors.add(e.getMessage());
      }
    }

    InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
    
    if (errors.size() > 0) xmlResultSet.setErrors(errors);    

    return xmlResultSet;
  }

  /**
   * Set or update the IHR document for all package files
   * from the local repository - Install packages.
   * <br>The parameters are taken from request parameters and requires at least one parameter (called with the server pages submit
   * method) .
   * <br>Multiple targets can be specified.
   *
   * @param request  the request parameters; required parameters: (String) "applicationID" and (String[]) "packageName".
   * @return InfoBaseXmlResultSet result object
   *
   * @throws com.soldetix.muse.factory.infobase.MuseInfoBaseException
   */
  public InfoBaseXmlResultSet setPackageFilesInstallationInfo(RequestParameters request) throws MuseInfoBaseException
  {
    String packageNames[] = getParameters(request, "packageName");

    String applicationID = getParameter(request, "applicationID");

    if (packageNames == null)
    {
      throw new MuseInfoBaseException("The targets list is empty.");
    }

    // Each package is recorded with the same application ID; a failure for one is collected and
    // the rest go on.
    int length = packageNames.length;

    Vector errors = new Vector();

    for (int i=0; i<length; i++)
    {
      try
      {
        InfoBaseXmlResultSet result = setPackageFileInstallationInfo(MuseInfoBaseConfiguration.localDownloadDirectory,
                                                                     packageNames[i], applicationID);
        if (result.getErrors() != null) errors.addAll(result.getErrors());
      }
      catch (MuseInfoBaseException e)
      {
        log(ICELog.ERROR, "setPackageFilesInstallationInfo:" + e.getMessage());
        errors.add(e.getMessage());
      }
    }

    InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();

    if (!errors.isEmpty()) xmlResultSet.setErrors(errors);

    return xmlResultSet;    
  }

  /**
   * Mark that the source package is automatic updated
   *
   * @param request  RequestParamtes object from the servlet page
   * @return a InfoBaseXmlResultSet object
   * @throws com.soldetix.muse.factory.infobase.MuseInfoBaseException
   */
  public InfoBaseXmlResultSet markSourcePackagesAutomaticUpdate(RequestParameters request) throws MuseInfoBaseException
  {
    // Marks each target for the optional application; the mark is a timestamp in the installation
    // record, returned by the info getters and cleared by cleanAutomaticUpdate once expired.
    String targetID[] = getParameters(request, "targetID");

    String applicationID = getParameter(request, "applicationID");

    if (targetID == null)
    {
      throw new MuseInfoBaseException("The targets list is empty.");
    }

    Vector errors = new Vector();

    int length = targetID.length;

    for (int i=0; i<length; i++)
    {
      try
      {
        InfoBaseXmlResultSet result = markSourcePackageAutomaticUpdate(targetID[i], applicationID);
        if (result.getErrors() != null) errors.addAll(result.getErrors());
      }catch (MuseInfoBaseException e)
      {
         log(ICELog.ERROR, "markSourcePackagesAutomaticUpdate:" + e.getMessage());
         errors.add(e.getMessage());
      }
    }

    InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
    
    if (errors.size() > 0) xmlResultSet.setErrors(errors);    

    return xmlResultSet;
  }

  /**
   * Set or update the IHR document attached to a source archive
   * from the local repository of packages.
   * The source archive is marked in the profile as "installed".
   *
   * @param location  The local directory from where the sorce package is downloaded
   * @param targetID  This is the package name as is defined in Muse Source Archive Index
   * @param applicationID the application ID
   *
   * @exception MuseInfoBaseException  Throwed when the input parameters are not set correctly
   * @exception MuseInfoBaseExceptions Throwed when the input parameters are not set correctly
   *
   * @return InfoBaseXmlResultSet object
   */
  public InfoBaseXmlResultSet setSourcePackageInstallationInfo(String location, String targetID, String applicationID)
    throws MuseInfoBaseException, MuseInfoBaseExceptions
  {
    // Same as the four-argument form with package type "Search".
    return setSourcePackageInstallationInfo(location, targetID, applicationID, "Search");
  }

  /**
   * Set or update the IHR document attached to a source archive
   * from the local repository of packages.
   * The source archive is marked in the profile as "installed".
   *
   * @param location  The local directory from where the sorce package is downloaded
   * @param targetID  This is the package name as is defined in Muse Source Archive Index
   * @param applicationID the application ID
   * @param packageType  the package type written to the profile
   *
   * @exception MuseInfoBaseException  Throwed when the input parameters are not set correctly
   * @exception MuseInfoBaseExceptions Throwed when the input parameters are not set correctly
   *
   * @return InfoBaseXmlResultSet object
   */
  public InfoBaseXmlResultSet setSourcePackageInstallationInfo(String location, String targetID, String applicationID,
                                                               String packageType)
    throws MuseInfoBaseException, MuseInfoBaseExceptions
  {
    // targetID is mapped to the package file name, which must exist in location or the call
    // throws.
    String sourcePackageName = MuseInfoBaseUtil.doPackageFileName(targetID); // the Source archive file name

    String jpath = ICEConfiguration.resolveVariables(location) + File.separator + sourcePackageName; // from the Source Archive local repository

    if (!FileUtil.fileExists(jpath)) throw new MuseInfoBaseException("File "+sourcePackageName+" not found.");

    // The record name is "<applicationID> <targetID>" for an application-level install and just
    // the target ID otherwise, e.g. "app1 SRC1"; the record ID is doID of that name.
    String ihrName = ((applicationID != null) ? applicationID + " " : "") + targetID;

    String ihrID = MuseInfoBaseUtil.doID(ihrName);  // the IHR profile name; it is the InfoBase profile information attached of the package archive

    // Two slots: the profile entry and an IHR entry found in the archive.
    String infoBaseFiles[] = new String[2];

    final int SARFileIndex = 0;
    final int IHRFileIndex = 1;

    String entryPrefix = "infobase/"; // the IHR xml profile location in the source archive

    InputStream is = null;

    JarFile jarFile = null;

    Vector errors = new Vector();

    InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();

    try
    {
      jarFile = JarUtil.createJarFile(jpath);

      Document doc = null;

      try{

        // A stored record for this name wins; when the lookup fails it is logged as a warning and
        // the archive's IHR entry fills in below.
        doc = infoBaseManager.getInfoBaseXmlDocument(4, ihrID, true, targetID);

      }catch (XMLDBException e){log(ICELog.WARNING, "Set Source Package installation info failed: " + e.getMessage());}

      String packageDate = null;
      String packageVersion = null;
      
      Enumeration jarEntries = jarFile.entries();
      String jarEntry = null;
      int assignedCount = 0;
      
      // locate the profile entry and the IHR entry inside the archive
      while( jarEntries.hasMoreElements() && assignedCount <= infoBaseFiles.length)
      {
        jarEntry = ((JarEntry)jarEntries.nextElement()).getName();
        
        // Profile entries skip the IHR test through continue; any entry starting with
        // "infobase/IHR." fills the second slot, the last one seen winning.
        if (isProfile(jarEntry, entryPrefix))
        {
          infoBaseFiles[SARFileIndex] = jarEntry;
          assignedCount++;
          
          continue;
        }
        
        if (jarEntry.startsWith(entryPrefix+"IHR."))
        {
          infoBaseFiles[IHRFileIndex] = jarEntry;
          assignedCount++;
        }
      }

      int length = infoBaseFiles.length;
      
      for (int i=0; i<length; i++)
      {
        if (infoBaseFiles[i] != null)
        {
          try
          {
            is = JarUtil.getInputStream(jarFile, infoBaseFiles[i]);

            // The profile only supplies the package date and version; the archive IHR is parsed
            // only when no stored record was found.
            if (i == SARFileIndex)
            {
              Document sarDoc = ICEXmlUtil.createXmlDocument(is, false);

              packageDate = ICEXmlUtil.getTagValue(sarDoc, "PACKAGE_DATE");

              packageVersion = ICEXmlUtil.getTagValue(sarDoc, "PACKAGE_VERSION");
            }
            else
            {
              if (doc == null) doc = ICEXmlUtil.createXmlDocument(is, false);
            }
          }
          catch (FileNotFoundException e)
          {
            log(ICELog.ERROR, "Can't find InfoBase file ["+infoBaseFiles[i]+"] in ["+sourcePackageName+"] " + e.getMessage());
            errors.add("Can't find InfoBase file ["+infoBaseFiles[i]+"] in ["+sourcePackageName+"] " + e.getMessage());
            
            if (is != null)
              try {is.close();}catch(java.io.IOException _ie) {log(ICELog.ERROR, "setSourcePackageInstallationInfo - close jar entry: " + _ie.getMessage());}
              
          }
          catch (IOException e)
          {
            log(ICELog.ERROR, e.getMessage());
            errors.add(e.getMessage());
            
            if (is != null)
              try {is.close();}catch(java.io.IOException _ie) {log(ICELog.ERROR, "setSourcePackageInstallationInfo - close jar entry: " + _ie.getMessage());}
              
          }
          catch (org.xml.sax.SAXException e)
          {
            log(ICELog.ERROR, "Can't parse file ["+infoBaseFiles[i]+"]" + e.getMessage() + " : " + MuseInfoBaseUtil.exceptionToString(e));
            errors.add("Can't parse file [" + infoBaseFiles[i] + "]" + e.getMessage());
          }
        }
      }

      try
      {
        Element root = doc.getDocumentElement();

        ICEXmlUtil.setTagValue(doc, "ID", ihrID);

        ICEXmlUtil.setTagValue(doc, "NAME", ihrName);

        ICEXmlUtil.setTagValue(doc, "TYPE", "install");

        ICEXmlUtil.setTagValue(doc, "INSTALL_DATE", MuseInfoBaseUtil.getUTCTime(new Date()));

        // INSTALL_LEVEL is "A" with an application ID and "G" without one; APPLICATION is empty in
        // the latter case.
        ICEXmlUtil.setTagValue(doc, "INSTALL_LEVEL", (applicationID != null) ? "A" : "G");

        ICEXmlUtil.setTagValue(doc, "APPLICATION", (applicationID != null) ? applicationID : "");

        ICEXmlUtil.setTagValue(doc, "SOURCE", "file:"+jpath);

        ICEXmlUtil.setTagValue(doc, "PACKAGE_DATE", packageDate);

        // The size is the local file's length in bytes, not a value read from the profile.
        ICEXmlUtil.setTagValue(doc, "PACKAGE_SIZE", String.valueOf(new File(jpath).length()));

        ICEXmlUtil.setTagValue(doc, "PACKAGE_TYPE", packageType);

        // When setTagValue returns null and a version is known, a PACKAGE_VERSION element is
        // appended to the root, so the version is stored even when the record lacked that element.
        if ( (ICEXmlUtil.setTagValue(doc, "PACKAGE_VERSION", packageVersion) == null) && (packageVersion != null) )
        {
          Element versionElement = doc.createElement("PACKAGE_VERSION");
          root.appendChild(versionElement);
          versionElement.appendChild(doc.createTextNode(packageVersion));
        }

        // Stored under the record ID computed above; any failure while filling or storing ends up
        // in the errors.
        infoBaseManager.setInfoBaseXmlDocument(4, ihrID, doc);
        
      } catch (Exception e)
      {
        log(ICELog.ERROR, "Can't update file ["+infoBaseFiles[IHRFileIndex] + "]" + e.getMessage());
        errors.add("Can't update file ["+infoBaseFiles[IHRFileIndex] + e.getMessage());
      }

    }catch(IOException e)
    {
      log(ICELog.ERROR, e.getMessage());
      errors.add(e.getMessage());
    }
    finally
    {
      if (jarFile != null)
        try {jarFile.close();}catch(java.io.IOException _ie) {log(ICELog.ERROR, "setSourcePackageInstallationInfo - close jar file: " + _ie.getMessage());}
    }

    if (errors.size() > 0) xmlResultSet.setErrors(errors);

    return xmlResultSet;
  }

  /**
   * Set or update the IHR document for a package file.
   * The installation informations are taken from LIR.xxx.xml found in the package file.
   * The ID of the IHR is given from the combination of application ID and package name.
   *
   * @param location the local source packages directory from where the package file is retrived
   * @param packageFileName  the package file name
   * @param applicationID the application ID
   * @throws com.soldetix.muse.factory.infobase.MuseInfoBaseException
   * @throws com.soldetix.muse.factory.infobase.MuseInfoBaseExceptions
   * @return InfoBaseXmlResultSet
   */
  public InfoBaseXmlResultSet setPackageFileInstallationInfo(String location, String packageFileName, String applicationID)
    throws MuseInfoBaseException, MuseInfoBaseExceptions
  {
    String sourcePackageName = MuseInfoBaseUtil.doPackageFileName(packageFileName); // the Source archive file name

    String jpath = ICEConfiguration.resolveVariables(location) + File.separator + sourcePackageName; // from the Source Archive local repository

    if (!FileUtil.fileExists(jpath)) throw new MuseInfoBaseException("File "+sourcePackageName+" not found.");

    // Record name and ID follow the same "<applicationID> <name>" rule as
    // setSourcePackageInstallationInfo.
    String ihrName = ((applicationID != null) ? applicationID + " " : "") + packageFileName;

    String ihrID = MuseInfoBaseUtil.doID(ihrName);  // the IHR profile name; it is the InfoBase profile information attached of the package archive

    Vector errors = new Vector();
    
    try
    {
      Document ihrDocument = null;
      
      try
      {
        // Stored record first, template fallback on a database error, as in
        // setPackageFileDownloadInfo.
        ihrDocument = infoBaseManager.getInfoBaseXmlDocument(4, ihrID, true, packageFileName);
      }
      catch (XMLDBException e1)
      {
        // no IHR document available ... fall back to the IHR template stored in the database
        try
        {
          ihrDocument = ICEXmlUtil.createXmlDocument( infoBaseManager.getXMLResourceFromDatabase("/db/infobase/templates", "IHR.xxx.xml"), false);
        }
        catch(XMLDBException e2){log(ICELog.WARNING, "Can't load the IHR template: " + e2.getMessage());}
        catch(org.xml.sax.SAXException e3){log(ICELog.WARNING, "Can't load the IHR template: " + e3.getMessage());}
      }
      
      JarFile jarFile = JarUtil.createJarFile(jpath);

      String entryPrefix = "infobase/";  // the xml profile entry location in the package file
      
      // The installation data comes from the LIR entry named after doID of the package name.
      String infoBaseLirFile = entryPrefix + "LIR."+MuseInfoBaseUtil.doID(packageFileName)+".xml";
      
      InputStream is = null;
      
      String packageDate = null;
      String packageVersion = null;
      String packageSize = null;

      try
      {
        is = JarUtil.getInputStream(jarFile, infoBaseLirFile);
        
        Document lirDoc = ICEXmlUtil.createXmlDocument(is, false);
        
        // DATE_UPDATED, VERSION and SIZE of the LIR become PACKAGE_DATE, PACKAGE_VERSION and
        // PACKAGE_SIZE of the record.
        packageDate = ICEXmlUtil.getTagValue(lirDoc, "DATE_UPDATED");

        packageVersion = ICEXmlUtil.getTagValue(lirDoc, "VERSION");

        packageSize = ICEXmlUtil.getTagValue(lirDoc, "SIZE");
      }
      catch (FileNotFoundException e)
      {
        log(ICELog.ERROR, "Can't find InfoBase file ["+infoBaseLirFile+"] in ["+sourcePackageName+"]: " + e.getMessage());
        errors.add("Can't find InfoBase file ["+infoBaseLirFile+"] in ["+sourcePackageName+"]: " + e.getMessage());

        if (is != null)
          try {is.close();}catch(java.io.IOException _ie) {log(ICELog.ERROR, "setPackageFileInstallationInfo - close jar entry: " + _ie.getMessage());}
      }
      catch (IOException e)
      {
        log(ICELog.ERROR, "I/O Exception: " + e.getMessage());
        errors.add("I/O Exception: " + e.getMessage());

        if (is != null)
          try {is.close();}catch(java.io.IOException _ie) {log(ICELog.ERROR, "setPackageFileInstallationInfo - close jar entry: " + _ie.getMessage());}
      }
      catch (org.xml.sax.SAXException e)
      {
        log(ICELog.ERROR, "Can't parse file ["+infoBaseLirFile+"]" + e.getMessage() + " : " + MuseInfoBaseUtil.exceptionToString(e));
        errors.add("Can't parse file [" + infoBaseLirFile + "]" + e.getMessage());
      }
      
      try
      {
        Element root = ihrDocument.getDocumentElement();

        ICEXmlUtil.setTagValue(ihrDocument, "ID", ihrID);

        ICEXmlUtil.setTagValue(ihrDocument, "NAME", ihrName);

        ICEXmlUtil.setTagValue(ihrDocument, "TYPE", "install");

        ICEXmlUtil.setTagValue(ihrDocument, "INSTALL_DATE", MuseInfoBaseUtil.getUTCTime(new Date()));

        ICEXmlUtil.setTagValue(ihrDocument, "INSTALL_LEVEL", (applicationID != null) ? "A" : "G");

        ICEXmlUtil.setTagValue(ihrDocument, "APPLICATION", (applicationID != null) ? applicationID : "");

        ICEXmlUtil.setTagValue(ihrDocument, "SOURCE", "file:"+jpath);

        ICEXmlUtil.setTagValue(ihrDocument, "PACKAGE_DATE", packageDate);

        ICEXmlUtil.setTagValue(ihrDocument, "PACKAGE_SIZE", packageSize);

        if ( (ICEXmlUtil.setTagValue(ihrDocument, "PACKAGE_VERSION", packageVersion) == null) && (packageVersion != null) )
        {
          Element versionElement = ihrDocument.createElement("PACKAGE_VERSION");
          root.appendChild(versionElement);
          versionElement.appendChild(ihrDocument.createTextNode(packageVersion));
        }

        infoBaseManager.setInfoBaseXmlDocument(4, ihrID, ihrDocument);
      }
      catch (Exception e)
      {
        log(ICELog.ERROR, "Can't update IHR document ["+ihrID + "]: " + e.getMessage());
        errors.add("Can't update IHR document ["+ihrID + "]: " + e.getMessage());
      }

      // The jar is closed on this path; an IOException from opening it goes straight to the outer
      // catch.
      try {jarFile.close();}catch(java.io.IOException _ie) {log(ICELog.ERROR, "setPackageFileInstallationInfo - close jar file: " + _ie.getMessage());}

    }catch(IOException e)
    {
      log(ICELog.ERROR, e.getMessage());
      errors.add(e.getMessage());
    }

    InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
    
    if (!errors.isEmpty()) xmlResultSet.setErrors(errors);
    
    return xmlResultSet;
  }

    /**
     * Stamps AUTOMATIC_UPDATE_REQUEST with the current UTC time in the installation record named
     * "<applicationID> <targetID>", or by the target alone without an application. An existing
     * element, possibly emptied by cleanAutomaticUpdate, gets the new time; otherwise one is
     * appended. A missing record is reported as an error and no record is created.
     */
    public InfoBaseXmlResultSet markSourcePackageAutomaticUpdate(final String targetID, final String applicationID) throws MuseInfoBaseException, MuseInfoBaseExceptions{
        final String ihrName = ((applicationID != null)?applicationID+" ":"")+targetID;
        final String ihrID = MuseInfoBaseUtil.doID(ihrName);
        final Vector errors = new Vector();
        final InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
        try {
            Document doc = null;
            try {
                doc = this.infoBaseManager.getInfoBaseXmlDocument(4, ihrID,true,targetID);
                final Element root = doc.getDocumentElement();
                // An existing request element (possibly emptied by cleanAutomaticUpdate) gets a new
                // timestamp; an absent one is appended.
                if (ICEXmlUtil.getChild(root, "AUTOMATIC_UPDATE_REQUEST") != null) {
                    ICEXmlUtil.setTagValue(doc,"AUTOMATIC_UPDATE_REQUEST",MuseInfoBaseUtil.getUTCTime(new Date()));
                } else {
                    root.appendChild(ICEXmlUtil.createNode(doc, "AUTOMATIC_UPDATE_REQUEST", MuseInfoBaseUtil.getUTCTime(new Date())));
                }
                this.infoBaseManager.setInfoBaseXmlDocument(4,ihrID,doc);

            }catch ( XMLDBException e) {
                log(ICELog.ERROR,"Mark Source Package automatic update failed for "+targetID+": "+e.getMessage());
                errors.add("Mark Source Package automatic update failed for "+targetID+": "+e.getMessage());
            }
        } catch (IOException e) {
            log(ICELog.ERROR,e.getMessage());
            errors.add(e.getMessage());
        }
        if (errors.size() > 0)
            xmlResultSet.setErrors(errors);

        return xmlResultSet;
    }

    //params: targetID (many targets), applicationID
    public InfoBaseXmlResultSet getSourcePackagesInstallationInfo(final RequestParameters request) throws MuseInfoBaseException ,MuseInfoBaseExceptions{
        // Gathers installation info per target for the optional application; only the first result
        // of each lookup is kept and errors from all targets are merged, so a target can
        // contribute both a result and errors.
        final String[] targetID = this.getParameters(request, "targetID");
        if (targetID == null) {
            throw new MuseInfoBaseException("Target ID is missing.");
        }
        final String applicationID = this.getParameter(request, "applicationID");
        final Vector errors = new Vector();
        final InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
        InfoBaseXmlResultSet targetResultSet;
        for (int i = 0; i < targetID.length; ++i) {
            try {
                targetResultSet = this.getSourcePackageInstallationInfo(targetID[i], applicationID);
                if (targetResultSet.getFirstResult() != null) {
                    xmlResultSet.appendResult((InfoBaseXmlResult) (Object) targetResultSet.getFirstResult());
                }
                if (targetResultSet.getErrors() != null) {
                    errors.addAll(targetResultSet.getErrors());
                }
            } catch (Exception e) {
                errors.add(e.getMessage());
            }
        }
        if (errors.size() > 0) {
            xmlResultSet.setErrors(errors);
        }
        return xmlResultSet;
    }

    //params: packageName (many packages), applicationID
    public InfoBaseXmlResultSet getPackageFilesInstallationInfo(final RequestParameters request) throws MuseInfoBaseException,MuseInfoBaseExceptions{
        // Same per-item gathering for package files; messages of thrown exceptions are prefixed
        // with the method name.
        final String[] packageNames = this.getParameters(request, "packageName");
        if (packageNames == null) {
            throw new MuseInfoBaseException("Package name is missing.");
        }
        final String applicationID = this.getParameter(request, "applicationID");
        final Vector errors = new Vector();
        final InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
        InfoBaseXmlResultSet packageResultSet;
        for (int i = 0; i < packageNames.length; ++i) {
            try {
                packageResultSet = this.getPackageFileInstallationInfo(packageNames[i], applicationID);
                if (packageResultSet.getFirstResult() != null) {
                    xmlResultSet.appendResult((InfoBaseXmlResult) (Object) packageResultSet.getFirstResult());
                }
                if (packageResultSet.getErrors() != null) {
                    errors.addAll(packageResultSet.getErrors());
                }
            }catch (Exception e) {
                errors.add("Error in getPackageFilesInstallationInfo: "+e.getMessage());
            }
        }
        if (!errors.isEmpty()) {
            xmlResultSet.setErrors(errors);
        }
        return xmlResultSet;
    }

    /**
     * Reads the installation record for "<applicationID> <targetID>", a blank application counting
     * as none here, clears an expired automatic update request, and falls back to the system-level
     * record named by the target alone when the database reports "document not found". When the
     * application record is found, DOWNLOAD_DATE comes from the system-level record, where
     * setSourcePackageDownloadInfo writes it. The fields are returned as one result with missing
     * tags as empty strings.
     */
    public InfoBaseXmlResultSet getSourcePackageInstallationInfo(final String targetID, String applicationID) throws MuseInfoBaseException,MuseInfoBaseExceptions{
        if (targetID == null) {
            throw new MuseInfoBaseException("Target ID is missing.");
        }

        String ihrName = ((applicationID != null && applicationID.trim().length()>0)?applicationID+" ":"")+targetID;
        String ihrID = MuseInfoBaseUtil.doID(ihrName);

        final Vector errors = new Vector();
        final InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
        Document doc = null;
        boolean notFound = false;
        try {
            doc = this.infoBaseManager.getInfoBaseXmlDocument(4, ihrID,true,targetID);
            this.cleanAutomaticUpdate(ihrID,doc);
        } catch (final  XMLDBException e) {
            // Every database error adds the application-level message, but only "document not
            // found" leads to the system-level lookup; other errors leave doc null and produce no
            // result.
            notFound = (e.getMessage().indexOf("document not found") > -1);
            log(ICELog.ERROR,e.getMessage());
            if(notFound)
               log(ICELog.WARNING,"Cannot find application level installation informations for "+targetID+".");
            errors.add("Cannot find application level installation informations for " + targetID + ".");
        } catch (final IOException e2) {
            errors.add(e2.getMessage());
        }
        String downloadDate ="";
        // if we don't found information into application level -> we will search into system level
        if(notFound){
            ihrName = targetID;
            ihrID = MuseInfoBaseUtil.doID(ihrName);
            try {
                doc = this.infoBaseManager.getInfoBaseXmlDocument(4, ihrID,true,targetID);
                this.cleanAutomaticUpdate(ihrID,doc);
            } catch (final XMLDBException e) {
                log(ICELog.ERROR,e.getMessage());
                errors.add("Cannot find system level installation informations for " + targetID + ".");
            } catch (final IOException e2) {
                errors.add(e2.getMessage());
            }
        }else{
            // Reached when the application record was found, or failed for another reason; the
            // system-level record then only supplies DOWNLOAD_DATE.
            String systemIhrID = MuseInfoBaseUtil.doID(targetID);
            try {
                final Document systemDoc = this.infoBaseManager.getInfoBaseXmlDocument(4, systemIhrID,true,targetID);
                downloadDate = ICEXmlUtil.getTagValue(systemDoc,"DOWNLOAD_DATE");
            } catch (final XMLDBException e) {
                log(ICELog.ERROR,e.getMessage());
                errors.add("Cannot find system level installation informations for " + targetID + ".");
            } catch (final IOException e2) {
                errors.add(e2.getMessage());
            }
        }
        if (doc != null) {
            final InfoBaseXmlResult xmlResult = new InfoBaseXmlResult();
            // The system-level download date wins; when it is empty or that lookup was skipped,
            // the record's own DOWNLOAD_DATE is used.
            downloadDate = ("".equals(downloadDate))?ICEXmlUtil.getTagValue(doc,"DOWNLOAD_DATE"):downloadDate;
            final String installDate = ICEXmlUtil.getTagValue(doc,"INSTALL_DATE");
            final String installLevel = ICEXmlUtil.getTagValue(doc,"INSTALL_LEVEL");
            final String packageVersion = ICEXmlUtil.getTagValue(doc,"PACKAGE_VERSION");
            final String packageDate = ICEXmlUtil.getTagValue(doc,"PACKAGE_DATE");
            final String packageSize = ICEXmlUtil.getTagValue(doc,"PACKAGE_SIZE");
            final String application = ICEXmlUtil.getTagValue(doc,"APPLICATION");
            final String automaticUpdateRequest = ICEXmlUtil.getTagValue(doc,"AUTOMATIC_UPDATE_REQUEST");
            final String packageType = ICEXmlUtil.getTagValue(doc,"PACKAGE_TYPE");

            xmlResult.addField("NAME", targetID);
            xmlResult.addField("DOWNLOAD_DATE",(downloadDate != null)?downloadDate:"");
            xmlResult.addField("INSTALL_DATE",(installDate != null)?installDate:"");
            xmlResult.addField("INSTALL_LEVEL", (installLevel != null)?installLevel:"");
            xmlResult.addField("PACKAGE_VERSION",(packageVersion != null)?packageVersion:"");
            xmlResult.addField("PACKAGE_DATE",(packageDate != null)?packageDate:"");
            xmlResult.addField("PACKAGE_SIZE",(packageSize != null)?packageSize:"");
            xmlResult.addField("PACKAGE_TYPE",(packageType != null)?packageType:"");
            xmlResult.addField("APPLICATION",(application != null)?application:"");
            xmlResult.addField("AUTOMATIC_UPDATE_REQUEST",(automaticUpdateRequest != null) ? automaticUpdateRequest : "");

            xmlResultSet.appendResult(xmlResult);
        }
        if (errors.size() > 0) {
            xmlResultSet.setErrors(errors);
        }

        return xmlResultSet;
    }

    /**
     * Same lookup order as getSourcePackageInstallationInfo, for package files; the result has no
     * PACKAGE_TYPE field.
     */
    public InfoBaseXmlResultSet getPackageFileInstallationInfo(final String packageName, final String applicationID) throws MuseInfoBaseException, MuseInfoBaseExceptions{
        if (packageName == null) {
            throw new MuseInfoBaseException("Package name is missing.");
        }

        String ihrName = ((applicationID != null && applicationID.trim().length()>0)?applicationID+" ":"")+packageName;
        String ihrID = MuseInfoBaseUtil.doID(ihrName);

        final Vector errors = new Vector();
        Document doc = null;
        boolean notFound = false;
        try {
            doc = this.infoBaseManager.getInfoBaseXmlDocument(4, ihrID, true,packageName);
            cleanAutomaticUpdate(ihrID,doc);
        } catch (final  XMLDBException e) {
            notFound = (e.getMessage().indexOf("document not found") > -1);
            if(notFound)
                log(ICELog.WARNING,"Cannot find application level installation informations for "+packageName+".");
            errors.add("Cannot find application level installation informations for " + packageName + ".");
        } catch (final IOException e2) {
            errors.add("I/O Exception: " + e2.getMessage());
        }
        String downloadDate = "";
        // if we don't found information into application level -> we will search into system level
        if(notFound){
            ihrName = packageName;
            ihrID = MuseInfoBaseUtil.doID(ihrName);

            try {
                doc = this.infoBaseManager.getInfoBaseXmlDocument(4, ihrID, true,packageName);
                cleanAutomaticUpdate(ihrID,doc);
            } catch (final XMLDBException e) {
                log(ICELog.ERROR,"I/O Exception: " + e.getMessage());
                errors.add("Cannot find system level installation informations for " + packageName + ".");
            } catch (final IOException e2) {
                errors.add("I/O Exception: " + e2.getMessage());
            }
        }else{
            String systemIhrID = MuseInfoBaseUtil.doID(packageName);
            try {
                final Document systemDoc = this.infoBaseManager.getInfoBaseXmlDocument(4, systemIhrID,true,packageName);
                downloadDate = ICEXmlUtil.getTagValue(systemDoc,"DOWNLOAD_DATE");
            } catch (final XMLDBException e) {
                log(ICELog.ERROR,"I/O Exception: " + e.getMessage());
                errors.add("Cannot find system level installation informations for " + packageName + ".");
            } catch (final IOException e2) {
                errors.add("I/O Exception: "+e2.getMessage());
            }
        }

        final InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
        if (doc != null) {
            final InfoBaseXmlResult xmlResult = new InfoBaseXmlResult();
            downloadDate = ("".equals(downloadDate))?ICEXmlUtil.getTagValue(doc,"DOWNLOAD_DATE"):downloadDate;
            final String installDate = ICEXmlUtil.getTagValue(doc,"INSTALL_DATE");
            final String installLevel = ICEXmlUtil.getTagValue(doc,"INSTALL_LEVEL");
            final String packageVersion = ICEXmlUtil.getTagValue(doc,"PACKAGE_VERSION");
            final String packageDate = ICEXmlUtil.getTagValue(doc,"PACKAGE_DATE");
            final String packageSize = ICEXmlUtil.getTagValue(doc,"PACKAGE_SIZE");
            final String application = ICEXmlUtil.getTagValue(doc,"APPLICATION");
            final String automaticUpdateRequest = ICEXmlUtil.getTagValue(doc,"AUTOMATIC_UPDATE_REQUEST");

            xmlResult.addField("NAME", packageName);
            xmlResult.addField("DOWNLOAD_DATE",(downloadDate != null)?downloadDate:"");
            xmlResult.addField("INSTALL_DATE",(installDate != null)?installDate:"");
            xmlResult.addField("INSTALL_LEVEL", (installLevel != null)?installLevel:"");
            xmlResult.addField("PACKAGE_VERSION",(packageVersion != null)?packageVersion:"");
            xmlResult.addField("PACKAGE_DATE",(packageDate != null)?packageDate:"");
            xmlResult.addField("PACKAGE_SIZE",(packageSize != null)?packageSize:"");
            xmlResult.addField("APPLICATION",(application != null)?application:"");
            xmlResult.addField("AUTOMATIC_UPDATE_REQUEST",(automaticUpdateRequest != null) ? automaticUpdateRequest : "");

            xmlResultSet.appendResult(xmlResult);
        }
        if (!errors.isEmpty()) {
            xmlResultSet.setErrors(errors);
        }

        return xmlResultSet;
    }

    // Clears an expired automatic update request and stores the document back.
    protected void cleanAutomaticUpdate(final String ihrID,final Document doc) {
        final String automaticUpdateRequest = ICEXmlUtil.getTagValue(doc,"AUTOMATIC_UPDATE_REQUEST");
        // Only a non-empty request value is examined.
        if (doc != null && automaticUpdateRequest != null && !automaticUpdateRequest.equals("")) {
            final long now = new Date().getTime();
            long dateInDoc = 0L;
            try {
                // A value that does not match the shared pattern leaves dateInDoc at 0, which
                // makes it look older than any expiry, so it is cleared.
                dateInDoc = MuseInfoBase.df.parse(automaticUpdateRequest).getTime();
            }catch (ParseException ex) {
            }
            // Example with the default 10 days: a request 11 days old exceeds 864,000,000 ms and
            // is emptied, one 9 days old is kept. The element is emptied, not removed, and the
            // caller's document shows the change even when storing it fails silently.
            if (now - dateInDoc > this.automaticUpdateRequestExpiry * 24 * 60 * 60 * 1000) {
                ICEXmlUtil.setTagValue(doc,"AUTOMATIC_UPDATE_REQUEST","");
                try {
                    this.infoBaseManager.setInfoBaseXmlDocument(4,ihrID,doc);
                }catch (final Exception ex2) {
                }
            }
        }
    }

    /**
     * Removes the installation data of each target for the optional application and merges the
     * errors.
     */
    public InfoBaseXmlResultSet setSourcePackagesUninstallationInfo(final RequestParameters request) throws MuseInfoBaseException {
        final String targetID[] = this.getParameters(request, "targetID");
        final String applicationID = this.getParameter(request, "applicationID");
        if (targetID == null) {
            throw new MuseInfoBaseException("The targets list is empty.");
        }
        final Vector errors = new Vector();
        for (int i = 0; i < targetID.length; ++i) {
            try {
                final InfoBaseXmlResultSet result = this.setSourcePackageUninstallationInfo(applicationID, targetID[i]);
                if (result.getErrors() != null) {
                    errors.addAll(result.getErrors());
                }
            }catch (MuseInfoBaseException e) {
                log(ICELog.ERROR, "setSourcePackagesUninstallationInf:"+e.getMessage());
                errors.add(e.getMessage());
            }
        }
        final InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
        if (errors.size() > 0) {
            xmlResultSet.setErrors(errors);
        }
        return xmlResultSet;
    }

    /**
     * Deletes up to three records for a target: the kind 4 installation record named
     * "<applicationID> <targetID>", the record the code labels THR (kind 6) named "<targetID>
     * <applicationID>" with the order reversed, and, only with an application, the kind 5 record
     * under that reversed name. Example: application "A1" and target "T" remove doID("A1 T") and
     * doID("T A1").
     */
    public InfoBaseXmlResultSet setSourcePackageUninstallationInfo(final String applicationID, final String targetID) throws MuseInfoBaseException {
        if (targetID == null) {
            throw new MuseInfoBaseException("The targets list is empty.");
        }
        final InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
        final Vector errors = new Vector();

        String ihrName = ((applicationID != null)?applicationID+" ":"")+targetID;
        String ihrID = MuseInfoBaseUtil.doID(ihrName);
        //remove source IHR
        try {
            this.infoBaseManager.removeInfoBaseXmlDocument(4, ihrID);
        } catch (final  XMLDBException e) {
            // A database error is skipped when its message contains "not found" after the first
            // character, so removing a record that does not exist is not reported.
            if(e.getMessage().indexOf("not found")<=0)
                errors.add(e.getMessage());
        } catch (final IOException e2) {
            errors.add(e2.getMessage());
        }

        String thrName = targetID+((applicationID != null)?" "+applicationID:"");
        String thrID = MuseInfoBaseUtil.doID(thrName);
        //remove THR
        try {
        this.infoBaseManager.removeInfoBaseXmlDocument(6, thrID);
        } catch (final  XMLDBException e) {
            if(e.getMessage().indexOf("not found")<=0)
                errors.add(e.getMessage());
        } catch (final IOException e2) {
            errors.add(e2.getMessage());
        }
        if (applicationID != null) {
            String tdrID = MuseInfoBaseUtil.doID(targetID + " " + applicationID);
            try {
                this.infoBaseManager.removeInfoBaseXmlDocument(5, tdrID);
            } catch (final  XMLDBException e) {
                if(e.getMessage().indexOf("not found")<=0)
                    errors.add(e.getMessage());
            } catch (final IOException e2) {
                errors.add(e2.getMessage());
            }
        }
        // The error list is set even when it is empty.
        xmlResultSet.setErrors(errors);
        return xmlResultSet;
    }

    /**
     * Returns the whole installation record as one result; unlike the info getters there is no
     * system-level fallback, and a missing record throws.
     */
    public InfoBaseXmlResultSet getSourceInstallationHistoryRecord(final RequestParameters request) throws MuseInfoBaseException, IOException {
        final String targetID = this.getParameter(request, "targetID");
        final String applicationID = this.getParameter(request, "applicationID");
        if (targetID == null) {
            throw new MuseInfoBaseException("Target ID is missing.");
        }
        final String ihrName = ((applicationID != null && applicationID.trim().length()>0 )?applicationID+" ":"")+targetID;
        final String ihrID = MuseInfoBaseUtil.doID(ihrName);
        Document doc = null;
        boolean notFound = false;
        try {
            doc = this.infoBaseManager.getInfoBaseXmlDocument(4, ihrID, true,targetID);
        } catch (final  XMLDBException e) {
            notFound = (e.getMessage().indexOf("document not found") > -1);
            log(ICELog.ERROR,"[getSourceInstallationHistoryRecord] "+e.getMessage());
            if(notFound){
                log(ICELog.WARNING,"Cannot find IHR for " + targetID + ".");
                throw new MuseInfoBaseException("Cannot find IHR for " + targetID + ".");
            }else{
                throw new MuseInfoBaseException("XMLDB error occured for " + targetID + ":" + e.getMessage());
            }
        }
        final InfoBaseXmlResult xmlResult = new InfoBaseXmlResult(doc);
        final InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
        xmlResultSet.appendResult(xmlResult);
        return xmlResultSet;
    }

    public void setSourceInstallationHistoryRecord(final RequestParameters request) throws MuseInfoBaseException, IOException {
        final String targetID = this.getParameter(request, "targetID");
        final String applicationID = this.getParameter(request, "applicationID");
        // TreeMap orders the tags by path, so updates are applied in sorted order, and a repeated
        // path keeps its last value.
        final Map tagValues = new TreeMap();
        if (targetID == null) {
            throw new MuseInfoBaseException("Target ID is missing.");
        }
        String tagPath = null;
        String tagValueX = null;
        // Pairs tagPath_1/tagValue_1, tagPath_2/tagValue_2 and so on are read until the first
        // missing tagPath, so numbering must be consecutive: with _1, _2 and _4 only the first two
        // are applied. Raw values are used without trimming.
        for (int i = 1; (tagPath = request.getParameter("tagPath_" + i)) != null; ++i) {
            tagValueX = request.getParameter("tagValue_" + i);
            tagValues.put(tagPath, tagValueX);
        }

        final String ihrName = ((applicationID != null && applicationID.trim().length()>0)?applicationID+" ":"")+targetID;
        final String ihrID = MuseInfoBaseUtil.doID(ihrName);
        Document doc = null;
        boolean newIHR = false;
        try {
            doc = this.infoBaseManager.getInfoBaseXmlDocument(4,ihrID,true,targetID);
        } catch (final  XMLDBException e) {
            if(e.getMessage().indexOf("not found")==-1){
                throw new MuseInfoBaseException("XMLDB error occured for " + targetID + ":" + e.getMessage());
            }else{  //if doesn't exists IHR we take an template and make it
                // A not-found error starts a fresh record from the IHR template under the same ID;
                // any other database error aborts.
                newIHR = true;
                try{
                    doc = this.infoBaseManager.getInfoBaseTemplateDocument("IHR",ihrID);
                }catch(XMLDBException ex){
                    log(ICELog.ERROR,"[setSourceInstallationHistoryRecord] XMLDB error occured when obtain IHR template: "+ e.getMessage());
                    throw new MuseInfoBaseException("XMLDB error occured when obtain IHR template: "+ e.getMessage());
                }
            }
        }
        Iterator it = tagValues.keySet().iterator();
        while (it.hasNext()) {
            String tagName = (String)it.next();
            String tagValue = (String)tagValues.get(tagName);
            if(tagValue == null)
                tagValue = "";
            // A missing value is written as an empty string.
            ICEXmlUtil.setTagValue(doc, tagName, tagValue);
        }
        try{
            this.infoBaseManager.setInfoBaseXmlDocument(4,ihrID,doc);
        }catch(XMLDBException e){
            log(ICELog.ERROR,"[setSourceInstallationHistoryRecord] XMLDB error occured when update IHR "+ihrID+": "+e.getMessage());
            throw new MuseInfoBaseException("XMLDB error occured when update IHR "+ihrID+": "+e.getMessage());
        }

    }

  //----------------------------------------------------------------------

  public InfoBaseXmlResultSet importAuthorityRecord( RequestParameters request, Map parameters) throws MuseInfoBaseException, MuseInfoBaseExceptions
  {
    String infoBaseType;
    String ID;
    String name;
    String acronym;
    String type;
    String alternateName;
    String alternateID;
    String relation;
    String relatedName;
    String relatedID;
    String id;
    String date;

    // infoBaseType, ID and name are required; the other fields are optional and are passed on even
    // when null.
    infoBaseType = getParameter( request, "infoBaseType" );
    if (infoBaseType == null)
      throw new MuseInfoBaseException("InfoBase record type is missing.");

    ID = getParameter( request, "ID" );
    if (ID == null)
      throw new MuseInfoBaseException("InfoBase record ID is missing.");

    name = getParameter( request, "name" );
    if (name == null)
      throw new MuseInfoBaseException("InfoBase record name is missing.");

    acronym = getParameter( request, "acronym" );

    type = getParameter( request, "type" );

    alternateName = getParameter( request, "alternateName" );
    // Alternate and related IDs are derived from the names with doID.
    alternateID = MuseInfoBaseUtil.doID( alternateName );

    relation = getParameter( request, "relation" );

    relatedName = getParameter( request, "relatedName" );
    relatedID = MuseInfoBaseUtil.doID( relatedName );

    // userID and currentDate come from the caller's map, not from the request.
    id = (String)parameters.get( "userID" );
    
    date = (String)parameters.get( "currentDate" );


    Vector errors = new Vector();
    InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();

    try {
      boolean status = false;
      // The record type selects which manager method stores it; an unknown type calls none, leaves
      // status false and is reported as "Failed importing <type>".
      if (infoBaseType.compareTo("HAR") == 0) {
           String fullName = getParameter( request, "fullName" );
           String description = getParameter( request, "description" );
           String category = getParameter( request, "category" );
           String subscription = getParameter( request, "subscription" );
           String address = getParameter( request, "address" );
           String phone = getParameter( request, "phone" );
           String webSite = getParameter( request, "webSite" );
           String email = getParameter( request, "email" );
           String homeUrl = getParameter( request, "homeUrl" );
           status = infoBaseManager.setOrganizationAuthorityDocument( id, date, ID, name, acronym, type, alternateName, alternateID, relation, relatedName, relatedID, fullName, description, category, subscription, address, phone, webSite, email, homeUrl );
      }
      else if (infoBaseType.compareTo("DAR") == 0) {
        String fullName = getParameter( request, "fullName" );
        String description = getParameter( request, "description" );
        String url = getParameter( request, "url" );
        String keywords = getParameter( request, "keywords" );
        String material = getParameter( request, "material" );
        String dateCreated = getParameter( request, "dateCreated" );
        String dateUpdated = getParameter( request, "dateUpdated" );
        String count = getParameter( request, "count" );
        status = infoBaseManager.setDataServiceAuthorityDocument( id, date, ID, name, acronym, type, alternateName, alternateID, relation, relatedName, relatedID, fullName, description, url, keywords, material, dateCreated, dateUpdated, count );
      }
      else if (infoBaseType.compareTo("TAR") == 0) {
        // TAR passes relatedID but not relatedName.
        status = infoBaseManager.setSearchServiceAuthorityDocument( id, date, ID, name, acronym, type, alternateName, alternateID, relation, relatedID );
      }
      else if (infoBaseType.compareTo("PIR") == 0) {
        String exclusiveID = getParameter( request, "exclusiveID" );
        String sourcesID = getParameter( request, "sourcesID" );
        String[] sourceIDs = null;
        if ( sourcesID != null ) {
          // sourcesID is a ";"-separated list, e.g. "s1;s2" gives two source IDs.
          sourceIDs = sourcesID.split( ";" );
        }
        status = infoBaseManager.setPartnerInformationAuthorityRecord( name, ID, type, exclusiveID, "", sourceIDs );
      }
      else if (infoBaseType.compareTo("PER") == 0) {
        String customerID = getParameter( request, "customerID" );
        String sourcesID = getParameter( request, "sourcesID" );
        String[] sourceIDs = null;
        if ( sourcesID != null ) {
          sourceIDs = sourcesID.split( ";" );
        }
        status = infoBaseManager.setPartnerExclusiveAuthorityRecord( name, ID, customerID, sourceIDs );
      }
      else if (infoBaseType.compareTo("PGR") == 0) {
        String customerID = getParameter( request, "customerID" );
        String sourcesID = getParameter( request, "sourcesID" );
        String[] sourceIDs = null;
        if ( sourcesID != null ) {
          sourceIDs = sourcesID.split( ";" );
        }
        status = infoBaseManager.setSourceGroupAuthorityRecord( name, ID, type, customerID, sourceIDs );
      }
      // A false status from the manager becomes an error; database and I/O exceptions are
      // collected too, never thrown.
      if (!status) {
        errors.add( "Failed importing " + infoBaseType );
      }
    } catch (XMLDBException e) {
      errors.add( e.getMessage() );
    } catch (IOException e) {
      errors.add( e.getMessage() );
    }
    if ( errors.size() > 0 ) {
      xmlResultSet.setErrors( errors );
    }

    return xmlResultSet;
  }//end importAuthorityRecord


  public InfoBaseXmlResultSet updateRecord( RequestParameters request, Map parameters) throws MuseInfoBaseException, MuseInfoBaseExceptions
  {

    InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
    // A blank parameter (getParameter gives null) is passed on as a null value, which a HashMap
    // accepts.
    Map<String, String> requestParameters = new HashMap<String, String> ();

    // Every request parameter is copied trimmed, blank values becoming null.
    Enumeration en = request.getParameterNames();
    while (en.hasMoreElements()) {
      String keyName = (String)en.nextElement();
      String value = getParameter( request, keyName );
      requestParameters.put( keyName, value );
    }
    // The caller's map is applied last, so its entries replace request parameters of the same
    // name, e.g. a userID sent in the request is overwritten.
    requestParameters.putAll( parameters );

    Vector errors = new Vector();
    try {
      // The request parameters are passed on unfiltered, with the caller's userID and currentDate
      // that stamp the record. Only XMLDBException is converted into a result error.
      infoBaseManager.updateRecord( requestParameters );
    } catch (XMLDBException e) {
      errors.add( e.getMessage() );
    }
    if ( errors.size() > 0 ) {
      xmlResultSet.setErrors( errors );
    }

    return xmlResultSet;
  }//end updateRecord


  /**
   * Collects the eight parameters a search package needs, each required; the DAR, TAR and HAR
   * names are passed through XmlUtil.unescapeEntities before being stored under their keys.
   */
  private Map processSearchSourcePackageParameters( RequestParameters request) throws MuseInfoBaseException, MuseInfoBaseExceptions
  {
    String darID;
    String darName;
    String type;
    String tarID;
    String tarName;
    String protocol;
    String harID;
    String harName;

    Map parameters = new HashMap();
    darID = getParameter( request, "darID" );
    if (darID == null)
      throw new MuseInfoBaseException("DAR ID is missing.");
    parameters.put("darID", darID);

    darName = getParameter( request, "darName" );
    if (darName == null)
      throw new MuseInfoBaseException("DAR name is missing.");
    darName = XmlUtil.unescapeEntities(darName);
    parameters.put("darName", darName);

    type = getParameter( request, "type" );
    if (type == null)
      throw new MuseInfoBaseException("DAR type is missing.");
    parameters.put("type", type);

    tarID = getParameter( request, "tarID" );
    if (tarID == null)
      throw new MuseInfoBaseException("TAR ID is missing.");
    parameters.put("tarID", tarID);

    tarName = getParameter( request, "tarName" );
    if (tarName == null)
      throw new MuseInfoBaseException("TAR name is missing.");
    tarName = XmlUtil.unescapeEntities(tarName);
    parameters.put("tarName", tarName);

    protocol = getParameter( request, "protocol" );
    if (protocol == null)
      throw new MuseInfoBaseException("TAR protocol is missing.");
    parameters.put("protocol", protocol);

    harID = getParameter( request, "harID" );
    if (harID == null)
      throw new MuseInfoBaseException("HAR ID is missing.");
    parameters.put("harID", harID);

    harName = getParameter( request, "harName" );
    if (harName == null)
      throw new MuseInfoBaseException("HAR name is missing.");
    harName = XmlUtil.unescapeEntities(harName);
    parameters.put("harName", harName);

    return parameters;
  }//end processSearchSourcePackageParameters


  /**
   * Builds the parameter map for importing or repacking a source package. Search packages first
   * get the search parameters, then the common ones are added; mapTargetID,
   * rePackedSourcePackageName, sarID and sourceName are required, the package version defaults to
   * empty, and the CAR, AAR, no-update status and data model lists are split into arrays. userID
   * and currentDate are copied from the caller's map.
   */
  private Map processSourcePackageParameters( RequestParameters request, Map parameters ) throws MuseInfoBaseException, MuseInfoBaseExceptions
  {
    String sourcePackageType;
    String mapTargetID;
    String rePackedSourcePackageName;
    String sarID;
    String sourceName;
    String packageVersion;
    String moduleName;
    String fullName;
    String description;
    String dbName;
    String searchURL;
    String homeURL;
    String isrInfo;
    String idrInfo;
    String mapInfo;
    String dtdInfo;
    String cpbInfo;
    String pmfInfo;
    String mtdInfo;
    String tier;

    String strCarInfos;
    String[] carInfos;
    String[] carIDs;
    String[] carNames;
    String[] carVersions;

    String strAarInfos;
    String[] aarInfos;
    String[] aarIDs;
    String[] aarNames;
    String[] aarVersions;
    String[] aarTypes;
    String[] aarDescriptions;
    String[] aarConfigurationFiles;

    String[] dataModels;

    String strCarIDs;
    String strAarIDs;
    String strDataModels;

    // processing Source Package parameters
    String noUpdateStatus;
    String[] noUpdateStatusArrray;

    String mnm;
    String userID;
    String currentDate;

    Map sourcePackageParameters = new HashMap();

    // processing common parameters for Source Package
    sourcePackageType = getParameter( request, "sourcePackageType" );
    if (sourcePackageType == null)
      throw new MuseInfoBaseException("Source Package type is missing.");

    // processing search package parameters
    if (sourcePackageType.equals("Search")) {
      // Search parameters are added before the common ones, so a common key would replace a search
      // key of the same name.
      Map searchPackageParameters = processSearchSourcePackageParameters(request);
      sourcePackageParameters.putAll(searchPackageParameters);
    }

    sourcePackageParameters.put("sourcePackageType", sourcePackageType);

    mapTargetID = getParameter(request, "mapTargetID");
    if (mapTargetID == null)
      throw new MuseInfoBaseException("Map target ID is missing.");
    sourcePackageParameters.put("mapTargetID", mapTargetID);

    rePackedSourcePackageName = getParameter(request, "rePackedSourcePackageName");
    if (rePackedSourcePackageName == null)
      throw new MuseInfoBaseException("Source Package Transmission Record name is missing.");
    sourcePackageParameters.put("rePackedSourcePackageName", rePackedSourcePackageName);

    sarID = getParameter( request, "sarID" );
    if (sarID == null)
      throw new MuseInfoBaseException("SAR ID is missing.");
    sourcePackageParameters.put("sarID", sarID);

    sourceName = getParameter( request, "sourceName" );
    if (sourceName == null)
      throw new MuseInfoBaseException("SAR name is missing.");
    // Names, descriptions and the version go through unescapeEntities; IDs and URLs are stored as
    // received.
    sourceName = XmlUtil.unescapeEntities(sourceName);
    sourcePackageParameters.put("sourceName", sourceName);

    packageVersion = getParameter( request, "packageVersion" );

    // a missing package version is only logged and treated as empty
    if (packageVersion == null)
    {
      log(ICELog.WARNING, "Package version is missing [" + sarID + "].");
      packageVersion = "";
    }

    packageVersion = XmlUtil.unescapeEntities(packageVersion);
    sourcePackageParameters.put("packageVersion", packageVersion);

    // Read now, split into an array near the end.
    noUpdateStatus = getParameter(request, "statusUPDATE");

    moduleName = getParameter(request, "moduleName");
    sourcePackageParameters.put("moduleName", moduleName);

    fullName = getParameter( request, "fullName" );
    fullName = XmlUtil.unescapeEntities(fullName);
    description = getParameter( request, "description" );
    description = XmlUtil.unescapeEntities(description);
    dbName = getParameter( request, "dbName" );
    searchURL = getParameter( request, "searchURL" );
    homeURL = getParameter( request, "homeURL" );
    mnm = getParameter( request, "NAVIGATION_MANAGER_MODE" );

    sourcePackageParameters.put("fullName", fullName);
    sourcePackageParameters.put("description", description);
    sourcePackageParameters.put("dbName", dbName);
    sourcePackageParameters.put("searchURL", searchURL);
    sourcePackageParameters.put("homeURL", homeURL);
    sourcePackageParameters.put("NAVIGATION_MANAGER_MODE", mnm);

    isrInfo = getParameter( request, "isrInfo" );
    idrInfo = getParameter( request, "idrInfo" );
    mapInfo = getParameter( request, "mapInfo" );
    dtdInfo = getParameter( request, "dtdInfo" );
    cpbInfo = getParameter( request, "cpbInfo" );
    pmfInfo = getParameter( request, "pmfInfo" );
    mtdInfo = getParameter( request, "mtdInfo" );
    tier = getParameter( request, "tier" );

    sourcePackageParameters.put("isrInfo", isrInfo);
    sourcePackageParameters.put("idrInfo", idrInfo);
    sourcePackageParameters.put("mapInfo", mapInfo);
    sourcePackageParameters.put("dtdInfo", dtdInfo);
    sourcePackageParameters.put("cpbInfo", cpbInfo);
    sourcePackageParameters.put("pmfInfo", pmfInfo);
    sourcePackageParameters.put("mtdInfo", mtdInfo);
    sourcePackageParameters.put("tier", tier);

    userID = (String)parameters.get("userID");
    currentDate = (String)parameters.get("currentDate");

    sourcePackageParameters.put("userID",  userID);
    sourcePackageParameters.put("currentDate",  currentDate);

    // each CAR entry is "id:name:version", entries separated by ';'
    strCarInfos = getParameter( request, "carInfos" );
    // CAR entries: "c1:Name1:1.0;c2:Name2" gives carIDs [c1, c2], carNames [Name1, Name2],
    // carVersions [1.0, null] and strCarIDs "c1 c2". An empty parameter leaves all three arrays
    // null.
    carInfos = (strCarInfos != null && strCarInfos.length( ) > 0) ? strCarInfos.split( ";" ) : null;
    carIDs = (carInfos != null) ? (new String[carInfos.length] ) : null;
    carNames = (carInfos != null) ? (new String[carInfos.length] ) : null;
    carVersions = (carInfos != null) ? (new String[carInfos.length] ) : null;
    strCarIDs = "";
    if ( strCarInfos != null && strCarInfos.length( ) > 0 ) {
      if ( carInfos != null ) {
        for( int i = 0; i < carInfos.length; i++ ) {
          String[] carInfo = (carInfos[i] != null && carInfos[i].length( ) > 0) ? carInfos[i].split( ":" ) : null;
          carIDs[i] = (carInfo != null) ? ((carInfo.length > 0) ? carInfo[0] : null) : null;
          carNames[i] = (carInfo != null) ? ((carInfo.length > 1) ? carInfo[1] : null) : null;
          carVersions[i] = (carInfo != null) ? ((carInfo.length > 2) ? carInfo[2] : null) : null;
          // IDs are joined with single spaces and no space after the last entry; an entry without
          // an ID adds nothing.
          strCarIDs += ((carIDs[i] != null && carIDs[i].length( ) > 0) ? (carIDs[i] + ((i < carInfos.length - 1) ? " " : "")) : "");
        }
      }
    }
    sourcePackageParameters.put("carIDs",  carIDs);
    sourcePackageParameters.put("carNames",  carNames);
    sourcePackageParameters.put("carVersions",  carVersions);
    sourcePackageParameters.put("strCarIDs",  strCarIDs);

    // each AAR entry is "id:name:version:type:description:configurationFile", entries separated by ';'
    strAarInfos = getParameter( request, "aarInfos" );
    // AAR entries carry up to six ":"-separated fields in the order id, name, version, type,
    // description, configuration file; absent trailing fields are null.
    aarInfos = (strAarInfos != null && strAarInfos.length( ) > 0) ? strAarInfos.split(";") : null;

    aarIDs = (aarInfos != null) ? (new String[aarInfos.length]) : null;
    aarNames = (aarInfos != null) ? (new String[aarInfos.length]) : null;
    aarVersions = (aarInfos != null) ? (new String[aarInfos.length]) : null;
    aarTypes = (aarInfos != null) ? (new String[aarInfos.length]) : null;
    aarDescriptions = (aarInfos != null) ? (new String[aarInfos.length]) : null;
    aarConfigurationFiles = (aarInfos != null) ? (new String[aarInfos.length]) : null;
    strAarIDs = "";
    if ( strAarInfos != null && strAarInfos.length( ) > 0 ) {
      if ( aarInfos != null ) {
        for( int i = 0; i < aarInfos.length; i++ ) {
          String[] aarInfo = (aarInfos[i] != null && aarInfos[i].length( ) > 0) ? aarInfos[i].split(":") : null;
          aarIDs[i] = (aarInfo != null) ? ((aarInfo.length > 0) ? aarInfo[0] : null) : null;
          aarNames[i] = (aarInfo != null) ? ((aarInfo.length > 1) ? aarInfo[1] : null) : null;
          aarVersions[i] = (aarInfo != null) ? ((aarInfo.length > 2) ? aarInfo[2] : null) : null;
          aarTypes[i] = (aarInfo != null) ? ((aarInfo.length > 3) ? aarInfo[3] : null) : null;
          aarDescriptions[i] = (aarInfo != null) ? ((aarInfo.length > 4) ? aarInfo[4] : null) : null;
          aarConfigurationFiles[i] = (aarInfo != null) ? ((aarInfo.length > 5) ? aarInfo[5] : null) : null;
          strAarIDs += ((aarIDs[i] != null && aarIDs[i].length( ) > 0) ? (aarIDs[i] + ((i < aarInfos.length - 1) ? " " : "")) : "");
        }
      }
    }

    sourcePackageParameters.put("aarIDs",  aarIDs);
    sourcePackageParameters.put("aarNames",  aarNames);
    sourcePackageParameters.put("aarVersions",  aarVersions);
    sourcePackageParameters.put("aarTypes",  aarTypes);
    sourcePackageParameters.put("aarDescriptions",  aarDescriptions);
    sourcePackageParameters.put("aarConfigurationFiles",  aarConfigurationFiles);
    sourcePackageParameters.put("strAarIDs",  strAarIDs);


    // processing status for no update
    if (noUpdateStatus == null)
      noUpdateStatus = "";
    // An absent statusUPDATE becomes a one-element array holding an empty string; "a:b" gives [a,
    // b].
    noUpdateStatusArrray = noUpdateStatus.split( ":" );
    sourcePackageParameters.put("noUpdateStatusArrray",  noUpdateStatusArrray);

    strDataModels = getParameter( request, "dataModels" );
    dataModels = null;
    if ( strDataModels != null && strDataModels.length( ) > 0) {
      // Data models are ";"-separated; an empty parameter leaves the entry null.
      dataModels = strDataModels.split( ";" );
    }
    sourcePackageParameters.put("dataModels",  dataModels);

    return sourcePackageParameters;
  }//end processSourcePackageParameters


  /**
   * After an import, adds one RESULT describing it to the result set. For search packages it first
   * writes two test history records for the global application, a reset and then works-by-default,
   * and reports the SAR, DAR, TAR, HAR, CAR and AAR IDs with the status before import; other types
   * report SAR, CAR and AAR only, under STATUS_BEFORE_IMPORT.
   */
  private void postImportAction( Map sourcePackageParameters, SourceImportResult SPimported, InfoBaseXmlResultSet xmlResultSet, Vector errors ) throws XMLDBException, IOException
  {
      String sarID;
      String darID;
      String tarID;
      String harID;
      String strCarIDs;
      String strAarIDs;
      String sourcePackageType = (String)sourcePackageParameters.get( "sourcePackageType" );
      if (sourcePackageType.equals("Search")){
        sarID = (String)sourcePackageParameters.get( "sarID" );
        darID = (String)sourcePackageParameters.get( "darID" );
        tarID = (String)sourcePackageParameters.get( "tarID" );
        harID = (String)sourcePackageParameters.get( "harID" );
        strCarIDs = (String)sourcePackageParameters.get( "strCarIDs" );
        strAarIDs = (String)sourcePackageParameters.get( "strAarIDs" );

        try {
          // The reset record is written before the default record, both stamped with the current
          // time via getUTCTime.
          infoBaseManager.setTestHistoryRecord(sarID, MuseInfoBaseConfiguration.globalAppName, "FFF", "None",
                                                        "n/a", "n/a", TypeTHR.REPACKER_RESET, "Repacker reset", MuseInfoBaseUtil.getUTCTime(new Date()));
          infoBaseManager.setTestHistoryRecord(sarID, MuseInfoBaseConfiguration.globalAppName, "200", "None",
                                                        "n/a", "n/a", TypeTHR.REPACKER_SOURCE_WORKS_BY_DEFAULT, "Source work by default", MuseInfoBaseUtil.getUTCTime(new Date()));

          // SP_EXISTS reports whether the package file is present after the import.
          boolean SPExists = MuseInfoBaseUtil.SourcePackageExists(sarID);
          // IDs are escaped with escapeXmlText before being spliced into the XML text, so a "<" or
          // "&" in an ID cannot break the parse below.
          String xml = "<RESULT position=\"1\">\r\n" +
                       "   <ID>\r\n" +
                       "         <SAR>"+ escapeXmlText(sarID) + "</SAR>\r\n" + // source package ID
                       "         <DAR>"+ escapeXmlText(darID) + "</DAR>\r\n" +
                       "         <TAR>"+ escapeXmlText(tarID) + "</TAR>\r\n" +
                       "         <HAR>"+ escapeXmlText(harID) + "</HAR>\r\n" +
                       "         <CARs>"+ escapeXmlText(strCarIDs) + "</CARs>\r\n" +
                       "         <AARs>"+ escapeXmlText(strAarIDs) + "</AARs>\r\n" +
                       "         <UPDATED_DATA>\r\n" +
                       "           <SAR_STATUS_BEFORE_IMPORT>" + SPimported.getPreviousSourceStatus() + "</SAR_STATUS_BEFORE_IMPORT>\r\n" +
                       "           <SP_EXISTS>" + (new Boolean(SPExists).toString()) + "</SP_EXISTS>\r\n" +
                       "         </UPDATED_DATA>\r\n" +
                       "       </ID>\r\n" +
                       "   <IMPORTED>" + (new Boolean(SPimported.isSuccessful()).toString()) + "</IMPORTED>\r\n" +
                       " </RESULT>";

          // A parse failure becomes an error string; database and I/O exceptions propagate to
          // importSourcePackage.
          Document xmlDoc = ICEXmlUtil.createXmlDocument(new InputSource(new StringReader(xml)), false);
          InfoBaseXmlResult ibXmlResult = new InfoBaseXmlResult(xmlDoc);
          xmlResultSet.appendResult(ibXmlResult);
        } catch (SAXException e) {
          errors.add( e.getMessage() );
        }
      }
      else{
        sarID = (String)sourcePackageParameters.get( "sarID" );
        strCarIDs = (String)sourcePackageParameters.get( "strCarIDs" );
        strAarIDs = (String)sourcePackageParameters.get( "strAarIDs" );
        try {
          boolean SPExists = MuseInfoBaseUtil.SourcePackageExists(sarID);
          String xml = "<RESULT position=\"1\">\r\n" +
                       "   <ID>\r\n" +
                       "         <SAR>"+ escapeXmlText(sarID) + "</SAR>\r\n" + // source package ID
                       "         <CARs>"+ escapeXmlText(strCarIDs) + "</CARs>\r\n" +
                       "         <AARs>"+ escapeXmlText(strAarIDs) + "</AARs>\r\n" +
                       "         <UPDATED_DATA>\r\n" +
                       "           <STATUS_BEFORE_IMPORT>" + SPimported.getPreviousSourceStatus() + "</STATUS_BEFORE_IMPORT>\r\n" +
                       "           <SP_EXISTS>" + (new Boolean(SPExists).toString()) + "</SP_EXISTS>\r\n" +
                       "         </UPDATED_DATA>\r\n" +
                       "       </ID>\r\n" +
                       "   <IMPORTED>" + (new Boolean(SPimported.isSuccessful()).toString()) + "</IMPORTED>\r\n" +
                       " </RESULT>";
          Document xmlDoc = ICEXmlUtil.createXmlDocument(new InputSource(new StringReader(xml)), false);
          InfoBaseXmlResult ibXmlResult = new InfoBaseXmlResult(xmlDoc);
          xmlResultSet.appendResult(ibXmlResult);
        } catch (SAXException e) {
          errors.add( e.getMessage() );
        }
      }
  }//end postImportAction


  /**
   * Escapes &, < and > for element text, "&" first so the entities added by the later replacements
   * stay intact: "a<b&c" becomes "a&lt;b&amp;c". A null value becomes the text "null"; quotes are
   * left as they are.
   */
  private static String escapeXmlText( String value )
  {
    return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }//end escapeXmlText


  public InfoBaseXmlResultSet importSourcePackage( RequestParameters request, Map parameters) throws MuseInfoBaseException, MuseInfoBaseExceptions
  {

    // Missing required parameters throw before anything is imported; failures of the import itself
    // are collected as errors.
    Map sourcePackageParameters = processSourcePackageParameters( request, parameters );

    Vector errors = new Vector();
    InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();

    try {
        // The manager imports first, then postImportAction adds the summary RESULT.
        SourceImportResult SPimported = infoBaseManager.importSourcePackage(sourcePackageParameters);
        postImportAction(sourcePackageParameters, SPimported, xmlResultSet, errors);
    } catch (XMLDBException e) {
        errors.add( e.getMessage() );
    } catch (IOException e) {
        errors.add( e.getMessage() );
    }

    if ( errors.size() > 0 ) {
      xmlResultSet.setErrors( errors );
    }

    return xmlResultSet;
  }//end importSourcePackage


  public String getDBUser()
  {
    // Null before init.
    return (this.infoBaseManager != null) ? this.infoBaseManager.getDBUser() : null;
  }//end getDBUser


  public String getDBPassword()
  {
    return (this.infoBaseManager != null) ? this.infoBaseManager.getDBPassword() : null;
  }//end getDBPassword






	/**
	 * Method used to get the development status codes xml.
	 *
	 * @return the STATUS_CODES element serialized as a string
	 * @throws MuseInfoBaseException
	 */
	public String getDevelopmentStatusCodes() throws MuseInfoBaseException {
		try {
			// The first STATUS_CODES element under the root is serialized; any failure is rethrown
			// with its message.
			Document developementStatusCodes = ICEXmlUtil.createXmlDocument(this.infoBaseManager.getDevelopmentStatusCodes(), false);
			Element rootElem = developementStatusCodes.getDocumentElement();
			Element codesElem = ICEXmlUtil.getElementByTagName(rootElem, "STATUS_CODES", 0);

			return ICEXmlUtil.nodeToString(codesElem);

		} catch (Exception xe) {
			throw new MuseInfoBaseException(xe.getMessage());
		}
	}

	/**
	 * Updates the test status codes of the sources for the provided application.
	 *
	 * @param applicationID String The application ID.
	 *
	 */
	public void updateTestStatusCodes(String applicationID) throws MuseInfoBaseException {
		try {
			// Only database errors are mapped; they are logged with the application ID.
			this.infoBaseManager.updateTestStatusForSources(applicationID);
		}catch (XMLDBException xe) {
			this.log(ICELog.ERROR, "Error encountered while updating Test Stati for aplication " +  applicationID + ":\n" + xe.getMessage());
			throw new MuseInfoBaseException(xe.getMessage());
		}
	}


	/**
	 * Get the (single) value of a specified parameter.
	 * Returns allways a trim-ed parameter value if the value is different to null and without 0 length
	 *
	 * @param request RequestParameters object.
	 * @param parameter the name of the parameter to obtain
	 * @return value or null
	 */
	private String getParameter(RequestParameters request, String parameter) {

		// Example: "  x " gives "x", and "   " or an absent parameter gives null, so callers only
		// test for null.
		if (parameter == null) return null;

		String param = request.getParameter(parameter);

		if (param != null) {
			param = param.trim();
			if (param.length() == 0 ) return null;
			else return param;
		}
		return null;
	}


	/**
	 * Returns the trimmed, non-empty values of a specified parameter as an array of Strings, or null if there are none.
	 */
	private String[] getParameters(RequestParameters request, String parameter) {

		if (parameter == null) return null;

		// Values are trimmed in the array returned by the request, nulls and blanks are dropped
		// and order is kept: {"a", " ", "b "} gives {"a", "b"}; null when nothing remains.
		String[] param = request.getParameterValues(parameter);

		Vector params = new Vector();
		if (param == null) return null;

		int noOfParams = 0;
		for (int i=0; i<param.length; i++) {
			if(param[i] != null) {
				param[i] = param[i].trim();
				if (param[i].length() != 0 ) {
					params.add(param[i]);
					noOfParams++;
				}
			}
		}

		if (noOfParams == 0) return null;

		Iterator it = params.iterator();

		String[] values = new String[noOfParams];
		int i=0;
		while(it.hasNext()) {
			values[i++] = (String)it.next();
		}

		return values;
	}


	/**
	 * Send a message with the indicated log level to the Muse object's logging device if it exists.
	 *
	 * @param level The error level of the message.
	 * @param message The message to be sent.
	 */
	protected void log(int level, String message) {
	    // Reads the static logger; without one the message is dropped.
	    if(this.log != null)
	    {
    	    final int finalLevel = level;
        	final com.soldetix.ice.util.log.ICELog finalLog = this.log;
        	final String thisString = this.toString();
        	final String finalMessage = message;

        	// doPrivileged runs the logging with this class's own permissions, so callers lower on
        	// the stack without logging permissions do not make it fail; the instance's toString
        	// is passed as the message source.
        	AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run()
                    {
                    	finalLog.log(finalLevel, thisString, finalMessage);
                        return null;
                    }
                }
            	  );
	    }
	}


	/**
	 * This method insert a serial number into infobase.
	 *
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.
	 * @param loggedUserID ID of the logged user.
	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 */
	public void addSerialNumber(RequestParameters request, String loggedUserID) throws MuseInfoBaseException, MuseInfoBaseExceptions {

		// process parameters
		String sn = getParameter(request, "sn");
		// sn is required; ips, the lifespan bounds and note default to empty strings.
		String ips = getParameter(request, "ips");
		String startLifespan = getParameter(request, "startLifespan");
		String endLifespan = getParameter(request, "endLifespan");

		// Every "limit.<name>" parameter goes into limits under <name>, e.g. limit.users=5 gives
		// users -> "5"; a blank value is stored as null.
		Enumeration params = request.getParameterNames();
		HashMap limits = new HashMap();

		int limitStringLength = "limit.".length();
		while (params.hasMoreElements()) {
			String paramName = (String)params.nextElement();
			if ( paramName.startsWith("limit.") ) {
				limits.put(paramName.substring(limitStringLength), getParameter(request, paramName));
			}
		}

		String note = getParameter(request, "note");


		// check if required parameter is missing
		if (sn == null) {
			throw new MuseInfoBaseException("The sn parameter is missing.");
		}

		// else change the null values with null string
		if (ips == null) ips = "";
		if (startLifespan == null) startLifespan = "";
		if (endLifespan == null) endLifespan = "";
		if (note == null) note = "";

		// check permition
		SecurityManager sm = System.getSecurityManager();

		// The RegistrationPermission action names the operation; the serial methods use add,
		// delete, extend, getSerialProperties, verify, list and enable.
		if (sm != null) {
			try {
				// verify that this caller can add serial numbers
				sm.checkPermission(new RegistrationPermission("add"));
			} catch (SecurityException e) {
				this.log(2, "No permission to add serial numbers.");
				throw new MuseInfoBaseException("No permission to add serial numbers.");
			}
		}

		try {
			// Any failure from the manager is logged and rethrown with its message.
			this.infoBaseManager.addSerialNumber(sn, ips, startLifespan, endLifespan, limits, note, loggedUserID);
		} catch (Exception e) {
			this.log(1, "[addSerialNumber] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

	}



	/**
	 * This method delete a serial number into infobase.
	 *
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.
	 * @param loggedUserID ID of the logged user.
	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 */
	public void deleteSerialNumber(RequestParameters request, String loggedUserID) throws MuseInfoBaseException, MuseInfoBaseExceptions{

		// process parameters
		String sn = getParameter(request, "sn");

		// check if required parameter is missing
		if (sn == null) {
			throw new MuseInfoBaseException("The sn parameter is missing.");
		}


		// check permition
		SecurityManager sm = System.getSecurityManager();

		if (sm != null) {
			try {
				// verify that this caller can delete serial numbers
				sm.checkPermission(new RegistrationPermission("delete"));
			} catch (SecurityException e) {
				this.log(2, "No permission to delete serial numbers.");
				throw new MuseInfoBaseException("No permission to delete serial numbers.");
			}
		}

		try {
			// Only the serial number and the logged user are passed; the permission action is
			// "delete".
			this.infoBaseManager.deleteSerialNumber(sn, loggedUserID);
		} catch (Exception e) {
			this.log(1, "[deleteSerialNumber] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

	}


	/**
	 * This method updates an existing serial number record into infobase.
	 *
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.
	 * @param loggedUserID ID of the logged user.
	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 */
	public void extendSerialNumber(RequestParameters request, String loggedUserID) throws MuseInfoBaseException {

		// process parameters
		String sn = getParameter(request, "sn");
		String ips = getParameter(request, "ips");
		String startLifespan = getParameter(request, "startLifespan");
		String endLifespan = getParameter(request, "endLifespan");
		String note = getParameter(request, "note");
		// upgradedFromSerial is extra compared with addSerialNumber and defaults to empty.
		String upgradedFromSerial = getParameter(request, "upgradedFromSerial");

		// limit.* parameters are collected as in addSerialNumber.
		Enumeration params = request.getParameterNames();
		HashMap limits = new HashMap();

		int limitStringLength = "limit.".length();
		while (params.hasMoreElements()) {
			String paramName = (String)params.nextElement();
			if ( paramName.startsWith("limit.") ) {
				limits.put(paramName.substring(limitStringLength), getParameter(request, paramName));
			}
		}


		// check if required parameter is missing
		if (sn == null) {
			throw new MuseInfoBaseException("The sn parameter is missing.");
		}

		// else change the null values with null string
		if (ips == null) ips = "";
		if (startLifespan == null) startLifespan = "";
		if (endLifespan == null) endLifespan = "";
		if (note == null) note = "";
		if (upgradedFromSerial == null) upgradedFromSerial = "";


		// check permition
		SecurityManager sm = System.getSecurityManager();

		if (sm != null) {
			try {
				// verify that this caller can extend serial numbers
				sm.checkPermission(new RegistrationPermission("extend"));
			} catch (SecurityException e) {
				this.log(2, "No permission to extend serial numbers.");
				throw new MuseInfoBaseException("No permission to extend serial numbers.");
			}
		}

		try {
			this.infoBaseManager.extendSerialNumber(sn, ips, startLifespan, endLifespan, limits, upgradedFromSerial, note, loggedUserID);
		} catch (Exception e) {
			this.log(1, "[extendSerialNumber] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

	}



	/**
	 * This method generate a serial properties document
	 * for the provided serial number.
	 *
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.
	 * @param serialOutput output stream wher the serial number record to be written
	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 */
	public void generateSerialProperties(RequestParameters request, OutputStream serialOutput) throws MuseInfoBaseException, IOException {

		// process parameters
		String sn = getParameter(request, "sn");

		// check if required parameter is missing
		if (sn == null) {
			throw new MuseInfoBaseException("The sn parameter is missing.");
		}

		// check permition
		SecurityManager sm = System.getSecurityManager();

		if (sm != null) {
			try {
				// verify that this caller can ger Serial.properties
				sm.checkPermission(new RegistrationPermission("getSerialProperties"));
			} catch (SecurityException e) {
				this.log(2, "No permission to get Serial.properties file.");
				throw new MuseInfoBaseException("No permission to get Serial.properties file.");
			}
		}

		Document doc = null;

		try {
			// The serial number record is loaded first; its SNR section is required below.
			doc = this.infoBaseManager.getSerialNumber(sn);
		} catch(XMLDBException xe) {
			this.log(1, "[generateSerialProperties] Error occured when obtain serial number from InfoBase:" + xe.getMessage());
			throw new MuseInfoBaseException(xe.getMessage());
		}

		ICESerialProperties serialProperties = new ICESerialProperties();
		serialProperties.setSerialNumber(sn);

		Element snrElement = ICEXmlUtil.goToSection("SNR", doc.getDocumentElement());
		if (snrElement == null) {
			this.log(1, "Malformed Serial Number Record ["+sn+"].");
			throw new MuseInfoBaseException("Malformed Serial Number Record ["+sn+"].");
		}

		// Every IP below SERIAL_PROPERTIES/REGISTERED_IPS is added in order; without that section
		// no IP is added.
		Element ipsElement = ICEXmlUtil.goToSection("SERIAL_PROPERTIES/REGISTERED_IPS" , snrElement);
		if (ipsElement != null) {

			String ip [] = ICEXmlUtil.getChildrenValues(ipsElement, "IP");
			for (int i=0; i<ip.length; i++) {
				serialProperties.addIP(ip[i]);
			}

		}


		String lifespanStart = ICEXmlUtil.getTagValue(doc, "LIFESPAN_START");

		if (lifespanStart != null && lifespanStart.length() > 0) {
			Date startDate = null;
			try {
				// Lifespan dates use the year-month-day pattern with dashes; an unparsable value
				// throws, an empty one is skipped.
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				startDate = dateFormat.parse(lifespanStart);
				serialProperties.setStartDate(startDate);
			} catch(ParseException e) {
				throw new MuseInfoBaseException("Invalid start lifespan date:" + e.getMessage());
			}
		}

		String lifespanEnd = ICEXmlUtil.getTagValue(doc, "LIFESPAN_END");


		if (lifespanEnd!= null && lifespanEnd.length() > 0) {
			Date EndDate = null;
			try {
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				EndDate = dateFormat.parse(lifespanEnd);
				serialProperties.setEndDate(EndDate);
			} catch(ParseException e) {
				throw new MuseInfoBaseException("Invalid end lifespan date:" + e.getMessage());
			}
		}

		// The properties are written to the caller's stream, which is left open.
		serialProperties.write(serialOutput);

	}




	/**
	 * This method verifies the provided serial number and returns the information
	 * the infobase holds about it.
	 *
	 *
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.

	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 */
	public InfoBaseXmlResultSet verifySerialNumber(RequestParameters request, String userAddress) throws MuseInfoBaseException {

		// process parameters
		String sn = getParameter(request, "sn");

		// check if required parameter is missing
		if (sn == null) {
			throw new MuseInfoBaseException("The sn parameter is missing.");
		}

		// check permition
		SecurityManager sm = System.getSecurityManager();

		if (sm != null) {
			try {
				// verify that this caller can verify serial numbers
				sm.checkPermission(new RegistrationPermission("verify"));
			} catch (SecurityException e) {
				this.log(2, "No permission to verify serial numbers.");
				throw new MuseInfoBaseException("No permission to verify serial numbers.");
			}
		}

		Document doc = null;
		try {

			// Any failure is logged and thrown with the manager's message.
			doc = this.infoBaseManager.verifySerialNumber(sn);

		} catch(Exception e) {
			this.log(4, "[verifySerialNumber] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

		InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet(doc);
		return xmlResultSet;

	}


	/**
	 * This method returns partner codes from infobase
	 *
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.

	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 * @throws IOException  In case of serialization error
	 */
	public InfoBaseXmlResultSet getPartners(RequestParameters request) throws MuseInfoBaseException, IOException {

		// check permition
		SecurityManager sm = System.getSecurityManager();

		if (sm != null) {
			try {
				// verify that this caller can list serial numbers
				sm.checkPermission(new RegistrationPermission("list"));
			} catch (SecurityException e) {
				this.log(2, "No permission to view partner codes.");
				throw new MuseInfoBaseException("No permission to view partner codes.");
			}
		}

		Document doc = null;
		try {

			// Permission action "list", shared with the serial listing methods.
			doc = this.infoBaseManager.getPartners();

		} catch(XMLDBException e) {
			this.log(1, "[getSerialNumbers] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

		return new InfoBaseXmlResultSet(doc);

	}


	/**
	 * This method returns a list with expiring serial from InfoBase.
	 *
	 *
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.

	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 */
	public InfoBaseXmlResultSet getExpiringSerials(RequestParameters request) throws MuseInfoBaseException {

		// process parameters
		String partnerID = getParameter(request, "partnerID");

		// if the following field is NULL use empty string
		if (partnerID == null) partnerID = "";


		// Optional fields default to empty strings; nrDays is the only required one and is passed
		// as text without a numeric check.
		String nrDaysLastNotification = getParameter(request, "nrDaysLastNotification");
		if (nrDaysLastNotification == null ) nrDaysLastNotification = "";


		// number of days that the serial number has before
		// its expiration date in order to be notify
		String nrDays = getParameter(request, "nrDays");

		// this parameter is required
		if (nrDays == null ) throw new MuseInfoBaseException("[nrDays] parameter is missing.");

		String defaultEmail = getParameter(request, "defaultEmail");
		if(defaultEmail == null) defaultEmail = "";

		// check permition
		SecurityManager sm = System.getSecurityManager();

		if (sm != null) {
			try {
				// verify that this caller can list serial numbers
				sm.checkPermission(new RegistrationPermission("list"));
			} catch (SecurityException e) {
				this.log(2, "No permission to list expiring serial numbers.");
				throw new MuseInfoBaseException("No permission to list expiring serial numbers.");
			}
		}

		Document doc = null;
		try {

			doc = this.infoBaseManager.getExpiringSerials(partnerID, nrDays, nrDaysLastNotification, defaultEmail);

		} catch(XMLDBException e) {
			this.log(1, "[getExpiringSerails] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		} catch(IOException e) {
			this.log(1, "[getExpiringSerails] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

		InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet(doc);
		return xmlResultSet;

	}


	/**
	 * This method returns news from InfoBase.
	 * The list contains news from a start - end interval and for a given
	 * type.
	 *
	 *
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.

	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 */
	public InfoBaseXmlResultSet getNews(RequestParameters request, String partnerID) throws MuseInfoBaseException {

		String startDate = getParameter(request, "startDate");
		if (startDate == null) startDate = "";

		String endDate = getParameter(request, "endDate");
		if (endDate == null) endDate = "";

		String type = getParameter(request, "type");
		if (type == null) type = "";

		// check permition
		SecurityManager sm = System.getSecurityManager();

		if (sm != null) {
			try {
				// verify that this caller can view news
				sm.checkPermission(new ViewPermission("view"));
			} catch (SecurityException e) {
				this.log(ICELog.WARNING, "No permission to view news collection.");
				throw new MuseInfoBaseException("No permission to view news collection.");
			}
		}

		Document doc = null;
		try {

			// Date range and type default to empty strings; partnerID comes from the caller, not
			// the request.
			doc = this.infoBaseManager.getNews(startDate, endDate, type, partnerID);

		} catch(XMLDBException e) {
			this.log(ICELog.ERROR, "[getNews] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		} catch(IOException e) {
			this.log(ICELog.ERROR, "[getNews] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

		return new InfoBaseXmlResultSet(doc);

	}


	/**
	 * This method adds a record into Serial Number Notification History.
	 *
	 *
	 * Parameters can be found in RequestParameters:
	 *  - sn
	 *  - to
	 *  - from
	 *  - cc
	 *  - bcc
	 *  - subject
	 *  - body
	 *  - type
	 *  - agent
	 *  - partnerID
	 *
	 * @param request RequestParameters object.

	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 */
	public void setSerialNotificationHistoryRecord(RequestParameters request) throws MuseInfoBaseException {

		// process parameters

		String sn = getParameter(request, "sn");
		// sn is required and every other field defaults to an empty string.
		if (sn == null) throw new MuseInfoBaseException("[Serial Number] parameter is missing.");

		String to = getParameter(request, "to");
		if (to == null) to = "";

		String from = getParameter(request, "from");
		if (from == null) from = "";

		String cc = getParameter(request, "cc");
		if (cc == null) cc = "";

		String bcc= getParameter(request, "bcc");
		if (bcc == null) bcc= "";

		String subject = getParameter(request, "subject");
		if (subject == null) subject = "";

		String body = getParameter(request, "body");
		if (body == null) body= "";

		String type = getParameter(request, "type");
		if (type == null) type = "";

		String agent = getParameter(request, "agent");
		if (agent == null) agent= "";

		String partnerID = getParameter(request, "partnerID");
		if (partnerID == null) partnerID = "";

		try {

			this.infoBaseManager.setSerialNotificationHistoryRecord(sn, to, from, cc, bcc, subject, body, type, agent, partnerID);

		} catch(XMLDBException e) {
			this.log(1, "[setSerialNotificationHistoryRecord] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		} catch(IOException e) {
			this.log(1, "[setSerialNotificationHistoryRecord] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

	}


	/**
	 * This method denies the extension of the provided
	 * serial number.
	 *
	 *
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.

	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 */
	public void denyExtensionSerialNumber(RequestParameters request) throws MuseInfoBaseException {

		// process parameters

		String sn = getParameter(request, "sn");
		if (sn == null) throw new MuseInfoBaseException("[Serial Number] parameter is missing.");

		// reason is optional and may be passed on as null.
		String reason= getParameter(request, "reason");

		try {
			this.infoBaseManager.denyExtensionSerialNumber(sn, reason);
		} catch(XMLDBException e) {
			this.log(1, "[denyExtensionSerialNumber] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		} catch(IOException e) {
			this.log(1, "[denyExtensionSerialNumber] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

	}



	/**
	 * This method enables a serial number from infobase.
	 *
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.
	 * @param loggedUserID ID of the logged user.
	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 */
	public void enableSerialNumber(RequestParameters request, String loggedUserID) throws MuseInfoBaseException {

		// process parameters
		String sn = getParameter(request, "sn");

		// check if required parameter is missing
		if (sn == null) {
			throw new MuseInfoBaseException("The sn parameter is missing.");
		}

		// check permition
		SecurityManager sm = System.getSecurityManager();

		// Enabling checks the "enable" permission action.
		if (sm != null) {
			try {
				// verify that this caller can enable serial numbers
				sm.checkPermission(new RegistrationPermission("enable"));
			} catch (SecurityException e) {
				this.log(2, "No permission to enable serial numbers.");
				throw new MuseInfoBaseException("No permission to enable serial numbers.");
			}
		}

		try {
			this.infoBaseManager.enableSerialNumber(sn, loggedUserID);
		} catch (Exception e) {
			this.log(1, "[enableSerialNumber] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

	}


	/**
	 * This method disable a serial number from infobase.
	 *
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.
	 * @param loggedUserID ID of the logged user.
	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 */
	public void disableSerialNumber(RequestParameters request, String loggedUserID) throws MuseInfoBaseException {

		// process parameters
		String sn = getParameter(request, "sn");

		// check if required parameter is missing
		if (sn == null) {
			throw new MuseInfoBaseException("The sn parameter is missing.");
		}

		// check permition
		SecurityManager sm = System.getSecurityManager();

		// Disabling checks the same "enable" permission action as enabling.
		if (sm != null) {
			try {
				// verify that this caller can change status of the serial number
				sm.checkPermission(new RegistrationPermission("enable"));
			} catch (SecurityException e) {
				this.log(2, "No permission to disable serial numbers.");
				throw new MuseInfoBaseException("No permission to disable serial numbers.");
			}
		}

		try {
			this.infoBaseManager.disableSerialNumber(sn, loggedUserID);
		} catch (Exception e) {
			this.log(1, "[diaableSerialNumber] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

	}



	/**
	 * This method add/edit registration information of the user
	 * 
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.
	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 */
	public void addRegistrationInformation(RequestParameters request ) throws MuseInfoBaseException {

		// process parameters
		
		String sn = getParameter(request, "sn");
		
		// Every parameter, sn included, is copied raw and untrimmed into the map before sn is
		// checked.
		HashMap registrationInfo = new HashMap();
		
		Enumeration paramNames = request.getParameterNames();

        while (paramNames.hasMoreElements()) {
            String paramName = (String) paramNames.nextElement();
            registrationInfo.put(paramName, request.getParameter(paramName));
        }
        

		// check if required parameter is missing
		if (sn == null) {
			throw new MuseInfoBaseException("The sn parameter is missing.");
		}

		// check permition
		SecurityManager sm = System.getSecurityManager();

		// Uses the "verify" permission action.
		if (sm != null) {
			try {
				// verify that this caller can verify serial numbers
				sm.checkPermission(new RegistrationPermission("verify"));
			} catch (SecurityException e) {
				this.log(2, "No permission to disable verify numbers.");
				throw new MuseInfoBaseException("No permission to verify serial numbers.");
			}
		}

		try {
			this.infoBaseManager.addRegistrationInformation(sn, registrationInfo);
		} catch (Exception e) {
			this.log(1, "[addRegistrationInformation] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

	}



	/**
	 * This method returns a page of serial numbers from infobase,
	 * optionally filtered by partner code and ICE version.
	 * 
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.

	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 * @throws IOException In case of serialization error
	 */
	public InfoBaseXmlResultSet getSerialNumbers(RequestParameters request) throws MuseInfoBaseException, IOException {

		// process parameters
		String start = getParameter(request, "start");
		String perPage = getParameter(request, "perPage");
		String skipTo = getParameter(request, "skipTo");
		String partnerCodeFilter = getParameter(request, "partnerCodeFilter");
		String iceVersionFilter = getParameter(request, "iceVersionFilter");
		// start defaults to "1" and must parse as an int; perPage defaults to empty and must parse
		// when given. skipTo and the filters are passed unchecked, possibly null.
		if (start == null || start.trim().length() == 0) {
			start = "1";
		} else {
			// check that the value is a number
			try {
				Integer.parseInt(start);
			} catch (NumberFormatException e) {
				throw new MuseInfoBaseException("Invalid value for 'start' parameter:" + start);
			}
		}
		

		if (perPage == null || perPage.trim().length() == 0) {
			perPage = "";
		} else {
			// check that the value is a number
			try {
				Integer.parseInt(perPage);
			} catch (NumberFormatException e) {
				throw new MuseInfoBaseException("Invalid value for 'perPage' parameter:" + perPage);
			}
		}
		
		// check permition
		SecurityManager sm = System.getSecurityManager();

		if (sm != null) {
			try {
				// verify that this caller can list serial numbers
				sm.checkPermission(new RegistrationPermission("list"));
			} catch (SecurityException e) {
				this.log(2, "No permission to list serial numbers.");
				throw new MuseInfoBaseException("No permission to list serial numbers.");
			}
		}

		Document doc = null;
		try {

			doc = this.infoBaseManager.getSerialNumbers(start, perPage, skipTo, partnerCodeFilter, iceVersionFilter);

		} catch(XMLDBException e) {
			this.log(1, "[getSerialNumbers] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

		InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet(doc);
		return xmlResultSet;

	}

  public void setUpdatedData(RequestParameters request) throws MuseInfoBaseException {

    // Each repack count defaults to "0" and is passed as text without a numeric check.
    String rePackNewCount = getParameter(request, "rePackNewCount");
    if(rePackNewCount == null){
      rePackNewCount = "0";
    }

    String rePackUpdatedCount = getParameter(request, "rePackUpdatedCount");
    if(rePackUpdatedCount == null){
      rePackUpdatedCount = "0";
    }

    String rePackFailedCount = getParameter(request, "rePackFailedCount");
    if(rePackFailedCount == null){
      rePackFailedCount = "0";
    }

    try{
      infoBaseManager.setUpdatedData(rePackNewCount, rePackUpdatedCount, rePackFailedCount);
    }catch(XMLDBException ex){
      log(ICELog.ERROR, "[setUpdatedData] "+ex.getMessage());
      throw new MuseInfoBaseException(ex.getMessage());
    } catch (IOException e) {
        log(ICELog.ERROR, "[setUpdatedData] "+e.getMessage());
        throw new MuseInfoBaseException(e.getMessage());
    }
  }

  public InfoBaseManager getInfoBaseManager(){
    return infoBaseManager;
  }

  public boolean idExists(String docType, String id){
    // Implements the DocumentIdValidator callback used by views, delegating to the manager.
    return infoBaseManager.idExists(docType, id);
  }

  public static void main(String [] args) {
    // Runs init without setLog and fetches one partner's FTP access; any failure prints the
    // message and exits with status 1.
    MuseInfoBase museInfoBase = new MuseInfoBase();
    try {
      museInfoBase = new MuseInfoBase();
      museInfoBase.init();

      museInfoBase.getPartnerFTPAccess(null, "csasf");
    } catch (Exception ex) {
      System.out.println(ex.getMessage());
      System.exit(1);
    }
  }
  public static void copyPartnerInformation(SimpleHash pirRoot, Map<String, String> partnerInformation){
	  // Copies every partner entry into the FreeMarker hash, replacing values under keys that
	  // already exist.
	  for (String key : partnerInformation.keySet()) {
	     pirRoot.put(key, partnerInformation.get(key));
	  }    
  }


  public void clearCacheFromInfobaseManager(){
    infoBaseManager.clearManagerCache();
  }

  public void reindexCollection(String collectionPath) throws XMLDBException{
    infoBaseManager.reindexCollection(collectionPath);
  }

  public void addDownloadHistoryRecord(String sourceID, String type, String userName,
    String partnerID, String customerID, String remoteAddr){
    // A null source ID is logged and ignored.
    if(sourceID == null){
      log(ICELog.ERROR, "Cannot add download history record for SP: "+sourceID+". Error: empty sarID");
      return;
    }
    try{
      String pirID = null;
      String pcrID = null;

      String user = userName;
      pirID = user;
      // A user name containing a dot is treated as a customer login: partnerID becomes the
      // record's partner and "<partnerID>.<customerID>" its customer, e.g. partner P and customer
      // C give "P.C"; otherwise the user name itself is the partner and no customer is recorded.
      int pointIndex = user.indexOf('.');
      if(pointIndex != -1){
        pirID = partnerID;
        pcrID = pirID +"." +customerID;
      }
      String ip = remoteAddr;
      getInfoBaseManager().addDownloadHistoryRecord(sourceID, type, pirID, pcrID, ip);
      log(ICELog.NOTICE, "User " +user +" is downloading a SP.");
    }catch(Throwable t){
      log(ICELog.ERROR, "Cannot add download history record for SP: "+sourceID+". Error: "+t.getMessage());
    }
  }

  public void addDownloadHistoryRecord(String sourceID, String type, String userName,
  String partnerID, String customerID, String remoteAddr, String packagesType){
  if(sourceID == null){
    log(ICELog.ERROR, "Cannot add download history record for SP: "+sourceID+". Error: empty sarID");
    return;
  }
  // The package type defaults to "Search"; the rest matches the overload above.
  if (packagesType == null){
	  packagesType = "Search";
  }
  try{
    String pirID = null;
    String pcrID = null;

    String user = userName;
    pirID = user;
    int pointIndex = user.indexOf('.');
    if(pointIndex != -1){
      pirID = partnerID;
      pcrID = pirID +"." +customerID;
    }
    String ip = remoteAddr;
    getInfoBaseManager().addDownloadHistoryRecord(sourceID, type, pirID, pcrID, ip, packagesType);
    log(ICELog.NOTICE, "User " +user +" is downloading a SP.");
  }catch(Throwable t){
    log(ICELog.ERROR, "Cannot add download history record for SP: "+sourceID+". Error: "+t.getMessage());
  }
}

  public String query(String functionName) throws MuseInfoBaseException {
    try{
      // Passes the function name to executeFunction and returns its text.
      return infoBaseManager.executeFunction(functionName);
    }catch(XMLDBException ex){
      throw new MuseInfoBaseException(ex.getMessage());
    }

  }

  public String createSARIndex() throws MuseInfoBaseException {
    try{
      return infoBaseManager.createSARIndex();
    }catch(XMLDBException ex){
      throw new MuseInfoBaseException(ex.getMessage());
    }

  }

  public InfoBaseXmlResult getTestHistoryRecordCollectionList() throws MuseInfoBaseException {
    Document collection = null;
    InfoBaseXmlResult result = new InfoBaseXmlResult();
    try {
      collection = infoBaseManager.getTestHistoryRecordCollectionList();
      // Each ID element's first child text is added as a repeated ID field, in document order.
      NodeList nodes = collection.getDocumentElement().getElementsByTagName("ID");
      int lengthList = nodes.getLength();
      String thrID = null;
      for (int i = 0; i < lengthList; i++) {
        Node node = nodes.item(i);
        thrID = node.getFirstChild().getNodeValue();
        result.addField("ID", thrID);
      }
    }
    catch (Exception ex) {
      log(ICELog.ERROR, ex.getMessage());
      throw new MuseInfoBaseException(ex.getMessage());
    }

    return result;
  }

  public InfoBaseXmlResult removeExtraTestEntriesFromTestHistoryRecord(String thrID, int maximumAllowedEntries, int deleteBatchSize) throws MuseInfoBaseException {

    InfoBaseXmlResult result = new InfoBaseXmlResult();
    try {
      Document queryResult = infoBaseManager.removeExtraTestEntriesFromTestHistoryRecord(thrID,maximumAllowedEntries,deleteBatchSize);
      Element rootElement = queryResult.getDocumentElement();
      // Both counts are read from RESULT/TOTAL_THRS and RESULT/TO_REMOVE_THRS and parsed as int,
      // so a non-numeric value fails the call.
      int totalTHRs = Integer.parseInt(ICEXmlUtil.goToSection("RESULT/TOTAL_THRS", rootElement).getFirstChild().getNodeValue());
      int toRemoveTHRs = Integer.parseInt(ICEXmlUtil.goToSection("RESULT/TO_REMOVE_THRS", rootElement).getFirstChild().getNodeValue());
      result.addField("TOTAL_THRS",totalTHRs+"");
      result.addField("TO_REMOVE_THRS",toRemoveTHRs+"");
    }
    catch (Exception ex) {
      log(ICELog.ERROR, ex.getMessage());
      throw new MuseInfoBaseException(ex.getMessage());
    }

    return result;
  }

  public void storeFileIntoDatabase(RequestParameters request, InputStream input) throws MuseInfoBaseException {

    String resourceID = request.getParameter("fileName");
    String collection = request.getParameter("collection");

    try{

      // Parsing and reserializing means only well-formed XML is stored; fileName and collection
      // are raw parameters.
      Document doc = ICEXmlUtil.createXmlDocument(input, false);
      String docContent = ICEXmlUtil.documentToString(doc);
      infoBaseManager.storeXMLResourceIntoDatabase(collection, resourceID, docContent);

    }catch(Exception e){
      log(ICELog.DEBUG, "Error in storeFileIntoDatabase: "+e.getMessage());
      throw new MuseInfoBaseException(e.getMessage());
    }
  }

  public String extractFileFromDatabase(RequestParameters request) throws MuseInfoBaseException{

    String resourceID = request.getParameter("fileName");
    String collection = request.getParameter("collection");

    try{
      // Returns the stored XML text unchanged.
      return infoBaseManager.getXMLResourceFromDatabase(collection, resourceID);
    }catch(Exception e){
      log(ICELog.DEBUG, "Error in extractFileFromDatabase: "+e.getMessage());
      throw new MuseInfoBaseException(e.getMessage());
    }
  }

  public InfoBaseXmlResult parseChangesXml(String museVersion, String docName) throws Exception{

    InfoBaseXmlResult result = null;
    Document doc = infoBaseManager.parseChangesXML(museVersion, docName);
    result = new InfoBaseXmlResult(doc);

    return result;
  }

  public InfoBaseXmlResultSet createMissingPatchRecords() throws Exception{

    String resultString = infoBaseManager.createMissingPatchRecords();
    // The manager's text answer is parsed into a result set.
    Document doc = ICEXmlUtil.createXmlDocument(resultString, false);
    return new InfoBaseXmlResultSet(doc);
  }

  public InfoBaseXmlResultSet getUpdatedSources()
    throws MuseInfoBaseException {
    Document collection = null;
    InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
    try {
      collection = infoBaseManager.getUpdatedSources();
     // The whole document becomes one result.
     InfoBaseXmlResult ibXmlResult = new InfoBaseXmlResult(collection);
     xmlResultSet.appendResult(ibXmlResult);

    }
    catch (Exception ex) {
      log(ICELog.ERROR, ex.getMessage());
      throw new MuseInfoBaseException(ex.getMessage());
    }
    return xmlResultSet;
  }

  /**
   * Exports a partner's source-package related records through PartnerSpRecordsExporter into the
   * export directory and returns the exporter's report. An optional previous report limits the
   * export: its EXPORT_DATE, converted from UTC to local time, becomes the updated-after date, and
   * its PARTNER_SP_RECORD_IDS element is handed on as the previously owned records.
   */
  public InfoBaseXmlResponse exportPartnerSpRelatedRecords(String partnerID, String lastExportReportPath) throws MuseInfoBaseException{
    
	//check permission
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      try {
        sm.checkPermission(new PartnerSPDBExportPermission());
      }
      catch (SecurityException ex) {
        log(ICELog.ERROR, "No permission to export partner SP-related records.");
        throw new MuseInfoBaseException("No permission to export partner SP-related records.");
      }
    }
    
    Date updatedAfter = null;
    Document lastOwnedRecsDoc = null;
        
    if((lastExportReportPath != null) && !lastExportReportPath.equals("")) {
      
      File lastExportReportFile = new File(ICEConfiguration.resolveVariables(lastExportReportPath));
      
      // A given report must exist and contain both elements; otherwise the export is refused
      // before a session starts.
      if (!lastExportReportFile.exists()) {
        throw new MuseInfoBaseException("Last report file provided: ["+ lastExportReportPath +"] not found.");
      }
      
      Document lastExportDoc = null;
      
      try {
        lastExportDoc = ICEXmlUtil.createXmlDocument(lastExportReportFile, false);
      }
      catch(IOException ex){
        log(ICELog.ERROR, "I/O Exception when reading last export report: "+ex.getMessage());
        throw new MuseInfoBaseException("I/O Exception when reading last export report: "+ex.getMessage());
      }
      catch(SAXException ex){
        log(ICELog.ERROR, "Unable to parse last export report: "+ (ex.getException() != null ? ex.getException().getMessage() : ex.getMessage()));
        throw new MuseInfoBaseException("Unable to parse last export report: "+ (ex.getException() != null ? ex.getException().getMessage() : ex.getMessage()));
      }
            
      Element updatedElement = ICEXmlUtil.getElementByTagName(lastExportDoc, "EXPORT_DATE", 0);
      
      if (updatedElement == null) {
        log(ICELog.ERROR, "Last report file provided: ["+ lastExportReportPath +"] is not a valid report.");
        throw new MuseInfoBaseException("Last report file provided: ["+ lastExportReportPath +"] is not a valid report.");
      }

      String updatedAfterString = ICEXmlUtil.getNodeValue(updatedElement);
      
      // An empty EXPORT_DATE leaves updatedAfter null.
      if ((updatedAfterString != null) && !updatedAfterString.equals("")) {
        try {
          updatedAfter = MuseInfoBaseUtil.UTC2LocalTimeZone(updatedAfterString);
        }
        catch (ParseException e) {
          log(ICELog.ERROR, "Invalid date format in last report file: ["+ updatedAfterString +"].");
          throw new MuseInfoBaseException("Invalid date format in last report file: ["+ updatedAfterString +"].");
        }
      }
      
      Element ownedElement = ICEXmlUtil.getElementByTagName(lastExportDoc, "PARTNER_SP_RECORD_IDS", 0);
      
      if (ownedElement == null) {
        log(ICELog.ERROR, "Last report file provided: ["+ lastExportReportPath +"] is not a valid report.");
        throw new MuseInfoBaseException("Last report file provided: ["+ lastExportReportPath +"] is not a valid report.");
      }         
      
      lastOwnedRecsDoc = ICEXmlUtil.createXmlDocument();
      // The owned-records element is copied into a new document so the exporter receives it as a
      // root.
      lastOwnedRecsDoc.appendChild(lastOwnedRecsDoc.importNode(ownedElement, true));
    }
    
    
    
    PartnerSpRecordsExportSession crtSession = new PartnerSpRecordsExportSession(partnerID, updatedAfter);
    PartnerSpRecordsExportSession existingSession = null;
    
    // A partner with a running export is refused; this check and the registration below happen
    // before the try, so a refused call does not remove the other session.
    if((existingSession = exportSessions.get(partnerID)) != null) {
      log(ICELog.ERROR, "An export for partner ["+ partnerID +"] was already started at: " + MuseInfoBaseUtil.getUTCTime(existingSession.getStartDate()));
      throw new MuseInfoBaseException("An export for partner ["+ partnerID +"] was already started at: " + MuseInfoBaseUtil.getUTCTime(existingSession.getStartDate()));
    }
    
    exportSessions.put(partnerID, crtSession);
    
    
    File exportsDir = new File(MuseInfoBaseConfiguration.exportDirectory);
    PartnerSpRecordsExporter exporter = new PartnerSpRecordsExporter(infoBaseManager, log, exportsDir);
    
    try {
      Vector errors = new Vector();
      Document reportDoc = exporter.doExport(partnerID, updatedAfter, lastOwnedRecsDoc, errors);
      InfoBaseXmlResponse xmlResponse = new InfoBaseXmlResponse(); 
      xmlResponse.setResponseMessage(ICEXmlUtil.documentToString(reportDoc));
      xmlResponse.setErrors(errors);
      return xmlResponse;
    }
    catch(Exception ex) {
      log(ICELog.ERROR, "An error occured when executing exportPartnerSpRelatedRecords: " + ex.getMessage());
      throw new MuseInfoBaseException("An error occured when executing exportPartnerSpRelatedRecords: " + ex.getMessage());
    }
    finally {
      // The session is removed whether the export succeeds or fails.
      exportSessions.remove(partnerID);
    }
  }
  
  
  public InfoBaseXmlResponse importPartnerSpRelatedRecords(String dbPath, String requestIP) throws MuseInfoBaseException{
    
    // Only one import may be registered at a time, across all partners and instances.
    if (!importSessions.isEmpty()) {
      
      PartnerSpRecordsImportSession existingSession = importSessions.get(0);
      log(ICELog.ERROR, "An import was already started at: " + MuseInfoBaseUtil.getUTCTime(existingSession.getStartDate()));
      throw new MuseInfoBaseException("An import was already started at: " + MuseInfoBaseUtil.getUTCTime(existingSession.getStartDate()));
    }
    
    PartnerSpRecordsImportSession crtSession = new PartnerSpRecordsImportSession();
    importSessions.add(crtSession);
    
    File tmpDir = new File(MuseInfoBaseConfiguration.tempDirectory);
    // This local PartnerSpRecordsImporter shadows the Importer field of the same name.
    PartnerSpRecordsImporter importer = new PartnerSpRecordsImporter(infoBaseManager, log, tmpDir);    
    Vector errors = new Vector();

    try {
      Document reportDoc = importer.doImport(dbPath, requestIP, errors);
      InfoBaseXmlResponse xmlResponse = new InfoBaseXmlResponse(); 
      xmlResponse.setResponseMessage(ICEXmlUtil.documentToString(reportDoc));
      xmlResponse.setErrors(errors);
      return xmlResponse;
    }
    catch(Exception ex) {
      log(ICELog.ERROR, "An error occured when executing importPartnerSpRelatedRecords: " + ex.getMessage());
      throw new MuseInfoBaseException("An error occured when executing importPartnerSpRelatedRecords: " + ex.getMessage());
    }
    finally {
      // Removes exactly this session, on success or failure.
      importSessions.remove(crtSession);    
    }
  }
  
  
  public InfoBaseXmlResponse getPartnerUpdatedSpIDs(String partnerID, Date updatedAfter) throws MuseInfoBaseException {

    String updatedAfterString = "";
    // A null date is sent as an empty string; otherwise as text from getUTCTime.
    if(updatedAfter != null){
      updatedAfterString = MuseInfoBaseUtil.getUTCTime(updatedAfter);
    }
    
    try {

      Document spIdsDoc = infoBaseManager.getPartnerUpdatedSpIDs(partnerID, updatedAfterString);
      // Only the first PACKAGES element is returned.
      Element spIDsDocRoot = ICEXmlUtil.getElementByTagName(spIdsDoc, "PACKAGES", 0);
      InfoBaseXmlResponse xmlResponse = new InfoBaseXmlResponse(); 
      xmlResponse.setResponseMessage(ICEXmlUtil.nodeToString(spIDsDocRoot));
      return xmlResponse;
    }
    catch (Exception ex) {
      log(ICELog.ERROR, "An error occured when executing getPartnerUpdatedSpIDs: " + ex.getMessage());
      throw new MuseInfoBaseException("An error occured when executing getPartnerUpdatedSpIDs: " + ex.getMessage());
    }
  }
  
  
  public InfoBaseXmlResponse autoUpdateSourceGroups(List<String> sourceGroups) throws MuseInfoBaseException {
      try {
        Document resultDoc = infoBaseManager.autoUpdateSourceGroups(sourceGroups);
        Vector<String> errors = new Vector<String>();
         
        Element rootElement = resultDoc.getDocumentElement();
        NodeList errNodeList = rootElement.getElementsByTagName("ERROR");
        int errCount = (errNodeList == null) ? 0 : errNodeList.getLength();
        List<Node> errNodesToRemove = new ArrayList<Node>();
        // ERROR nodes are collected first and removed in a second pass because the NodeList is
        // live; removing during the first loop would shift the remaining nodes and skip some.
        for(int i=0; i<errCount; i++) {
          Node errNode = errNodeList.item(i);
          errors.add( ICEXmlUtil.getNodeValue(errNode));
          errNodesToRemove.add(errNode);
        }
        
        for(int i=0; i<errCount; i++) {
          Node errNode = errNodesToRemove.get(i);
          errNode.getParentNode().removeChild(errNode);                    
        }            
        
        Element updatesElement = ICEXmlUtil.getElementByTagName(resultDoc, "UPDATES", 0);
        
        InfoBaseXmlResponse xmlResponse = new InfoBaseXmlResponse(); 
        // Without an UPDATES element the response carries only the errors.
        if (updatesElement != null) {
          xmlResponse.setResponseMessage(ICEXmlUtil.nodeToString(updatesElement));
        }        
        xmlResponse.setErrors(errors);
        return xmlResponse;
      }
      catch (Exception ex) {
        log(ICELog.ERROR, ex.getMessage());
        throw new MuseInfoBaseException(ex.getMessage());
      } 
  }
  
 
  public InfoBaseXmlResultSet getSourcesListByStatus(RequestParameters request) throws MuseInfoBaseException {
    // Statuses are trimmed and may be null when none are given; afterDate is read raw and defaults
    // to empty.
    String[] statuses = getParameters(request, "status");
    String afterDate = request.getParameter("afterDate");

    try {
      if (afterDate == null) {
        afterDate = "";
      }
      Document statusFilteredSPsDoc = infoBaseManager.getSourcesListByStatus(statuses, afterDate);
      return new InfoBaseXmlResultSet(statusFilteredSPsDoc);
    }
    catch (Exception ex) {
      log(ICELog.ERROR, "An error occured when executing getStatusFilteredSourcePackagesList: " + ex.getMessage());
      throw new MuseInfoBaseException("An error occured when executing getStatusFilteredSourcePackagesList: " + ex.getMessage());
    }
  }
  
  
  public InfoBaseXmlResultSet getConflictualRecords() throws MuseInfoBaseException {
    
    try {
      Document recordIDsDoc = infoBaseManager.getConflictualRecords();      
      return new InfoBaseXmlResultSet(recordIDsDoc);
    }
    catch (Exception ex) {
      
      log(ICELog.ERROR, "Unable to construct the list of conflict records: " + ex.getMessage());
      // The detailed message is logged; the caller gets a generic one.
      throw new MuseInfoBaseException("Unable to construct the list of conflict records.");
    } 
  }
  
  
  public InfoBaseXmlResponse moveConflictualOrphanRecords(RequestParameters request) throws MuseInfoBaseException {
    
    // recordTypes is required and passed as one string; only the MOVED_RECORDS element is
    // returned.
    String recordTypesString = getParameter(request, "recordTypes");
    
    if ((recordTypesString == null) || recordTypesString.isEmpty()) {     
      throw new MuseInfoBaseException("[recordTypes] parameter is empty.");
    }
    
    try {
      Document responseDoc = infoBaseManager.moveConflictualOrphanRecords(recordTypesString);
      Element updatesElement = ICEXmlUtil.getElementByTagName(responseDoc, "MOVED_RECORDS", 0);    
      InfoBaseXmlResponse xmlResponse = new InfoBaseXmlResponse(); 
      if (updatesElement != null) {
        xmlResponse.setResponseMessage(ICEXmlUtil.nodeToString(updatesElement));
      }
      return xmlResponse;
    }
    catch (Exception ex) {
      log(ICELog.ERROR, "Unable to move conflict orphan records: " + ex.getMessage());
      throw new MuseInfoBaseException("Unable to move conflict orphan records.");
    }
  }
  
  
  public InfoBaseXmlResponse moveConflictualSourcePackage(RequestParameters request) throws MuseInfoBaseException {
    
    String packageFileName = getParameter(request, "sourcePackageName");
    
    if (packageFileName == null) {
      throw new MuseInfoBaseException("Source package name is empty.");
    }    
    
    // A plain file name keeps both paths inside the conflicts and download directories.
    if (!isPlainFileName(packageFileName)) {
      throw new MuseInfoBaseException("Invalid source package name ["+ packageFileName +"].");
    }
    
    File sourceFile = new File(MuseInfoBaseConfiguration.downloadConflictsDirectory, packageFileName);
    File destFile = new File(MuseInfoBaseConfiguration.downloadDirectory, packageFileName);    
    File destDir = new File(MuseInfoBaseConfiguration.downloadDirectory);
    
    try {
      if (destFile.exists()) {
        log(ICELog.DEBUG, "Found conflicting .sp file: " + destFile);
        // An existing package is first renamed to a backup: "A.sp" becomes "A.<milliseconds>.bak",
        // every ".sp" in the name being removed.
        File backupFile = new File(destDir, destFile.getName().replace(".sp", "") + "." + System.currentTimeMillis() + ".bak");      
        destFile.renameTo(backupFile);
        log(ICELog.DEBUG, "Created back-up for conflicting .sp file: " + backupFile);
      }      
      
      // Then the conflict copy is moved into the download directory under its own name.
      FileUtil.moveFile(sourceFile, destDir);
      log(ICELog.DEBUG, "Moved former conflicting .sp file: " + sourceFile + " as " + destFile);
    }
    catch (Exception ex) {
      throw new MuseInfoBaseException("Unable to move conflicting Source Package ["+ packageFileName +"]: " + ex.getMessage());
    }
    
    return new InfoBaseXmlResponse();
  }
}
