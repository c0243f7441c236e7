/*
 * Holds the description of one source package and derives from it the identifiers and names the
 * source package export needs. The full constructor stores the raw strings, which are mostly
 * "name:version" entries. It splits the ";"-separated connector and authenticator lists into
 * ID→version tables, then works out the protocol, the host name, a shortened host ID and a
 * fallback database name, all in a single pass. The SAR, DAR, TAR and HAR getters and getType
 * build their values on demand from these fields. toHashtable collects those values under fixed
 * string keys, and print writes the same values to standard output.
 */
package com.soldetix.muse.factory.infobase.util.metadata;

import com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil;
import com.soldetix.muse.factory.infobase.util.XmlUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class InfoBaseSourcePackageUpdate {

    // keys used in the hashtable built by toHashtable()
    private static final String MAP_TARGET_ID_KEY = "mapTargetID";
    private static final String REPACKED_SOURCE_PACKAGE_KEY = "rePackedSourcePackageName";

    //In the SAR the sar ID value is stored with this key 
    private static final String SAR_ID_KEY = "sarID"; 
    private static final String SOURCE_NAME_KEY = "sourceName"; 
    
    private static final String FULL_NAME_KEY = "fullName";
    private static final String DESCRIPTION_KEY = "description";
    private static final String DATABASE_NAME_KEY = "dbName";
    private static final String SEARCH_URL_KEY = "searchURL";
    private static final String HOME_URL_KEY = "homeURL";
    private static final String MNM_KEY = "NAVIGATION_MANAGER_MODE";
    private static final String ISR_INFO_KEY = "isrInfo";
    private static final String CPB_INFO_KEY = "cpbInfo";
    private static final String PMF_INFO_KEY = "pmfInfo";
    private static final String IDR_INFO_KEY = "idrInfo";
    private static final String MAP_INFO_KEY = "mapInfo";
    private static final String DTD_INFO_KEY = "dtdInfo";
    private static final String MTD_INFO_KEY = "mtdInfo";
    private static final String PACKAGE_VERSION_KEY = "packageVersion";
    private static final String DAR_ID_KEY = "darID";
    private static final String DAR_NAME_KEY = "darName";
    private static final String TYPE_KEY = "type";
    private static final String TAR_ID_KEY = "tarID";
    private static final String TAR_NAME_KEY = "tarName";
    private static final String PROTOCOL_KEY = "protocol";
    private static final String HAR_ID_KEY = "harID";
    private static final String HAR_NAME_KEY = "harName";
    private static final String CONNECTORS_INFO_KEY = "carInfos";
    private static final String AUTHENTICATORS_INFO_KEY = "aarInfos";
    private static final String SOURCE_PACKAGE_KEY = "sourcePackage";
    private static final String TIER_KEY = "tier";
    private static final String STATUSUPDATE_KEY = "statusUPDATE";
    private static final String SOURCE_PACKAGE_TYPE = "sourcePackageType";
    private static final String MODULE_NAME = "moduleName";
    private static final String DATA_MODELS = "dataModels";

    /**
     * Only the setter sets moduleName and sourcePackageType, and toHashtable writes them only when
     * they are not blank.
     */
    private String moduleName = null;
    private String sourcePackageType = null;
    /**
     * From here to mtd the strings are stored exactly as given; the entries that use the
     * "name:version" form are split only when a *Name or *Version getter is called.
     */
    private String sourcePackage;
    private String mapTargetID;
    private String profile;
    private String connectors;
    private String authenticators;
    private String isr;
    private String idr;
    private String map;
    private String dtd;
    private String cpb;
    private String pmf;
    private String mtd;
    private String homeURL;
    private String searchURL;
    private String mnm;
    private String name;
    private String databaseName;
    private String description;
    private String protocol;
    /**
     * The full constructor computes hostName, hostID and protocol once; nothing else reassigns
     * them, so later setter calls do not change the HAR or TAR values.
     */
    private String hostName;
    private String packageVersion;
    private String hostID;
    /**
     * Stays false unless the constructor finds exactly one connector and one of the Z39.50 checks
     * passes.
     */
    private boolean isZ3950Source;
    /**
     * Maps each authenticator ID to its version text; the constructor replaces the table when the
     * authenticator list is null or empty.
     */
    public Hashtable<String, String> authenticatorsVersions = new Hashtable<String, String>();
    public Hashtable<String, String> connectorVersions = new Hashtable<String, String>();
    /**
     * These public fields have accessors too; toHashtable reads tier and dataModels only when they
     * are not blank, while noUpdateStatus is always written, as "" when null.
     */
    public String tier;
    public String noUpdateStatus;
    public String dataModels;
    
    /**
     * Leaves every field null, so getProtocol gives "000", getTARName gives " [null]" and the ID
     * tables stay empty.
     */
    public InfoBaseSourcePackageUpdate(){
        
    }

    public InfoBaseSourcePackageUpdate(String targetID, String sourcePackage){
        mapTargetID = targetID;
        this.sourcePackage = sourcePackage;
    }

    public InfoBaseSourcePackageUpdate(String targetID, String sourcePackage, String profile,
            String connectors, String authenticators, String isr, String idr, String map,
            String dtd, String cpb, String pmf, String mtd, String homeURL, String searchURL,
            String mnm, String name, String databaseName, String description, String packageVersion, String dataModels){

        // Runs first so getMapTargetID returns the target ID when sID is computed.
        this(targetID, sourcePackage); 
        setProfile(profile);
        setIsr(isr);
        setIdr(idr);
        setMap(map);
        setDtd(dtd);
        setCpb(cpb);
        setPmf(pmf);
        setMtd(mtd);
        setHomeURL(homeURL);
        setSearchURL(searchURL);
        setMnm(mnm);
        setName(name);
        setDescription(description);
        // setConnectors has to run before getConnectorIDs is called further down, because the
        // Z39.50 test and the host name both read the connector table it fills.
        setConnectors(connectors);
        setAuthenticators(authenticators);
        setPackageVersion(packageVersion);
        setDataModels(dataModels);

        // Computed once and used twice: by the trailing-"Z" Z39.50 test and as the database name
        // fallback.
        String sID = MuseInfoBaseUtil.doID(getMapTargetID());
        String cPfl = null;

        ArrayList<String> connectorModuleIDs = getConnectorIDs();

        cPfl = getProfileName();

        // With zero or several connectors the test is skipped, so such a source is always treated
        // as HTTP/HTML.
        if((connectorModuleIDs != null) && (connectorModuleIDs.size() == 1)){ 
            isZ3950Source = connectorModuleIDs.contains("z3950") || connectorModuleIDs.contains("Z3950") || sID.endsWith("Z");
        }

        if(isZ3950Source){
            protocol = "Z39.50";
            // The host name is the profile name with its last "." part dropped; for example,
            // profile "abc.xyz:3" gives name "abc.xyz" and host name "abc".
            hostName = cPfl;
            int j = hostName.lastIndexOf(".");
            if(j != -1) hostName = hostName.substring(0, j);
        } else{
            protocol = "HTTP/HTML";
            // For non-Z39.50 sources the host name is the first connector ID, or null when there are
            // no connectors. Hashtable key order
            // is not defined, so "first" is only fixed when there is a single connector.
            hostName = (connectorModuleIDs != null) ? connectorModuleIDs.get(0) : null;
        }

        // The home URL wins when it is non-empty; otherwise the search URL is used, even if that
        // is null or empty.
        hostID = (homeURL != null && homeURL.length() > 0) ? homeURL : searchURL;
        
        try{
            URL url = new URL(hostID);
            hostID = url.getHost();
        } catch(MalformedURLException mue){
            // host already - just use the string
        }
        
        // A null or empty host goes straight to "unknown"; in that case the hostName fallback
        // further down is not reached.
        if(hostID != null && hostID.length() > 0){
            boolean isAddr = false;
            // look for a dotted decimal representation "d.d.d.d"
            String hostST[] = hostID.split("\\.", 5);
            
            // The split limit of 5 means a string with more than three dots gives five or more
            // parts, so only exactly four parts counts as an address candidate.
            if(hostST.length == 4) {
                isAddr = true;
                for(int i=0; i<hostST.length; i++){
                    try{
                        // Each part must parse as an int from 0 to 255; a part such as "www" or
                        // "-1" makes the whole host be treated as a name.
                        int b = Integer.valueOf(hostST[i]).intValue();
                        if( b < 0 || b > 255 ) {
                            isAddr = false;
                            break;
                        }
                    } catch(NumberFormatException nfe){
                        isAddr = false;
                        break;
                    }
                }
            }
            
            // Labels are taken from the right. Each one is prepended to hostID, stopping at the
            // first generic label, which keeps the label before it, or after three labels.
            if(!isAddr){
                String tmpHostID = new String(hostID);
                hostID = "";
                String e;
                int q1 = 0;
                int ct = 0;
                // Trace for "search.example.co.uk": ".uk" is not generic, so hostID becomes ".uk".
                // ".co" is generic, so "example" is added and the result is "example.co.uk".
                while(true) {
                    // A host with no dot leaves hostID empty, so the fallback below uses hostName.
                    // An example is "localhost".
                    q1 = tmpHostID.lastIndexOf(".");
                    if(q1 == -1) break;
                    e = tmpHostID.substring(q1);
                    tmpHostID = tmpHostID.substring(0, q1);
                    // Only these eight suffixes end the walk, and they are compared exactly, so
                    // case matters.
                    if( e.compareTo(".com") == 0 || e.compareTo(".co") == 0 || e.compareTo(".edu") == 0 ||
                            e.compareTo(".net") == 0 || e.compareTo(".org") == 0 || e.compareTo(".gov") == 0 ||
                            e.compareTo(".mil") == 0 || e.compareTo(".int") == 0) {
                        q1 = tmpHostID.lastIndexOf(".");
                        // When a generic label has no label before it, as in "example.com",
                        // nothing is kept. hostID stays empty and the fallback below replaces it with
                        // hostName.
                        if(q1 == -1) break;
                        hostID = tmpHostID.substring(q1+1) + e + hostID;
                        break;
                    }
                    // Without a generic label the leftmost remaining label is never added, so the
                    // result keeps its leading dot; for example, "host.de" gives ".de".
                    hostID = e + hostID;
                    ct++;
                    // After three non-generic labels the loop stops; for example, "a.b.c.d.de"
                    // gives ".c.d.de".
                    if(ct > 2) {
                        break;
                    }
                }
            } else{
                // The high bits of the first octet choose the classful network prefix that is kept
                // as the host ID.
                int firstByte = (new Integer(hostST[0])).intValue();
                if( (firstByte & 0x80) == 0 ) {
                    hostID = hostST[0];
                } else if( (firstByte & 0xC0) == 0x80 ) {
                    hostID = hostST[0] + "." + hostST[1];
                } else if( (firstByte & 0xE0) == 0xC0 ) {
                    hostID = hostST[0] + "." + hostST[1] + "." + hostST[2];
                }
            }   
        } else{
            hostID = "unknown";
        }
        
        // This catches the empty results left by the label walk; hostName itself may be null here.
        if(hostID == null || hostID.length() == 0) hostID = hostName;
        
        // fall back to the source ID when no database name is given
        this.databaseName = databaseName;
        // The test reads the parameter and not the field, so an empty name given by the caller is
        // replaced by the source ID.
        if(databaseName == null || databaseName.length() == 0) this.databaseName = sID;
    }

    public String getMapTargetID(){return mapTargetID; }

    public String getSourcePackage() { return sourcePackage; }
    
    public void setSourcePackage(String sourcePackage){
        this.sourcePackage = sourcePackage;
    }


    public String getAuthenticators(){ return authenticators; }

    /**
     * Returns null instead of an empty list when there are no entries. The list order follows
     * Hashtable key order, which is not defined.
     */
    public ArrayList<String> getAuthenticatorIDs(){
        if(authenticatorsVersions != null && !authenticatorsVersions.isEmpty())
            return new ArrayList<String>(authenticatorsVersions.keySet());
        return null;
    }

    public ArrayList<String> getAuthenticatorVersions(){
        if(authenticatorsVersions != null && !authenticatorsVersions.isEmpty())
            return new ArrayList<String>(authenticatorsVersions.values());
        return null;
    }

    /**
     * A missing ID gives null, the same as an empty or absent table.
     */
    public String getAuthenticatorVersion(String ID){
        if(ID == null || authenticatorsVersions == null || authenticatorsVersions.isEmpty())
            return null;
        if(authenticatorsVersions.get(ID) != null)
            return authenticatorsVersions.get(ID);
        return null;
    }

    /**
     * Stores the authenticators string and parses its ";"-separated
     * "name:version" entries into authenticatorsVersions.
     *
     * If authenticators is null or empty, authenticatorsVersions is reset
     * to an empty table.
     */
    private void setAuthenticators(String authenticators){

        this.authenticators = authenticators;


        // A new table is assigned instead of clearing the old one, so a table returned earlier by
        // a getter keeps its old entries.
        if(authenticators == null || authenticators.length() == 0){
            this.authenticatorsVersions = new Hashtable<String, String>();
            return;
        }

        /*
         * collect the data
         */
        StringTokenizer srtTok = new StringTokenizer(this.authenticators, ";");
        String authenticator;

        /*
         * set the values
         */
        while(srtTok.hasMoreElements()){
            authenticator = srtTok.nextToken();
            // StringTokenizer skips empty tokens between ";" separators. Entries whose names map
            // to the same ID overwrite each other, so the last one wins.
            authenticatorsVersions.put(
                    MuseInfoBaseUtil.doID(getFileName(authenticator)),
                    getFileVersion(authenticator));
        }
    }

    public String getConnectors(){ return connectors; }

    /**
     * Get the connectors version.
     *
     */
    public Hashtable<String, String> getConnectorsVersions(){
        return connectorVersions;
    }

    /**
     * The constructor's Z39.50 test and host name choice rely on this returning null when the
     * table is empty.
     */
    public ArrayList<String> getConnectorIDs(){
        if(connectorVersions != null && !connectorVersions.isEmpty())
            return new ArrayList<String>(connectorVersions.keySet());
        return null;
    }

    public String getConnectorVersion(String ID){
        if(ID == null || connectorVersions == null || connectorVersions.isEmpty())
            return null;
        if(connectorVersions.get(ID) != null)
            return connectorVersions.get(ID);
        return null;
    }

    public ArrayList<String> getConnectorVersions(){
        if(connectorVersions != null && !connectorVersions.isEmpty())
            return new ArrayList<String>(connectorVersions.values());
        return null;
    }

    /**
     * Stores the connectors string and parses its ";"-separated
     * "name:version" entries into connectorVersions.
     *
     * If connectors is null or empty, connectorVersions is reset
     * to an empty table.
     */
    private void setConnectors(String connectors){

        this.connectors = connectors;

        if(connectors == null || connectors.length() == 0){
            this.connectorVersions = new Hashtable<String, String>();
            return;
        }

        /*
         * collect the data
         */
        StringTokenizer srtTok = new StringTokenizer(connectors, ";");
        String connector;

        /*
         * set the values
         */
        while(srtTok.hasMoreElements()){

            connector = srtTok.nextToken();
            // For example, the token "z3950:2.1" stores doID("z3950") → "2.1"; a token with no ":"
            // stores an empty version.
            connectorVersions.put(MuseInfoBaseUtil.doID(getFileName(connector)), getFileVersion(connector));
        }
    }

    public String getProfile(){ return profile; }
    /**
     * The profile is expected as "name:version", so "p.ini:4" gives name "p.ini" and version "4".
     */
    public String getProfileName(){ return getFileName(profile); }
    public String getProfileVersion(){ return getFileVersion(profile); }

    /**
     * Sets the profile, given as "name:version".
     */
    private void setProfile(String profile){
        this.profile = profile;
    }

    /**
     * getDataBaseName method returns databaseName
     * @return return databaseName
     */
    public String getDatabaseName(){ return databaseName; }

    /**
     * getDescription method returns description
     * @return return description
     */
    public String getDescription(){ return description; }

    /**
     * This method set the value of description.
     */
    private void setDescription(String description){
        this.description = description;
    }


    /**
     * getDtd method returns dtd
     * @return return dtd
     */
    public String getDtd(){ return dtd; }
    public String getDtdName(){ return getFileName(dtd); }
    public String getDtdVersion(){ return getFileVersion(dtd); }

    private void setDtd(String dtd){
        this.dtd = dtd;
    }

    /**
     * getHomeURL method returns homeURL
     * @return return homeURL
     */
    public String getHomeURL(){ return homeURL; }

    /**
     * This method set the value of homeURL.
     */
    private void setHomeURL(String homeURL){
        this.homeURL = homeURL;
    }

    /**
     * getIdr method returns idr
     * @return return idr
     */
    public String getIdr(){return idr;}
    public String getIdrName(){ return getFileName(idr); }
    public String getIdrVersion(){ return getFileVersion(idr); }

    /**
     * This method set the value of idr.
     */
    private void setIdr(String idr){
        this.idr = idr;
    }

    /**
     * getIsr method returns isr
     * @return return isr
     */
    public String getIsr(){return isr;}
    public String getIsrName(){ return getFileName(isr); }
    public String getIsrVersion(){ return getFileVersion(isr); }

    /**
     * This method set the value of isr.
     */
    private void setIsr(String isr){
        this.isr = isr;
    }

     /**
     * getMap method returns map
     * @return return map
     */
    public String getMap(){return map;}
    public String getMapName(){ return getFileName(map); }
    public String getMapVersion(){ return getFileVersion(map); }

    /**
     * This method set the value of map.
     */
    private void setMap(String map){
        this.map = map;
    }

    /**
     * getName method returns name
     * @return return name
     */
    public String getName(){ return name; }

    /**
     * This method set the value of name.
     */
    private void setName(String name){
        this.name = name;
    }

    /**
     * getSearchURL method returns searchURL
     * @return return searchURL
     */
    public String getSearchURL(){ return searchURL; }

    /**
     * This method set the value of searchURL.
     */
    private void setSearchURL(String searchURL){
        this.searchURL = searchURL;
    }


    /**
     * Hashtable rejects null values, so each value is either replaced by "" or only put when it is
     * not blank. Some keys are therefore always present and others may be missing.
     */
    public Hashtable<String, String> toHashtable(){

        Hashtable<String, String> values = new Hashtable<String, String>();

        //keys values         
        String sourceType = this.getSourcePackageType();
        String mapTargetID = this.getMapTargetID();
        String rePackedSourcePackageName = this.getRePackedSourcePackageName();
        String sarID = this.getSARID();
        String sourceName = this.getSARName();
        String fullName = this.getFullName();
        String description = this.getDescription();
        String dbName = this.getDatabaseName();
        String searchURL = this.getSearchURL();
        String sourcePackage = this.getSourcePackage();

        String isrInfo = this.getIsr();
        String idrInfo = this.getIdr();
        String mapInfo = this.getMap();
        String dtdInfo = this.getDtd();

        String cpbInfo = this.getCpb();
        String pmfInfo = this.getPmf();
        String mtdInfo = this.getMtd();

        String darID = this.getDARID();
        String darName = this.getDARName();
        String type = this.getType();

        String tarID = this.getTARID();
        String tarName = this.getTARName();
        String protocol = this.getProtocol();

        String harID = this.getHARID();
        String harName = this.getHARName();

        String packageVersion = this.getPackageVersion();

        // These IDs are always present; a missing value is written as "" so that readers of the
        // table find every key.
        values.put(MAP_TARGET_ID_KEY, (mapTargetID != null) ? mapTargetID: "");
        values.put(REPACKED_SOURCE_PACKAGE_KEY, (rePackedSourcePackageName != null) ? rePackedSourcePackageName: "");
        values.put(SAR_ID_KEY, (sarID != null) ? sarID: "");
        // Optional text values are added only when they contain a non-space character;
        // whitespace-only values are left out entirely instead of being written as "".
        if (sourceType != null && sourceType.trim().length() > 0){
            values.put(SOURCE_PACKAGE_TYPE, sourceType);
        }
        if (moduleName != null && moduleName.trim().length() > 0){
            values.put(MODULE_NAME, moduleName);
        }
        if (sourceName != null && sourceName.trim().length() > 0){
            values.put(SOURCE_NAME_KEY, sourceName);
        }
        if (fullName != null && fullName.trim().length() > 0){
            values.put(FULL_NAME_KEY, fullName);
        }
        if (description != null && description.trim().length() > 0){
            values.put(DESCRIPTION_KEY, description);
        }
        if (dbName != null && dbName.trim().length() > 0){
            values.put(DATABASE_NAME_KEY, dbName);
        }
        if (searchURL != null && searchURL.trim().length() > 0){
            values.put(SEARCH_URL_KEY, searchURL);
        }
        if (homeURL != null && homeURL.trim().length() > 0){
            values.put(HOME_URL_KEY, homeURL);
        }
        if (mnm != null && mnm.trim().length() > 0){
            values.put(MNM_KEY, mnm);
        }
        if (dataModels != null && dataModels.trim().length() > 0){
            values.put(DATA_MODELS, dataModels);
        }

        // isr and idr are always written, as "" when null, while map, dtd, cpb, pmf and mtd are
        // added only when not blank.
        values.put(ISR_INFO_KEY, (isrInfo != null) ? isrInfo: "");
        values.put(IDR_INFO_KEY, (idrInfo != null) ? idrInfo: "");
        if (mapInfo != null && mapInfo.trim().length() > 0){
            values.put(MAP_INFO_KEY, mapInfo);
        }
        if (dtdInfo != null && dtdInfo.trim().length() > 0){
            values.put(DTD_INFO_KEY, dtdInfo);
        }
        if (cpbInfo != null && cpbInfo.trim().length() > 0){
            values.put(CPB_INFO_KEY, cpbInfo);
        }
        if (pmfInfo != null && pmfInfo.trim().length() > 0){
            values.put(PMF_INFO_KEY, pmfInfo);
        }
        if (mtdInfo != null && mtdInfo.trim().length() > 0){
            values.put(MTD_INFO_KEY, mtdInfo);
        }
        values.put(DAR_ID_KEY, (darID != null) ? darID: "");
        values.put(DAR_NAME_KEY, (darName != null) ? darName: "");
        // The type is the numeric category code from getType, and the protocol put below is the
        // code from getProtocol, not the protocol name.
        values.put(TYPE_KEY, (type != null) ? type: "");

        values.put(TAR_ID_KEY, (tarID != null) ? tarID: "");
        values.put(TAR_NAME_KEY, (tarName != null) ? tarName: "");
        values.put(PROTOCOL_KEY, (protocol != null) ? protocol: "");
        values.put(STATUSUPDATE_KEY, (noUpdateStatus != null) ? noUpdateStatus: "");

        values.put(HAR_ID_KEY, (harID != null) ? harID: "");
        values.put(HAR_NAME_KEY, (harName != null) ? harName: "");
        values.put(PACKAGE_VERSION_KEY, (packageVersion != null) ? packageVersion: "");
        
        /*
         * put authenticators and connectors
         */
        if (connectors != null && connectors.trim().length() > 0){
            values.put(CONNECTORS_INFO_KEY, connectors);
        }
        if (authenticators != null && authenticators.trim().length() > 0){
            values.put(AUTHENTICATORS_INFO_KEY, authenticators);
        }
        /*
         * put also the tier
         */
        if (tier != null && tier.trim().length() > 0){
            values.put(TIER_KEY, tier);
        }
        //put source package name
        values.put(SOURCE_PACKAGE_KEY, (sourcePackage != null) ? sourcePackage : "");
        return values;
    }

    /**
     * Returns null or "" unchanged. Otherwise it keeps the text before the first ":" and trims it;
     * "a:b:c" gives "a", and a string with no ":" is returned trimmed.
     */
    private String getFileName(String path){
        if(path == null || path.length() == 0) return path;
        String result;
        // the name is the part before the first ":"
        int j = path.indexOf(":");
        result = path;
        if (j > -1) result = path.substring(0, j);
        
        return result.trim();
    }

    /**
     * Takes the text after the last ":", so "a:b:c" gives "c". A string with no ":" gives "", and
     * null or "" is returned unchanged.
     */
    private String getFileVersion(String path){
        if(path == null || path.length() == 0) return path;

        String result;

        int j = path.lastIndexOf(":");
        result = path;
        if (j > -1) 
            result = path.substring(j+1);
        else
            result = "";

        return result.trim();
    }


    public boolean isZ3950Source(){ return isZ3950Source; }

    /**
     * Derived from the map target ID each time it is called, so it always matches the sID computed
     * in the constructor.
     */
    public String getSARID(){
        return MuseInfoBaseUtil.doID(getMapTargetID());
    }

    public String getSARName(){ return name; }

    /**
     * Same value as getFullName; for the name "Docs" over HTTP it gives "Docs @  [HTTP/HTML]",
     * with two spaces because getTARName starts with a space.
     */
    public String getFriendlyName(){
        return getDARName() + " @ " + getTARName();
    }

    public String getFullName(){
        return getDARName() + " @ " + getTARName();
    }

    public String getHARID(){
        return MuseInfoBaseUtil.doID(hostID);
    }

    public String getHARName(){ return hostName; }

    /**
     * Combines the host ID with the protocol name, not the code, so the same host reached over
     * Z39.50 and over HTTP gives two different TAR IDs.
     */
    public String getTARID(){
        return MuseInfoBaseUtil.doID((hostID != null ? hostID : "") + " " + protocol, true);
    }

    /**
     * Uses the protocol name, so a source built by the no-argument constructor gives " [null]".
     */
    public String getTARName(){
        return " [" + protocol + "]";
    }

    // 200 for Z39.50, 100 for HTTP/HTML, 000 otherwise
    public String getProtocol(){
        // Compares by reference against the same literals the constructor assigns, and Java
        // interns equal string literals, so those values match.
        return protocol == "Z39.50" ? "200" : (protocol == "HTTP/HTML" ? "100" : "000");
    }

    public String getDARID(){
       // The name has its entities escaped before doID is applied, so names that differ only in
       // markup characters map to the escaped form.
       return MuseInfoBaseUtil.doID(XmlUtil.escapeEntities(name), true);
    }

    public String getDARName(){
       return name;
    }
    
    public String getPackageVersion(){
        return packageVersion;
    }
    
    public void setPackageVersion(String value){
        packageVersion = value;
    }

    public String getDataModels(){
        return dataModels;
    }

    public void setDataModels(String value){
        dataModels = value;
    }

    // Guesses the database type from the description and the name:
    // 000 catalog, 100 database, 200 directory, 300 image, 400 portal or search engine
    public String getType(){

        // Wrapping the description and name in "_" lets patterns that start or end with "_" also
        // match at the very start or end of the text. A null description or name is added as the
        // text "null".
        String dbInfo = MuseInfoBaseUtil.fixPunc("_" + description + "_" + name + "_").toUpperCase();

        // catalog
        String[] catalog = {"ATALOG", "LIBRAR", "_OPAC_",
                        "_STATE_", "_REGIONAL_", "_PUBLIC_",
                        "_CIVIC_", "_COUNTY_", "_CITY_",
                        "_CAMPUS_", "_COOPERATIVE_", "_COMMUNITY_COLLEGE",
            "SCHOOL", "SCHUL", "UNIVERSIT", "BIBLIOT",  "_LEARNING_CENTER", "_WESTCHESTER"};

        // The first matching group decides the result, so the order of the groups matters; for
        // example, "Image Library" returns "000" here before the image test is ever reached.
        for(int j = 0; j < catalog.length; j++){
            if(dbInfo.indexOf(catalog[j]) > -1){
                return "000";
            }
        }

        String[] bibliographic = {"_BIBLIOGRAPHIC_RECORDS"};

         for(int j = 0; j < bibliographic.length; j++){
            if(dbInfo.indexOf(bibliographic[j]) > -1){
                return "000";
            }
         }

        // image
        String[] image = {"_IMAGE", "_PHOTO"};

        // "_IMAGE" and "_PHOTO" have no trailing "_", so longer words such as "_PHOTOGRAPHS" also
        // match.
        for(int j = 0; j < image.length; j++){
            if(dbInfo.indexOf(image[j]) != -1){
                return "300";
            }
         }

        // portal or search engine
        String[] portal = {"_PORTAL_", "_SEARCH_ENGINE_",
                           "JEEVES", "ALTAVISTA", "_MICROSOFT",
                           "_YAHOO", "_EXCITE", "_ANZWERS"};

        for(int j = 0; j < portal.length; j++){
            if(dbInfo.indexOf(portal[j]) != -1){
                return "400";
            }
         }

         // directory
         String[] directory = {"_DIRECTORY_", "_DIRECTORIES_"};
         for(int j = 0; j < directory.length; j++){
            if(dbInfo.indexOf(directory[j]) != -1){
                return "200";
            }
         }

         // database
         String[] dataBaseDesc = {"_DATABASE", "_SERVICE",
                                  "_INFORMATION", "_DB"};
         // "_DB" also matches any word starting with "DB", because there is no trailing "_".
         for(int j = 0; j < dataBaseDesc.length; j++){
            if(dbInfo.indexOf(dataBaseDesc[j]) != -1){
                return "100";
            }
         }


        // catalog
        String[] catalogDesc = {"_CATALOG", "_LIBRAR", "_OPAC_", "BIBLIOT"};

         for(int j = 0; j < catalogDesc.length; j++){
            if(dbInfo.indexOf(catalogDesc[j]) != -1){
                return "000";
            }
         }

        // database
        String[] database = {"_ARTICLE", "_ABSTRACT", "_FULL_TEXT"};
         for(int j = 0; j < database.length; j++){
            if(dbInfo.indexOf(database[j]) != -1){
                return "100";
            }
         }

        // Text that matches no group is classed as a database.
        return "100";
    }

    public String getRePackedSourcePackageName(){
        // Appends ".sp" to the map target ID; a null ID gives "null.sp".
        return getMapTargetID() + ".sp";
    }

    public String getTier() {
        return tier;
    }

    public void setTier(String tier) {
        this.tier = tier;
    }

    public void print(){
        // Writes each derived value to standard output on its own line, calling the same getters
        // that toHashtable uses.
        System.out.println("SAR ID : " + getSARID());
        System.out.println("SAR name : " + getSARName());
        System.out.println("SAR package mame : " + getRePackedSourcePackageName());
        System.out.println("SAR friendly name : " + getFriendlyName());
        System.out.println("SAR full name : " + getFullName());
        System.out.println("HomeURL : " + getHomeURL());
        System.out.println("SearchURL : " + getSearchURL());
        System.out.println("Navigation Manager Mode : " + getMnm());
        System.out.println("Description : " + getDescription());
        System.out.println("DatabaseName : " + getDatabaseName());

        System.out.println("Profile : " + getProfile());
        System.out.println("Idr : " + getIdr());
        System.out.println("Map : " + getMap());
        System.out.println("Dtd : " + getDtd());
        
        System.out.println("TAR ID: " + getTARID());
        System.out.println("TAR name: " + getTARName());

        System.out.println("Protocol ID: " + getProtocol());

        System.out.println("HAR ID: " + getHARID());
        System.out.println("HAR name: " + getHARName());

        System.out.println("DAR ID: " + getDARID());
        System.out.println("DAR name: " + getDARName());

        System.out.println("Database type ID: " + getType());

        System.out.println("CAR Info: " + getConnectors());
        System.out.println("CAR ID Info: " + getConnectorIDs());
        System.out.println("CAR Ver. Info: " + getConnectorVersions());
        
        System.out.println("AAR Info: " + getAuthenticators());
        System.out.println("AAR ID Info: " + getAuthenticatorIDs());
        System.out.println("AAR Ver. Info: " + getAuthenticatorVersions());

        System.out.println("Tier: " + getTier());
    }

    public String getNoUpdateStatus() {
        return noUpdateStatus;
    }

    /**
     * The value set here is what toHashtable later writes under the status key.
     */
    public void setNoUpdateStatus(String noUpdateStatus) {
        this.noUpdateStatus = noUpdateStatus;
    }

    public String getMnm() {
        return mnm;
    }

    public void setMnm(String mnm) {
        this.mnm = mnm;
    }

    public String getCpb() {
        return cpb;
    }

    public void setCpb(String cpb) {
        this.cpb = cpb;
    }

    public String getPmf() {
        return pmf;
    }

    public void setPmf(String pmf) {
        this.pmf = pmf;
    }

    public String getMtd() {
        return mtd;
    }

    public void setMtd(String mtd) {
        this.mtd = mtd;
    }

    /**
     * A null or blank type is left out of toHashtable's output.
     */
    public String getSourcePackageType() {
        return sourcePackageType;
    }

    public void setSourcePackageType(String sourcePackageType) {
        this.sourcePackageType = sourcePackageType;
    }

    public String getModuleName() {
        return moduleName;
    }

    /**
     * Read directly by toHashtable, and written there only when it is not blank.
     */
    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }
    
    
}
