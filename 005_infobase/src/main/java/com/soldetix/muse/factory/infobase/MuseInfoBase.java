package com.soldetix.muse.factory.infobase;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.factory.infobase.core.Importer;
import com.soldetix.muse.factory.infobase.core.partner.exporter.PartnerSpRecordsExportSession;
import com.soldetix.muse.factory.infobase.core.partner.importer.PartnerSpRecordsImportSession;
import com.soldetix.muse.factory.infobase.security.SourceDownloadPermission;
import com.soldetix.muse.factory.infobase.util.FileUtil;
import com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil;
import com.soldetix.muse.factory.infobase.util.data.DocumentIdValidator;
import com.soldetix.muse.factory.infobase.util.data.InfoBaseXmlResultSet;
import com.soldetix.muse.xmldb.ibms.InfoBaseManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmldb.api.base.XMLDBException;

/**
 * <p>Title: Muse Infobase</p>
 * <p>Description: Muse Infobase</p> 
 */
public class MuseInfoBase implements DocumentIdValidator{

    private static final String VERSION = "1.0.4.5";
	
	protected static DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
	
	public static final int AUTOMATIC_UPDATE_REQUEST_EXPIRY = 10;
	
	/** The automatic update request expiry, starting from the default value */
	protected int automaticUpdateRequestExpiry = AUTOMATIC_UPDATE_REQUEST_EXPIRY;
	
	public static class HistoryDHRSAR{
		public static String SF_DOWNLOAD = "100";
		public static String SPI_DOWNLOAD = "200";
		public static String SPI_DOWNLOAD_CLIENT = "300";
		public static String PROXY_DOWNLOAD_CLIENT = "400";
		public static String SP_ASSISTANT_DOWNLOAD_CLIENT = "500";
	}
	
    public static class TypeTHR{
        public static String MUSE_ADMIN_WEB_INTERFACE = "100";
        public static String MUSE_ADMIN_CLIENT = "200";
        public static String SOURCE_CHECKER = "300";
        public static String REPACKER_RESET = "400";
        public static String REPACKER_SOURCE_WORKS_BY_DEFAULT = "450";
    }
	
    private static ICELog log = null;

	/** The known ftp server names */
	private static String serverNames[] = new String[0];
	
	public static final String DEFAULT_FTP_SERVER = "ftp.vendor.example";

	private InfoBaseManager infoBaseManager = null;
	private Importer importer = null;
	
	private List<String> packageTypes = new ArrayList<String>();
	
	private static Map<String, PartnerSpRecordsExportSession> exportSessions = new HashMap<String, PartnerSpRecordsExportSession>();
	
	private static List<PartnerSpRecordsImportSession> importSessions = new ArrayList<PartnerSpRecordsImportSession>();
	
	
	/**
	 * Returns package types
	 * @return package types
	 */
	private List<String> getPackageTypes() {
		return packageTypes;
	}

	public static String getVersion(){
		return VERSION;
	}
	
	public String getLastUpdate() throws XMLDBException, IOException{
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
		log = newLog;
		InfoBaseManager.setLog(log);
	}
	
	/**
	 * This method will initialize Facade attributes.
	 */
	public void init() throws IOException, XMLDBException{
		
		InfoBaseManager.setLog(log);
		Importer.setLog(log);
		try{

			infoBaseManager = new InfoBaseManager(MuseInfoBaseConfiguration.xmldbURL);

			importer = Importer.getInstance();
			importer.setInfoBaseManager(infoBaseManager);
			
			initPackageTypes();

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
			throw io;
		}catch(XMLDBException xmld){
			throw xmld;
		}
	}
	
  	private void initPackageTypes() throws IOException {
		//initializing package types from MappingsIndex.xml
		packageTypes.add("SAR");
		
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
			
			if(doc == null) return;
			
			Element searchRoot = doc.getDocumentElement();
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
				
				packageTypes.add(type.toUpperCase());
				
				index++;
				arIdx += 2;
			}
		}else{
		    System.out.println("Cannot find \"" + packagePropertiesFile + "\" file.");
			throw new IOException("Cannot find \"" + packagePropertiesFile + "\" file.");
		}
	}

	public String getPackageFile(RequestParameters request) throws MuseInfoBaseException {
		String packageName = request.getParameter("packageName");
		
		if(packageName == null){
			throw new MuseInfoBaseException("The package name is empty.");
		}
		
		String packageFileName= MuseInfoBaseUtil.doPackageFileName(packageName);
		
		return getFile(request, packageFileName);
	}
	
	public InfoBaseXmlResultSet getPackagesFileInfo(RequestParameters request, String spDirectory) throws MuseInfoBaseException {
		String[] packagesName = request.getParameterValues("packageName");
		
		if(packagesName.length == 0){
			throw new MuseInfoBaseException("The package name is empty.");
		}
		return getPackagesFileInfo(packagesName,spDirectory);
	}
	
	public String getFile(RequestParameters request, String fileName) throws MuseInfoBaseException ,MuseInfoBaseExceptions {
		
		String searchFilePath = MuseInfoBaseConfiguration.downloadDirectory + File.separator+fileName;
		Document doc = ICEXmlUtil.createXmlDocument();
		Element fileElement = null;
		String responseXMLString = null;
		if (isInsideDirectory(MuseInfoBaseConfiguration.downloadDirectory, searchFilePath) && FileUtil.fileExists(searchFilePath)){
			
			try {
				fileElement = FileUtil.encodeFile(doc, searchFilePath);
				doc.appendChild(fileElement);
	
				responseXMLString = ICEXmlUtil.nodeToString(fileElement);
	
			} catch (IOException e) {
				log(1, "downloadFile: I/O Error occured:" + e.getMessage());
				throw new MuseInfoBaseException("File " + fileName + " not found.");
			}
		}
		else {
			throw new MuseInfoBaseException("File " + fileName + " not found.");
		}
		return responseXMLString;

	}
	
	public String getSourcePackages(RequestParameters request, String userName,String partnerID,String customerID,String remoteAddr) throws MuseInfoBaseException, MuseInfoBaseExceptions {
		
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
			
			Element sourcePackageElement = ICEXmlUtil.createNode(doc, "SOURCE_PACKAGE", packageFileName);
			fileElement.appendChild(sourcePackageElement);
			boolean sarExists = true;
			boolean hasAccess = true;
			//check if partner or customer have the right to see the package
			if(!partnerID.equals("staff") && !partnerID.equals("partner")){
				try{
					String sarID = packageFileName;
					int lastPointIndex = sarID.lastIndexOf('.');
					if(lastPointIndex > 0) {
						sarID = sarID.substring(0,lastPointIndex);
					}
					
					if(!infoBaseManager.idExists("SAR",sarID)){
						log(2, "getSourcePackages: Source having the ID ["+sarID+"] not found in Source Factory. It may be a Source created at the partner side therefore the ["+packageFileName+"] file associated does not exist in this Source Factory and thus cannot be downloaded.");
						fileElement.appendChild(ICEXmlUtil.createNode(doc, "ERROR", "There is no Source having the ID ["+sarID+"] in the Source Factory that you are connecting to. It may be a Source created at the partner side therefore the ["+packageFileName+"] file associated does not exist in this Source Factory and thus cannot be downloaded."));
						sarExists = false;
					}
					
					if(!infoBaseManager.checkSourceAccessRights(sarID,partnerID,customerID)){
						log(2, "getSourcePackages: File ["+packageFileName+"] tried to be downloaded by partner ["+partnerID+"], " +
								(customerID!=null&&customerID.length()>0?"customer ["+customerID+"], ":"")+"but it does not have this right.");
						if (FileUtil.fileExists(packageFilePath)){
							fileElement.appendChild(ICEXmlUtil.createNode(doc, "ERROR", "You do not have access to download this Source Package ["+packageFileName+"]."));
						}
						hasAccess = false;
					}	
				}catch(IOException eio){
					log(1, "getSourcePackages: error downloading Source Package: "+packageFileName);
					throw new MuseInfoBaseException(eio.getMessage());
				}catch(XMLDBException exmldb){
					log(1, "getSourcePackages: error downloading Source Package: "+packageFileName);
					throw new MuseInfoBaseException(exmldb.getMessage());
				}
			}
			
			if (FileUtil.fileExists(packageFilePath)){
				
			    if(hasAccess){
			        try {
			            
			            File file = new File(packageFilePath);
			            sourcePackageElement.setAttribute("date", MuseInfoBaseUtil.getUTCTime(new Date(file.lastModified())) );
			            sourcePackageElement.setAttribute("length", ""+file.length());
						String encodedFileString = MuseInfoBaseUtil.encodeToBase64(packageFilePath);
						Element dataElement = doc.createElement("DATA");
						dataElement.appendChild(doc.createTextNode(encodedFileString));
						fileElement.appendChild(dataElement);
						addDownloadHistoryRecord(targetID, downloadMethod, userName, partnerID, customerID, remoteAddr);
					}catch (IOException e) {
						log(1, "downloadFile: I/O Error occured:" + e.getMessage());
						fileElement.appendChild(ICEXmlUtil.createNode(doc, "ERROR"," I/O Error occured  ["+packageFileName+"]:" + e.getMessage()));
					}
				}
			} else {
			    if(sarExists){
			        log(1, "getSourcePackages: File ["+packageFileName+"] not found. The Source ID exists in Source Factory, but its production status might be 9xx or 700.");
			        fileElement.appendChild(ICEXmlUtil.createNode(doc, "ERROR","File ["+packageFileName+"] not found. The Source ID exists in Source Factory, but its production status might be 9xx  or 700."));
			    }
			}
		}
		
		String responseXMLString = ICEXmlUtil.nodeToString(filesElement);
		return responseXMLString;
	}
	 
	public String getPackages(RequestParameters request, String userName,String partnerID,String customerID,String remoteAddr) throws MuseInfoBaseException, MuseInfoBaseExceptions {
		
		String[] targets = getParameters( request, "targetID");
		String downloadMethod = HistoryDHRSAR.SPI_DOWNLOAD;
		if(request.getParameter("downloadMethod") != null){
			downloadMethod = request.getParameter("downloadMethod");
		}
		
		if(targets == null || targets.length == 0){
			throw new MuseInfoBaseException("Targets list is empty.");
		}
		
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
						
					if(!infoBaseManager.checkPackageAccessRights(sarID,partnerID,customerID,type)){
						log(2, "getPackages: File ["+packageFileName+"] tried to be downloaded by partner ["+partnerID+"], " +
								(customerID!=null&&customerID.length()>0?"customer ["+customerID+"], ":"")+"but it does not have this right.");
						if (FileUtil.fileExists(packageFilePath)){
							fileElement.appendChild(ICEXmlUtil.createNode(doc, "ERROR", "You do not have access to download this package ["+packageFileName+"]."));
						}
						hasAccess = false;
					}	
				}catch(IOException eio){
					log(1, "getPackages: error downloading package: "+packageFileName);
					throw new MuseInfoBaseException(eio.getMessage());
				}catch(XMLDBException exmldb){
					log(1, "getPackages: error downloading package: "+packageFileName);
					throw new MuseInfoBaseException(exmldb.getMessage());
				}
			}
			
			if (FileUtil.fileExists(packageFilePath)){
			    if(hasAccess){
			        try {
			            
			            File file = new File(packageFilePath);
			            packageElement.setAttribute("date", MuseInfoBaseUtil.getUTCTime(new Date(file.lastModified())) );
			            packageElement.setAttribute("length", ""+file.length());
						String encodedFileString = MuseInfoBaseUtil.encodeToBase64(packageFilePath);
						Element dataElement = doc.createElement("DATA");
						dataElement.appendChild(doc.createTextNode(encodedFileString));
						fileElement.appendChild(dataElement);
						addDownloadHistoryRecord(targetID, downloadMethod, userName, partnerID, customerID, remoteAddr,type);
					}catch (IOException e) {
						log(1, "downloadFile: I/O Error occured:" + e.getMessage());
						fileElement.appendChild(ICEXmlUtil.createNode(doc, "ERROR"," I/O Error occured  ["+packageFileName+"]:" + e.getMessage()));
					}
				}
			} else {
				log(1, "getPackages: File ["+packageFileName+"] not found.");
				fileElement.appendChild(ICEXmlUtil.createNode(doc, "ERROR","File ["+packageFileName+"] not found."));
			}
		}
		
		String responseXMLString = ICEXmlUtil.nodeToString(filesElement);
		return responseXMLString;
	}

	
    public InputStream downloadSourcePackage(RequestParameters request, String partnerID, String customerID) throws MuseInfoBaseException {
		
		String packageFileName = getParameter(request,"sourcePackageName");
		if(packageFileName == null){
			throw new MuseInfoBaseException("Source package name is empty.");
		}
		
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			try{
				sm.checkPermission(new SourceDownloadPermission(packageFileName));
			}catch(SecurityException se){
				log(2,"No permission to download package "+packageFileName);
				throw new MuseInfoBaseException("No permission to download package "+packageFileName);
			}
		}
		
		if(!partnerID.equals("staff") && !partnerID.equals("partner")){
			try{
				String sarID = packageFileName;
				int lastPointIndex = sarID.lastIndexOf('.');
				if(lastPointIndex > 0) {
					sarID = sarID.substring(0,lastPointIndex);
				}
				
				if(!infoBaseManager.checkSourceAccessRights(sarID, partnerID, customerID)){
					log(2, "downloadSourcePackage: File "+packageFileName+" tried to be downloaded by partner "+partnerID+", " +
	            			"customer "+customerID+", but it does not have this right.");
					throw new MuseInfoBaseException("You do not have access to download this Source Package.");
				}	
			}catch(Exception e){
				log(1, "downloadSourcePackage: error downloading source package: "+packageFileName);
				throw new MuseInfoBaseException(e.getMessage());
			}
		}
		
		String packageFilePath = MuseInfoBaseConfiguration.downloadDirectory + File.separator+packageFileName;

		if(!isInsideDirectory(MuseInfoBaseConfiguration.downloadDirectory, packageFilePath)){
			log(1,"downloadSourcePackage: File "+packageFilePath+" not found.");
			throw new MuseInfoBaseException("File "+packageFileName+" not found.");
		}

		InputStream stream = null;
		try{
			stream = new BufferedInputStream(new FileInputStream(packageFilePath));
			log(4,"SP "+packageFileName+" was downloaded.");
			
		}catch(FileNotFoundException fnfe){
			log(1,"downloadSourcePackage: File "+packageFilePath+" not found.");
			throw new MuseInfoBaseException("File "+packageFileName+" not found.");
		}
		
		return stream;
	}
	
	
	private static boolean isInsideDirectory(String baseDirectory, String filePath) {
		try {
			String base = new File(baseDirectory + File.separator).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			String target = new File(filePath).getCanonicalPath();
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	public InputStream downloadMuseManual(RequestParameters request, String partnerID, String customerID) throws MuseInfoBaseException {
		
		String manualID = getParameter(request,"manualID");
		String museVersion = getParameter(request,"museVersion");
		
		if(manualID == null){
			throw new MuseInfoBaseException("The manual name is not specified.");
		}
		
	 	Document doc = null;
	 	try{
	 		doc = infoBaseManager.getManualInfo(manualID,partnerID,museVersion);
 	 	}catch(XMLDBException xmldbe){
 	 		log(1,"[downloadMuseManual] XMLDBException: "+xmldbe.getMessage());
			throw new MuseInfoBaseException("Obtain manual information error:"+xmldbe.getMessage());
		}
	 	
	 	log(8,"[downloadMuseManual] Manual Info: "+ICEXmlUtil.documentToString(doc));
	 	
	 	Element manualElement = doc.getDocumentElement();
	 	
	 	if(manualElement == null){
	 		throw new MuseInfoBaseException("The manual \""+manualID+"\" not found.");
	 	}
	 	
	 	boolean available = Boolean.parseBoolean(manualElement.getAttribute("available"));
	 	
	 	if(!available){
	 		throw new MuseInfoBaseException("You do not have access to download \""+manualID+"\" manual.");
	 	}
	 	
	 	String version = manualElement.getAttribute("version");
	 	String manualDirectory = ICEXmlUtil.getChildValue(manualElement,"path");
	 	
	 	String manualFilePath = MuseInfoBaseConfiguration.museManualsDirectory + File.separator+
	 											(version != null && !version.trim().equals("")?MuseInfoBaseUtil.getVersionDirectory(version)+File.separator:"")+
	 											(manualDirectory != null && !manualDirectory.trim().equals("")?manualDirectory+File.separator:"")+ 
	 											manualID;

		InputStream stream = null;
		try{
			stream = new BufferedInputStream(new FileInputStream(manualFilePath));
			log(8,"Manual "+manualFilePath+" was downloaded by "+partnerID);
			
		}catch(SecurityException se){
			log(1,"[downloadMuseManual]: SecurityException: "+se.getMessage());
			throw new MuseInfoBaseException("You do not have access to \""+manualID+"\" manual.");
		}catch(FileNotFoundException fnfe){
			log(1,"[downloadMuseManual]: File "+manualFilePath+" not found.");
			throw new MuseInfoBaseException("Manual \""+manualID+"\" not found.");
		} 

		return stream;
	}
	
}
