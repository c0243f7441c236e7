package com.soldetix.muse.factory.infobase.core.partner.exporter;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.factory.infobase.MuseInfoBaseException;
import com.soldetix.muse.factory.infobase.core.partner.InfoBaseSpRecordInfo;
import com.soldetix.muse.factory.infobase.util.FileUtil;
import com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil;
import com.soldetix.muse.xmldb.XmlDBClient;
import com.soldetix.muse.xmldb.XmlDBManager;
import com.soldetix.muse.xmldb.ibms.InfoBaseManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmldb.api.base.XMLDBException;

/**
 * The PartnerSpRecordsExporter is responsible for exporting the SP
 * records related to a partner in the infobase.
 *
 * The records exported are:
 *  - the SP records owned by the partner (only the updated or newly owned ones for an incremental export).
 *  - the LIR documents if updated.
 *  - the partner document, the index of owned record IDs and the SF properties document.
 *
 */
public class PartnerSpRecordsExporter {

    // Collections used
    private static final String INFOBASE_COLLECTION_PATH = "/db/infobase" ;
    /**
     * exportDocument splits these paths at the last slash, so each must have a parent collection.
     */
    private static final String SP_COLLECTION_PATH = "/db/infobase/SP" ;
    private static final String LIR_COLLECTION_PATH = "/db/infobase/SP/LIR" ;
    private static final String INFOBASE_LISTS_PATH = "/db/infobase/lists" ;
    private static final String CUSTOMER_COLLECTION_PATH = "/db/infobase/CUSTOMER";
    private static final String PIR_COLLECTION_PATH = "/db/infobase/CUSTOMER/PIR";

    // The XML file that represents the index of record IDs owned by the partner
    private static final String IDS_INDEX_NAME = "partner_sp_record_ids.xml";

    // Resource files in the db
    private static final String SF_PROPERTIES_NAME = "XF_.SF_PROPERTIES.xml";


    private InfoBaseManager infoBaseManager;

    private ICELog log;

    private File exportsDirectory;

    private int successfullExports;


    /**
     * Constructor for the PartnerSpRecordsExporter
     *
     * @param ibManager The infobase manager used to access the database
     * @param iceLog The log to which the exporter logs its operations
     * @param expDir The directory where the export files are stored
     */
    public PartnerSpRecordsExporter(InfoBaseManager ibManager,
                                    ICELog iceLog,
                                    File expDir){
        this.infoBaseManager = ibManager;
        this.log = iceLog;
        this.exportsDirectory = expDir;
    }


    /**
     * Generates the export url for the partner records.
     *
     * The resulted url will have the following format:
     * <pre>
     * <code>
     *  file:exportFileName
     * </code>
     * </pre>
     *
     * @param exportDirPath The path of the directory where the partner records will
     * be exported.
     *
     * @return the export url.
     */
    private static String generateXMLDBExportURL(String exportDirPath) {
        String tempPath;

        tempPath = null;
        tempPath = ICEConfiguration.resolveVariables( exportDirPath);
        tempPath = "file:" + tempPath;

        return tempPath;
    }


    /**
     * Creates the export xClient and the collections
     * /db/infobase, The /db/infobase/SP and /db/infobase/CUSTOMER to store
     * export files
     *
     * @param xmldbURL The xClient url.
     *
     * @return The xClient reference.
     */
    private static XmlDBClient createExportXClient(String xmldbURL)
            throws IOException, XMLDBException {

        XmlDBClient xClient;

        xClient = XmlDBManager.getClient(xmldbURL);
        xClient.createCollection("/db", "infobase");
        xClient.createCollection("/db", "infobase/SP");
        xClient.createCollection("/db", "infobase/CUSTOMER");
        // Permissions are set only after all three collections exist; 0755 is an octal literal.
        xClient.setPermisions(INFOBASE_COLLECTION_PATH, "admin", "dba", 0755);
        xClient.setPermisions(SP_COLLECTION_PATH, "admin", "dba", 0755);
        xClient.setPermisions(CUSTOMER_COLLECTION_PATH, "admin", "dba", 0755);

        return xClient;
    }


    /**
     * Executes the export.
     * <strong>WARNING:</strong> No verifications are done for the parameters received.
     *
     * @param partnerID The partner ID.
     *
     * @param updatedAfter The date after which the exported records must have been
     * updated. This can be null if all the SP related records are needed.
     *
     * @param lastOwnedRecsDoc The last IDREF file obtained for the current user if exists.
     * This is there so that the new added IDs be added for export together with
     * the updated ones.
     *
     * @param errors A vector of errors which eventually occurred besides the exception thrown
     *
     * @return The report document containing the report info about the exports process. The
     * root node of the report that will be returned has as root tag REPORT. The export location
     * is the absolute path of the export directory with the configuration variables reverted.
     * In the case of an error it throws an exception and the exports are deleted.
     *
     * @throws MuseInfoBaseException If an unexpected error occurs.
     */

    public Document doExport(String partnerID, Date updatedAfter, Document lastOwnedRecsDoc, Vector<String> errors)
            throws MuseInfoBaseException {
        String currentDate;
        File exportDir;
        Document ownedIDsDoc;
        String xClientUrl;
        String collection;
        String resourceID;
        XmlDBClient xClient;
        String updatedAfterString;
        String resourceString;
        Document doc;
        Document reportDoc;
        Document manifestDoc;
        Element reportDocRoot;
        File manifestFile;
        Node dateNode;
        Node partnerNode;
        Node dateAfterNode;
        Node successExpNode;
        Long startTime;
        Long endTime;
        Long duration;
        Node exportNode;
        String location;
        List<InfoBaseSpRecordInfo> ownedRecords;
        List<InfoBaseSpRecordInfo> exportableRecords;

        startTime = System.currentTimeMillis();
        currentDate = MuseInfoBaseUtil.getUTCTime(new Date());
        // The directory name embeds an ID derived from the current time, so each run gets its
        // own folder under the partner folder.
        exportDir = new File(new File(exportsDirectory, partnerID), "export-db-records-" + partnerID + "-" + MuseInfoBaseUtil.doID(currentDate));

        // mkdirs returns false also when the directory already exists, so a second export with
        // the same time-derived name fails here instead of overwriting. This check stays outside
        // the try: the folder was not created by this run, so it must not be deleted below.
        if (!exportDir.mkdirs()) {
            String errorStr = "Unable to create export directory: [" + exportDir + "].";
            log(ICELog.ERROR, errorStr);
            throw new MuseInfoBaseException(errorStr);
        }

        xClient = null;
        try {
            log(ICELog.DEBUG, "Created export folder: [" + exportDir + "].");

            try {
                xClientUrl = generateXMLDBExportURL(exportDir.getCanonicalPath());
                xClient = createExportXClient(xClientUrl);
            }
            catch (Exception e) {
                String errorString = "Unable to init export xClient: " + e.getMessage();
                log(ICELog.ERROR, errorString);
                throw new MuseInfoBaseException(errorString);
            }

            log(ICELog.DEBUG, "Init the export xClient.");

            // Stays empty for a full export, and that empty value is written into the report and
            // the index document.
            updatedAfterString = "";
            ownedIDsDoc = null;
            try {
                // Get all the records to which the user has access
                ownedIDsDoc = infoBaseManager.getAllPartnerSpRecordIDs(partnerID);
                log(ICELog.DEBUG, "Obtained owned record IDs document for user " + partnerID
                        + ":\n" + ICEXmlUtil.documentToString(ownedIDsDoc));
                ownedRecords = InfoBaseSpRecordInfo.extractRecordsFromIDREFsDoc(ownedIDsDoc);


                exportableRecords = new ArrayList<InfoBaseSpRecordInfo>();

                // Incremental export keeps only records that were updated and are still owned;
                // updated records not owned by the partner are dropped.
                if (updatedAfter != null) { // If the export is incremental then determine the exportable records (those which are owned, and updated)
                    // Get all the updated record IDs if the operation is incremental
                    updatedAfterString = MuseInfoBaseUtil.getUTCTime(updatedAfter);
                    Document updatedIDsDoc = infoBaseManager.getAllUpdatedSpRecordIDs(updatedAfterString);
                    log(ICELog.DEBUG, "Obtained updated record IDs document since date " + updatedAfterString
                            + ":\n" + ICEXmlUtil.documentToString(updatedIDsDoc));
                    List<InfoBaseSpRecordInfo> updatedRecords = InfoBaseSpRecordInfo.extractRecordsFromIDsDoc(updatedIDsDoc);

                    // Intersect the updated record IDs and the ones to which the user has access
                    for (InfoBaseSpRecordInfo rec : updatedRecords) {
                        if (ownedRecords.contains(rec))
                            exportableRecords.add(rec);
                    }
                }
                else // For full export then exportable records are the owned ones
                    exportableRecords = ownedRecords;

                // Owned records absent from the previous IDREF document are exported even if
                // unchanged, so newly granted records reach the partner in an incremental export.
                if (lastOwnedRecsDoc != null) { // If a previous export was done then add the new ones which were not in that export
                    List<InfoBaseSpRecordInfo> lastExportedRecs = InfoBaseSpRecordInfo.extractRecordsFromIDREFsDoc(lastOwnedRecsDoc);
                    for (InfoBaseSpRecordInfo rec : ownedRecords) {
                        if (!lastExportedRecs.contains(rec) && !exportableRecords.contains(rec)) {
                            exportableRecords.add(rec);
                            log(ICELog.DEBUG, "Added to records exported for the first time: " + InfoBaseSpRecordInfo.getResourceID(rec));
                        }
                    }
                }
                lastOwnedRecsDoc = null;

                // Reset before the loop because exportDocument increments this field and the
                // exporter instance may be reused.
                successfullExports = 0;
                log(ICELog.NOTICE, "Started the export process for " + exportableRecords.size() + " SP-related records...");
                for (InfoBaseSpRecordInfo recInfo : exportableRecords) {
                    collection = InfoBaseSpRecordInfo.getCollection(recInfo);
                    resourceID = InfoBaseSpRecordInfo.getResourceID(recInfo);

                    try {
                        resourceString = infoBaseManager.getXMLResourceFromDatabase(collection, resourceID);
                        doc = ICEXmlUtil.createXmlDocument(resourceString, false);
                        // Customer references are stripped first, then references to SP records
                        // the partner does not own, so exported documents point only at owned SP
                        // records.
                        doc = PartnerSpRecordsExporterUtil.removeCustomerIdrefs(doc);
                        doc = PartnerSpRecordsExporterUtil.removeNotOwnedIdrefs(doc, ownedRecords);

                        exportDocument(xClient, collection, resourceID, doc);
                        log(ICELog.DEBUG, "Exported xml resource: [" + collection + "/" + resourceID + "].");
                    }
                    catch(Exception e) {
                        String errorStr = "Failed exporting resource: [" + collection + "/" + resourceID + "]: " +
                                e.getMessage();
                        log(ICELog.ERROR, errorStr);
                        // The cause is only logged; the rethrown exception carries the resource
                        // path alone, and the outer handler wraps it again.
                        throw new Exception("Failed exporting resource: [" + collection + "/" + resourceID + "].");
                    }
                }
                log(ICELog.NOTICE, "Finished the export process for SP-related records. " +
                        "Successfully exported " + successfullExports + " records.");

                // Export the two LIR files.
                exportLirDocument(xClient, "mnm.jar", updatedAfter);
                exportLirDocument(xClient, "modulesutil.jar", updatedAfter);

                // Export the partner document
                exportPartnerDocument(xClient, partnerID);
                log(ICELog.DEBUG, "Exported the partner record.");

                // Export the owned records index document
                exportRecordIDsDocument(xClient, ownedIDsDoc, partnerID, updatedAfterString, currentDate);
                log(ICELog.DEBUG, "Exported the index of partner SP related record IDs.");

                // Export the SF properties file
                exportSfPropertiesDocument(xClient);
                log(ICELog.DEBUG, "Exported the SF Properties record.");

                log(ICELog.NOTICE, "Finished the export process for the additional records.");

                // Shut down xClient
                xClient.shutDown();
                xClient = null;

            }
            catch (Exception e) {
                // Any failure in the steps above ends the whole export; the outer catch then
                // deletes the partly written export folder.
                String errorStr = "Unable to export partner SP-related records: " + e.getMessage();
                log(ICELog.ERROR, errorStr);
                throw new MuseInfoBaseException(errorStr);
            }

            // Write the report
            reportDoc = ICEXmlUtil.createXmlDocument();
            reportDocRoot = reportDoc.createElement("REPORT");
            reportDoc.appendChild(reportDocRoot);

            partnerNode = reportDoc.createElement("PARTNER");
            ICEXmlUtil.setNodeValue(partnerNode, partnerID);
            reportDocRoot.appendChild(partnerNode);

            dateAfterNode = reportDoc.createElement("UPDATED_AFTER");
            ICEXmlUtil.setNodeValue(dateAfterNode, updatedAfterString);
            reportDocRoot.appendChild(dateAfterNode);

            dateNode = reportDoc.createElement("EXPORT_DATE");
            ICEXmlUtil.setNodeValue(dateNode, currentDate);
            reportDocRoot.appendChild(dateNode);

            successExpNode = reportDoc.createElement("TOTAL_DB_RECORDS");
            ICEXmlUtil.setNodeValue(successExpNode, Integer.toString(successfullExports));
            reportDocRoot.appendChild(successExpNode);

            manifestDoc = ICEXmlUtil.createXmlDocument();
            // importNode copies the report root, so later additions to reportDocRoot such as
            // EXPORT_LOCATION are not in the manifest.
            manifestDoc.appendChild(manifestDoc.importNode(reportDocRoot, true));
            manifestDoc.getDocumentElement().appendChild(manifestDoc.importNode(
                    ICEXmlUtil.getElementByTagName(ownedIDsDoc, "PARTNER_SP_RECORD_IDS", 0),
                    true)
            );

            //write the manifest file
            manifestFile = new File(exportDir, "manifest.xml");
            try {
                writeXMLDocument(manifestDoc, manifestFile);
            }
            catch (IOException e) {
                String errorStr = "Error when writing summary report: " + e.getMessage();
                log(ICELog.ERROR, errorStr);
                throw new MuseInfoBaseException(errorStr);
            }

            endTime = System.currentTimeMillis();
            duration =  (endTime - startTime) / 1000;
            log(ICELog.DEBUG, "Export for partner [" + partnerID + "] and timestamp [" + updatedAfterString  +"] took [" + duration + "] seconds.");

            //full export path
            exportNode = reportDoc.createElement("EXPORT_LOCATION");
            location = exportDir.getAbsolutePath();
            try {
                // If reverting configuration variables fails, the absolute path is reported
                // unchanged.
                location = ICEConfiguration.revertVariables(location, null);
            } catch (Exception ingore) { }

            ICEXmlUtil.setNodeValue(exportNode, location);
            reportDocRoot.appendChild(exportNode);

            return reportDoc;
        }
        catch (MuseInfoBaseException e) {
            // Only MuseInfoBaseException triggers cleanup; any other runtime exception leaves the
            // folder in place.
            FileUtil.xDelete(exportDir);
            throw e;
        }
        finally {
            if (xClient != null) {
                try {
                    xClient.shutDown();
                }
                catch (Exception ex) {
                    log(ICELog.ERROR, ex.getMessage());
                }
            }
        }
    }


    /**
     * Exports the partner document
     *
     * @param xClient The client used to export to the file system
     * @param partnerID The ID of the partner for whom to export the records
     *
     * @throws MuseInfoBaseException If an unexpected error occurs.
     */
    private void exportPartnerDocument(XmlDBClient xClient, String partnerID)
            throws MuseInfoBaseException {

        Document partnerDoc;
        String partnerDocString;
        String partnerResourceId = "PIR." + partnerID + ".xml";
        try {
            partnerDocString = infoBaseManager.getXMLResourceFromDatabase(
                    PIR_COLLECTION_PATH, partnerResourceId
            );
            partnerDoc = ICEXmlUtil.createXmlDocument(partnerDocString, false);

            // Remove all the IDREF nodes from the document
            partnerDoc = PartnerSpRecordsExporterUtil.removeAllIdrefs(partnerDoc);

            exportDocument(xClient, PIR_COLLECTION_PATH, partnerResourceId, partnerDoc);
        }
        catch(Exception e) {
            String errorStr = "Unable to export partner document [" + partnerResourceId +
                    "] :" + e.getMessage();
            log(ICELog.ERROR, errorStr);
            throw new MuseInfoBaseException("Unable to export partner document [" + partnerResourceId + "].");
        }
    }


    /**
     * Exports the owned partner SP records IDs document
     *
     * @param xClient The client used to export to the file system
     * @param ownedIDsDoc The document containing all the ownedRecords IDs.
     * @param partnerID The partnerID added as attribute to the root node.
     * @param startDate The startDate of the export session added as attribute to the root node.
     * @param endDate The endDate of the export session added as attribute to the root node.
     *
     * @throws MuseInfoBaseException If an unexpected error occurs.
     */
    private void exportRecordIDsDocument(XmlDBClient xClient, Document ownedIDsDoc,
                                         String partnerID, String startDate, String endDate)
            throws MuseInfoBaseException {

        Element ownedIdListNode;
        Document indexDoc;

        // Assumes the owned IDs document contains a PARTNER_SP_RECORD_IDS element; without one
        // this throws a NullPointerException outside the try block.
        ownedIdListNode = (Element)ownedIDsDoc.getElementsByTagName("PARTNER_SP_RECORD_IDS").item(0);
        ownedIdListNode.setAttribute("partner", partnerID);
        ownedIdListNode.setAttribute("startDate", startDate);
        ownedIdListNode.setAttribute("endDate", endDate);

        try {
            // Re-parsing the serialized element makes it the root of a new standalone document.
            indexDoc = ICEXmlUtil.createXmlDocument(
                    ICEXmlUtil.nodeToString(ownedIdListNode),
                    false
            );
            exportDocument(xClient, SP_COLLECTION_PATH, IDS_INDEX_NAME, indexDoc);
        }
        catch(Exception e) {
            String errorStr = "Unable to export owned records IDs document: " + e.getMessage();
            log(ICELog.ERROR, errorStr);
            throw new MuseInfoBaseException("Unable to export owned records IDs document.");
        }
    }


    /**
     * Exports the LIR file when it was modified after the updatedAfter param
     *
     * @param xClient The client used to export to the file system
     * @param lirName The name of the LIR name
     * @param updatedAfter The date after which the exported records must have been
     * updated. This can be null if all the SP related records are needed.
     *
     * @throws MuseInfoBaseException If an unexpected error occurs.
     */
    private void exportLirDocument(XmlDBClient xClient, String lirName, Date updatedAfter)
            throws MuseInfoBaseException {

        Date lirDate;
        String lirRecordId;
        String lirResource;
        Document lirDoc;
        String lirDateString;

        lirRecordId = "LIR." + MuseInfoBaseUtil.doID(lirName) + ".xml";
        try {
            lirResource = infoBaseManager.getXMLResourceFromDatabase(LIR_COLLECTION_PATH, lirRecordId);
            lirDoc = ICEXmlUtil.createXmlDocument(lirResource, false);

            lirDateString = ICEXmlUtil.getTagValue(lirDoc, "DATE_UPDATED");
            lirDate = MuseInfoBaseUtil.UTC2LocalTimeZone(lirDateString);
            // A full export always exports the LIR; an incremental one skips it unless
            // DATE_UPDATED is strictly after updatedAfter.
            if (updatedAfter != null && !lirDate.after(updatedAfter)) {
                log(ICELog.DEBUG, "LIR resource: [" + lirRecordId + "] not exported, because it was not updated.");
            }
            else {
                exportDocument(xClient, LIR_COLLECTION_PATH, lirRecordId, ICEXmlUtil.createXmlDocument(lirResource, false));

                log(ICELog.DEBUG, "Exported xml resource: [" + LIR_COLLECTION_PATH + "/" + lirRecordId + "].");
            }
        }
        catch(Exception e) {
            String errorStr = "Unable to export LIR resource: [" + lirRecordId + "]: " +
                    e.getMessage();
            log(ICELog.ERROR, errorStr);
            throw new MuseInfoBaseException("Unable to export LIR resource: [" + lirRecordId + "].");
        }
    }


    /**
     * Exports the SF Properties file.
     *
     * @param xClient The client used to export to the file system
     *
     * @throws MuseInfoBaseException If an unexpected error occurs.
     */
    private void exportSfPropertiesDocument(XmlDBClient xClient)
            throws MuseInfoBaseException {

        String sfResource;
        Document sfDoc;

        try {
            sfResource = infoBaseManager.getXMLResourceFromDatabase(
                    INFOBASE_LISTS_PATH,
                    SF_PROPERTIES_NAME
            );
            sfDoc = ICEXmlUtil.createXmlDocument(sfResource, false);
            exportDocument(xClient, INFOBASE_LISTS_PATH, SF_PROPERTIES_NAME, sfDoc);

            log(ICELog.DEBUG, "Exported xml resource: [" + INFOBASE_LISTS_PATH + "/" + SF_PROPERTIES_NAME + "].");
        }
        catch(Exception e) {
            String errorStr = "Unable to export xml resource: [" + SF_PROPERTIES_NAME + "]: " +
                    e.getMessage();
            log(ICELog.ERROR, errorStr);
            throw new MuseInfoBaseException("Unable to export xml resource: [" +
                    INFOBASE_LISTS_PATH + "/" + SF_PROPERTIES_NAME +"].");
        }
    }


    /**
     * Exports a document to the file system.
     *
     * @param xClient The xClient used to store the resource
     * @param collection The collection in which to store the resource
     * @param resourceID The ID of the resource to store
     *
     * @throws MuseInfoBaseException If an exception occurs during the storing of the xml document.
     */
    private void exportDocument(XmlDBClient xClient, String collection, String resourceID, Document doc)
            throws MuseInfoBaseException {

        int slash;
        String parent;
        String name;

        //create collections
        slash  = collection.lastIndexOf("/");

        // For "/db/infobase/SP/CAR" this gives parent "/db/infobase/SP" and name "CAR".
        parent = collection.substring(0, slash);
        name   = collection.substring(slash + 1);

        // Failures here are ignored because the collection usually exists already; a real failure
        // surfaces when storing the resource below.
        try {
            xClient.createCollection(parent, name);
            xClient.setPermisions(collection, "admin", "dba", 0755);
        }
        catch (Exception ex) {
            //collection allready exists or unable to create collection
        }

        try {
            xClient.storeXMLResource(collection, resourceID, ICEXmlUtil.documentToString(doc));
            xClient.setPermisions(collection + "/" + resourceID, "admin", "dba", 0755);
            // Counted only after both store and permission setting succeed.
            successfullExports++;
        }
        catch (Exception ex) {
            String errorStr = "Unable to store xml resource [" + collection + "/" +
                    resourceID + "] :" + ex.getMessage();
            log(ICELog.ERROR, errorStr);
            throw new MuseInfoBaseException("Unable to store xml resource [" + collection + "/" +
                    resourceID + "] .");
        }
    }


    /**
     * This method writes the xml string representation of the document to
     * the disk
     */
    private static void writeXMLDocument(Document doc, File file) throws IOException {
        FileWriter fstream = new FileWriter(file);
        BufferedWriter out = new BufferedWriter(fstream);

        out.write(ICEXmlUtil.documentToString(doc, false));
        // The writer is not closed if write throws.
        out.close();
    }

    protected void log(final int level, final String message) {
        if(log != null) {
            final ICELog finalLog = log;
            final String thisString = toString();

            // Logging runs in a privileged block so it works regardless of the permissions of the
            // calling code.
            AccessController.doPrivileged(new PrivilegedAction() {
               @Override
               public Object run() {
                   finalLog.log(level, thisString, message);

                   return null;
               }
            });
        }
    }

}
