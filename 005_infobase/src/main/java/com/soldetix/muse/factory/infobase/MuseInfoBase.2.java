package com.soldetix.muse.factory.infobase;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.net.ICEURLReaderFTPConnection;
import com.soldetix.muse.factory.infobase.response.InfoBaseXmlResponse;
import com.soldetix.muse.factory.infobase.security.SourceDownloadPermission;
import com.soldetix.muse.factory.infobase.security.ViewPermission;
import com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil;
import com.soldetix.muse.factory.infobase.util.XmlUtil;
import com.soldetix.muse.factory.infobase.util.data.DocumentIdValidator;
import com.soldetix.muse.factory.infobase.util.data.InfoBaseXmlResultSet;
import com.soldetix.muse.factory.infobase.views.MuseInfoBaseViewXML;
import com.soldetix.muse.factory.infobase.views.UserViewsManager;
import com.soldetix.muse.xmldb.ibms.InfoBaseManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmldb.api.base.XMLDBException;

public class MuseInfoBase implements DocumentIdValidator {

	/**
			 * log manager
			 */
	private static ICELog log = null;

	/**
	 * xml database manager
	 */
	private InfoBaseManager infoBaseManager = null;

	/**
	 * FTP server names, selected by the server index parameter
	 */
	private static String[] serverNames = new String[0];

	public static class TypeTHR {
		public static String MUSE_ADMIN_WEB_INTERFACE = "100";
		public static String MUSE_ADMIN_CLIENT = "200";
		public static String SOURCE_CHECKER = "300";
		public static String REPACKER_RESET = "400";
		public static String REPACKER_SOURCE_WORKS_BY_DEFAULT = "450";
	}

	/**
	 * method for getting from the local disk a requested package file
	 */
	public InputStream downloadPackageFile(RequestParameters request) throws MuseInfoBaseException {
		String packageName = getParameter(request, "packageName");
		if (packageName == null) {
			throw new MuseInfoBaseException("The package file name is empty.");
		}
		String packageFileName = MuseInfoBaseUtil.doPackageFileName(packageName);
		String packageFilePath = MuseInfoBaseConfiguration.downloadDirectory + File.separator + packageFileName;
		File baseDir = new File(MuseInfoBaseConfiguration.downloadDirectory + File.separator);
		if (!isInsideDirectory(baseDir, new File(packageFilePath))) {
			log(1, "downloadPackageFile: File " + packageFilePath + " not found.");
			throw new MuseInfoBaseException("File " + packageFileName + " not found.");
		}
		InputStream stream = null;
		try {
			stream = new BufferedInputStream(new FileInputStream(packageFilePath));
			log(4, "SP " + packageFileName + " was downloaded.");
			return stream;
		} catch (FileNotFoundException e) {
			log(1, "downloadPackageFile: File " + packageFilePath + " not found.");
			throw new MuseInfoBaseException("File " + packageFileName + " not found.");
		}
	}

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

	public ICEURLReaderFTPConnection downloadMusePackage(RequestParameters request, String user, String server, String fullpath) throws MuseInfoBaseException {
		String ftpUser = "";
		String ftpPassword = "";
		String ftpServer = "";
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

		String packageFilePath =  "/" + fullpath;
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			try {
				sm.checkPermission(new SourceDownloadPermission(packageFilePath));
			} catch (SecurityException e) {
				log(2, "No permission to download " + packageFilePath);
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
			return connection;
		} catch (FileNotFoundException e) {
			log(1, "downloadPackageFile: File " + packageFilePath + " not found.");
			throw new MuseInfoBaseException("File [" + packageFilePath + "] not found.");
		} catch (MalformedURLException e) {
			log(1, packageFilePath + " is not a valid URL.");
			throw new MuseInfoBaseException(packageFilePath + " is not a valid URL.");
		} catch (IOException e) {
			log(1, "I/O Exception: Cannot read from " + packageFilePath + ": " + e.getMessage());
			throw new MuseInfoBaseException("I/O Exception: Cannot read from " + packageFilePath + ": " + e.getMessage());
		}
	}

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
        log(2, "No permission to download " + packageFilePath);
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
					long size = connection.getFileSize("/" + fullPath + "/" + files[i]);
					fileSizes.put(files[i], Long.valueOf(size));
				}
			}
			try {
				connection.disconnect();
			} catch (Exception ee) {
				//ignore
			}
			return fileSizes;
		} catch (FileNotFoundException e) {
			log(1, "downloadPackageFile: File " + packageFilePath + " not found.");
			throw new MuseInfoBaseException("File [" + packageFilePath + "] not found.");
		} catch (MalformedURLException e) {
			log(1, packageFilePath + " is not a valid URL.");
			throw new MuseInfoBaseException(packageFilePath + " is not a valid URL.");
		} catch (IOException e) {
			log(1, "I/O Exception: Cannot read from " + packageFilePath + ": " + e.getMessage());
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
				recordIDs[i] = MuseInfoBaseUtil.doID(targetsID[i]);
			}
			try {
				doc = infoBaseManager.getSourcePackageUpdatesInfo(recordIDs);
			} catch (XMLDBException e) {
				log(1, "Get updates failed: " + e.getMessage());
				throw new MuseInfoBaseException("Get updates failed: " + e.getMessage());
			} catch (IOException e) {}
			InfoBaseXmlResultSet resultSet = new InfoBaseXmlResultSet(doc);
			return resultSet;
		} else {
			throw new MuseInfoBaseException("Targets list is empty.");
		}
	}

	/**
	 * method for getting from xmldb the test definition information for a targetID and applicationID
	 */
	public InfoBaseXmlResultSet getTestDefinition(RequestParameters request) throws MuseInfoBaseException, MuseInfoBaseExceptions {
		String targetID = getParameter(request, "targetID");
		if (targetID == null) throw new MuseInfoBaseException("Target is missing.");
		String applicationID = getParameter(request, "applicationID");
		if (applicationID == null) throw new MuseInfoBaseException("Application is missing.");
		try {
			Document xmlDoc = infoBaseManager.getTestDefinitionRecord(targetID, applicationID);
			InfoBaseXmlResultSet infoBaseResultSet = new InfoBaseXmlResultSet(xmlDoc);
			return infoBaseResultSet;
		} catch (IOException e) {
		} catch (XMLDBException e) {
			log(1, e.getMessage());
			String errorMessage = e.getMessage();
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
		try {
			infoBaseManager.setTestDefinitionRecord(targetID, applicationID, query);
		} catch (IOException e) {
		} catch (SAXException e) {
		} catch (XMLDBException e) {
			log(1, e.getMessage());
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
			InfoBaseXmlResultSet infoBaseResultSet = new InfoBaseXmlResultSet(xmlDoc);
			return infoBaseResultSet;
		} catch (IOException e) {
		} catch (XMLDBException e) {
			log(1, e.getMessage());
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
		description = description != null ? XmlUtil.escape(XmlUtil.unescape(description)) : null;
		String hits = getParameter(request, "hits");
		hits = hits != null ? XmlUtil.escape(XmlUtil.unescape(hits)) : null;
		String retrieved = getParameter(request, "retrieved");
		retrieved = retrieved != null ? XmlUtil.escape(XmlUtil.unescape(retrieved)) : null;
		String type = getParameter(request, "type");
		type = type != null ? XmlUtil.escape(XmlUtil.unescape(type)) : TypeTHR.MUSE_ADMIN_WEB_INTERFACE;
		String statusString = getParameter(request, "status");
		if (statusString == null) throw new MuseInfoBaseException("Status is missing.");
		int status = -1;
		try {
			status = Integer.parseInt(statusString);
			if(status < 0 || status > 1) {
				throw new MuseInfoBaseException("Invalid status value.");
			}
		} catch (NumberFormatException e) {
			throw new MuseInfoBaseException("Invalid status value.");
		}
		String packagesType = getParameter(request, "packageType");
		if (packagesType == null) packagesType = "Search";

		String date = getParameter(request, "date");
		if (date == null) date = MuseInfoBaseUtil.getUTCTime(new Date());

		try {
			infoBaseManager.setTestHistoryRecord(targetID, applicationID, status == 1, query,
					hits, retrieved, type, description, date, packagesType);
		} catch (IOException e) {
			log(1, e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		} catch (SAXException ex) {
			log(1, ex.getMessage());
			throw new MuseInfoBaseException(ex.getMessage());
		} catch (XMLDBException e) {
			log(1, e.getMessage());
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
		return executeView(museInfoBaseView, request, scriptParameters, errors, true);
	}

	/**
	 * execute a view from a instance of MuseInfoBaseViewXML, without extracting errors
	 */
	private InfoBaseXmlResultSet executeView(MuseInfoBaseViewXML museInfoBaseView, RequestParameters request, Map scriptParameters) throws MuseInfoBaseException {
		return executeView(museInfoBaseView, request, scriptParameters, null, false);
	}


	private InfoBaseXmlResultSet executeView(MuseInfoBaseViewXML museInfoBaseView, RequestParameters request, Map scriptParameters, Vector errors, boolean extractErrors) throws MuseInfoBaseException {

		try {
			museInfoBaseView.setIdValidator(this);
			String xquery = museInfoBaseView.processQuery(request, scriptParameters);
			log(8, "Execute XQUERY [displayView] :" + xquery + "\n");

			String collection = "/db/infobase";
			boolean synchronize = (museInfoBaseView.getType().compareTo("update") == 0) || (museInfoBaseView.getType().equals("insert")
							|| museInfoBaseView.getType().equals("delete"));

			String result = infoBaseManager.query(collection, xquery, 100, 1, synchronize);

			log(8, "View Response:" + result + "\n");
			Document docResponse = ICEXmlUtil.createXmlDocument(result, false);

			// move the ERROR elements of the response into the errors list
			if (extractErrors && (museInfoBaseView.getType().equals("edit")
							|| museInfoBaseView.getType().equals("update")
							|| museInfoBaseView.getType().equals("delete")
							|| museInfoBaseView.getType().equals("editnew")
							|| museInfoBaseView.getType().equals("insert"))) {

				Element rootElement = docResponse.getDocumentElement();
				NodeList errorsNodeList = rootElement.getElementsByTagName("ERROR");
				if (errors == null) {
					errors = new Vector();
				}
				for (int k = 0, length = errorsNodeList.getLength(); k < length; k++) {
					Node node = errorsNodeList.item(k);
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
			log(1, "Execute view error: " + e.getMessage() + " : " + MuseInfoBaseUtil.exceptionToString(e));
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
				sm.checkPermission(new ViewPermission(UserViewsManager.getDisplayPermissionName(type)));
			} catch (SecurityException e) {
				log(2, "No permission:" + UserViewsManager.getDisplayPermissionName(type) + " on view " + museInfoBaseView.getId());
				throw new MuseInfoBaseException("No permission to use '" + UserViewsManager.getDisplayPermissionName(type) + "' views");
			}
		}

		InfoBaseXmlResponse response = null;

		try {
			Vector errors = new Vector();
			InfoBaseXmlResultSet infoBaseResultSet = executeView(museInfoBaseView, request, scriptParameters, errors);
			Document xmldoc = infoBaseResultSet.getXmlDocument();

			museInfoBaseView.processPossiblesValues(xmldoc);
			museInfoBaseView.processMetaDataInputPossiblesValues(xmldoc);

			Element parametersElement = museInfoBaseView.getParameters(xmldoc);
			Element metaDataElement = museInfoBaseView.getMetaData(xmldoc, viewsManager);
			Element viewInfoElement = museInfoBaseView.getViewInfo(xmldoc);
			xmldoc.getDocumentElement().appendChild(viewInfoElement);
			xmldoc.getDocumentElement().appendChild(parametersElement);
			xmldoc.getDocumentElement().appendChild(metaDataElement);
			response = new InfoBaseXmlResponse((errors.size() == 0) ? 0 : 2,
							ICEXmlUtil.nodeToString(xmldoc.getDocumentElement()), errors);
			return response;
		} catch (Exception e) {
			throw new MuseInfoBaseException(e.getMessage());
		}
	}
}
