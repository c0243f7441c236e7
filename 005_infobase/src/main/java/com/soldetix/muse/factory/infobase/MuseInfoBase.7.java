package com.soldetix.muse.factory.infobase;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil;
import com.soldetix.muse.factory.infobase.util.XmlUtil;
import com.soldetix.muse.factory.infobase.util.data.DocumentIdValidator;
import com.soldetix.muse.factory.infobase.util.data.InfoBaseXmlResult;
import com.soldetix.muse.factory.infobase.util.data.InfoBaseXmlResultSet;
import com.soldetix.muse.xmldb.ibms.InfoBaseManager;
import com.soldetix.muse.xmldb.ibms.result.SourceImportResult;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmldb.api.base.XMLDBException;

/**
 * <class_description> This class is a wrapper for the dataBase.
 * <br>
 *
 * This class manages the dataBase system (retrieve data from the dataBase, or
 * update the dataBase content).
 */

public class MuseInfoBase implements DocumentIdValidator
{

  /** local Log */

  private static ICELog log = null;

  //----------------------------------------------------------------------

  private InfoBaseManager infoBaseManager = null;

  //----------------------------------------------------------------------

  static public class TypeTHR
  {

    /** MUSE Admin Repacker Web Interface (used as NAME for THR) */
    public static String MUSE_ADMIN_WEB_INTERFACE = "100";
    /**
     * These values are passed as the test-history type code. The order of the numbers matches the
     * declaration order.
     */
    public static String MUSE_ADMIN_CLIENT = "200";
    public static String SOURCE_CHECKER = "300";

    // new thr type (error code)
    // Repacker reset
    public static String REPACKER_RESET = "400";

    // Repacker source work by default
    public static String REPACKER_SOURCE_WORKS_BY_DEFAULT = "450";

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
    alternateID = MuseInfoBaseUtil.doID( alternateName );

    relation = getParameter( request, "relation" );

    relatedName = getParameter( request, "relatedName" );
    relatedID = MuseInfoBaseUtil.doID( relatedName );

    // userID and currentDate come from the caller's map and may be null.
    id = (String)parameters.get( "userID" );
    
    date = (String)parameters.get( "currentDate" );


    Vector errors = new Vector();
    InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();

    try {
      boolean status = false;
      // An infoBaseType that matches none of the branches leaves status false. It is then reported
      // as "Failed importing <type>" rather than thrown.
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
        // TAR records receive relatedID but not relatedName, unlike HAR and DAR.
        status = infoBaseManager.setSearchServiceAuthorityDocument( id, date, ID, name, acronym, type, alternateName, alternateID, relation, relatedID );
      }
      else if (infoBaseType.compareTo("PIR") == 0) {
        String exclusiveID = getParameter( request, "exclusiveID" );
        String sourcesID = getParameter( request, "sourcesID" );
        String[] sourceIDs = null;
        if ( sourcesID != null ) {
          // sourcesID is a ';'-separated list of ids. When it is absent, null is passed on instead
          // of an empty array.
          sourceIDs = sourcesID.split( ";" );
        }
        // PIR records are passed an empty string for the argument after exclusiveID. They also
        // omit the user id and date used by HAR, DAR and TAR.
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
      if (!status) {
        errors.add( "Failed importing " + infoBaseType );
      }
    } catch (XMLDBException e) {
      errors.add( e.getMessage() );
    } catch (IOException e) {
      errors.add( e.getMessage() );
    }
    // Errors are attached only when present. The result set is returned either way, so callers
    // must check it for errors rather than rely on exceptions.
    if ( errors.size() > 0 ) {
      xmlResultSet.setErrors( errors );
    }

    return xmlResultSet;
  }//end importAuthorityRecord


  public InfoBaseXmlResultSet updateRecord( RequestParameters request, Map parameters) throws MuseInfoBaseException, MuseInfoBaseExceptions
  {

    InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
    // Hashtable rejects null keys and values, so every value returned by getParameter here must be
    // non-null or put throws NullPointerException.
    Map<String, String> requestParameters = new Hashtable<String, String> ();

    Enumeration en = request.getParameterNames();
    while (en.hasMoreElements()) {
      String keyName = (String)en.nextElement();
      String value = getParameter( request, keyName );
      requestParameters.put( keyName, value );
    }

    Vector errors = new Vector();
    try {
      // All request parameters are passed through unfiltered. Only XMLDBException is converted
      // into a result error.
      infoBaseManager.updateRecord( requestParameters );
    } catch (XMLDBException e) {
      errors.add( e.getMessage() );
    }
    if ( errors.size() > 0 ) {
      xmlResultSet.setErrors( errors );
    }

    return xmlResultSet;
  }//end updateRecord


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
      // For search packages the DAR, TAR and HAR fields are validated first. A missing one
      // therefore throws before the common fields below are checked.
      Map searchPackageParameters = processSearchSourcePackageParameters(request);
      sourcePackageParameters.putAll(searchPackageParameters);
    }

    // sourcePackageType is stored after the search parameters are merged, so a same-named entry
    // from that step cannot override it.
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
    sourceName = XmlUtil.unescapeEntities(sourceName);
    sourcePackageParameters.put("sourceName", sourceName);

    packageVersion = getParameter( request, "packageVersion" );

    // a missing package version is only logged and treated as empty
    if (packageVersion == null)
    {
      // A missing package version is not fatal. It is logged with the SAR id and stored as an
      // empty string.
      log(2, "Package version is missing [" + sarID + "].");
      packageVersion = "";
    }

    packageVersion = XmlUtil.unescapeEntities(packageVersion);
    sourcePackageParameters.put("packageVersion", packageVersion);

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

    // userID and currentDate come from the caller's map rather than the request, and may be null
    // if the caller omits them.
    userID = (String)parameters.get("userID");
    currentDate = (String)parameters.get("currentDate");

    sourcePackageParameters.put("userID",  userID);
    sourcePackageParameters.put("currentDate",  currentDate);

    // each CAR entry is "id:name:version", entries separated by ';'
    strCarInfos = getParameter( request, "carInfos" );
    // Each CAR entry has the form "id:name:version", and entries are separated by ';'.
    // String.split drops trailing empty strings, so "c1:A:1.0;c2:B;" gives the two entries
    // "c1:A:1.0" and "c2:B". That yields carIDs [c1, c2], carNames [A, B], carVersions [1.0, null]
    // and strCarIDs "c1 c2".
    carInfos = (strCarInfos != null && strCarInfos.length( ) > 0) ? strCarInfos.split( ";" ) : null;
    // The three arrays are either all null or all the same length as carInfos, so index i refers
    // to the same entry in each.
    carIDs = (carInfos != null) ? (new String[carInfos.length] ) : null;
    carNames = (carInfos != null) ? (new String[carInfos.length] ) : null;
    carVersions = (carInfos != null) ? (new String[carInfos.length] ) : null;
    strCarIDs = "";
    if ( strCarInfos != null && strCarInfos.length( ) > 0 ) {
      if ( carInfos != null ) {
        for( int i = 0; i < carInfos.length; i++ ) {
          // An empty entry, such as the middle of "a;;b", leaves null at that index in all three
          // arrays rather than shifting later entries.
          String[] carInfo = (carInfos[i] != null && carInfos[i].length( ) > 0) ? carInfos[i].split( ":" ) : null;
          carIDs[i] = (carInfo != null) ? ((carInfo.length > 0) ? carInfo[0] : null) : null;
          carNames[i] = (carInfo != null) ? ((carInfo.length > 1) ? carInfo[1] : null) : null;
          carVersions[i] = (carInfo != null) ? ((carInfo.length > 2) ? carInfo[2] : null) : null;
          // Ids are joined with single spaces for the <CARs> element. An entry with a null or
          // empty id adds nothing, so it does not appear in the joined string.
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
    // AAR entries follow the same layout as CAR entries with six fields:
    // "id:name:version:type:description:configurationFile". Any field beyond what an entry
    // supplies is null. For example, "a1:X:2" fills the id, name and version and leaves type,
    // description and configurationFile null.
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
          // This joins AAR ids into strAarIDs with spaces, using the same rule as strCarIDs.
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
    // Splitting "" yields a one-element array holding "", so noUpdateStatusArrray is never null,
    // even when statusUPDATE is absent.
    noUpdateStatusArrray = noUpdateStatus.split( ":" );
    sourcePackageParameters.put("noUpdateStatusArrray",  noUpdateStatusArrray);

    strDataModels = getParameter( request, "dataModels" );
    dataModels = null;
    if ( strDataModels != null && strDataModels.length( ) > 0) {
      // dataModels stays null when the parameter is absent or empty, never an empty array.
      // Consumers must handle null.
      dataModels = strDataModels.split( ";" );
    }
    sourcePackageParameters.put("dataModels",  dataModels);

    return sourcePackageParameters;
  }//end processSourcePackageParameters


  private void postImportAction( Map sourcePackageParameters, SourceImportResult SPimported, InfoBaseXmlResultSet xmlResultSet, Vector errors ) throws XMLDBException, IOException
  {
      String sarID;
      String darID;
      String tarID;
      String harID;
      String strCarIDs;
      String strAarIDs;
      String sourcePackageType = (String)sourcePackageParameters.get( "sourcePackageType" );
      // sourcePackageType is non-null here because processSourcePackageParameters throws when it
      // is missing.
      if (sourcePackageType.equals("Search")){
        sarID = (String)sourcePackageParameters.get( "sarID" );
        darID = (String)sourcePackageParameters.get( "darID" );
        tarID = (String)sourcePackageParameters.get( "tarID" );
        harID = (String)sourcePackageParameters.get( "harID" );
        strCarIDs = (String)sourcePackageParameters.get( "strCarIDs" );
        strAarIDs = (String)sourcePackageParameters.get( "strAarIDs" );

        try {
          // Two test-history records are written in this order: first a reset entry, then one
          // saying the source works by default. Each record is stamped with its own UTC time.
          infoBaseManager.setTestHistoryRecord(sarID, MuseInfoBaseConfiguration.globalAppName, "FFF", "None",
                                                        "n/a", "n/a", TypeTHR.REPACKER_RESET, "Repacker reset", MuseInfoBaseUtil.getUTCTime(new Date()));
          infoBaseManager.setTestHistoryRecord(sarID, MuseInfoBaseConfiguration.globalAppName, "200", "None",
                                                        "n/a", "n/a", TypeTHR.REPACKER_SOURCE_WORKS_BY_DEFAULT, "Source work by default", MuseInfoBaseUtil.getUTCTime(new Date()));

          boolean SPExists = MuseInfoBaseUtil.SourcePackageExists(sarID);
          // The summary is assembled as text and then parsed into a DOM. A parse failure is
          // reported as a SAXException and added to errors instead of aborting the import result.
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

          Document xmlDoc = ICEXmlUtil.createXmlDocument(new InputSource(new StringReader(xml)), false);
          InfoBaseXmlResult ibXmlResult = new InfoBaseXmlResult(xmlDoc);
          xmlResultSet.appendResult(ibXmlResult);
        } catch (SAXException e) {
          errors.add( e.getMessage() );
        }
      }
      else{
        // Non-search packages carry no DAR, TAR or HAR ids, so the summary lists only the SAR, CAR
        // and AAR ids.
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


  private static String escapeXmlText( String value )
  {
    // '&' is replaced first so the entities added afterwards are not escaped a second time. A null
    // value becomes the text "null" through String.valueOf. Quotes are left alone because the
    // values go only into element text, not attributes.
    return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }//end escapeXmlText


  public InfoBaseXmlResultSet importSourcePackage( RequestParameters request, Map parameters) throws MuseInfoBaseException, MuseInfoBaseExceptions
  {

    // Parameter validation runs before anything is written, so a missing required field throws
    // MuseInfoBaseException and nothing is imported. Only XMLDBException and IOException from the
    // import itself are turned into result errors.
    Map sourcePackageParameters = processSourcePackageParameters( request, parameters );

    Vector errors = new Vector();
    InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();

    try {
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
    // This returns null when no InfoBaseManager has been assigned.
    return (this.infoBaseManager != null) ? this.infoBaseManager.getDBUser() : null;
  }//end getDBUser


  public String getDBPassword()
  {
    // This returns null when no InfoBaseManager has been assigned.
    return (this.infoBaseManager != null) ? this.infoBaseManager.getDBPassword() : null;
  }//end getDBPassword


}//end class
