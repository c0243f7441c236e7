/*
 * Brings the local InfoBase XML database in line with a partner's export directory. doImport opens
 * the export as a second XML database through a "file:" URL and compares the record ID index
 * stored in both databases. It deletes the local records that have dropped out of the export, then
 * copies every exported collection into the local database. A document whose ID already exists
 * locally with a different creator is written to a parallel conflicts tree, and its local copy is
 * flagged. After all collections are copied, AHR history records are created or extended for the
 * AAR, CAR and SAR types, so the conflict list must be complete before createUpdateAHRs runs. The
 * three counters live on the instance, are reset at the start of step 3, are bumped by every
 * helper, and end up in the returned XML report.
 */
package com.soldetix.muse.factory.infobase.core.partner.importer;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.factory.infobase.MuseInfoBaseException;
import com.soldetix.muse.factory.infobase.core.partner.InfoBaseSpRecordInfo;
import com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil;
import com.soldetix.muse.xmldb.XmlDBClient;
import com.soldetix.muse.xmldb.XmlDBManager;
import com.soldetix.muse.xmldb.ibms.InfoBaseManager;
import com.soldetix.muse.xmldb.util.data.XmlDBCollection;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmldb.api.base.XMLDBException;

/**
 * This class performs the import of the partner's own InfoBase Source records into the current InfoBase DB
 *
 */

public class PartnerSpRecordsImporter {

    /**
     * Holds the ID index document in both databases, and its per-type subcollections are what
     * createUpdateAHRs scans in the export.
     */
    private static final String SP_COLLECTION_PATH = "/db/infobase/SP";
    private static final String PIR_COLLECTION_PATH = "/db/infobase/CUSTOMER/PIR";
    private static final String PGR_COLLECTION_PATH = "/db/infobase/CUSTOMER/PGR";
    private static final String TEMPLATES_COLLECTION_PATH = "/db/infobase/templates";
    private static final String AHR_COLLECTION_PATH = "/db/infobase/DEVELOPMENT/AHR";
    private static final String INFOBASE_COLLECTION_PATH = "/db/infobase";
    private static final String INFOBASE_LISTS_PATH = "/db/infobase/lists";
    /**
     * Mirror root for conflicting copies; getConflictCollectionPath swaps the
     * INFOBASE_COLLECTION_PATH prefix for this one.
     */
    private static final String CONFLICTS_COLLECTION_PATH = "/db/infobase/conflicts";
    /**
     * Read from SP_COLLECTION_PATH in both the local database (previous import) and the export
     * (current import); the two lists drive the deletions of step 2.
     */
    private static final String IDS_INDEX_NAME = "partner_sp_record_ids.xml";
    private static final String PIR_TEMPLATE_NAME = "PIR.xxx.xml";
    private static final String PGR_TEMPLATE_NAME = "PGR.xxx.xml";
    private static final String AHR_TEMPLATE_NAME = "AHR.xxx.xml";
    private static final String SF_PROPERTIES_NAME = "XF_.SF_PROPERTIES.xml";
    /**
     * PIR_ID and PIR_NAME are paired by index: entry 0 names the partner document taken from the
     * export, entry 1 names the one built from the local template, and the masterall PGR
     * references both IDs.
     */
    private static final String[] PIR_ID = { "adminpsf", "partnerpsf" };
    private static final String[] PIR_NAME = { "PSF Admin", "PSF Partner" };
    private static final String PGR_ID = "masterall";
    /**
     * Collections matched here by their last path segment go through the conflict-checking
     * importDocument; documents in every other collection are overwritten without checks.
     */
    private static final List<String> INFOBASE_COLLECTIONS =
            Arrays.asList( new String[] { "AAR", "CAR", "DAR", "HAR", "SAR", "TAR" } );
    /**
     * Record types that carry AHR documents; step 2 removes their AHRs on deletion and step 3a
     * creates or updates them, one type at a time in this list's order.
     */
    private static final List<String> ahrCols = Arrays.asList( new String[] { "AAR", "CAR", "SAR" } );

    private InfoBaseManager infoBaseManager;
    private ICELog log;
    /**
     * The counters are instance state shared by all helpers, so the figures in a report only make
     * sense when one doImport runs at a time on an instance.
     */
    private int importedRecCount;
    private int createdRecCount;
    private int updatedRecCount;

    /** Constructor */
    public PartnerSpRecordsImporter( InfoBaseManager ibManager, ICELog iceLog, File tmpDir )
    {
        infoBaseManager = ibManager;
        log = iceLog;
    }

    private static String generateXMLDBImportURL( String importDirPath )
    {
        // Resolves configuration variables before prefixing, so a canonical path of /data/export
        // becomes "file:/data/export"; XmlDBManager picks the client from this URL form.
        return "file:" + ICEConfiguration.resolveVariables( importDirPath );
    }

    private static XmlDBClient createImportXClient( String xmldbURL ) throws IOException, XMLDBException
    {
        // The client returned here must be shut down; doImport does that either in step 3 or in
        // its finally block.
        return XmlDBManager.getClient( xmldbURL );
    }

    //XMLDB SP import
    /**
     * This method will remove the records that are no longer exported by owning factory,
     * then it will import/update the database with the records
     * @param dbPath  the path of the directory where the exported DB is located
     * @param requestIP request information
     * @param errors collects the non-fatal errors encountered during the import
     * @return an XML report of the import
     */
    public Document doImport( String dbPath, String requestIP, Vector<String> errors )
            throws MuseInfoBaseException
    {
        // Computed once so every AHR touched in this run and the report's IMPORT_DATE carry the
        // same timestamp.
        String currentDate = MuseInfoBaseUtil.getUTCTime( new Date() );
        Long startTime = System.currentTimeMillis();
        File dbDir = null;
        XmlDBClient xClient = null;
        // Both values are replaced from the root attributes in step 1.c; DOM getAttribute yields
        // an empty string, not null, when an attribute is absent.
        String exportStartDateString = "[unknown]";
        String exportEndDateString = "[unknown]";
        // The try/finally guarantees the export client is closed on every exit path, including the
        // fatal MuseInfoBaseException throws below.
        try {
            //1.a Init the export XMLDB (xClient)
            dbDir = new File( ICEConfiguration.resolveVariables( dbPath ) );
            // The canonical path makes the URL absolute; any failure here is fatal, and the
            // cause's message goes only to the log, not into the thrown exception.
            try {
                String xClientUrl = generateXMLDBImportURL( dbDir.getCanonicalPath() );
                xClient = createImportXClient( xClientUrl );
            } catch ( Exception e ) {
                log( ICELog.ERROR, "Unable to init import xClient: " + e.getMessage() );
                throw new MuseInfoBaseException( "Unable to init import xClient." );
            }
            //1.b Read previous partner record IDs document from DB
            List<InfoBaseSpRecordInfo> oldOwnedRecords = new ArrayList<InfoBaseSpRecordInfo>();
            // A missing or unreadable local index is only a warning: oldOwnedRecords stays an
            // empty list, so step 2 deletes nothing, as on a first import.
            try {
                String oldOwnedIdsString = infoBaseManager.getXMLResourceFromDatabase( SP_COLLECTION_PATH, IDS_INDEX_NAME );
                Document oldOwnedRecordsDoc = ICEXmlUtil.createXmlDocument( oldOwnedIdsString, false );
                oldOwnedRecords = InfoBaseSpRecordInfo.extractRecordsFromIDREFsDoc( oldOwnedRecordsDoc );
                log( ICELog.DEBUG, "Read previous partner record IDs document from database." );
            } catch ( Exception e ) {
                log( ICELog.WARNING, "Unable to read previous partner record IDs document: " + e.getMessage() );
            }
            //1.c Read new partner record IDs document from import folder
            List<InfoBaseSpRecordInfo> newOwnedRecords = null;
            // The export's index is mandatory; without it newOwnedRecords would stay null and the
            // comparison in step 2 could not run, so a failure aborts the import.
            try {
                String newOwnedIdsString = xClient.getXMLResource( SP_COLLECTION_PATH, IDS_INDEX_NAME );
                Document newOwnedRecordsDoc = ICEXmlUtil.createXmlDocument( newOwnedIdsString, false );
                newOwnedRecords = InfoBaseSpRecordInfo.extractRecordsFromIDREFsDoc( newOwnedRecordsDoc );
                // The root's startDate and endDate describe the exported interval and are copied
                // into the report as UPDATED_AFTER and EXPORT_DATE.
                Element rootNode = newOwnedRecordsDoc.getDocumentElement();
                exportStartDateString = rootNode.getAttribute( "startDate" );
                exportEndDateString = rootNode.getAttribute( "endDate" );
                log( ICELog.DEBUG, "Read new partner record IDs document from import folder." );
            } catch ( Exception e ) {
                log( ICELog.ERROR, "Unable to read current partner record IDs document: " + e.getMessage() );
                throw new MuseInfoBaseException( "Unable to read current partner record IDs document." );
            }
            log( ICELog.NOTICE, "Importing from an export for interval: " + "[" + exportStartDateString + " - " + exportEndDateString + "]." );
            //2. Remove the deleted documents from this SP Database (including entry into infobase and AHR)
            for ( InfoBaseSpRecordInfo recInfo : oldOwnedRecords ) {
                if ( !newOwnedRecords.contains( recInfo ) ) {
                    String collection = InfoBaseSpRecordInfo.getCollection( recInfo );
                    String resourceID = InfoBaseSpRecordInfo.getResourceID( recInfo );
                    String type = recInfo.getType();
                    // The AHR location is derived from the record type; for type "CAR" this gives
                    // /db/infobase/DEVELOPMENT/AHR/CAR.
                    String ahrCollectionPath = AHR_COLLECTION_PATH + "/" + type;
                    String ahrResourceID = PartnerSpRecordsImporterUtil.getAHRResourceID( resourceID, type );

                    String resourceString = null;
                    // If the local copy cannot be read, the record is skipped entirely: no
                    // conflict cleanup, no deletion and no AHR removal, only an entry in errors.
                    try {
                        resourceString = infoBaseManager.getXMLResourceFromDatabase( collection, resourceID );
                    } catch ( XMLDBException e ) {
                        log( ICELog.ERROR, "Unable to retrieve document [" + resourceID + "]: " + e.getMessage() + "." );
                        errors.add( "Unable to retrieve document [" + resourceID + "]." );
                        continue;
                    }
                    //2.a If the document is in the conflicts collection remove it from there, 'removeConflict()'
                    // and remove the AHR from the conflicts collection too - we removed the partner SPFactory doc, so also the AHR
                    try {
                        // Any exception inside this block silently skips the rest of step 2.a, so
                        // a failing removal of the conflicts copy also skips clearing the flag and
                        // removing the conflicts AHR.
                        String conflictCollPath = getConflictCollectionPath( collection );
                        infoBaseManager.removeResourceFromDatabase( conflictCollPath, resourceID );
                        log( ICELog.DEBUG, "Deleted document [" + resourceID + "]." );
                        // Clears the conflict flag on the local copy and stores it back, even
                        // though step 2.b1 may delete that same document moments later.
                        String updatedResourceString = PartnerSpRecordsImporterUtil.removeConflict( resourceString );
                        infoBaseManager.storeXMLResourceIntoDatabase( collection, resourceID, updatedResourceString );
                        if ( ahrCols.contains( type ) ) {
                            // 2.a2 remove the AHR only if the DOC is in the conflict AHR collection
                            String conflictsAhrCollPath = getConflictCollectionPath( ahrCollectionPath );
                            // Has its own catch so a failed conflicts-AHR removal does not undo
                            // the flag update stored just above.
                            try {
                                infoBaseManager.removeResourceFromDatabase( conflictsAhrCollPath, ahrResourceID );
                                log( ICELog.DEBUG, "Deleted document [" + conflictsAhrCollPath + "/" + ahrResourceID + "]." );
                            } catch ( Exception _ignore ) {}
                        }
                    } catch ( Exception _ignore ) {}

                    //2.b Records created by this SP Factory instance are kept; all others are deleted from DB and the related docs updated
                    String recordCreatedBy = PartnerSpRecordsImporterUtil.getCreatedBy( resourceString );
                    // A null factory code matches no creator, so every removed record goes to the
                    // deletion branch.
                    String sfCode = infoBaseManager.getSourceFactoryCode();
                    if ( sfCode != null && sfCode.equals( recordCreatedBy ) ) {
                        continue;
                    } else {
                        // 2.b1 delete the SP:XX doc only if not created at this SPs
                        try {
                            // A failed deletion is reported but does not stop the IDREF cleanup or
                            // the AHR removal that follow.
                            infoBaseManager.removeResourceFromDatabase( collection, resourceID );
                            log( ICELog.DEBUG, "Deleted document [" + resourceID + "]." );
                        } catch ( Exception e ) {
                            log( ICELog.ERROR, "Unable to delete document [" + resourceID + "]: " + e.getMessage() + "." );
                            errors.add( "Unable to delete document [" + resourceID + "]." );
                        }
                        // 2.b2 update the IDREFs only if is the case to delete the SP:XX doc !
                        // 2.b2.1 Find all related objects and remove the IDREF to this record
                        Document resourceDoc = null;
                        // Parses the content read before deletion; this in-memory string is the
                        // only remaining source of the record's IDREFs.
                        try {
                            resourceDoc = ICEXmlUtil.createXmlDocument( resourceString, false );
                        } catch ( Exception e ) {
                            log( ICELog.ERROR, "Unable to parse document obtained for [" + resourceID + "]: " + e.getMessage() + "." );
                            errors.add( "Unable to parse document obtained for [" + resourceID + "]." );
                        }
                        // The IDREFs held by the removed record name the related records whose
                        // back-references must be dropped.
                        List<InfoBaseSpRecordInfo> relatedRecs =
                                InfoBaseSpRecordInfo.extractRecordsFromIDREFsDoc( resourceDoc );
                        for ( InfoBaseSpRecordInfo relatedRec : relatedRecs ) {
                            String recType = relatedRec.getType();
                            String relatedRecID = InfoBaseSpRecordInfo.getResourceID( relatedRec );
                            // Only related records that are still in the new export and whose type
                            // is in InfoBaseSpRecordInfo.recordTypes are edited.
                            if ( newOwnedRecords.contains( relatedRec ) && InfoBaseSpRecordInfo.recordTypes.contains( recType ) ) {
                                try {
                                    // Deletes from the related document the IDREF that points back
                                    // at the removed record and stores the document.
                                    removeRecordIDREF( relatedRec, recInfo );
                                } catch ( Exception e ) {
                                    log( ICELog.ERROR, "Unable to remove IDREF from [" + relatedRecID + "] to [" + resourceID + "]: " + e.getMessage() + "." );
                                    errors.add( "Unable to remove IDREF from [" + relatedRecID + "] to [" + resourceID + "]." );
                                }
                            }
                        }
                    }
                    //2.c Remove the AHR of the deleted record
                    if ( ahrCols.contains( type ) ) {
                        try {
                            infoBaseManager.removeResourceFromDatabase( ahrCollectionPath, ahrResourceID );
                            log( ICELog.DEBUG, "Deleted document [" + ahrCollectionPath + "/" + ahrResourceID + "]." );
                        } catch ( Exception e ) {
                            log( ICELog.ERROR, "Unable to delete document: [" + ahrCollectionPath + "/" + ahrResourceID + "]: " + e.getMessage() + "." );
                            errors.add( "Unable to delete document: [" + ahrCollectionPath + "/" + ahrResourceID + "]." );
                        }
                    }
                }
            }
            //3. Import all documents from SP collections
            importedRecCount = 0;
            createdRecCount = 0;
            updatedRecCount = 0;
            // importDocument fills this list with conflicting records, createUpdateAHRs reads it,
            // and the report lists its entries under CONFLICT_DB_RECORDS.
            List<InfoBaseSpRecordInfo> conflicts = new ArrayList<InfoBaseSpRecordInfo>();
            try {
                // Walks every top-level collection of the export recursively first; the AHR pass
                // starts only after all records are imported, so every conflict is known when AHRs
                // are placed.
                String[] topCols = xClient.listCollections( "/db" );
                for ( int i = 0; i < topCols.length; i++ )
                    importCollection( xClient, topCols[i], "/db", conflicts );
                //3a. Create/update the AHRs, storing those of conflicting records in the conflicts collection
                for ( int i = 0; i < ahrCols.size(); i++ )
                    createUpdateAHRs( xClient, ahrCols.get( i ), currentDate, requestIP, conflicts );
                // Shutting down inside the try makes a shutdown failure fatal; setting the field
                // to null stops the finally block from closing the client a second time.
                xClient.shutDown();
                xClient = null;
            } catch ( Exception e ) {
                log( ICELog.ERROR, "Error at import: " + e.getMessage() );
                throw new MuseInfoBaseException( "Error at import: " + e.getMessage() );
            }
            //4. Create the Source Group document PGR if it doesn't already exist, which contains
            //     references to A3P's self and this partner.
            try {
                // Returns false when masterall already exists, which is a normal outcome; only a
                // failure while building it aborts the import.
                boolean createPGR = createSourceGroupIfMissing();
                if ( createPGR )
                    log( ICELog.DEBUG, "Created the Source Group document." );
                else
                    log( ICELog.DEBUG, "Source Group document already exists. Not created again." );
            } catch ( Exception e ) {
                log( ICELog.ERROR, "Unable to create the Source Group document: " + e.getMessage() );
                throw new MuseInfoBaseException( "Unable to create the Source Group document." );
            }
            //5. Done!
            Long endTime = System.currentTimeMillis();
            // Whole seconds with the remainder dropped, so a run of 2999 ms reports 0 and one of
            // 3500 ms reports 3.
            Long duration = ( endTime - startTime ) / 1000L;
            log( ICELog.DEBUG, "Import done. Import took [" + duration + "] seconds. "
                    + importedRecCount + " documents imported, "
                    + createdRecCount + " document newly created, "
                    + updatedRecCount + " documents updated." );
            // The report has a REPORT root with the dates and location, plus a TOTAL_DB_RECORDS
            // element that groups the three counters and the conflict list.
            Document reportDoc = ICEXmlUtil.createXmlDocument();
            Element reportDocRoot = reportDoc.createElement( "REPORT" );
            reportDoc.appendChild( reportDocRoot );
            Node dateNode = reportDoc.createElement( "IMPORT_DATE" );
            ICEXmlUtil.setNodeValue( dateNode, currentDate );
            reportDocRoot.appendChild( dateNode );
            Node dateAfterNode = reportDoc.createElement( "UPDATED_AFTER" );
            ICEXmlUtil.setNodeValue( dateAfterNode, exportStartDateString );
            reportDocRoot.appendChild( dateAfterNode );
            Node endDateNode = reportDoc.createElement( "EXPORT_DATE" );
            ICEXmlUtil.setNodeValue( endDateNode, exportEndDateString );
            reportDocRoot.appendChild( endDateNode );
            Node locationNode = reportDoc.createElement( "IMPORT_LOCATION" );
            // Stores dbPath as the caller passed it, with configuration variables not resolved.
            ICEXmlUtil.setNodeValue( locationNode, dbPath );
            reportDocRoot.appendChild( locationNode );
            Node dbRecordsNode = reportDoc.createElement( "TOTAL_DB_RECORDS" );
            reportDocRoot.appendChild( dbRecordsNode );
            Node importedRecNode = reportDoc.createElement( "IMPORTED_DB_RECORDS" );
            ICEXmlUtil.setNodeValue( importedRecNode, Integer.toString( importedRecCount ) );
            dbRecordsNode.appendChild( importedRecNode );
            Node createdRecNode = reportDoc.createElement( "CREATED_DB_RECORDS" );
            ICEXmlUtil.setNodeValue( createdRecNode, Integer.toString( createdRecCount ) );
            dbRecordsNode.appendChild( createdRecNode );
            Node updatedRecNode = reportDoc.createElement( "UPDATED_DB_RECORDS" );
            ICEXmlUtil.setNodeValue( updatedRecNode, Integer.toString( updatedRecCount ) );
            dbRecordsNode.appendChild( updatedRecNode );
            Node conflictsNode = reportDoc.createElement( "CONFLICT_DB_RECORDS" );
            dbRecordsNode.appendChild( conflictsNode );
            for ( InfoBaseSpRecordInfo conflictRec : conflicts ) {
                // Each conflict becomes an element named after its record type with the ID as its
                // text, for example a CAR entry holding the record ID; createElement throws
                // DOMException if the type is not a valid XML name.
                Node conflictNode = reportDoc.createElement( conflictRec.getType() );
                ICEXmlUtil.setNodeValue( conflictNode, conflictRec.getId() );
                conflictsNode.appendChild( conflictNode );
            }
            return reportDoc;

        } finally {
            // Non-null only when step 3 did not finish its own shutdown, for example after an
            // earlier exception; a failure here is logged and not rethrown.
            if ( xClient != null )
                try { xClient.shutDown(); } catch ( Exception ex ) {log( ICELog.ERROR, "Unable to shutdown xClient: " + ex.getMessage() ); }
        }
    }

    /**
     * Just do import (put the resouce from the import xClient into the InfoBase xDBServer)
     */
    private void importDocument( String collection, String resourceID, String resourceContent )
            throws XMLDBException
    {
        // Overwrites without any existence or creator check and changes no counter, so every
        // caller does its own counting.
        infoBaseManager.storeXMLResourceIntoDatabase( collection, resourceID, resourceContent );
    }

    /**
     * Checks if resourceID from import exists in the InfoBase collection.
     * If doesn't exists, import as usual
     * If exists and is from the same factory - import with over-write; updatedRecCount++
     * If exists and is from a different factory:
     *    Put the resource in CONFLICTS_COLLECTION_PATH; importedRecCount++
     *    Set the resource from InfoBase as CONFLICTUAL; updatedRecCount++
     *    Add the record to the conflicts list
     */
    private void importDocument( String collection, String resourceID, String resourceContent,
                                 List<InfoBaseSpRecordInfo> conflicts )
            throws XMLDBException
    {
        // Any read failure is taken to mean the resource is absent, so the document is stored as
        // new; this path changes no counter here, and importCollection counts it afterwards.
        String existingResourceContent = null;
        try {
            existingResourceContent = infoBaseManager.getXMLResourceFromDatabase( collection, resourceID );
        } catch ( XMLDBException e ) {
            //This is the case for a new resource : doesn't exist in the current InfoBase
            infoBaseManager.storeXMLResourceIntoDatabase( collection, resourceID, resourceContent );
            log( ICELog.DEBUG, "Imported document [" + resourceID + "] in collection [" + collection + "] for the 1st time." );
            return;
        }

        String importCreatedBy = PartnerSpRecordsImporterUtil.getCreatedBy( resourceContent );
        String existingCreatedBy = PartnerSpRecordsImporterUtil.getCreatedBy( existingResourceContent );

        // Overwrites only when both creators are equal and the import's is not null; a document
        // with no creator always takes the conflict branch, even if the local copy has none
        // either.
        if ( importCreatedBy != null && importCreatedBy.equals( existingCreatedBy ) ) {
            //Resource cames from the same factory - will over-write normal
            infoBaseManager.storeXMLResourceIntoDatabase( collection, resourceID, resourceContent );
            updatedRecCount++;
            log( ICELog.DEBUG, "Imported document [" + resourceID + "] in collection [" + collection + "] with over-write." );
        } else {
            //Conflictual resources came from different factory
            //A. Put it into the CONFLICTUAL partition (CONFLICTS_COLLECTION_PATH + "/<path related to INFOBASE_COLLECTION_PATH>" )
            String conflictCollPath = getConflictCollectionPath( collection );
            // Because importCollection also increments importedRecCount for every document, one
            // conflicting document adds 2 to importedRecCount and 1 to updatedRecCount.
            infoBaseManager.storeXMLResourceIntoDatabase( conflictCollPath, resourceID, resourceContent );
            importedRecCount++;
            log( ICELog.WARNING, "Imported document [" + resourceID + "] in collection [" + conflictCollPath + "]. Conflictual resource ID!" );

            //B. Set the InfoBase doc as CONFLICTUAL.
            String updatedResourceContent = PartnerSpRecordsImporterUtil.setConflict( existingResourceContent, importCreatedBy );
            infoBaseManager.storeXMLResourceIntoDatabase( collection, resourceID, updatedResourceContent );
            log( ICELog.DEBUG, "Updated document [" + resourceID + "] in collection [" + collection + "] with the CONFLICT flag." );
            updatedRecCount++;

            //Add the current partner record to the list of conflicted records so we can take additionnal action with AHR[s]
            InfoBaseSpRecordInfo conflictRec = new InfoBaseSpRecordInfo( resourceID );
            conflicts.add( conflictRec );
            //The AHRs are processed in createUpdateAHRs() after all records are imported
        }
    }

    /**
     * Recursively imports the documents of the selected collection and of its subcollections
     * into the InfoBase DB. The PIR and lists collections are handled separately.
     */
    private void importCollection( XmlDBClient xClient, String name, String parent, List<InfoBaseSpRecordInfo> conflicts )
            throws IOException, XMLDBException, MuseInfoBaseException, SAXException
    {
        // With parent "/db" and name "infobase" this gives "/db/infobase", which becomes the
        // parent for the next level down.
        String fullPath = parent + "/" + name;
        XmlDBCollection xmlDBCollection = xClient.getCollectionDescription( fullPath );
        Enumeration<String> resourcesEnum = xmlDBCollection.getDocuments().keys();
        // These tests look only at the last path segment, so a collection named PIR or lists at
        // any depth triggers special handling; the special handlers then read their own fixed
        // paths.
        boolean isPartnerCollection = name.equals( "PIR" );
        boolean isInfobaseCollection = INFOBASE_COLLECTIONS.contains( name );
        boolean isInfobaseListsCollection = "lists".equals( name );

        if ( isPartnerCollection ) {
            importPartnerDocument( xClient );
            log( ICELog.DEBUG, "Imported Partner documents." );

        } else if ( isInfobaseListsCollection ) {
            boolean importedSfID = importSfProperties( xClient );
            if ( importedSfID ) {
                log( ICELog.NOTICE, "Imported information from the SF Properties document." );
            }
        } else {
            log( ICELog.NOTICE, "Processing documents from collection: [" + fullPath + "]..." );
            // Every document in an ordinary collection adds 1 to importedRecCount, whether it was
            // new, overwritten or a conflict.
            while ( resourcesEnum.hasMoreElements() ) {
                String resourceID = resourcesEnum.nextElement();
                String collection = parent + "/" + name;
                String resourceContent = xClient.getXMLResource( collection, resourceID );
                if ( isInfobaseCollection ) {
                    importDocument( collection, resourceID, resourceContent, conflicts );
                } else {
                    importDocument( collection, resourceID, resourceContent );
                }
                importedRecCount++;
            }
        }

        // Subcollections are walked after every branch, including PIR and lists; a null array
        // means there are none.
        String[] topCols = xmlDBCollection.getSubcollections();
        if ( topCols == null ) return;
        for ( int i = 0; i < topCols.length; i++ )
            try {
                // A failure in one subtree is only logged, not added to errors or rethrown, so its
                // sibling collections are still imported.
                importCollection( xClient, topCols[i], parent + "/" + name, conflicts );
            } catch ( Exception e ) {
                log( ICELog.ERROR, "Error when storing [" + topCols[i] + "] :" + e.getMessage() );
            }
    }

    /** This method will import the PIR document from the export
     * and will also create a second PIR document from the PIR template.
     * The created documents will reference the "masterall" PGR
     */
    private void importPartnerDocument( XmlDBClient xClient )
            throws XMLDBException, IOException, SAXException
    {
        //PART I: IMPORT PARTNER FROM EXPORT
        //look into /db/infobase/CUSTOMER/PIR collection and read the partner from here
        XmlDBCollection pirCollection = xClient.getCollectionDescription( PIR_COLLECTION_PATH );
        Enumeration<String> resourcesEnum = pirCollection.getDocuments().keys();
        // Only the first key is used; an empty PIR collection makes nextElement throw
        // NoSuchElementException, and which document comes first depends on the enumeration order.
        String exportedPartnerID = resourcesEnum.nextElement();
        String resourceContent = xClient.getXMLResource( PIR_COLLECTION_PATH, exportedPartnerID );

        //Update ID, NAME and add the reference to masterall
        Document exportedPartnerDoc = ICEXmlUtil.createXmlDocument( resourceContent, false );
        Element exportedPirRoot = exportedPartnerDoc.getDocumentElement();
        // The exported ID and NAME are overwritten with fixed values, so the exported partner
        // always lands as PIR.adminpsf.xml whatever its exported ID was.
        ICEXmlUtil.setNodeValue( ICEXmlUtil.getElementByTagName( exportedPirRoot, "ID", 0 ), PIR_ID[0] );
        ICEXmlUtil.setNodeValue( ICEXmlUtil.getElementByTagName( exportedPirRoot, "NAME", 0 ), PIR_NAME[0] );
        // Appends an IDREF of type PGR to masterall at the end of the root, linking this partner
        // to the group document from step 4.
        Node exportedIdrefNode = exportedPartnerDoc.createElement( "IDREF" );
        ( ( Element ) exportedIdrefNode ).setAttribute( "type", "PGR" );
        ICEXmlUtil.setNodeValue( exportedIdrefNode, PGR_ID );
        exportedPirRoot.appendChild( exportedIdrefNode );

        //Import this partner into the current InfoBase
        String exportedPartnerDocID = "PIR." + PIR_ID[0] + ".xml";
        // Uses the overwriting importDocument, so a PIR.adminpsf.xml from an earlier import is
        // replaced and no conflict check runs.
        importDocument( PIR_COLLECTION_PATH, exportedPartnerDocID, ICEXmlUtil.documentToString( exportedPartnerDoc ) );
        importedRecCount++;

        //PART II: CREATE THE SECOND PARTNER FROM THE TEMPLATE
        //Read template from /db/infobase/templates/PIR.xxx.xml
        String pirTemplate = infoBaseManager.getXMLResourceFromDatabase( TEMPLATES_COLLECTION_PATH, PIR_TEMPLATE_NAME );

        //Update ID, NAME and add the reference to masterall
        Document templatePartnerDoc = ICEXmlUtil.createXmlDocument( pirTemplate, false );
        Element templatePirRoot = templatePartnerDoc.getDocumentElement();
        ICEXmlUtil.setNodeValue( ICEXmlUtil.getElementByTagName( templatePirRoot, "ID", 0 ), PIR_ID[1] );
        ICEXmlUtil.setNodeValue( ICEXmlUtil.getElementByTagName( templatePirRoot, "NAME", 0 ), PIR_NAME[1] );
        // CUSTOMER_CODE and TYPE are copied from the exported partner, so both PIR documents carry
        // the same customer code and type.
        ICEXmlUtil.setNodeValue( ICEXmlUtil.getElementByTagName( templatePirRoot, "CUSTOMER_CODE", 0 ),
                ICEXmlUtil.getTagValue( exportedPartnerDoc, "CUSTOMER_CODE" ) );
        ICEXmlUtil.setNodeValue( ICEXmlUtil.getElementByTagName( templatePirRoot, "TYPE", 0 ),
                ICEXmlUtil.getTagValue( exportedPartnerDoc, "TYPE" ) );

        Node templateIdrefNode = templatePartnerDoc.createElement( "IDREF" );
        ( ( Element ) templateIdrefNode ).setAttribute( "type", "PGR" );
        ICEXmlUtil.setNodeValue( templateIdrefNode, PGR_ID );
        templatePirRoot.appendChild( templateIdrefNode );

        //Import this doc into the current InfoBase
        String templatePartnerDocID = "PIR." + PIR_ID[1] + ".xml";
        importDocument( PIR_COLLECTION_PATH, templatePartnerDocID, ICEXmlUtil.documentToString( templatePartnerDoc ) );
        // Counted as created even when it overwrites a PIR.partnerpsf.xml left by a previous
        // import.
        createdRecCount++;
    }

    /** This method is used to import missing SF properties from the exported XF_.SF_PROPERTIES doc
     * Currently imports ONLY the SF identifier of parent SF of the exported DB, if not already existing in the doc
     * in the <IMPORTED_FROM> child node ( <IMPORTED_FROM><CREATED_BY_ID/></IMPORTED_FROM>)
     */
    private boolean importSfProperties( XmlDBClient xClient )
            throws XMLDBException, IOException, SAXException
    {
        //Read the exported doc
        String sfExportedResource = xClient.getXMLResource( INFOBASE_LISTS_PATH, SF_PROPERTIES_NAME );
        Document sfExportedDoc = ICEXmlUtil.createXmlDocument( sfExportedResource, false );
        // The first ID element of the exported document identifies the factory that made the
        // export.
        String sfExportedID = ICEXmlUtil.getTagValue( sfExportedDoc, "ID" );
        log( ICELog.DEBUG, "Loaded SF ID value from export: " + sfExportedID );

        //Read the existing (local) doc
        String sfExistingResource = infoBaseManager.getXMLResourceFromDatabase( INFOBASE_LISTS_PATH, SF_PROPERTIES_NAME );
        Document sfExistingDoc = ICEXmlUtil.createXmlDocument( sfExistingResource, false );

        //Check if the ID of the exported doc exists
        boolean addSfID = true;
        // Uses the first IMPORTED_FROM element anywhere in the local document.
        Element importedFromElem = ICEXmlUtil.getElementByTagName( sfExistingDoc, "IMPORTED_FROM", 0 );
        if ( importedFromElem != null ) {
            log( ICELog.DEBUG, "The IMPORTED_FROM node in " + SF_PROPERTIES_NAME + " already exists." );
            NodeList createdByIdNodes = importedFromElem.getElementsByTagName( "CREATED_BY_ID" );
            // Guards against a null NodeList so the loop below simply runs zero times.
            int createdByIdNodesLen = createdByIdNodes == null ? 0 : createdByIdNodes.getLength();
            for ( int i = 0; i < createdByIdNodesLen; i++ ) {
                String importedID = ICEXmlUtil.getNodeValue( createdByIdNodes.item( i ) );
                log( ICELog.DEBUG, "CREATED_BY_ID node value in " + SF_PROPERTIES_NAME + " : " + importedID );
                // An ID that is already listed stops the search and prevents a duplicate
                // CREATED_BY_ID entry.
                if ( sfExportedID.equals( importedID ) ) {
                    addSfID = false;
                    break;
                }
            }
        } else {
            // When the container is missing it is created under the root; addSfID stays true on
            // this path, so the new ID is always added and the document stored.
            Element rootNode = sfExistingDoc.getDocumentElement();
            importedFromElem = sfExistingDoc.createElement( "IMPORTED_FROM" );
            rootNode.appendChild( importedFromElem );
            log( ICELog.DEBUG, "Created the IMPORTED_FROM node in " + SF_PROPERTIES_NAME + "." );
        }

        if ( addSfID ) {
            Element createdByIdNode = sfExistingDoc.createElement( "CREATED_BY_ID" );
            ICEXmlUtil.setNodeValue( createdByIdNode, sfExportedID );
            // The date attribute takes a fresh timestamp, not the currentDate used by doImport for
            // the rest of the run.
            createdByIdNode.setAttribute( "date", MuseInfoBaseUtil.getUTCTime( new Date() ) );
            importedFromElem.appendChild( createdByIdNode );

            String newResourceContent = ICEXmlUtil.documentToString( sfExistingDoc );
            // Rewrites the whole local properties document; only this path changes a counter, with
            // one update.
            importDocument( INFOBASE_LISTS_PATH, SF_PROPERTIES_NAME, newResourceContent );
            updatedRecCount++;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates or updates the AHR record for every document of the exported SP collection of the given type.
     * The AHRs of conflicting records are stored in the conflicts collection.
     */
    private void createUpdateAHRs( XmlDBClient xClient, String type, String currentDate, String requestIP, List<InfoBaseSpRecordInfo> conflicts )
            throws IOException, XMLDBException, SAXException
    {
        // For type "AAR" this reads /db/infobase/SP/AAR from the export and writes under
        // /db/infobase/DEVELOPMENT/AHR/AAR.
        String collectionPath = SP_COLLECTION_PATH + "/" + type;
        String ahrCollectionPath = AHR_COLLECTION_PATH + "/" + type;
        XmlDBCollection xmlDBCollection = null;
        try {
            xmlDBCollection = xClient.getCollectionDescription( collectionPath );
        } catch ( XMLDBException e ) {
            //this is the case when the SP collection of this type does not exist in the export
            if ( e.getMessage().contains( "No such collection" ) ) {
                return;
            } else throw e;
        }
        log( ICELog.NOTICE, "Started insert/update AHRs from collection: [" + ahrCollectionPath + "]..." );
        Enumeration<String> resourcesEnum = xmlDBCollection.getDocuments().keys();
        while ( resourcesEnum.hasMoreElements() ) {
            String resourceID = resourcesEnum.nextElement();
            // Step 2 uses the same utility to derive AHR IDs, so the AHR written here is the one
            // removed when the record later disappears from an export.
            String id = PartnerSpRecordsImporterUtil.getResourceID( resourceID, type );
            String ahrResourceID = PartnerSpRecordsImporterUtil.getAHRResourceID( resourceID, type );
            String storeAhrCollectionPath = ahrCollectionPath;

            //See if the record is in the conflict
            InfoBaseSpRecordInfo ibRecord = new InfoBaseSpRecordInfo( resourceID );
            // A conflicting record's AHR goes to the mirror tree, for example
            // /db/infobase/conflicts/DEVELOPMENT/AHR/AAR, leaving the local record's AHR
            // untouched.
            if ( conflicts.contains( ibRecord ) ) {
                // store into the a special conflict coll AHR
                storeAhrCollectionPath = getConflictCollectionPath( ahrCollectionPath );
            }
            String ahrRecordString = null;
            try {
                // A read failure is treated as no AHR yet, which sends the record down the
                // creation branch.
                ahrRecordString = infoBaseManager.getXMLResourceFromDatabase( storeAhrCollectionPath, ahrResourceID );
            } catch ( XMLDBException e ) {}

            if ( ahrRecordString == null ) {
                // New AHRs start from the local template; ID and NAME both receive the plain
                // record ID.
                ahrRecordString = infoBaseManager.getXMLResourceFromDatabase( TEMPLATES_COLLECTION_PATH, AHR_TEMPLATE_NAME );
                Document ahrDoc = ICEXmlUtil.createXmlDocument( ahrRecordString, false );
                Element ahrDocRoot = ahrDoc.getDocumentElement();
                ICEXmlUtil.setNodeValue( ICEXmlUtil.getElementByTagName( ahrDocRoot, "ID", 0 ), id );
                ICEXmlUtil.setNodeValue( ICEXmlUtil.getElementByTagName( ahrDocRoot, "NAME", 0 ), id );
                // STATUS "000", TYPE "automate-import" and UPDATED_BY "PartnerSPDBImporter" are
                // also set by the update branch, so both branches leave the same current state.
                ICEXmlUtil.setNodeValue( ICEXmlUtil.getElementByTagName( ahrDocRoot, "STATUS", 0 ), "000" );
                ICEXmlUtil.setNodeValue( ICEXmlUtil.getElementByTagName( ahrDocRoot, "TYPE", 0 ), "automate-import" );
                ICEXmlUtil.setNodeValue( ICEXmlUtil.getElementByTagName( ahrDocRoot, "UPDATED_BY", 0 ), "PartnerSPDBImporter" );
                ICEXmlUtil.setNodeValue( ICEXmlUtil.getElementByTagName(
                        ICEXmlUtil.getElementByTagName( ahrDocRoot, "DATES", 0 ), "UPDATED", 0 ), currentDate );
                ICEXmlUtil.setNodeValue( ICEXmlUtil.getElementByTagName( ahrDocRoot, "USER_IP", 0 ), requestIP );
                // Fills the template's IDREF whose type attribute equals this record type; the
                // template must contain such an IDREF for every type in ahrCols.
                ICEXmlUtil.setNodeValue( ICEXmlUtil.goToSection( "IDREF[@type=\"" + type + "\"]", ahrDocRoot ), id );

                importDocument( storeAhrCollectionPath, ahrResourceID, ICEXmlUtil.documentToString( ahrDoc ) );
                createdRecCount++;
                log( ICELog.DEBUG, "Created document [" + storeAhrCollectionPath + "/" + ahrResourceID + "]." );
            } else {
                // The update branch archives the current state before overwriting it; the copies
                // below must be taken before the new values are set further down.
                Document ahrDoc = ICEXmlUtil.createXmlDocument( ahrRecordString, false );
                Element ahrDocRoot = ahrDoc.getDocumentElement();
                // The document must already contain an UPDATES_ARCHIVE element; the new UPDATE
                // entry is appended after any earlier ones.
                Element ahrUpdatesElement = ICEXmlUtil.getElementByTagName( ahrDoc, "UPDATES_ARCHIVE", 0 );

                Element updateElement = ahrDoc.createElement( "UPDATE" );
                ahrUpdatesElement.appendChild( updateElement );

                Node statusNode = ahrDoc.createElement( "STATUS" );
                ICEXmlUtil.setNodeValue( statusNode,
                        ICEXmlUtil.getNodeValue( ICEXmlUtil.getElementByTagName( ahrDoc, "STATUS", 0 ) ) );
                updateElement.appendChild( statusNode );

                Node typeNode = ahrDoc.createElement( "TYPE" );
                ICEXmlUtil.setNodeValue( typeNode,
                        ICEXmlUtil.getNodeValue( ICEXmlUtil.getElementByTagName( ahrDoc, "TYPE", 0 ) ) );
                updateElement.appendChild( typeNode );

                // In the archived entry this field is tagged UPDATE_BY, while the live field is
                // UPDATED_BY.
                Node updatedByNode = ahrDoc.createElement( "UPDATE_BY" );
                ICEXmlUtil.setNodeValue( updatedByNode,
                        ICEXmlUtil.getNodeValue( ICEXmlUtil.getElementByTagName( ahrDoc, "UPDATED_BY", 0 ) ) );
                updateElement.appendChild( updatedByNode );

                Node datesNode = ahrDoc.createElement( "DATES" );
                Node updatedNode = ahrDoc.createElement( "UPDATED" );
                ICEXmlUtil.setNodeValue( updatedNode, ICEXmlUtil.getNodeValue( ICEXmlUtil.getElementByTagName(
                        ICEXmlUtil.getElementByTagName( ahrDocRoot, "DATES", 0 ), "UPDATED", 0 ) ) );
                datesNode.appendChild( updatedNode );
                updateElement.appendChild( datesNode );

                Node ipNode = ahrDoc.createElement( "USER_IP" );
                ICEXmlUtil.setNodeValue( ipNode,
                        ICEXmlUtil.getNodeValue( ICEXmlUtil.getElementByTagName( ahrDoc, "USER_IP", 0 ) ) );
                updateElement.appendChild( ipNode );

                // Moves the first direct UPDATED_FIELDS child of the root into the new UPDATE
                // entry: importNode within the same document makes a copy, then the original is
                // removed, and the break is needed because removal shifts the live NodeList.
                NodeList nList = ahrDocRoot.getChildNodes();
                if ( nList != null && nList.getLength() != 0 )
                    for ( int i = 0; i < nList.getLength(); i++ ) {
                        Node childNode = nList.item( i );
                        if ( "UPDATED_FIELDS".equals( childNode.getNodeName() ) ) {
                            Node updNode = ahrDoc.importNode( childNode, true );
                            updateElement.appendChild( updNode );
                            childNode.getParentNode().removeChild( childNode );
                            break;
                        }
                    }

                // The new current state is written only after the archive entry has captured the
                // old values.
                ICEXmlUtil.setNodeValue( ICEXmlUtil.getElementByTagName( ahrDocRoot, "STATUS", 0 ), "000" );
                ICEXmlUtil.setNodeValue( ICEXmlUtil.getElementByTagName( ahrDocRoot, "TYPE", 0 ), "automate-import" );
                ICEXmlUtil.setNodeValue( ICEXmlUtil.getElementByTagName( ahrDocRoot, "UPDATED_BY", 0 ), "PartnerSPDBImporter" );
                ICEXmlUtil.setNodeValue( ICEXmlUtil.getElementByTagName(
                        ICEXmlUtil.getElementByTagName( ahrDocRoot, "DATES", 0 ), "UPDATED", 0 ), currentDate );
                ICEXmlUtil.setNodeValue( ICEXmlUtil.getElementByTagName( ahrDocRoot, "USER_IP", 0 ), requestIP );

                // Overwrites the stored AHR and counts one update per existing AHR.
                importDocument( storeAhrCollectionPath, ahrResourceID, ICEXmlUtil.documentToString( ahrDoc ) );
                updatedRecCount++;
                log( ICELog.DEBUG, "Updated document [" + storeAhrCollectionPath + "/" + ahrResourceID + "] with new automate-import entry." );
            }
        }
    }

    /**
     * This method will create the Source Group document PGR if it doesn't already exist, which contains
     * references to A3P's self and this partner.
     */
    private boolean createSourceGroupIfMissing()
            throws MuseInfoBaseException
    {
        String pgrColl = PGR_COLLECTION_PATH;
        // The group is stored as PGR.masterall.xml in the PGR collection.
        String pgrID = "PGR." + PGR_ID + ".xml";

        try {
            //Read the document from DB
            infoBaseManager.getXMLResourceFromDatabase( pgrColl, pgrID );
            //if available no more work to be performed
            return false;
        } catch ( XMLDBException ex ) {
            try {
                // Builds the group from the local template with fixed values, including TYPE "100"
                // and LIMIT "0".
                String pgrTemplate = infoBaseManager.getXMLResourceFromDatabase(
                        TEMPLATES_COLLECTION_PATH, PGR_TEMPLATE_NAME );
                Document pgrDoc = ICEXmlUtil.createXmlDocument( pgrTemplate, false );
                Element pgrDocRoot = pgrDoc.getDocumentElement();
                ICEXmlUtil.setNodeValue( ICEXmlUtil.getElementByTagName( pgrDocRoot, "ID", 0 ), PGR_ID );
                ICEXmlUtil.setNodeValue( ICEXmlUtil.getElementByTagName( pgrDocRoot, "NAME", 0 ), "Master All Sources" );
                ICEXmlUtil.setNodeValue( ICEXmlUtil.getElementByTagName( pgrDocRoot, "TYPE", 0 ), "100" );
                ICEXmlUtil.setNodeValue( ICEXmlUtil.getElementByTagName( pgrDocRoot, "AUTOUPDATE", 0 ), "true" );
                ICEXmlUtil.setNodeValue( ICEXmlUtil.getElementByTagName( pgrDocRoot, "READONLY", 0 ), "false" );
                ICEXmlUtil.setNodeValue( ICEXmlUtil.getElementByTagName( pgrDocRoot, "LIMIT", 0 ), "0" );
                // Sets the template's first PIR IDREF to adminpsf and appends a second one for
                // partnerpsf, matching the two documents written by importPartnerDocument.
                ICEXmlUtil.setNodeValue( ICEXmlUtil.goToSection( "IDREF[@type=\"PIR\"]", pgrDocRoot ), PIR_ID[0] );
                Node secondNode = pgrDoc.createElement( "IDREF" );
                ( ( Element ) secondNode ).setAttribute( "type", "PIR" );
                ICEXmlUtil.setNodeValue( secondNode, PIR_ID[1] );
                pgrDocRoot.appendChild( secondNode );

                importDocument( pgrColl, pgrID, ICEXmlUtil.documentToString( pgrDoc ) );
                createdRecCount++;
                //return true, signaling new doc created
                return true;
            } catch ( Exception e ) {
                // Any failure while building or storing is wrapped, and doImport wraps it again
                // into its own message.
                log( ICELog.ERROR, "Error when storing [" + pgrID + "] :" + e.getMessage() );
                throw new MuseInfoBaseException( "Error when storing [" + pgrID + "]." );
            }
        }

    }

    /**
     * This method removes the IDREF on another record stored in the database
     * @param relatedRec    Record stored in the database that holds the IDREF
     * @param deletedRec    Record which is no longer available and that needs to be removed
     */
    private void removeRecordIDREF( InfoBaseSpRecordInfo relatedRec, InfoBaseSpRecordInfo deletedRec )
            throws XMLDBException, IOException, SAXException
    {
        // The related record is located by its collection and resource ID, while the removed
        // record is matched by its plain ID and type against each IDREF's text and type attribute.
        String relatedRecID = InfoBaseSpRecordInfo.getResourceID( relatedRec );
        String relatedRecColl = InfoBaseSpRecordInfo.getCollection( relatedRec );
        String deletedRecID = deletedRec.getId();
        String deletedRecType = deletedRec.getType();

        //1. Read the related document for the deleted record from DB
        String relatedDocString = infoBaseManager.getXMLResourceFromDatabase( relatedRecColl, relatedRecID );

        //2. Remove the IDREF to this record
        Document relatedDoc = ICEXmlUtil.createXmlDocument( relatedDocString, false );
        // getElementsByTagName finds IDREF elements at any depth, not only direct children of the
        // root.
        NodeList idrefNodes = relatedDoc.getElementsByTagName( "IDREF" );
        int idrefsLen = idrefNodes == null ? 0 : idrefNodes.getLength();
        for ( int i = 0; i < idrefsLen; i++ ) {
            Node idrefNode = idrefNodes.item( i );
            String idrefType = ( ( Element ) idrefNode ).getAttribute( "type" );
            String idrefValue = ICEXmlUtil.getNodeValue( idrefNode );
            // Only the first matching IDREF is removed and stored; the break is needed because the
            // NodeList is live, and with no match nothing is stored and no counter changes.
            if ( idrefType.equals( deletedRecType ) && idrefValue.equals( deletedRecID ) ) {
                idrefNode.getParentNode().removeChild( idrefNode );

                //3. Update the modified document into the InfoBase dabatase
                importDocument( relatedRecColl, relatedRecID, ICEXmlUtil.documentToString( relatedDoc ) );
                updatedRecCount++;
                log( ICELog.DEBUG, "Deleted from " + relatedRecID + " IDREF type=" + idrefType + " to " + idrefValue );
                break;
            }
        }
    }

    /**
     * String.replace swaps every occurrence of the prefix in a single pass, so
     * "/db/infobase/DEVELOPMENT/AHR/AAR" becomes "/db/infobase/conflicts/DEVELOPMENT/AHR/AAR".
     */
    private String getConflictCollectionPath( String collectionPath )
    {
        return collectionPath.replace( INFOBASE_COLLECTION_PATH, CONFLICTS_COLLECTION_PATH );
    }

    /**
     * With a null log every call does nothing; otherwise the message is written with this object's
     * toString as its source inside a privileged block, so logging runs with this class's own
     * permissions when a security manager is active.
     */
    protected void log( final int level, final String message )
    {
        if ( log != null ) {
            // These final local copies are what the anonymous PrivilegedAction captures.
            final ICELog finalLog = log;
            final String thisString = this.toString();
            AccessController.doPrivileged( new PrivilegedAction() {
                @Override
                public Object run()
                {
                    finalLog.log( level, thisString, message );
                    return null;
                }
            } );
        }
    }

}
