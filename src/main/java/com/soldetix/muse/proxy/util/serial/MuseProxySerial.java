package com.soldetix.muse.proxy.util.serial;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.serial.ICESerialNumber;
import com.soldetix.ice.util.serial.ICESerialProperties;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The licence of the proxy: the serial properties file (serial number, lifespan, registered IP
 * addresses and limits) read through the ICE serial classes. The serial number must enable the
 * proxy server product; the lifespan and the upgrade (version) validity are checked on load and
 * again on request, and the limits (a missing limit means no limit, -1) and feature flags are read
 * from the properties.
 */
public class MuseProxySerial {

    /* limit names in the serial properties */
    private static final String LIMIT_LICENSE_TYPE = "licenseType";
    private static final String LIMIT_UPGRADE_FROM = "upgradeFrom";
    private static final String LIMIT_MAX_PROXY_APPLICATIONS = "maxProxyApplications";
    private static final String LIMIT_MAX_SOURCES = "maxSources";
    private static final String LIMIT_MAX_SOURCES_GROUPS = "maxSourcesGroups";
    private static final String LIMIT_MAX_AUTH_GROUPS = "maxAuthGroups";
    private static final String LIMIT_MAX_CLIENT_SESSIONS = "maxClientSessions";
    private static final String LIMIT_ENABLE_TYPE1_LINKS = "enableType1Links";

    /** The licence type of a trial licence. */
    public static final String TRIAL_LICENSE_TYPE = "TRIAL";

    private static final String DATE_FORMAT = "yyyyMMdd";

    /**
     * 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY_IN_MILLISECONDS = 24L * 3600L * 1000L;

    public static final String SERIAL_NUMBER_OUT_OF_VALIDITY_INTERVAL_ERROR_SHORT =
        "The Serial Number is out of its validity interval.";

    /**
     * Each long message starts with its short form.
     */
    public static final String SERIAL_NUMBER_OUT_OF_VALIDITY_INTERVAL_ERROR =
        SERIAL_NUMBER_OUT_OF_VALIDITY_INTERVAL_ERROR_SHORT
        + " The proxy and the proxy applications are disabled; only the administrator console is available."
        + " Please contact your distributor for a new License Key File.";

    public static final String SERIAL_NUMBER_OUT_OF_UPGRADE_INTERVAL_NO_EXPLANATIONS_FOR_INTERFACE =
        "the release date of this version is out of the upgrade interval of the Serial Number.";

    public static final String SERIAL_NUMBER_OUT_OF_UPGRADE_INTERVAL_ERROR_SHORT =
        "The Serial Number does not cover this version: " + SERIAL_NUMBER_OUT_OF_UPGRADE_INTERVAL_NO_EXPLANATIONS_FOR_INTERFACE;

    public static final String SERIAL_NUMBER_OUT_OF_UPGRADE_INTERVAL_ERROR =
        SERIAL_NUMBER_OUT_OF_UPGRADE_INTERVAL_ERROR_SHORT
        + " The proxy and the proxy applications are disabled; only the administrator console is available."
        + " Please contact your distributor for an upgraded License Key File.";

    public static final String SERIAL_NUMBER_VERSION_MISMATCH_NO_EXPLANATIONS =
        "the version of the Serial Number does not match the version of this product.";

    public static final String SERIAL_NUMBER_VERSION_MISMATCH_ERROR_SHORT =
        "The Serial Number does not match this version: " + SERIAL_NUMBER_VERSION_MISMATCH_NO_EXPLANATIONS;

    public static final String SERIAL_NUMBER_VERSION_MISMATCH_ERROR =
        SERIAL_NUMBER_VERSION_MISMATCH_ERROR_SHORT
        + " The proxy and the proxy applications are disabled; only the administrator console is available."
        + " Please contact your distributor for a License Key File for this version.";

    private ICESerialProperties serialProperties = null;

    private ICESerialNumber serialNumber = null;

    /**
     * volatile, so a recheck is seen by any thread reading the flag without locking.
     */
    private volatile boolean lifeSpanValid = false;

    private volatile boolean upgradeValid = false;

    public MuseProxySerial() {
    }

    /**
     * Reads the licence file and checks it: the file must be readable, hold a valid serial number
     * that enables the proxy server and a lifespan.
     *
     * @throws InvalidMuseProxySerialException when the licence cannot be read or is not valid
     */
    public void load(String serialPropertiesFileLocation) throws InvalidMuseProxySerialException {
        // The checks run in order: read the file, parse the serial number, check the product, then
        // check the lifespan. The fields are assigned only after all of them pass, so a failed
        // load keeps the previous licence.
        ICESerialProperties properties = new ICESerialProperties(serialPropertiesFileLocation);
        try {
            properties.load();
        }
        catch (Exception e) {
            // Only the cause's message is kept; the exception itself is not chained.
            throw new InvalidMuseProxySerialException("The License Key File [" + serialPropertiesFileLocation + "] cannot be read: " + e.getMessage());
        }

        ICESerialNumber number = null;
        try {
            number = new ICESerialNumber(properties.getSerialNumber(), true);
        }
        catch (Exception e) {
            throw new InvalidMuseProxySerialException("The License Key File [" + serialPropertiesFileLocation + "] holds an invalid Serial Number.");
        }

        if (!number.isProductAvailable(ICESerialNumber.MUSE_PROXY_SERVER)) {
            throw new InvalidMuseProxySerialException("The Serial Number in the License Key File [" + serialPropertiesFileLocation + "] does not enable "
                + Constants.getProperty("PRODUCT_NAME") + ".");
        }

        if (!properties.isLifeSpanSet()) {
            throw new InvalidMuseProxySerialException("The License Key File [" + serialPropertiesFileLocation + "] does not contain the Lifespan field.");
        }

        this.serialProperties = properties;
        this.serialNumber = number;

        // Both checks read the fields just set. An expired or uncovered licence still loads; it
        // only sets the flags to false.
        checkLifeSpanValidity();
        checkUpgradeValidity();
    }

    /**
     * Writes the licence to the file.
     */
    public void save(File file) throws Exception {
        OutputStream output = new FileOutputStream(file);
        try {
            // The stream is closed even when the write fails.
            serialProperties.write(output);
        }
        finally {
            output.close();
        }
    }

    /**
     * Registers the IP addresses (loopback and malformed addresses are skipped).
     */
    public void addIPs(Vector<String> ipAddresses) {
        // A null list registers nothing.
        if (ipAddresses == null) {
            return;
        }
        for (String ipAddress : ipAddresses) {
            serialProperties.addIP(ipAddress);
        }
    }

    /**
     * The licence as XML, for the licence information page.
     */
    public Element toXml(Document document) {
        Element element;
        try {
            Document serialDocument = ICEXmlUtil.createXmlDocument(serialProperties.toXmlString(), false);
            // A node from another document must be imported before it can be appended; true copies
            // the whole subtree.
            element = (Element) document.importNode(serialDocument.getDocumentElement(), true);
        }
        catch (Exception e) {
            // the properties could not be rendered: only the details below are given
            element = document.createElement("SERIAL_PROPERTIES");
        }

        // LICENSE_TYPE and VERSION are added in both cases, as "" when they are unknown.
        Element licenseTypeElement = document.createElement("LICENSE_TYPE");
        licenseTypeElement.appendChild(document.createTextNode(getLicenseType()));
        element.appendChild(licenseTypeElement);

        Element versionElement = document.createElement("VERSION");
        versionElement.appendChild(document.createTextNode(getVersion()));
        element.appendChild(versionElement);

        return element;
    }

    // ------------------------------------------------------------------ validity

    /** The lifespan validity found by the last check. */
    public boolean isLifeSpanValid() {
        return lifeSpanValid;
    }

    /** The upgrade (version) validity found by the last check. */
    public boolean isUpgradeValid() {
        return upgradeValid;
    }

    /**
     * Checks again that the current date is inside the lifespan of the licence.
     */
    public boolean checkLifeSpanValidity() {
        // False when no licence is loaded.
        lifeSpanValid = serialProperties != null && serialProperties.isLifeSpanValid();
        return lifeSpanValid;
    }

    /**
     * Checks again that the licence covers this version: with an upgrade-from date, the release
     * date of this version must fall between that date and the end of the lifespan; without one,
     * the major and minor version of the serial number must be those of this version.
     */
    public boolean checkUpgradeValidity() {
        boolean valid = false;
        if (serialProperties != null && serialNumber != null) {
            String upgradeFromDate = getUpgradeFromDate();
            // An upgrade-from date selects the date rule; without one, the version rule applies.
            if (upgradeFromDate.length() > 0) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    // The release date is read as yyyy-MM-dd, while the licence date is yyyyMMdd
                    // (DATE_FORMAT).
                    Date releaseDate = format.parse(MuseProxy.RELEASE_DATE_NO_UTC_SUFFIX);
                    Date fromDate = new SimpleDateFormat(DATE_FORMAT).parse(upgradeFromDate);
                    // Both bounds are inclusive: a release on the from date or on the end date is
                    // covered.
                    valid = !releaseDate.before(fromDate) && !releaseDate.after(serialProperties.getEndDate());
                }
                catch (ParseException e) {
                    // An unreadable date means the version is not covered.
                    valid = false;
                }
            }
            else {
                valid = majorMinor(getVersion()).equals(majorMinor(MuseProxy.getUnformattedVersion()));
            }
        }
        upgradeValid = valid;
        return upgradeValid;
    }

    /** "4.5.0.3" gives "4.5". */
    private static String majorMinor(String version) {
        if (version == null) {
            return "";
        }
        int first = version.indexOf('.');
        int second = first == -1 ? -1 : version.indexOf('.', first + 1);
        // With fewer than two dots the whole string is returned: "4" gives "4" and "4.5" gives
        // "4.5".
        return second == -1 ? version : version.substring(0, second);
    }

    // ------------------------------------------------------------------ details

    /** The upgrade-from date of the licence (yyyyMMdd), or "" when it has none. */
    public String getUpgradeFromDate() {
        return getLimitString(LIMIT_UPGRADE_FROM, "");
    }

    /** The version of the serial number, e.g. "4.5.0.0". */
    public String getVersion() {
        return serialNumber == null ? "" : serialNumber.getVersion();
    }

    /** The licence type, e.g. "TRIAL"; "" when not given. */
    public String getLicenseType() {
        return getLimitString(LIMIT_LICENSE_TYPE, "");
    }

    public Date getEndDate() {
        return serialProperties == null ? null : serialProperties.getEndDate();
    }

    /** Whole days left until the end of the lifespan; negative once it has passed. */
    public int getRemainingDays() {
        Date endDate = getEndDate();
        if (endDate == null) {
            // -1 when no licence is loaded.
            return -1;
        }
        // floorDiv rounds down. 1.5 days left gives 1, and half a day past the end gives -1, where
        // plain division would give 0.
        return (int) Math.floorDiv(endDate.getTime() - System.currentTimeMillis(), DAY_IN_MILLISECONDS);
    }

    // ------------------------------------------------------------------ features and limits

    public boolean areProxyApplicationsAvailable() {
        return serialNumber != null && serialNumber.isProductAvailable(ICESerialNumber.MUSE_PROXY_APPLICATIONS);
    }

    public boolean getEnableType1Links() {
        // Anything but "true" (any case), or a missing value, gives false.
        return Boolean.parseBoolean(getLimitString(LIMIT_ENABLE_TYPE1_LINKS, "false"));
    }

    public int getMaxProxyApplications() {
        return getLimitNumber(LIMIT_MAX_PROXY_APPLICATIONS);
    }

    public int getMaxSources() {
        return getLimitNumber(LIMIT_MAX_SOURCES);
    }

    public int getMaxSourcesGroups() {
        return getLimitNumber(LIMIT_MAX_SOURCES_GROUPS);
    }

    public int getMaxAuthGroups() {
        return getLimitNumber(LIMIT_MAX_AUTH_GROUPS);
    }

    public int getMaxClientSessions() {
        return getLimitNumber(LIMIT_MAX_CLIENT_SESSIONS);
    }

    private String getLimitString(String name, String defaultValue) {
        Object value = serialProperties == null ? null : serialProperties.getLimit(name);
        // Values are trimmed, so " 10 " is read as "10".
        return value == null ? defaultValue : value.toString().trim();
    }

    /** The limit as a number; -1 (no limit) when the licence does not set it. A value that is not
     * a number allows nothing (0). */
    private int getLimitNumber(String name) {
        // A missing limit (-1) is told apart from an unreadable one: "abc" gives 0.
        String value = getLimitString(name, null);
        if (value == null) {
            return -1;
        }
        try {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ messages

    public static String getDisabledProxyApplicationsMessage() {
        return "The proxy applications are not enabled by the Serial Number.";
    }

    public static String getDisabledType1LinksMessage() {
        return "The Type 1 rewritten links are not enabled by the Serial Number.";
    }

    public static String getDisabledType1LinksRewritingMessage(String webContextName) {
        return "The \"" + webContextName + "\" web context cannot rewrite Type 1 links: they are not enabled by the Serial Number.";
    }

    public static String getDisabledComponentMessage(String webContextName) {
        return "The \"" + webContextName + "\" web context is not enabled by the Serial Number.";
    }

    /** Parameters: application identifier, maximum. */
    public static String getMaxProxyApplicationsExceededMessage(String... parameters) {
        return "The proxy application \"" + parameter(parameters, 0) + "\" was not loaded: the Serial Number allows at most "
            + parameter(parameters, 1) + " proxy applications.";
    }

    /** Parameters: application identifier, maximum, number found. */
    public static String getMaxSourcesExceededMessage(String... parameters) {
        return "The proxy application \"" + parameter(parameters, 0) + "\" was not loaded: it defines " + parameter(parameters, 2)
            + " sources and the Serial Number allows at most " + parameter(parameters, 1) + ".";
    }

    /** Parameters: application identifier, maximum, number found. */
    public static String getMaxSourcesGroupsExceededMessage(String... parameters) {
        return "The proxy application \"" + parameter(parameters, 0) + "\" was not loaded: it defines " + parameter(parameters, 2)
            + " sources groups and the Serial Number allows at most " + parameter(parameters, 1) + ".";
    }

    /** Parameters: application identifier, maximum, number found. */
    public static String getMaxAuthenticationGroupsExceededMessage(String... parameters) {
        return "The proxy application \"" + parameter(parameters, 0) + "\" was not loaded: it defines " + parameter(parameters, 2)
            + " authentication groups and the Serial Number allows at most " + parameter(parameters, 1) + ".";
    }

    /** Parameters: maximum. */
    public static String getMaxClientSessionsExceededMessage(String... parameters) {
        return "No new client session can be created: the Serial Number allows at most " + parameter(parameters, 0) + " client sessions.";
    }

    public static String getCannotInstallLicenseDueToTrialType() {
        return "A " + TRIAL_LICENSE_TYPE + " License Key File cannot replace an installed " + TRIAL_LICENSE_TYPE + " License Key File.";
    }

    public static String getCannotInstallLicenseDueToLifespanValidity(MuseProxySerial museProxySerial) {
        Date endDate = museProxySerial == null ? null : museProxySerial.getEndDate();
        // The end date is left out when there is no licence or it has no end date.
        return "The License Key File was not installed: it is out of its validity interval"
            + (endDate == null ? "" : " (it ends on " + new SimpleDateFormat("yyyy-MM-dd").format(endDate) + ")") + ".";
    }

    private static String parameter(String[] parameters, int index) {
        // A missing or null parameter is written as "", so messages never show "null".
        return (parameters != null && index < parameters.length && parameters[index] != null) ? parameters[index] : "";
    }
}
