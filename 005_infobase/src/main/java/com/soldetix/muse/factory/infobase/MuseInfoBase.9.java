package com.soldetix.muse.factory.infobase;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.factory.infobase.core.partner.exporter.PartnerSpRecordsExportSession;
import com.soldetix.muse.factory.infobase.core.partner.exporter.PartnerSpRecordsExporter;
import com.soldetix.muse.factory.infobase.core.partner.importer.PartnerSpRecordsImportSession;
import com.soldetix.muse.factory.infobase.core.partner.importer.PartnerSpRecordsImporter;
import com.soldetix.muse.factory.infobase.response.InfoBaseXmlResponse;
import com.soldetix.muse.factory.infobase.security.PartnerSPDBExportPermission;
import com.soldetix.muse.factory.infobase.util.FileUtil;
import com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil;
import com.soldetix.muse.factory.infobase.util.data.DocumentIdValidator;
import com.soldetix.muse.factory.infobase.util.data.InfoBaseXmlResult;
import com.soldetix.muse.factory.infobase.util.data.InfoBaseXmlResultSet;
import com.soldetix.muse.xmldb.ibms.InfoBaseManager;

import freemarker.template.SimpleHash;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmldb.api.base.XMLDBException;

public class MuseInfoBase implements DocumentIdValidator {

  private static ICELog log = null;
  private InfoBaseManager infoBaseManager = null;

  // Cache used for partner-related record export/import actions
  private static Map<String, PartnerSpRecordsExportSession> exportSessions = new HashMap<String, PartnerSpRecordsExportSession>();

  // Cache used for partner-related record export/import actions
  private static List<PartnerSpRecordsImportSession> importSessions = new ArrayList<PartnerSpRecordsImportSession>();

  public void setUpdatedData(RequestParameters request) throws MuseInfoBaseException {

    // Any count that is missing from the request is sent as "0", so the manager always gets three
    // non-null strings.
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
      log(1, "[setUpdatedData] "+ex.getMessage());
      throw new MuseInfoBaseException(ex.getMessage());
    } catch (IOException e) {
        log(1, "[setUpdatedData] "+e.getMessage());
        throw new MuseInfoBaseException(e.getMessage());
    }
  }

  public InfoBaseManager getInfoBaseManager(){
    return infoBaseManager;
  }

  public boolean idExists(String docType, String id){
    return infoBaseManager.idExists(docType, id);
  }

  public static void main(String [] args) {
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
    // A null source ID is logged and skipped without throwing. Logging is the only feedback the
    // caller gets, here and in the catch below.
    if(sourceID == null){
      log(1, "Cannot add download history record for SP: "+sourceID+". Error: empty sarID");
      return;
    }
    try{
      String pirID = null;
      String pcrID = null;

      String user = userName;
      pirID = user;
      // A user name containing a dot is taken to be a partner's customer: the partner ID becomes
      // pirID and the pcrID is "partner.customer", e.g. partner "p1" and customer "c9" give
      // "p1.c9". Otherwise the user name itself is pirID and pcrID stays null.
      int pointIndex = user.indexOf('.');
      if(pointIndex != -1){
        pirID = partnerID;
        pcrID = pirID +"." +customerID;
      }
      String ip = remoteAddr;
      getInfoBaseManager().addDownloadHistoryRecord(sourceID, type, pirID, pcrID, ip);
      log(4, "User " +user +" is downloading a SP.");
    }catch(Throwable t){
      log(1, "Cannot add download history record for SP: "+sourceID+". Error: "+t.getMessage());
    }
  }

  public void addDownloadHistoryRecord(String sourceID, String type, String userName,
  String partnerID, String customerID, String remoteAddr, String packagesType){
  if(sourceID == null){
    log(1, "Cannot add download history record for SP: "+sourceID+". Error: empty sarID");
    return;
  }
  // A null packages type falls back to "Search" before the record is written.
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
    log(4, "User " +user +" is downloading a SP.");
  }catch(Throwable t){
    log(1, "Cannot add download history record for SP: "+sourceID+". Error: "+t.getMessage());
  }
}

  public String query(String functionName) throws MuseInfoBaseException {
    try{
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
      NodeList nodes = collection.getDocumentElement().getElementsByTagName("ID");
      int lengthList = nodes.getLength();
      String thrID = null;
      for (int i = 0; i < lengthList; i++) {
        Node node = nodes.item(i);
        // Assumes every ID element has a text child; an empty ID element throws, and the whole
        // call fails as a MuseInfoBaseException.
        thrID = node.getFirstChild().getNodeValue();
        result.addField("ID", thrID);
      }
    }
    catch (Exception ex) {
      log(1, ex.getMessage());
      throw new MuseInfoBaseException(ex.getMessage());
    }

    return result;
  }

  public InfoBaseXmlResult removeExtraTestEntriesFromTestHistoryRecord(String thrID, int maximumAllowedEntries, int deleteBatchSize) throws MuseInfoBaseException {

    InfoBaseXmlResult result = new InfoBaseXmlResult();
    try {
      Document queryResult = infoBaseManager.removeExtraTestEntriesFromTestHistoryRecord(thrID,maximumAllowedEntries,deleteBatchSize);
      Element rootElement = queryResult.getDocumentElement();
      // Both counts are parsed as integers and then written back as strings, so a missing or
      // non-numeric value fails the call instead of passing through.
      int totalTHRs = Integer.parseInt(ICEXmlUtil.goToSection("RESULT/TOTAL_THRS", rootElement).getFirstChild().getNodeValue());
      int toRemoveTHRs = Integer.parseInt(ICEXmlUtil.goToSection("RESULT/TO_REMOVE_THRS", rootElement).getFirstChild().getNodeValue());
      result.addField("TOTAL_THRS",totalTHRs+"");
      result.addField("TO_REMOVE_THRS",toRemoveTHRs+"");
    }
    catch (Exception ex) {
      log(1, ex.getMessage());
      throw new MuseInfoBaseException(ex.getMessage());
    }

    return result;
  }

  public void storeFileIntoDatabase(RequestParameters request, InputStream input) throws MuseInfoBaseException {

    String resourceID = request.getParameter("fileName");
    String collection = request.getParameter("collection");

    try{

      // The input is parsed as XML before storing, so content that is not well-formed is refused
      // and stored text is always re-serialized by the parser.
      Document doc = ICEXmlUtil.createXmlDocument(input, false);
      String docContent = ICEXmlUtil.documentToString(doc);
      infoBaseManager.storeXMLResourceIntoDatabase(collection, resourceID, docContent);

    }catch(Exception e){
      log(8, "Error in storeFileIntoDatabase: "+e.getMessage());
      throw new MuseInfoBaseException(e.getMessage());
    }
  }

  public String extractFileFromDatabase(RequestParameters request) throws MuseInfoBaseException{

    String resourceID = request.getParameter("fileName");
    String collection = request.getParameter("collection");

    try{
      return infoBaseManager.getXMLResourceFromDatabase(collection, resourceID);
    }catch(Exception e){
      log(8, "Error in extractFileFromDatabase: "+e.getMessage());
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
    Document doc = ICEXmlUtil.createXmlDocument(resultString, false);
    return new InfoBaseXmlResultSet(doc);
  }

  public InfoBaseXmlResultSet getUpdatedSources()
    throws MuseInfoBaseException {
    Document collection = null;
    InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
    try {
      collection = infoBaseManager.getUpdatedSources();
     InfoBaseXmlResult ibXmlResult = new InfoBaseXmlResult(collection);
     xmlResultSet.appendResult(ibXmlResult);

    }
    catch (Exception ex) {
      log(1, ex.getMessage());
      throw new MuseInfoBaseException(ex.getMessage());
    }
    return xmlResultSet;
  }

  public InfoBaseXmlResponse exportPartnerSpRelatedRecords(String partnerID, String lastExportReportPath) throws MuseInfoBaseException{
    
	//check permission
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      try {
        sm.checkPermission(new PartnerSPDBExportPermission());
      }
      catch (SecurityException ex) {
        log(1, "No permission to export partner SP-related records.");
        throw new MuseInfoBaseException("No permission to export partner SP-related records.");
      }
    }
    
    Date updatedAfter = null;
    Document lastOwnedRecsDoc = null;
        
    // A null or empty report path means a full export: updatedAfter and lastOwnedRecsDoc stay null
    // and are passed as such to the exporter.
    if((lastExportReportPath != null) && !lastExportReportPath.equals("")) {
      
      // Configuration variables inside the path are resolved before the file is checked, so the
      // error message shows the unresolved path the caller sent.
      File lastExportReportFile = new File(ICEConfiguration.resolveVariables(lastExportReportPath));
      
      if (!lastExportReportFile.exists()) {
        throw new MuseInfoBaseException("Last report file provided: ["+ lastExportReportPath +"] not found.");
      }
      
      Document lastExportDoc = null;
      
      try {
        lastExportDoc = ICEXmlUtil.createXmlDocument(lastExportReportFile, false);
      }
      catch(IOException ex){
        log(1, "I/O Exception when reading last export report: "+ex.getMessage());
        throw new MuseInfoBaseException("I/O Exception when reading last export report: "+ex.getMessage());
      }
      catch(SAXException ex){
        // A SAXException often wraps the real cause; its message is used when present because it
        // is usually more specific than the wrapper's.
        log(1, "Unable to parse last export report: "+ (ex.getException() != null ? ex.getException().getMessage() : ex.getMessage()));
        throw new MuseInfoBaseException("Unable to parse last export report: "+ (ex.getException() != null ? ex.getException().getMessage() : ex.getMessage()));
      }
            
      Element updatedElement = ICEXmlUtil.getElementByTagName(lastExportDoc, "EXPORT_DATE", 0);
      
      if (updatedElement == null) {
        log(1, "Last report file provided: ["+ lastExportReportPath +"] is not a valid report.");
        throw new MuseInfoBaseException("Last report file provided: ["+ lastExportReportPath +"] is not a valid report.");
      }

      String updatedAfterString = ICEXmlUtil.getNodeValue(updatedElement);
      
      // An EXPORT_DATE element that is present but empty is accepted and leaves updatedAfter null,
      // so records are not filtered by date; only a missing element is rejected.
      if ((updatedAfterString != null) && !updatedAfterString.equals("")) {
        try {
          // The report stores the date as UTC text; it is turned into a local Date so it matches
          // the date written by getUTCTime in the error messages and the exporter's filter.
          updatedAfter = MuseInfoBaseUtil.UTC2LocalTimeZone(updatedAfterString);
        }
        catch (ParseException e) {
          log(1, "Invalid date format in last report file: ["+ updatedAfterString +"].");
          throw new MuseInfoBaseException("Invalid date format in last report file: ["+ updatedAfterString +"].");
        }
      }
      
      Element ownedElement = ICEXmlUtil.getElementByTagName(lastExportDoc, "PARTNER_SP_RECORD_IDS", 0);
      
      if (ownedElement == null) {
        log(1, "Last report file provided: ["+ lastExportReportPath +"] is not a valid report.");
        throw new MuseInfoBaseException("Last report file provided: ["+ lastExportReportPath +"] is not a valid report.");
      }         
      
      // The owned-IDs element is copied deeply into a new document of its own, so the exporter
      // gets only the PARTNER_SP_RECORD_IDS subtree and not the whole report.
      lastOwnedRecsDoc = ICEXmlUtil.createXmlDocument();
      lastOwnedRecsDoc.appendChild(lastOwnedRecsDoc.importNode(ownedElement, true));
    }
    
    
    
    PartnerSpRecordsExportSession crtSession = new PartnerSpRecordsExportSession(partnerID, updatedAfter);
    PartnerSpRecordsExportSession existingSession = null;
    
    // Only one export per partner may run at a time. Check and put are two separate steps on a
    // plain HashMap with no lock, so this guard holds only when calls are not concurrent.
    if((existingSession = exportSessions.get(partnerID)) != null) {
      log(1, "An export for partner ["+ partnerID +"] was already started at: " + MuseInfoBaseUtil.getUTCTime(existingSession.getStartDate()));
      throw new MuseInfoBaseException("An export for partner ["+ partnerID +"] was already started at: " + MuseInfoBaseUtil.getUTCTime(existingSession.getStartDate()));
    }
    
    // Registers the session before any file or database work, so a second request for the same
    // partner sees it while doExport is running.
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
      log(1, "An error occured when executing exportPartnerSpRelatedRecords: " + ex.getMessage());
      throw new MuseInfoBaseException("An error occured when executing exportPartnerSpRelatedRecords: " + ex.getMessage());
    }
    finally {
      // Runs on success and on failure, so a failed export never leaves the partner locked;
      // without it every later export for this partner would be refused as already started.
      exportSessions.remove(partnerID);
    }
  }
  
  
  public InfoBaseXmlResponse importPartnerSpRelatedRecords(String dbPath, String requestIP) throws MuseInfoBaseException{
    
    // Allows only one import at a time across all callers, whatever the source path or requesting
    // IP. The list never holds more than one session when calls are serialized, so index 0 is the
    // running one.
    if (!importSessions.isEmpty()) {
      
      PartnerSpRecordsImportSession existingSession = importSessions.get(0);
      log(1, "An import was already started at: " + MuseInfoBaseUtil.getUTCTime(existingSession.getStartDate()));
      throw new MuseInfoBaseException("An import was already started at: " + MuseInfoBaseUtil.getUTCTime(existingSession.getStartDate()));
    }
    
    PartnerSpRecordsImportSession crtSession = new PartnerSpRecordsImportSession();
    importSessions.add(crtSession);
    
    File tmpDir = new File(MuseInfoBaseConfiguration.tempDirectory);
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
      log(1, "An error occured when executing importPartnerSpRelatedRecords: " + ex.getMessage());
      throw new MuseInfoBaseException("An error occured when executing importPartnerSpRelatedRecords: " + ex.getMessage());
    }
    finally {
      // Removes this exact session object rather than clearing the list, and runs on both success
      // and failure so a failed import does not block later ones.
      importSessions.remove(crtSession);    
    }
  }
  
  
  public InfoBaseXmlResponse getPartnerUpdatedSpIDs(String partnerID, Date updatedAfter) throws MuseInfoBaseException {

    String updatedAfterString = "";
    if(updatedAfter != null){
      updatedAfterString = MuseInfoBaseUtil.getUTCTime(updatedAfter);
    }
    
    try {

      Document spIdsDoc = infoBaseManager.getPartnerUpdatedSpIDs(partnerID, updatedAfterString);
      // Only the PACKAGES element is returned; a null updatedAfter is sent as an empty string,
      // meaning no date filter.
      Element spIDsDocRoot = ICEXmlUtil.getElementByTagName(spIdsDoc, "PACKAGES", 0);
      InfoBaseXmlResponse xmlResponse = new InfoBaseXmlResponse(); 
      xmlResponse.setResponseMessage(ICEXmlUtil.nodeToString(spIDsDocRoot));
      return xmlResponse;
    }
    catch (Exception ex) {
      log(1, "An error occured when executing getPartnerUpdatedSpIDs: " + ex.getMessage());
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
        // Error texts are collected first and the nodes removed in a second loop, because
        // getElementsByTagName returns a live list: removing nodes while indexing it would shift
        // the items and skip every other error.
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
        // A response with no UPDATES element still returns; the message stays unset and only the
        // errors are reported.
        if (updatesElement != null) {
          xmlResponse.setResponseMessage(ICEXmlUtil.nodeToString(updatesElement));
        }        
        xmlResponse.setErrors(errors);
        return xmlResponse;
      }
      catch (Exception ex) {
        log(1, ex.getMessage());
        throw new MuseInfoBaseException(ex.getMessage());
      } 
  }
  
 
  public InfoBaseXmlResultSet getSourcesListByStatus(RequestParameters request) throws MuseInfoBaseException {
    String[] statuses = getParameters(request, "status");
    String afterDate = request.getParameter("afterDate");

    try {
      // A missing afterDate is sent as an empty string rather than null.
      if (afterDate == null) {
        afterDate = "";
      }
      Document statusFilteredSPsDoc = infoBaseManager.getSourcesListByStatus(statuses, afterDate);
      return new InfoBaseXmlResultSet(statusFilteredSPsDoc);
    }
    catch (Exception ex) {
      log(1, "An error occured when executing getStatusFilteredSourcePackagesList: " + ex.getMessage());
      throw new MuseInfoBaseException("An error occured when executing getStatusFilteredSourcePackagesList: " + ex.getMessage());
    }
  }
  
  
  public InfoBaseXmlResultSet getConflictualRecords() throws MuseInfoBaseException {
    
    try {
      Document recordIDsDoc = infoBaseManager.getConflictualRecords();      
      return new InfoBaseXmlResultSet(recordIDsDoc);
    }
    catch (Exception ex) {
      
      log(1, "Unable to construct the list of conflict records: " + ex.getMessage());
      // The cause is logged but not passed to the caller, so the exception message stays generic.
      throw new MuseInfoBaseException("Unable to construct the list of conflict records.");
    } 
  }
  
  
  public InfoBaseXmlResponse moveConflictualOrphanRecords(RequestParameters request) throws MuseInfoBaseException {
    
    String recordTypesString = getParameter(request, "recordTypes");
    
    // Both a missing and an empty recordTypes value are refused before the database is touched.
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
      log(1, "Unable to move conflict orphan records: " + ex.getMessage());
      throw new MuseInfoBaseException("Unable to move conflict orphan records.");
    }
  }
  
  
  public InfoBaseXmlResponse moveConflictualSourcePackage(RequestParameters request) throws MuseInfoBaseException {
    
    String packageFileName = getParameter(request, "sourcePackageName");
    
    // Only null is refused here; an empty name is caught by isPlainFileName.
    if (packageFileName == null) {
      throw new MuseInfoBaseException("Source package name is empty.");
    }    
    
    // Rejects names that would resolve outside the conflicts or download folder, such as "../x" or
    // "a/b", before they are joined to those folder paths.
    if (!isPlainFileName(packageFileName)) {
      throw new MuseInfoBaseException("Invalid source package name ["+ packageFileName +"].");
    }
    
    File sourceFile = new File(MuseInfoBaseConfiguration.downloadConflictsDirectory, packageFileName);
    File destFile = new File(MuseInfoBaseConfiguration.downloadDirectory, packageFileName);    
    File destDir = new File(MuseInfoBaseConfiguration.downloadDirectory);
    
    try {
      // An existing file of the same name is renamed, not overwritten. For "abc.sp" at time
      // 1700000000000 the backup is "abc.1700000000000.bak". Every ".sp" in the name is removed,
      // not only the extension.
      if (destFile.exists()) {
        log(8, "Found conflicting .sp file: " + destFile);
        File backupFile = new File(destDir, destFile.getName().replace(".sp", "") + "." + System.currentTimeMillis() + ".bak");      
        // The boolean result of renameTo is ignored, so if the rename fails the move below still
        // runs against an existing destination file.
        destFile.renameTo(backupFile);
        log(8, "Created back-up for conflicting .sp file: " + backupFile);
      }      
      
      FileUtil.moveFile(sourceFile, destDir);
      log(8, "Moved former conflicting .sp file: " + sourceFile + " as " + destFile);
    }
    catch (Exception ex) {
      throw new MuseInfoBaseException("Unable to move conflicting Source Package ["+ packageFileName +"]: " + ex.getMessage());
    }
    
    return new InfoBaseXmlResponse();
  }  

  private static boolean isPlainFileName(String name) {
    if (name.isEmpty() || name.equals(".") || name.equals("..")) {
      return false;
    }
    // Both separators are refused on every platform, and so is NUL, which some file APIs treat as
    // the end of the string.
    if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) {
      return false;
    }
    // Last check: a plain name must equal its own last path segment. Any leftover path syntax the
    // earlier tests did not catch makes getName differ and the name is refused.
    return new File(name).getName().equals(name);
  }



}
