/*
 * Builds, encodes and decodes a 20-character serial number that packs a build date, a
 * three-character customer code, a bit set of enabled product and application flags, a four-digit
 * version and a check character, and converts it to and from an encrypted Base64 string with the
 * JDK DES cipher. One constructor decrypts and parses such a string and picks the layout from a
 * flag bit in its first character. The other constructors assemble an instance from parts, and
 * getSerialNumber then re-encodes the fields in the same positions the parser reads. Both layouts
 * keep their flags in one BitSet split at firstApplication: bits below it are product flags
 * addressed by feature id, and bits from it up to lastApplication are application flags addressed
 * by offset. A static table of Feature records, looked up by id through a map, names each id and
 * lists the ids it depends on or is replaced by.
 */
package com.soldetix.ice.util.serial;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.util.ICEBase64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Used to encode and encrypt/decrypt Muse serial numbers.
 */
public class ICESerialNumber {
    /**
     * Format of date
     */
    public static final String DATE_FORMAT = "yyyyMMdd";
    /**
     * Format of customer code
     */
    public static final String CUSTOMER_FORMAT = "ccc";
    /**
     * Format of version
     */
    public static final String VERSION_FORMAT = "vvvv";
    /**
     * Algorithm used for encryption
     */
    private static final String ENCRYPTION = "DES";
    /**
     * Encryption key
     */
    private static final String ENCRYPTION_KEY = "CHANGEME";
    /**
     * Feature ids. A product's id is also its bit index in serialNumberBits, as isProductAvailable
     * shows, and each id keys one entry of the features table below; there is no constant for 54
     * to 56.
     */
    public static final int INFORMATION_CONNECTION_ENGINE_SERVER            = 0;
    public static final int MUSE_SEARCH                                     = 1;
    public static final int INFORMATION_CONNECTION_ENGINE_TOOLS             = 2;
    public static final int MUSE_WEB_BRIDGE                                 = 3;
    public static final int MUSE_ADMIN_BRIDGE                               = 4;
    public static final int MUSE_Z3950_BRIDGE                               = 5;
    public static final int MUSE_SOAP_BRIDGE                                = 6;
    public static final int MUSE_PROXY_SERVER                               = 7;
    public static final int MUSE_HTTP_SERVER                                = 8;
    public static final int MUSE_ENRICHMENT_SERVICE                         = 9;
    public static final int MUSE_OPEN_URL                                   = 10;
    public static final int MUSE_WEB2_BRIDGE                                = 11;
    public static final int MUSE_SERIAL_ENCODER                             = 12;
    public static final int MUSE_ENCOMPASS_BRIDGE                           = 13;
    public static final int MUSE_MANAGEMENT_CONSOLE                         = 14;
    public static final int MUSE_ADMINISTRATOR_CONSOLE                      = 15;
    public static final int MUSE_INFOBASE_BRIDGE                            = 16;
    public static final int MUSE_CONTROL_CENTER                             = 17;
    public static final int MUSE_BUILDER                                    = 18;
    public static final int MUSE_MANDARIN_BRIDGE                            = 19;
    public static final int MUSE_XMLDB_MANAGEMENT_SYSTEM                    = 20;
    public static final int MUSE_PERSONAL_PROFILES_MANAGEMENT_SYSTEM        = 21;
    public static final int MUSE_STATISTICS_MONITOR                         = 22;
    public static final int MUSE_PERSONAL_WORKROOM_MANAGEMENT_SYSTEM        = 23;
    public static final int MUSE_DESIGNER_CONSOLE                           = 24;
    public static final int MUSE_GLOBAL_AUTHORIZING_MANAGEMENT_SYSYEM       = 25;
    public static final int MUSE_BRODART_BRIDGE                             = 26;
    public static final int MUSE_GROKKER_BRIDGE                             = 27;
    public static final int MUSE_ADMINISTRATOR_CONSOLE_STANDARD             = 28;
    public static final int MUSE_SOURCE_CONSOLE                             = 29;
    public static final int MUSE_INFOBASE_MANAGEMENT_SYSTEM                 = 30;
    public static final int MUSE_CSAADMIN_CONSOLE                           = 31;
    public static final int MUSE_OVIDSOURCE_CONSOLE                         = 32;
    public static final int MUSE_OVIDDESIGNER_CONSOLE                       = 33;
    public static final int MUSE_LOCAL_SOURCE_FACTORY                       = 34;
    public static final int MUSE_GLOBAL_SOURCE_FACTORY                      = 35;
    public static final int MUSE_III_BRIDGE                                 = 36;
    public static final int MUSE_CONNECTORS_GENERATOR                       = 37;
    public static final int MUSE_SEARCH_QUERY_TRANSLATOR_GENERATOR          = 38;
    public static final int MUSE_ONE_BOX                                    = 39;
    public static final int MUSE_SOURCE_PACKAGE_TESTING                     = 40;
    public static final int MUSE_CONSOLES_FOR_APPLICATIONS_ADMINISTRATION   = 41;
    public static final int MUSE_SES_BRIDGE                                 = 42;
    public static final int MUSE_LEXS_BRIDGE                                = 43;
    public static final int EMBEDDED_APACHE_TOMCAT                          = 44;
    public static final int MUSE_RTS                                        = 45;
    public static final int MUSE_WEB_BRIDGE_COMMUNICATION_INTERFACE_KIT     = 46;
    public static final int MUSE_ADMIN_BRIDGE_COMMUNICATION_INTERFACE_KIT   = 47;
    public static final int MUSE_NWES_BRIDGE                                = 48;
    public static final int MUSE_PARTNER_SOURCE_FACTORY                     = 49;
    public static final int MUSE_DOCUMENT_REPOSITORY                        = 50;
    public static final int MUSE_SOURCE_PACKAGE_ASSISTANT                   = 51;
    public static final int MUSE_PROXY_APPLICATIONS                         = 52;
    public static final int MUSE_CENTRAL_INDEX                              = 53;
    public static final int MUSE_CONTENT_MINING                             = 57;
    
    /**
     * The first application in serial number1 without considering the allocated bits for parameters
     */
    public static final int SERIAL_NUMBER1_FIRST_APPLICATION  = 25;
    /**
     * The first application in serial number2 without considering the allocated bits for parameters
     */
    public static final int SERIAL_NUMBER2_FIRST_APPLICATION  = 65;
    /**
     * The last application in serial number1 which is allocated only for applications not for products
     */
    public static final int SERIAL_NUMBER1_LAST_APPLICATION   = 63;
    /**
     * The last application in serial number2 which is allocated only for applications not for products
     */
    public static final int SERIAL_NUMBER2_LAST_APPLICATION   = 127;
    /**
     * The first version of serial number
     */
    public static final int SERIAL_NUMBER_VERSION1  = 0;
    /**
     * The second version of serial number
     */
    public static final int SERIAL_NUMBER_VERSION2  = 1;
    /**
     * Serial first version bits size
     */
    public static final int SERIAL_NUMBER1_SIZE  = 64;
    /**
     * Serial second version bits size
     */
    public static final int SERIAL_NUMBER2_SIZE  = 128;
    
    /**
     * Each dependsOn set holds the ids that a Feature entry lists as dependencies. The sets are
     * shared objects, so all the entries passed the same set, such as the eight that get
     * dependsOnMAI, see any change made to it.
     */
    public static final BitSet dependsOnMAI = new BitSet();
    static {
        dependsOnMAI.set(MUSE_ADMIN_BRIDGE);
    }
    
    public static final BitSet dependsOnXMLDB = new BitSet();
    static {
        dependsOnXMLDB.set(MUSE_XMLDB_MANAGEMENT_SYSTEM);
    }
    
    public static final BitSet dependsOnMIB = new BitSet();
    static {
        dependsOnMIB.set(MUSE_INFOBASE_BRIDGE);
    }
    
    public static final BitSet dependsOnMB = new BitSet();
    static {
        dependsOnMB.set(MUSE_BUILDER);
    }
    
    /**
     * The only dependency set here with two ids: the admin bridge (4) and the
     * consoles-for-applications entry (41).
     */
    public static final BitSet dependsOnMCAA = new BitSet();
    static{
    	dependsOnMCAA.set(MUSE_ADMIN_BRIDGE) ;
    	dependsOnMCAA.set(MUSE_CONSOLES_FOR_APPLICATIONS_ADMINISTRATION);
    }
    
    public static final BitSet dependsOnWBCIK = new BitSet();
    static{
    	dependsOnWBCIK.set(MUSE_WEB_BRIDGE) ;
    }
    
    public static final BitSet dependsOnABCIK = new BitSet();
    static{
    	dependsOnABCIK.set(MUSE_ADMIN_BRIDGE) ;
    }
    
    public static final BitSet dependsOnMuseProxy = new BitSet();
    static{
    	dependsOnMuseProxy.set(MUSE_PROXY_SERVER) ;
    }
    
    /**
     * Passed as the replacedBy set of the deprecated HTTP server entry (id 8), and names id 44 as
     * its replacement.
     */
    public static final BitSet replacedByTomcat = new BitSet();
    static{
    	replacedByTomcat.set(EMBEDDED_APACHE_TOMCAT) ;
    }
    
    /**
     * The entries follow a grouping order, not id order, so look entries up by id through
     * getFeature rather than by array index.
     */
    public static final Feature[] features;
    
    private static HashMap<Integer, Feature> featuresMap;
    
    static {
        // The entries named Product Slot Available are built with enable false. The entry for id 8
        // is the only one marked deprecated, through the (boolean, BitSet) overload.
        features = new Feature[]{
            new Feature(INFORMATION_CONNECTION_ENGINE_SERVER,   "Information Connection Engine Server", true),
            new Feature(MUSE_SEARCH,                            "MuseSearch", true),
            new Feature(INFORMATION_CONNECTION_ENGINE_TOOLS,    "Information Connection Engine Tools", true),
            new Feature(MUSE_WEB_BRIDGE,                        "Muse Web Bridge", true),
            new Feature(MUSE_WEB_BRIDGE_COMMUNICATION_INTERFACE_KIT,  "Muse Web Bridge Communication Interface Kit", false, dependsOnWBCIK),
            new Feature(MUSE_ADMIN_BRIDGE,                      "Muse Admin Bridge", true),
            new Feature(MUSE_CONSOLES_FOR_APPLICATIONS_ADMINISTRATION,  "Muse Consoles for Applications Administration", true, dependsOnMAI),
            new Feature(MUSE_MANAGEMENT_CONSOLE,                 "Muse Management Console", false, dependsOnMCAA),
            new Feature(15,                         "Product Slot Available", false, dependsOnMAI, false),
            new Feature(MUSE_ADMINISTRATOR_CONSOLE_STANDARD, 	"Muse Administrator Console (Standard Edition)", false, dependsOnMAI),
            new Feature(MUSE_SOURCE_CONSOLE,                    "Product Slot Available", false, dependsOnMAI, false),
            new Feature(MUSE_CSAADMIN_CONSOLE,                  "Product Slot Available", false, dependsOnMAI, false),
            new Feature(MUSE_DESIGNER_CONSOLE,                  "Product Slot Available", false, dependsOnMAI, false),
            new Feature(MUSE_OVIDSOURCE_CONSOLE,                "Product Slot Available", false, dependsOnMAI, false),
            new Feature(MUSE_OVIDDESIGNER_CONSOLE,              "Product Slot Available", false, dependsOnMAI, false),
            new Feature(MUSE_ADMIN_BRIDGE_COMMUNICATION_INTERFACE_KIT,  "Muse Admin Bridge Communication Interface Kit", false, dependsOnABCIK),
            new Feature(MUSE_Z3950_BRIDGE,                      "Muse Z39.50 Bridge", true),
            new Feature(MUSE_SOAP_BRIDGE,                       "Muse SOAP Bridge", true),
            new Feature(MUSE_PROXY_SERVER,                      "Muse Proxy Server", true),
            new Feature(MUSE_PROXY_APPLICATIONS,                "Muse Proxy Applications", true, dependsOnMuseProxy),
            new Feature(EMBEDDED_APACHE_TOMCAT,                 "Embedded Apache Tomcat", true),
            new Feature(MUSE_HTTP_SERVER,                       "Muse HTTP Server", false, true, replacedByTomcat),
            new Feature(MUSE_ENRICHMENT_SERVICE,                "Muse Enrichment Service", true),
            new Feature(MUSE_OPEN_URL,                          "Muse OpenURL", true),
            new Feature(MUSE_WEB2_BRIDGE,                       "Muse Web2 Bridge", true),
            new Feature(MUSE_SERIAL_ENCODER,                    "Muse Serial Number Encoder", false),
            new Feature(13,                                     "Product Slot Available", false, false ),
            new Feature(MUSE_INFOBASE_BRIDGE,                   "Muse InfoBase Bridge", true),
            new Feature(MUSE_LOCAL_SOURCE_FACTORY,              "Muse Local Source Factory", true, dependsOnMIB),
            new Feature(MUSE_GLOBAL_SOURCE_FACTORY,             "Muse Global Source Factory", false, dependsOnMIB),
            new Feature(MUSE_PARTNER_SOURCE_FACTORY,            "Muse Partner Source Factory", false, dependsOnMIB),
            new Feature(MUSE_CONTROL_CENTER,                    "Muse Control Center", true),
            new Feature(MUSE_BUILDER,                           "Muse Builder", true),
            new Feature(MUSE_CONNECTORS_GENERATOR,              "Muse Connectors Generator", false, dependsOnMB),
            new Feature(MUSE_SEARCH_QUERY_TRANSLATOR_GENERATOR, "Muse Search Query Translator Generator", false, dependsOnMB),
            new Feature(MUSE_SOURCE_PACKAGE_TESTING,            "Muse Source Package Testing", false, dependsOnMB),
            new Feature(MUSE_SOURCE_PACKAGE_ASSISTANT,          "Muse Source Package Assistant", false, dependsOnMB),
            new Feature(19,                                     "Product Slot Available", false, false),
            new Feature(MUSE_XMLDB_MANAGEMENT_SYSTEM,           "Muse XML DB Management System", true),
            new Feature(MUSE_PERSONAL_PROFILES_MANAGEMENT_SYSTEM, "Muse Personal Profiles Management System", true, dependsOnXMLDB),
            new Feature(MUSE_PERSONAL_WORKROOM_MANAGEMENT_SYSTEM, "Muse Personal WorkRoom Management System", true, dependsOnXMLDB),
            new Feature(MUSE_GLOBAL_AUTHORIZING_MANAGEMENT_SYSYEM,"Muse Global Authorizing Management System", true, dependsOnXMLDB),
            new Feature(MUSE_INFOBASE_MANAGEMENT_SYSTEM,          "Muse InfoBase Management System", true, dependsOnXMLDB),
            new Feature(MUSE_STATISTICS_MONITOR,                "Muse Statistics Monitor", true),
            new Feature(26,                                     "Product Slot Available", false, false), //MUSE_BRODART_BRIDGE
            new Feature(27,                                     "Product Slot Available", false, false), //MUSE_GROKKER_BRIDGE
            new Feature(MUSE_III_BRIDGE,                        "Muse III Bridge", true),
            new Feature(MUSE_ONE_BOX,                           "Muse One Box", true),
            new Feature(MUSE_CONTENT_MINING,                    "Muse Content Mining", true),
            new Feature(MUSE_SES_BRIDGE,                        "Muse SES Bridge", true),
            new Feature(MUSE_LEXS_BRIDGE,                       "Muse LEXS Bridge", true),
            new Feature(MUSE_RTS,                               "Muse Record Tracking System", true),
            new Feature(MUSE_NWES_BRIDGE,                       "Muse DPS NetWeaver Enterprise Search", true),
            new Feature(MUSE_DOCUMENT_REPOSITORY,               "Muse Document Repository", true),
            new Feature(MUSE_CENTRAL_INDEX,               		"Muse Central Index", true)
        };
        // The map gives constant-time lookup by id for getFeature and getFeaturesMap.
        featuresMap = new HashMap<Integer, Feature>();
        // The loop walks backwards, so if two entries ever shared an id, the later put would come
        // from the earlier array entry and that entry would win.
        for(int i = features.length - 1; i >= 0 ; i --) {
            featuresMap.put(features[i].getId(), features[i]);
        }
    }
    
    /**
     * Returns null for an id with no entry, such as 55.
     */
    public static Feature getFeature(int featureID) {
        return featuresMap.get(featureID);
    }
    
    /**
     * Holds the control code only for instances built from parts; getSerialNumber recomputes it
     * through getControlCode.
     */
    private String controlCode = null;
    /**
     * Stored as parsed or given. Only its UTC year, month and day reach the encoded text.
     */
    private Date builtDate = null;
    private String customerCode = null;
    /**
     * Stored in the low byte of the version 2 control character, and always 0 for version 1
     * strings.
     */
    private byte trackingNumber = 0;
    /**
     * Starts with 64 bits for version 1. Both constructors replace it with a 128-bit set for
     * version 2, and getSystemCode sizes its output from this set.
     */
    private BitSet serialNumberBits = new BitSet(SERIAL_NUMBER1_SIZE);
    /**
     * firstApplication and lastApplication bound the application range: 25 to 63 for version 1 and
     * 65 to 127 for version 2. The bits below firstApplication are product flags.
     */
    private int firstApplication = SERIAL_NUMBER1_FIRST_APPLICATION;
    private int lastApplication = SERIAL_NUMBER1_LAST_APPLICATION;
    /**
     * Four digits, with no dots, as produced by computeInternalVersion.
     */
    private String version = null;
    private String crc = null;
    /**
     * Defaults to version 2. The constructors overwrite it before anything else depends on it.
     */
    private int snVersion = SERIAL_NUMBER_VERSION2;
    
    /**
     * Creates a new instance of ICESerialNumber based on existing serial encrypted
     * serial number.
     * @param serialNumber serial number
     * @param isEncrypted true to treat serialNumber as an encrypted one
     * false to treat serialNumber as a decrypted one
     * @throws an exception in case of serialNumber is invalid
     */
    public ICESerialNumber(String serialNumber, boolean isEncrypted) throws Exception {
        // Reused as a scratch character for the version flag and for the digit checks.
        char c;
        if(isEncrypted) {
            serialNumber = decryptSerialNumber(serialNumber);
        }
        // The decrypted text must be exactly 20 characters (8 + 3 + 4 + 4 + 1) in both layouts.
        // Version 2 trades the 8 date digits for 2 control, 2 date and 4 extra system-code
        // characters, so the total stays the same.
        if(serialNumber.length() != (DATE_FORMAT + CUSTOMER_FORMAT + "ssss" + VERSION_FORMAT + "x").length()) {
            throw new Exception("Invalid Serial Number. Bad length.");
        }
        c = serialNumber.charAt(0);
        // A version 1 string starts with a year digit (0x30 to 0x39), which never has bit 0x4000
        // set. The version 2 control character is built as 0x4000 ORed with the tracking number.
        if((c & 0x4000) == 0x4000) {
            this.snVersion = SERIAL_NUMBER_VERSION2;
        }
        else {
            this.snVersion = SERIAL_NUMBER_VERSION1;
        }
        // The defaults describe the version 1 layout: date 0-7, customer code 8-10, system code
        // 11-14, version 15-18 and check character 19. The empty high system code has length 0.
        int controlStartIndex = 0;
        int controlLength = 0;
        int dateStartIndex = 0;
        int dateLength = 8;
        int customerCodeStartIndex = 8;
        int customerCodeLength = 3;
        int systemCodeHiStartIndex = 4;
        int systemCodeHiLength = 0;
        int systemCodeLoStartIndex = 11;
        int systemCodeLoLength = 4;
        int versionStartIndex = 15;
        int versionLength = 4;
        int crcStartIndex = 19;
        int crcLength = 1;
        switch(this.snVersion) {
            case SERIAL_NUMBER_VERSION1: {
                controlStartIndex = 0;
                controlLength = 0;
                dateStartIndex = 0;
                dateLength = 8;
                customerCodeStartIndex = 8;
                customerCodeLength = 3;
                systemCodeHiStartIndex = 4;
                systemCodeHiLength = 0;
                systemCodeLoStartIndex = 11;
                systemCodeLoLength = 4;
                versionStartIndex = 15;
                versionLength = 4;
                crcStartIndex = 19;
                crcLength = 1;
                break;
            } case SERIAL_NUMBER_VERSION2: {
                // Version 2 only overrides the first eight characters: control 0-1, date 2-3 and
                // high system code 4-7. Customer code, low system code, version and check
                // character keep the shared positions from 8 on.
                controlStartIndex = 0;
                controlLength = 2;
                dateStartIndex = 2;
                dateLength = 2;
                systemCodeHiStartIndex = 4;
                systemCodeHiLength = 4;
                firstApplication = SERIAL_NUMBER2_FIRST_APPLICATION;
                lastApplication = SERIAL_NUMBER2_LAST_APPLICATION;
                // The 128-bit set must be in place before decoding, because getSystemCode later
                // sizes its output from size(). A 64-bit set with no high bits would give four
                // characters, and getSysCodeLo's substring(4, 8) would then fail.
                serialNumberBits = new BitSet(SERIAL_NUMBER2_SIZE);
                break;
            }
        }
        String dateString = serialNumber.substring(dateStartIndex, dateStartIndex + dateLength);
        // Only version 1 dates are checked for digits. Version 2 stores the date as two raw char
        // values, which getDate turns back into digits.
        if(this.snVersion == SERIAL_NUMBER_VERSION1) {
            for(int i = 0; i < dateString.length(); i++) {
                c = dateString.charAt(i);
                if(!Character.isDigit(c)) {
                    throw new Exception("Invalid Serial Number. Bad Date.");
                }
            }
        }
        // Parses through the layout chosen above. Leniency lets out-of-range months or days roll
        // over instead of throwing.
        this.builtDate = getDate(this.snVersion, dateString);
        // set control bits
        controlCode = serialNumber.substring(controlStartIndex, controlStartIndex + controlLength);
        // Only version 2 has a control code. The low byte of its first character is the tracking
        // number, so a character 0x4005 gives 5, and low bytes from 0x80 up become negative bytes.
        if(controlCode.length() > 0) {
            trackingNumber = (byte) (controlCode.charAt(0) & 0xFF);
        }
        // The customer code is taken as is, with no check on its characters.
        customerCode = serialNumber.substring(customerCodeStartIndex, customerCodeStartIndex + customerCodeLength);
        // decode the system code into the product and application bits
        String systemCodeHi = serialNumber.substring(systemCodeHiStartIndex, systemCodeHiStartIndex + systemCodeHiLength);
        String systemCodeLo = serialNumber.substring(systemCodeLoStartIndex, systemCodeLoStartIndex + systemCodeLoLength);
        // High then low gives 4 characters (64 bits) for version 1 and 8 characters (128 bits) for
        // version 2. The last character holds bits 0-15, with its least significant bit as bit 0.
        String sysCode = systemCodeHi + systemCodeLo;
        // The highest bit index, 63 or 127. Each character's bit is placed at bits minus its
        // position counted from the first character's top bit.
        int bits = sysCode.length() * 16 - 1;
        for(int i = sysCode.length() - 1; i >= 0; i -- ) {
            int currentChar = sysCode.charAt(i);
            int mask = 1;
            // j counts down from 15 while mask climbs from 0x0001, so j = 15 tests the lowest bit.
            // For version 2, bit 65 comes from character i = 3 at j = 14, where mask is 0x0002,
            // since 127 - (3 * 16 + 14) = 65.
            for(int j = 15; j >= 0; j --) {
                if((currentChar & mask) == mask ) {
                    serialNumberBits.set(bits - (i * 16 + j));
                }
                mask <<= 1;
            }
        }
        // The version must be four digits. getVersion later inserts the dots.
        this.version = serialNumber.substring(versionStartIndex, versionStartIndex + versionLength);
        for(int i = 0; i < this.version.length(); i++) {
            c = this.version.charAt(i);
            if(!Character.isDigit(c)) {
                throw new Exception("Invalid Serial Number. Bad Version.");
            }
        }
        this.crc = serialNumber.substring(crcStartIndex, crcStartIndex + crcLength);
        // checks Crc
        if(!checkCrc()) {
            throw new Exception("Invalid Serial Number. Bad CRC.");
        }
    }
    
    /**
     * Creates a new instance of ICESerialNumber for specified products, built date, customer code,
     * applications and version.
     * @param snVersion serial number version
     * @param builtDate the built date
     * @param customerCode three characters customer code
     * @param productsBits bits of the enabled products
     * @param applicationsBits bits of the enabled applications
     * @param version the version
     */
    public ICESerialNumber(int snVersion, Date builtDate, String customerCode,BitSet productsBits, BitSet applicationsBits, String version) throws NoSuchAlgorithmException, UnsupportedEncodingException, ParseException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException, Exception {
        // Keeps the given layout and uses tracking number 0.
        this(snVersion, builtDate, customerCode, (byte)0, productsBits, applicationsBits, version);
    }
    
    /**
     * Construct a new instance of ICESerialNumber for specified products, built date, customer code, 
     * applications and version.
     * @param snVersion serial number version.
     * @param builtDate the built date
     * @param customerCode three characters customer code used to
     * identify a Muse installation
     * @param trackingNumber tracking number
     * @param productsBits bits of the enabled products
     * @param applicationsBits bits of the enabled applications
     * @param version Muse Version
     */
    public ICESerialNumber(int snVersion, Date builtDate, String customerCode, byte trackingNumber, BitSet productsBits, BitSet applicationsBits, String version)
        throws NoSuchAlgorithmException, UnsupportedEncodingException, ParseException, NoSuchPaddingException,
            BadPaddingException, IllegalBlockSizeException, InvalidKeyException, Exception {
        // Stored first because the layout switch below and getMaxApplicationsCount, used by
        // setApplicationBit, read it.
        this.snVersion = snVersion;
        
        this.builtDate = builtDate;
        // Only a non-null code of exactly three characters is accepted. Otherwise no flags or
        // version are set, and the exception carries the rejected code.
        if(customerCode != null && customerCode.length() == CUSTOMER_FORMAT.length()) {
            this.customerCode = customerCode;
            this.trackingNumber = trackingNumber;
            // Any value other than version 2 keeps the 64-bit version 1 ranges. The switch must
            // run before the loops so that they use the right firstApplication and set size.
            if(this.snVersion == SERIAL_NUMBER_VERSION2) {
                firstApplication = SERIAL_NUMBER2_FIRST_APPLICATION;
                lastApplication = SERIAL_NUMBER2_LAST_APPLICATION;
                serialNumberBits = new BitSet(SERIAL_NUMBER2_SIZE);
                
            }
            //set the bits for PRODUCTS
            for(int i = 0; i < productsBits.size(); i++) {
                if(productsBits.get(i)) {
                    setProductBit(i, true);
                }
            }
            //set the bits for APPLICATIONS
            for(int i = 0; i < applicationsBits.size(); i++) {
                if(applicationsBits.get(i)) {
                    setApplicationBit(i - 1, true);
                    
                }
            }
            this.version = computeInternalVersion(version);
            this.crc = computeCrc();
            this.controlCode = getControlCode();
        }
        else {
            throw new Exception("Invalid Customer Code: " + customerCode);
        }
    }
    
    /**
     * Always uses the version 2 layout with tracking number 0.
     */
    public ICESerialNumber(Date builtDate, String customerCode,BitSet productsBits, BitSet applicationsBits, String version)
        throws NoSuchAlgorithmException, UnsupportedEncodingException, ParseException, NoSuchPaddingException,
    BadPaddingException, IllegalBlockSizeException, InvalidKeyException, Exception{
        this(SERIAL_NUMBER_VERSION2, builtDate, customerCode, (byte)0, productsBits, applicationsBits, version);
    }
    
    /**
     * Returns true if a product is available, false otherwise.
     * @param productId product id
     */
    public boolean isProductAvailable(int productId) {
        // Product ids index the flag set directly, and ids from firstApplication on are
        // application bits that report false. A negative id makes BitSet.get throw
        // IndexOutOfBoundsException.
        if(productId < this.firstApplication) {
            return serialNumberBits.get(productId);
        }
        return false;
    }
    
    /**
     * Sets the value of the bit with the specified product index.
     * @param productBitIndex product id
     * @param flag true to set the bit, false to clear the bit
     */
    private void setProductBit(int productBitIndex, boolean flag) {
        // Out-of-range indexes are ignored rather than rejected, so callers get no signal that a
        // flag was dropped.
        if(0 <= productBitIndex && productBitIndex < firstApplication) {
            if(flag) {
                serialNumberBits.set(productBitIndex);
            }
            else {
                serialNumberBits.clear(productBitIndex);
            }
        }
    }
    
    
    /**
     * Returns true if a application is available, false otherwise.
     * @param applicationBitIndex application id
     */
    public boolean isApplicationAvailable(int applicationBitIndex) {
        // Application index 0 maps to bit firstApplication. In version 1, index 38 is bit 25 + 38
        // = 63, the last of the 39 slots; indexes outside the range report false.
        if(0 <= applicationBitIndex && applicationBitIndex < getMaxApplicationsCount()) {
            return serialNumberBits.get(firstApplication + applicationBitIndex);
        }
        return false;
    }
    
    /**
     * Sets the value of the bit with the specified application index.
     * @param applicationBitIndex application id
     * @param flag true to set the bit, false to clear the bit
     */
    private void setApplicationBit(int applicationBitIndex, boolean flag) {
        // Uses the same range check as isApplicationAvailable and ignores anything outside it.
        if(0 <= applicationBitIndex && applicationBitIndex < getMaxApplicationsCount()) {
            if(flag) {
                serialNumberBits.set(firstApplication + applicationBitIndex);
            }
            else {
                serialNumberBits.clear(firstApplication + applicationBitIndex);
            }
        }
    }
    
    /**
     * Always returns false.
     * @param featureId feature id
     */
    public boolean isAvailable(long featureId) {
        return false;
    }
    
    /**
     * Always returns false.
     * @param encryptedSerialNumber encrypted serial number
     * @param feature feature id
     */
    public static boolean isAvailable(String encryptedSerialNumber, long feature) {
        return false;
    }
    
    /**
     * Checks if serial number is valid for the current Muse version.
     * @return true if serial number is valid for the current Muse version, false otherwise
     */
    public boolean validate() {
        try {
            // Compares the stored four digits with the digits of the running version from
            // ICECore.getVersion().
            if(!version.equals(computeInternalVersion(ICECore.getVersion()))) {
                return false;
            }
            return true;
        }
        catch(Exception ex) {
            // Any exception from that conversion, such as a version string shorter than seven
            // characters, counts as a mismatch instead of propagating.
            return false;
        }
    }
       
    public int getMaxApplicationsCount() {
        return ICESerialNumber.getMaxApplicationsCount(this.snVersion);
    }
       
    /**
     * Both ranges are inclusive, hence the increment: version 2 allows 127 - 65 + 1 = 63
     * application slots and version 1 allows 63 - 25 + 1 = 39. Any snVersion other than version 2
     * gets the version 1 count.
     */
    public static int getMaxApplicationsCount(int snVersion) {
        int max = 0;
        if(snVersion == SERIAL_NUMBER_VERSION2) {
            max = (SERIAL_NUMBER2_LAST_APPLICATION - SERIAL_NUMBER2_FIRST_APPLICATION);
        }
        else {
        	max = (SERIAL_NUMBER1_LAST_APPLICATION - SERIAL_NUMBER1_FIRST_APPLICATION);
        }
        max ++;
        return max;
    }
    
    /**
     * Decrypts based on the value of the specified key the String to create a serial number.
     * @param serialNumber the input number
     * @param encryptionKey the secret key
     * @param encryption the algorithm used for encryption
     * @param useBase64 using base64 encoding
     */
    private static String decryptSerialNumber(String serialNumber, String encryptionKey, String encryption, boolean useBase64) throws Exception {
        // The key bytes come from String.getBytes() in the platform charset. Cipher.getInstance
        // with a bare algorithm name uses the provider's default mode and padding, so
        // encryptSerial must pass the same key, name and encoding for a round trip.
        SecretKeySpec desKey = new SecretKeySpec(encryptionKey.getBytes(), encryption);
        byte[] encrypted = null;
        //set desKey as key for cipher
        Cipher cipher = Cipher.getInstance(encryption);
        cipher.init(Cipher.DECRYPT_MODE, desKey);
        // Base64 text is decoded to cipher bytes; otherwise the string's own UTF-8 bytes are
        // treated as ciphertext.
        if(useBase64) {
            encrypted = ICEBase64.decode(serialNumber);
        } 
        else {
            encrypted = getUTF8Bytes(serialNumber);
        }
        byte[] decrypted = cipher.doFinal(encrypted);
        // Reading the plain bytes as UTF-8 restores the control and date characters that
        // getUTF8Bytes wrote as multi-byte sequences. A wrong key or corrupt input usually fails
        // in doFinal with BadPaddingException.
        return new String(decrypted,"UTF-8");
    }
    
    /**
     * Decrypts a valid encrypted serial number. If the serial number isn't valid
     * it throws an exception.
     * @param encryptedSerialNumber encrypted serial number
     * @return decrypted serial number
     */
    private String decryptSerialNumber(String encryptedSerialNumber) throws Exception {
        // Used by the parsing constructor, always with the class key, DES and Base64.
        return decryptSerialNumber(encryptedSerialNumber, ENCRYPTION_KEY, ENCRYPTION, true);
    }
    
    /**
     * Encrypts based on the value of the specified key the String to create a serial number.
     * @param serialNumber the input number
     * @param key the secret key
     * @param encryption the algorithm used for encryption
     * @param useBase64 using base64 encoding
     */
    private String encryptSerial(String serialNumber, String key, String encryption, boolean useBase64)
        throws UnsupportedEncodingException, NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // Mirrors decryptSerialNumber with the same key derivation and cipher name. The plain text
        // is encoded by getUTF8Bytes, so a version 2 control character 0x4000 takes three bytes
        // and its NUL a single zero byte.
        SecretKeySpec desKey = new SecretKeySpec(key.getBytes(), encryption);
        //set desKey as key for cipher
        Cipher cipher = Cipher.getInstance(encryption);
        cipher.init(Cipher.ENCRYPT_MODE, desKey);
        byte[] encryptedSerial = cipher.doFinal(getUTF8Bytes(serialNumber));
        // Base64 keeps the binary cipher output printable. The raw branch builds a UTF-8 string
        // from cipher bytes, so the decrypt side has no matching raw path through Base64 decoding.
        if(useBase64) {
            return ICEBase64.encode(encryptedSerial);
        }
        return new String(encryptedSerial,"UTF-8");
    }
    
    /**
     * Encrypts a decrypted serial number.
     * @param decryptedSerialNumber decrypted serial number
     * @return encrypted serial number
     */
    private String encryptSerial(String decryptedSerialNumber)
        throws UnsupportedEncodingException, NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        return encryptSerial(decryptedSerialNumber, ENCRYPTION_KEY, ENCRYPTION, true);
    }
    
    /**
     * Returns the customer ID.
     */
    public String getCustomerCode() {
        return this.customerCode;
    }
    
    /**
     * Returns the tracking number.
     */
    public byte getTrackingNumber() {
        return this.trackingNumber;
    }
    
    /**
     * Returns the build date.
     */
    public Date getBuiltDate() {
        return this.builtDate;
    }
    
    /**
     * Returns the decrypted serial number.
     */
    public String getSerialNumber() {
        // Fields are emitted in the order the parser reads them: control code, date, high system
        // code, customer code, low system code, version and check character. That is 0 + 8 + 0 + 3
        // + 4 + 4 + 1 characters for version 1 and 2 + 2 + 4 + 3 + 4 + 4 + 1 for version 2, 20
        // either way.
        return getControlCode() + formatDate(builtDate) + getSysCodeHi() + customerCode + getSysCodeLo()
            + version + computeCrc();
    }
    
    /**
     * The first four of the eight system-code characters, which carry bits 64-127.
     */
    private String getSysCodeHi() {
        if(this.snVersion == SERIAL_NUMBER_VERSION1) {
            return "";
        }
        String sysCode = getSystemCode();
        return sysCode.substring(0, 4);
    }
    
    /**
     * Version 1 uses all four characters. Version 2 takes the last four, which carry bits 0-63.
     */
    private String getSysCodeLo() {
        String sysCode = getSystemCode();
        if(this.snVersion == SERIAL_NUMBER_VERSION1) {
            return sysCode;
        }
        return sysCode.substring(4, 8);
    }
    
    /**
     * Packs the flag set into characters from the end: bit i goes to character c.length - 1 - i /
     * 16 with mask 1 << (i % 16). For example, version 2 bit 65 sets 0x0002 in character 7 - 4 =
     * 3, which is the reverse of the parsing loop.
     */
    private String getSystemCode() {
        // 16 bits per character, so 4 characters for the 64-bit set and 8 for the 128-bit set.
        char[] c = new char[serialNumberBits.size() / 16];
        char mask = 1;
        for(int i = 0; i < serialNumberBits.size(); i++) {
            // Shifting 0x8000 left overflows the char to 0 after every 16th bit, and this reset
            // restarts the mask at 1 for the next character.
            if(mask == 0) {
                mask = 1;
            }
            int current = c.length - 1 - (i / 16);
            if(serialNumberBits.get(i)) {
                c[current] = (char) (c[current] | mask);
            }
            mask = (char) (mask << 1);
            
        }
        return new String(c);
    }
    
    /**
     * Returns the encrypted serial number.
     */
    public String getEncryptedSerialNumber() {
        // Any encryption failure is swallowed and null returned, so toString can return null as
        // well.
        try {
            return encryptSerial(getSerialNumber());
        }
        catch(Exception e) {
            return null;
        }
    }
    
    public String toString() {
        return getEncryptedSerialNumber();
    }
    
    private static String computeInternalVersion(String version) throws Exception {
        StringBuffer versionStringBuffer = new StringBuffer();
        // Needs at least seven characters, the length of a dotted four-part version such as
        // 1.2.3.4.
        if((version == null) || (version.length() < "x.x.x.x".length())) {
            throw new Exception("Invalid ICE Version formatted string.");
        }
        version = version.substring(0, "x.x.x.x".length());
        char c = 0;
        for(int i = 0; i < version.length(); i++) {
            c = version.charAt(i);
            if(Character.isDigit(c)) {
                versionStringBuffer.append(c);
            }
        }
        if(versionStringBuffer.toString().length() != VERSION_FORMAT.length()) {
            throw new Exception("Invalid ICE Version. Bad length.");
        }
        return versionStringBuffer.toString();
    }
    
    /**
     * Returns the version with its digits separated by dots.
     */
    public String getVersion() {
        // Inserts a dot before every character except the first, so the stored 5012 reads 5.0.1.2.
        // A null version gives an empty string.
        StringBuffer iceVersionStringBuffer = new StringBuffer();
        boolean code = true;
        if(version != null) {
            char c = 0;
            for(int i = 0; i < version.length(); i++) {
                c = version.charAt(i);
                if(code) {
                    code = false;
                    iceVersionStringBuffer.append(c);
                }
                else {
                    iceVersionStringBuffer.append(".");
                    iceVersionStringBuffer.append(c);
                }
            }
        }
        return iceVersionStringBuffer.toString();
    }
    
    public int getSnVersion() {
        return this.snVersion;
    }
    
    /**
     * Returns the last application in serial number based on version.
     */
    public int getLastApplication() {
        return this.lastApplication;
    }
    
    /**
     * Returns the first application in serial number based on version.
     */
    public int getFirstApplication() {
        return this.firstApplication;
    }
    
    /**
     * Returns the version contained in the specified encrypted serial number.
     * @param encryptedSerialNumber the encrypted serial number
     */
    public static String getVersion(String encryptedSerialNumber) throws Exception {
        // Reads the four characters just before the trailing check character of the decrypted
        // text, without parsing or validating the rest. A 20-character text yields characters
        // 15-18, joined with dots, for either layout.
        String decryptedSerialNumber = decryptSerialNumber(encryptedSerialNumber, ENCRYPTION_KEY, ENCRYPTION, true);
        String crc = "x";
        int last = decryptedSerialNumber.length() - crc.length();
        int first = last - VERSION_FORMAT.length();
        boolean firstTime = true;
        StringBuffer resultBuffer = new StringBuffer();
        for(int i = 0; i < ICESerialNumber.VERSION_FORMAT.length(); i++) {
            if(firstTime) {
                firstTime = false;
            }
            else {
                resultBuffer.append(".");
            }
            resultBuffer.append(decryptedSerialNumber.charAt(first + i));
        }
        return resultBuffer.toString();
    }
    
    /**
     * A null format falls back to yyyyMMdd. Callers pass the instance's snVersion, and only
     * versions 1 and 2 produce a string to parse.
     */
    private Date getDate(int snVersion, String date, String dateFormat) throws ParseException {
        if(dateFormat == null) {
            dateFormat = DATE_FORMAT;
        }
        String dateString = null;
        switch(snVersion) {
            case SERIAL_NUMBER_VERSION1: {
                dateString = date;
                break;
            }
            case SERIAL_NUMBER_VERSION2: {
                // Version 2 rebuilds the digit string from two char values: a year char 2024 and a
                // month-day char 315 give 2024 and 0315, so 20240315.
                int dHi = date.charAt(0);
                int dLo = date.charAt(1);
                String dHiString = dHi + "";
                String dLoString = dLo + "";
                // Month-day values run from 101 to 1231, so one leading zero is enough, and only
                // below 1000.
                if(dLo < 1000) {
                    dLoString = "0" + dLo;
                }
                dateString = dHiString + "" + dLoString;
                break;
            }
        }
        DateFormat dformat = new SimpleDateFormat(dateFormat);
        // Parsing in UTC matches formatDate, so a date round-trips to the same day whatever the
        // default time zone.
        dformat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dformat.setLenient(true);
        Date parsedDate = dformat.parse(dateString);
        return parsedDate;
    }
    private Date getDate(int snVersion, String date) throws ParseException {
        return getDate(snVersion, date, DATE_FORMAT);
    }
    
    /**
     * Splits the date into UTC year, month and day, padding month and day to two digits; 15 March
     * 2024 gives 20240315.
     */
    private String formatDate(Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        int month = calendar.get(Calendar.MONTH) + 1;
        String monthString = month + "";
        if(month < 10) {
            monthString = "0" + month;
        }
        int year = calendar.get(Calendar.YEAR);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String dayString = day + "";
        if(day < 10) {
            dayString = "0" + day;
        }
        String dateString = year + "" + monthString + "" + dayString;
        switch(snVersion) {
            case SERIAL_NUMBER_VERSION1: {
                return dateString;
            }
            // Packs the first four and the last four digits into one char each, 2024 and 315 in
            // the example, which is the reverse of getDate.
            case SERIAL_NUMBER_VERSION2: {
                String hi = dateString.substring(0, 4);
                String lo = dateString.substring(4, 8);
                char[] temp = new char[2];
                temp[0] = (char)Integer.parseInt(hi);
                temp[1] = (char)Integer.parseInt(lo);
                return new String(temp);
            }
            // Any other snVersion is formatted like version 1.
            default: {
                return dateString;
            }
        }
    }
    
    /**
     * Read by getSerialNumber and the builder constructor. The parsing constructor reads the
     * control code from the text instead.
     */
    private String getControlCode() {
        switch(this.snVersion) {
            case SERIAL_NUMBER_VERSION1: {
                return "";
            }
            case SERIAL_NUMBER_VERSION2: {
                // The 0x4000 flag marks the text as version 2 for the parser, and the tracking
                // number fills the low bits: tracking number 5 gives 0x4005. A NUL character
                // follows, making two characters.
                char c = (char)(0x4000 | this.trackingNumber);
                return c + "\0";
            }
        }
        // Reached only for an snVersion other than 1 or 2.
        return null;
    }
    
    private String computeCrc() {
        // Every layout writes the same constant check character.
        return "x";
    }
    
    private boolean checkCrc() {
        // Only version 1 text must end with the constant; version 2 accepts any final character.
        if(this.snVersion == SERIAL_NUMBER_VERSION1) {
            return "x".equals(crc);
        }
        return true;
    }
    
    /**
     * Features class.
     */
    public static class Feature {
        /**
         * Id matching one of the feature constants and used as the featuresMap key.
         */
        private int id;
        private String name;
        private boolean defaultStatus;
        /**
         * Ids of features this one lists as dependencies. Shorter constructors supply an empty
         * BitSet instead of null.
         */
        private BitSet dependencies = null;
        /**
         * false for the Product Slot Available entries; the shorter constructors default it to
         * true.
         */
        private boolean enable;
        private boolean deprecated;
        /**
         * Ids of features listed as replacing this one. The table sets it to something non-empty
         * only for the deprecated entry.
         */
        private BitSet replacedBy = null;
        
        /**
         * Full constructor that all others delegate to. It stores the passed BitSets themselves,
         * so the shared dependency sets stay shared.
         */
        public Feature(int id, String name, boolean defaultStatus, BitSet dependencies, boolean enable, boolean deprecaded, BitSet replacedBy) {
            this.id = id;
            this.name = name;
            this.defaultStatus = defaultStatus;
            this.dependencies = dependencies;
            this.enable = enable;
            this.replacedBy = replacedBy;
            this.deprecated = deprecaded;
            
        }
        
        /**
         * Lets an entry with dependencies be disabled; used for the Product Slot Available entries
         * that depend on id 4.
         */
        public Feature(int id, String name, boolean defaultStatus, BitSet dependencies, boolean enable) {
            this(id, name, defaultStatus, dependencies, enable, false, new BitSet());
        }
        
        /**
         * Enabled, not deprecated and with no replacement; the common form for entries with
         * dependencies.
         */
        public Feature(int id, String name, boolean defaultStatus, BitSet dependencies) {
            this(id, name, defaultStatus, dependencies, true, false, new BitSet());
        }
                
        /**
         * Enabled, with dependencies and an explicit deprecation state and replacement set.
         */
        public Feature(int id, String name, boolean defaultStatus, BitSet dependencies, boolean deprecaded, BitSet replacedBy) {
            this(id, name, defaultStatus, dependencies, true, deprecaded, replacedBy);
            
        }
        
        /**
         * Used for the Product Slot Available entries with no dependencies, passing enable false.
         */
        public Feature(int id, String name, boolean defaultStatus, boolean enable) {
            this(id, name, defaultStatus, new BitSet(), enable, false, new BitSet());
        }
        
        /**
         * No dependencies, with explicit enable and deprecation state.
         */
        public Feature(int id, String name, boolean defaultStatus, boolean enable, boolean deprecaded, BitSet replacedBy) {
            this(id, name, defaultStatus, new BitSet(), enable, deprecaded, replacedBy);
        }
        
        /**
         * The plainest form: enabled, not deprecated, with empty dependency and replacement sets.
         */
        public Feature(int id, String name, boolean defaultStatus) {
            this(id, name, defaultStatus, new BitSet(), true, false, new BitSet());
        }
        
        /**
         * Unlike the (boolean, BitSet, boolean) overload, this one takes the deprecation flag and
         * replacement set; the HTTP server entry uses it.
         */
        public Feature(int id, String name, boolean defaultStatus, boolean deprecaded, BitSet replacedBy) {
            this(id, name, defaultStatus, new BitSet(), true, deprecaded, replacedBy);
        }
        
        public int getId() {
            return this.id;
        }
        
        public String getName() {
            return this.name;
        }
        
        public boolean getDefaultStatus() {
            return this.defaultStatus;
        }
        
        public BitSet getDependencies() {
            return this.dependencies;
        }
        
        public boolean isEnable() {
            return this.enable;
        }
        
        public BitSet getReplacedBy() {
            return this.replacedBy;            
        }
        
        public boolean isDeprecated() {
            return this.deprecated;
        }
    }
    
    public static Feature[] getFeatures() {
        // Returns the shared static array itself, so changes made by a caller are seen by every
        // other user.
        return features;
    }
    
    public static HashMap<Integer, Feature> getFeaturesMap() {
        // Returns the live map that getFeature reads, so a caller's put or remove changes later
        // lookups.
        return featuresMap;
    }
    
    private static byte[] getUTF8Bytes(String str) {
        // Two passes: the first counts bytes per char (1 below 0x80, 2 below 0x800, 3 for higher
        // chars) to size the array exactly. The second writes the standard UTF-8 bit patterns.
        int bytesNeeded = 0;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch < 0x80) {
                bytesNeeded++;
            }
            else if (ch < 0x800) {
                bytesNeeded += 2;
            }
            else if (ch < 0x10000) {
                bytesNeeded += 3;
            }
            else {
                bytesNeeded += 4;
            }
        }
        // The count from the first pass means the second pass fills every slot with no resizing or
        // trimming.
        byte[] utf8 = new byte[bytesNeeded];
        int bytes = 0;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch < 0x80)
                utf8[bytes++] = (byte) ch;
            else if (ch < 0x800) {
                utf8[bytes++] = (byte) ((ch >> 6) | 0xC0);
                utf8[bytes++] = (byte) ((ch & 0x3F) | 0x80);
            }
            else if (ch < 0x10000) {
                // A char 0x4005 becomes E4 80 85, and a NUL becomes a single 00 byte.
                // decryptSerialNumber's UTF-8 decoding turns these back into the same chars.
                utf8[bytes++] = (byte) ((ch >> 12) | 0xE0);
                utf8[bytes++] = (byte) (((ch >> 6) & 0x3F) | 0x80);
                utf8[bytes++] = (byte) ((ch & 0x3F) | 0x80);
            }
            else {
                utf8[bytes++] = (byte) ((ch >> 18) | 0xF0);
                utf8[bytes++] = (byte) (((ch >> 12) & 0x3F) | 0x80);
                utf8[bytes++] = (byte) (((ch >> 6) & 0x3F) | 0x80);
                utf8[bytes++] = (byte) ((ch & 0x3F) | 0x80);
            }
        }
        return utf8;
    }
}
