package com.soldetix.muse.factory.infobase;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil;
import com.soldetix.muse.factory.infobase.util.data.DocumentIdValidator;
import com.soldetix.muse.factory.infobase.util.data.InfoBaseXmlResult;
import com.soldetix.muse.factory.infobase.util.data.InfoBaseXmlResultSet;
import com.soldetix.muse.xmldb.ibms.InfoBaseManager;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmldb.api.base.XMLDBException;

/**
 * Reads and writes installation records held by the InfoBaseManager. Per-item failures are
 * collected as error strings on the returned result set instead of being thrown, so batch callers
 * still get results for the items that worked.
 */
public class MuseInfoBase implements DocumentIdValidator {
    protected static DateFormat df;

    static {
        // Format used to parse AUTOMATIC_UPDATE_REQUEST in cleanAutomaticUpdate. A stored value
        // must include the zone suffix; text that does not match counts as expired there.
        MuseInfoBase.df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
    }

    /**
     * Expiry in days for an automatic update request. In cleanAutomaticUpdate it is multiplied in
     * int arithmetic, so 10 gives 864,000,000 ms. The product stays inside int range only up to 24
     * days.
     */
    protected int automaticUpdateRequestExpiry = 10;

    private static ICELog log;

    private InfoBaseManager infoBaseManager = null;

    /**
     * Marks the record for applicationID plus targetID as requesting an automatic update. Errors
     * come back in the result set, and the set never holds results.
     */
    public InfoBaseXmlResultSet markSourcePackageAutomaticUpdate(final String targetID, final String applicationID) throws MuseInfoBaseException, MuseInfoBaseExceptions{
        // A null applicationID gives just targetID. Unlike the readers below, an empty
        // applicationID is not trimmed away, so "" gives a name with a leading space.
        final String ihrName = ((applicationID != null)?applicationID+" ":"")+targetID;
        final String ihrID = MuseInfoBaseUtil.doID(ihrName);
        final Vector errors = new Vector();
        final InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
        try {
            Document doc = null;
            try {
                doc = this.infoBaseManager.getInfoBaseXmlDocument(4, ihrID,true,targetID);
                final Element root = doc.getDocumentElement();
                // An existing request element is left as is and only the ID tag is rewritten. A
                // timestamp is added only when the element is absent, so re-marking keeps the
                // first request time.
                if (ICEXmlUtil.getChild(root, "AUTOMATIC_UPDATE_REQUEST") != null) {
                    ICEXmlUtil.setTagValue(doc,"ID",ihrID);
                } else {
                    root.appendChild(ICEXmlUtil.createNode(doc, "AUTOMATIC_UPDATE_REQUEST", MuseInfoBaseUtil.getUTCTime(new Date())));
                }
                // The document is written back in both branches.
                this.infoBaseManager.setInfoBaseXmlDocument(4,ihrID,doc);

            }catch ( XMLDBException e) {
                log(1,"Mark Source Package automatic update failed for "+targetID+": "+e.getMessage());
                errors.add("Mark Source Package automatic update failed for "+targetID+": "+e.getMessage());
            }
        } catch (IOException e) {
            log(1,e.getMessage());
            errors.add(e.getMessage());
        }
        if (errors.size() > 0)
            xmlResultSet.setErrors(errors);

        return xmlResultSet;
    }

    //params: targetID (many targets), applicationID
    public InfoBaseXmlResultSet getSourcePackagesInstallationInfo(final RequestParameters request) throws MuseInfoBaseException ,MuseInfoBaseExceptions{
        // Several targetID values may be given. Each one is looked up on its own.
        final String[] targetID = this.getParameters(request, "targetID");
        if (targetID == null) {
            throw new MuseInfoBaseException("Target ID is missing.");
        }
        final String applicationID = this.getParameter(request, "applicationID");
        final Vector errors = new Vector();
        final InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
        InfoBaseXmlResultSet targetResultSet;
        // A failure for one target is recorded and the loop goes on, so one bad target never hides
        // the others.
        for (int i = 0; i < targetID.length; ++i) {
            try {
                targetResultSet = this.getSourcePackageInstallationInfo(targetID[i], applicationID);
                // Only the first result of each lookup is kept. A target with no record adds
                // errors but no entry.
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
        // Same per-item collection as getSourcePackagesInstallationInfo, applied to packageName
        // values.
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
                // Thrown messages get a method prefix here. Errors returned in the per-package
                // result set are copied unchanged.
                errors.add("Error in getPackageFilesInstallationInfo: "+e.getMessage());
            }
        }
        if (!errors.isEmpty()) {
            xmlResultSet.setErrors(errors);
        }
        return xmlResultSet;
    }

    /**
     * Tries the application level record first ("app target"). Only when the store reports
     * "document not found" does it fall back to the system level record ("target"). Example:
     * applicationID "A" and targetID "T" read "A T", then "T".
     */
    public InfoBaseXmlResultSet getSourcePackageInstallationInfo(final String targetID, String applicationID) throws MuseInfoBaseException,MuseInfoBaseExceptions{
        if (targetID == null) {
            throw new MuseInfoBaseException("Target ID is missing.");
        }

        // A null or blank applicationID skips the application level, so the first lookup is
        // already the system record.
        String ihrName = ((applicationID != null && applicationID.trim().length()>0)?applicationID+" ":"")+targetID;
        String ihrID = MuseInfoBaseUtil.doID(ihrName);

        final Vector errors = new Vector();
        final InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
        Document doc = null;
        boolean notFound = false;
        try {
            doc = this.infoBaseManager.getInfoBaseXmlDocument(4, ihrID,true,targetID);
            // Reading a record may also clear and store back an expired update request.
            this.cleanAutomaticUpdate(ihrID,doc);
        } catch (final  XMLDBException e) {
            // Only this message text triggers the system fallback. Other XMLDB errors are
            // recorded, and doc stays null, so no result is produced.
            notFound = (e.getMessage().indexOf("document not found") > -1);
            log(1,e.getMessage());
            if(notFound)
               log(2,"Cannot find application level installation informations for "+targetID+".");
            // This error is added even when the fallback then finds the system record. Callers may
            // get a result and an error together.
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
                log(1,e.getMessage());
                errors.add("Cannot find system level installation informations for " + targetID + ".");
            } catch (final IOException e2) {
                errors.add(e2.getMessage());
            }
        }else{
            // When the application record was found, DOWNLOAD_DATE still comes from the system
            // record.
            String systemIhrID = MuseInfoBaseUtil.doID(targetID);
            try {
                final Document systemDoc = this.infoBaseManager.getInfoBaseXmlDocument(4, systemIhrID,true,targetID);
                downloadDate = ICEXmlUtil.getTagValue(systemDoc,"DOWNLOAD_DATE");
            } catch (final XMLDBException e) {
                log(1,e.getMessage());
                errors.add("Cannot find system level installation informations for " + targetID + ".");
            } catch (final IOException e2) {
                errors.add(e2.getMessage());
            }
        }
        if (doc != null) {
            final InfoBaseXmlResult xmlResult = new InfoBaseXmlResult();
            // The application record's own DOWNLOAD_DATE is used only when the system lookup
            // produced "". A null from the system record stays null and is output as "".
            downloadDate = ("".equals(downloadDate))?ICEXmlUtil.getTagValue(doc,"DOWNLOAD_DATE"):downloadDate;
            final String installDate = ICEXmlUtil.getTagValue(doc,"INSTALL_DATE");
            final String installLevel = ICEXmlUtil.getTagValue(doc,"INSTALL_LEVEL");
            final String packageVersion = ICEXmlUtil.getTagValue(doc,"PACKAGE_VERSION");
            final String packageDate = ICEXmlUtil.getTagValue(doc,"PACKAGE_DATE");
            final String packageSize = ICEXmlUtil.getTagValue(doc,"PACKAGE_SIZE");
            final String application = ICEXmlUtil.getTagValue(doc,"APPLICATION");
            final String automaticUpdateRequest = ICEXmlUtil.getTagValue(doc,"AUTOMATIC_UPDATE_REQUEST");
            final String packageType = ICEXmlUtil.getTagValue(doc,"PACKAGE_TYPE");

            // Missing tags become empty fields, so every result has the same field set.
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
     * Same two-level lookup as getSourcePackageInstallationInfo, keyed by packageName. No
     * PACKAGE_TYPE field is output here.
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
            // XMLDB errors at this level are not logged at level 1 here, unlike the target
            // variant.
            doc = this.infoBaseManager.getInfoBaseXmlDocument(4, ihrID, true,packageName);
            cleanAutomaticUpdate(ihrID,doc);
        } catch (final  XMLDBException e) {
            notFound = (e.getMessage().indexOf("document not found") > -1);
            if(notFound)
                log(2,"Cannot find application level installation informations for "+packageName+".");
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
                log(1,"I/O Exception: " + e.getMessage());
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
                log(1,"I/O Exception: " + e.getMessage());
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
        if (doc != null && automaticUpdateRequest != null && !automaticUpdateRequest.equals("")) {
            final long now = new Date().getTime();
            long dateInDoc = 0L;
            try {
                // A parse failure leaves dateInDoc at 0. The request then always counts as older
                // than the expiry and is cleared.
                dateInDoc = MuseInfoBase.df.parse(automaticUpdateRequest).getTime();
            }catch (ParseException ex) {
            }
            // Example: with an expiry of 10, a request stamped more than 864,000,000 ms (10 days)
            // ago is cleared.
            if (now - dateInDoc > this.automaticUpdateRequestExpiry * 24 * 60 * 60 * 1000) {
                ICEXmlUtil.setTagValue(doc,"AUTOMATIC_UPDATE_REQUEST","");
                try {
                    // A failed store is ignored. The caller's doc is still cleared in memory, so
                    // the current response shows no request.
                    this.infoBaseManager.setInfoBaseXmlDocument(4,ihrID,doc);
                }catch (final Exception ex2) {
                }
            }
        }
    }

    public InfoBaseXmlResultSet setSourcePackagesUninstallationInfo(final RequestParameters request) throws MuseInfoBaseException {
        // Order differs from the other batch methods. applicationID is read before the null check
        // on targetID.
        final String targetID[] = this.getParameters(request, "targetID");
        final String applicationID = this.getParameter(request, "applicationID");
        if (targetID == null) {
            throw new MuseInfoBaseException("The targets list is empty.");
        }
        final Vector errors = new Vector();
        for (int i = 0; i < targetID.length; ++i) {
            try {
                // Note the argument order (applicationID, targetID), which is the reverse of the
                // getters.
                final InfoBaseXmlResultSet result = this.setSourcePackageUninstallationInfo(applicationID, targetID[i]);
                if (result.getErrors() != null) {
                    errors.addAll(result.getErrors());
                }
            }catch (MuseInfoBaseException e) {
                log(1, "setSourcePackagesUninstallationInf:"+e.getMessage());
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
     * Removes three records per target. Their names use two orders: the type 4 record uses "app
     * target", the type 6 and 5 records use "target app". Example: "A" and "T" remove "A T", "T
     * A", and "T A" again under type 5.
     */
    public InfoBaseXmlResultSet setSourcePackageUninstallationInfo(final String applicationID, final String targetID) throws MuseInfoBaseException {
        if (targetID == null) {
            throw new MuseInfoBaseException("The targets list is empty.");
        }
        final InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
        final Vector errors = new Vector();

        // Only null is checked here, not blank. This must produce the same name as the setters for
        // the removal to hit the same record.
        String ihrName = ((applicationID != null)?applicationID+" ":"")+targetID;
        String ihrID = MuseInfoBaseUtil.doID(ihrName);
        //remove source IHR
        try {
            this.infoBaseManager.removeInfoBaseXmlDocument(4, ihrID);
        } catch (final  XMLDBException e) {
            // Messages containing "not found" after their first character are ignored, so an
            // already absent record is not an error. Other messages are recorded.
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
        // The type 5 record exists per application only, so it is skipped without an
        // applicationID.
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
        // Errors are set even when the list is empty, unlike the other methods.
        xmlResultSet.setErrors(errors);
        return xmlResultSet;
    }

    /**
     * Returns the whole stored document as a single result. Any XMLDB failure is thrown rather
     * than collected, and IOException propagates.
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
            log(1,"[getSourceInstallationHistoryRecord] "+e.getMessage());
            if(notFound){
                log(2,"Cannot find IHR for " + targetID + ".");
                throw new MuseInfoBaseException("Cannot find IHR for " + targetID + ".");
            }else{
                throw new MuseInfoBaseException("XMLDB error occured for " + targetID + ":" + e.getMessage());
            }
        }
        // doc is non-null here, because every XMLDB failure above throws.
        final InfoBaseXmlResult xmlResult = new InfoBaseXmlResult(doc);
        final InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
        xmlResultSet.appendResult(xmlResult);
        return xmlResultSet;
    }

    /**
     * Creates or updates the record. Edits come in as numbered pairs tagPath_N and tagValue_N.
     */
    public void setSourceInstallationHistoryRecord(final RequestParameters request) throws MuseInfoBaseException, IOException {
        final String targetID = this.getParameter(request, "targetID");
        final String applicationID = this.getParameter(request, "applicationID");
        final Map tagValues = new TreeMap();
        if (targetID == null) {
            throw new MuseInfoBaseException("Target ID is missing.");
        }
        String tagPath = null;
        String tagValueX = null;
        // Numbering starts at 1 and stops at the first missing tagPath_N. A gap drops every later
        // pair.
        for (int i = 1; (tagPath = request.getParameter("tagPath_" + i)) != null; ++i) {
            tagValueX = request.getParameter("tagValue_" + i);
            // A repeated path keeps the last value. The TreeMap applies edits in path order, not
            // in request order.
            tagValues.put(tagPath, tagValueX);
        }

        final String ihrName = ((applicationID != null && applicationID.trim().length()>0)?applicationID+" ":"")+targetID;
        final String ihrID = MuseInfoBaseUtil.doID(ihrName);
        Document doc = null;
        boolean newIHR = false;
        try {
            doc = this.infoBaseManager.getInfoBaseXmlDocument(4,ihrID,true,targetID);
        } catch (final  XMLDBException e) {
            // Any message containing "not found" means the record is new and is built from the
            // "IHR" template. All other messages fail the call.
            if(e.getMessage().indexOf("not found")==-1){
                throw new MuseInfoBaseException("XMLDB error occured for " + targetID + ":" + e.getMessage());
            }else{  //if doesn't exists IHR we take an template and make it
                newIHR = true;
                try{
                    doc = this.infoBaseManager.getInfoBaseTemplateDocument("IHR",ihrID);
                }catch(XMLDBException ex){
                    log(1,"[setSourceInstallationHistoryRecord] XMLDB error occured when obtain IHR template: "+ e.getMessage());
                    // The message reports the original lookup error e, not the template error ex.
                    throw new MuseInfoBaseException("XMLDB error occured when obtain IHR template: "+ e.getMessage());
                }
            }
        }
        Iterator it = tagValues.keySet().iterator();
        while (it.hasNext()) {
            String tagName = (String)it.next();
            String tagValue = (String)tagValues.get(tagName);
            // A missing tagValue_N clears the tag instead of skipping it.
            if(tagValue == null)
                tagValue = "";
            ICEXmlUtil.setTagValue(doc, tagName, tagValue);
        }
        try{
            // The record is stored once after all edits, so a failed store leaves the previous
            // record untouched.
            this.infoBaseManager.setInfoBaseXmlDocument(4,ihrID,doc);
        }catch(XMLDBException e){
            log(1,"[setSourceInstallationHistoryRecord] XMLDB error occured when update IHR "+ihrID+": "+e.getMessage());
            throw new MuseInfoBaseException("XMLDB error occured when update IHR "+ihrID+": "+e.getMessage());
        }

    }
}
