/*
 * Handles the administrator's update page. It reads the action and updater name from the request
 * and runs one of three actions on the named updater: install the package now, change its
 * schedule, or change the Global InfoBase access details. It then saves the updates configuration
 * and builds an XML page document describing the updater. Each action helper returns a message
 * string; an optional "ERR: " or "CHK_VER_WARNING: " prefix on it becomes the type attribute of a
 * MESSAGE element. constructPage must run before getPage, which returns the stylesheet-rendered
 * text stored in pageContent as UTF-8 bytes, or null if no page was built.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.update.Scheduler;
import com.soldetix.muse.proxy.update.Updater;
import com.soldetix.muse.proxy.util.GlobalInfoBaseUtils;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Update page.
 */

public class Update extends WebModuleAdministratorPage {

    /**
     * Stylesheet passed to applyStylesheetWithContext to turn the page document into the text
     * stored in pageContent.
     */
    private static String PAGE_STYLESHEET = "ProxyAdminUpdate.xsl";
    /**
     * Rendered output of the last constructPage call; stays null until constructPage finishes,
     * which getPage reports by returning null.
     */
    private String pageContent = null;

    public Update(WebModuleAdministrator webModuleAdministrator, Request handledRequest) {
        super(webModuleAdministrator, handledRequest, false);
    }

    /**
     * Actions run before the page document is built, so the UPDATER section reflects the schedule
     * and access details they just changed.
     */
    public void constructPage() {

        //----------------------------------------------------------------------
        // process the request's parameters (if exists)
        //----------------------------------------------------------------------
        String action = null;
        List<String> parameterValues = handledRequest.getParameter("action", true);
        // Only the first value of a repeated parameter is used; a missing or empty list leaves
        // action null, which skips every action below.
        if (parameterValues != null && parameterValues.isEmpty() == false) action = parameterValues.get(0);

        String updaterName       = null;
        String message           = null;

        parameterValues          = handledRequest.getParameter("name", true);
        if (parameterValues != null && parameterValues.isEmpty() == false) updaterName = parameterValues.get(0);
        // Looked up by the name parameter; when it is absent or unknown the updater is null and no
        // action runs, even if an action was given.
        Updater updater = MuseProxy.getUpdatesManager().getUpdater(updaterName);

        if(updater != null) {
            if (action != null && action.length() > 0) {

                if ( action.equals("updateNow") ) {

                    message = updateComponent(updater, handledRequest);

                } else if ( action.equals("schedule") ) {

                    message = updateSchedule(updater, handledRequest);

                } else if ( action.equals("updateAccessDetails") ) {

                    message = updateAccessDetails(updater, handledRequest);

                }
                // Runs for any non-empty action on a found updater, including a value that matched
                // none of the three branches above.
                MuseProxy.getUpdatesManager().saveConfig();

            }
        }

        // Falls back to the updater named "mnm" so the section below still has an updater to
        // describe; updateSection reads its scheduler without a null check.
        if ( updater == null ) updater = MuseProxy.getUpdatesManager().getUpdater("mnm");

        //----------------------------------------------------------------------
        // create administration main page and update section
        //----------------------------------------------------------------------
        initializeAdminPageDocument();

        // initializeAdminPageDocument above creates adminPageDocument, so its root can only be
        // read after that call.
        Element adminNode = adminPageDocument.getDocumentElement();
        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/update"));

        adminNode.appendChild(updateSection(updater, adminPageDocument));

        // The message is null when no action ran or the action matched no branch, and then no
        // MESSAGE element is added.
        if (message != null) {

            String type = null;
            // Example: "ERR: InfoBase port is not a number. ..." becomes type warning with text
            // "InfoBase port is not a number. ..."; a message with neither prefix keeps its text
            // and gets no type attribute.
            if (message.startsWith("ERR: ")) {
                type = "warning";
                message = message.substring("ERR: ".length());
            } else if (message.startsWith("CHK_VER_WARNING: ")) {
                type = "chk_ver_warning";
                message = message.substring("CHK_VER_WARNING: ".length());
            }

            Node messageNode = ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", message);
            ((Element)messageNode).setAttribute("action", action);
            if (type != null && messageNode instanceof Element) {
                ((Element)messageNode).setAttribute("type", type);
            }

            messageNode.setNodeValue(message);

            adminNode.appendChild(messageNode);
        }

        //----------------------------------------------------------------------
        // keep page content's string
        //----------------------------------------------------------------------
        pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);

    }

    /**
     * Encodes with an explicit UTF-8 charset so the bytes do not depend on the platform default.
     */
    public byte[] getPage() {
        if (pageContent == null) return null;
        return pageContent.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Builds the UPDATER element with three children: the selectable password encryptions, the
     * current Global InfoBase access details read from the proxy options, and the updater's
     * schedule as MOMENT. Numeric values are turned into text by string concatenation, so they
     * appear in decimal form.
     */
    private Node updateSection(Updater updater, Document adminPageDocument) {
        Node updaterNode = adminPageDocument.createElement("UPDATER");

        Element availablePasswordEncryptionsElement = adminPageDocument.createElement("AVAILABLE_PASSWORD_ENCRYPTIONS");
        updaterNode.appendChild(availablePasswordEncryptionsElement);

        // DEFAULT holds the label of GlobalInfoBaseUtils.DEFAULT_PASSWORD_ENCRYPTION; the loop
        // then adds one ENCRYPTION element per enum constant in declaration order, the default
        // included.
        Element defaultEncryptionElement = adminPageDocument.createElement("DEFAULT");
        availablePasswordEncryptionsElement.appendChild(defaultEncryptionElement);
        defaultEncryptionElement.appendChild(adminPageDocument.createTextNode(GlobalInfoBaseUtils.DEFAULT_PASSWORD_ENCRYPTION.getLabel()));

        for(GlobalInfoBaseUtils.GlobalInfoBasePasswordEncryption encryption : GlobalInfoBaseUtils.GlobalInfoBasePasswordEncryption.values()) {
            Element encryptionElement = adminPageDocument.createElement("ENCRYPTION");
            availablePasswordEncryptionsElement.appendChild(encryptionElement);
            encryptionElement.appendChild(adminPageDocument.createTextNode(encryption.getLabel()));
        }

        Node accessDetails = adminPageDocument.createElement("ACCESS_DETAILS");
        updaterNode.appendChild(accessDetails);
        accessDetails.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "GLOBAL_IB_HOST", MuseProxy.getOptions().getString("GLOBAL_IB_HOST")));
        accessDetails.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "GLOBAL_IB_PORT", "" + MuseProxy.getOptions().getInteger("GLOBAL_IB_PORT")));
        accessDetails.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "GLOBAL_IB_USERNAME", MuseProxy.getOptions().getString("GLOBAL_IB_USER")));
        accessDetails.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "GLOBAL_IB_PASSWORD", MuseProxy.getOptions().getString("GLOBAL_IB_PASSWORD")));

        // The option holds the enum constant name, as written by updateAccessDetails, while the
        // page shows its label; valueOf turns the name back into the constant.
        String encryptionString = MuseProxy.getOptions().getString("GLOBAL_IB_PASSWORD_ENCRYPTION");
        try {
            GlobalInfoBaseUtils.GlobalInfoBasePasswordEncryption encryption = GlobalInfoBaseUtils.GlobalInfoBasePasswordEncryption.valueOf(encryptionString);
            accessDetails.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "GLOBAL_IB_PASSWORD_ENCRYPTION", encryption.getLabel()));
        } catch (Exception e) {
            // An unset option makes valueOf throw on null, and an unknown name throws too; both
            // cases display the NONE label.
            accessDetails.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "GLOBAL_IB_PASSWORD_ENCRYPTION", GlobalInfoBaseUtils.GlobalInfoBasePasswordEncryption.NONE.getLabel()));
        }

        Node moment = adminPageDocument.createElement("MOMENT");
        updaterNode.appendChild(moment);

        // MOMENT copies the scheduler's type and each time field; TYPE uses the same numbering
        // that updateSchedule passes to schedule.
        Scheduler scheduler = updater.getScheduler();
        moment.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "TYPE", scheduler.getType() + ""));
        moment.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "YEAR", scheduler.getYear() + ""));
        moment.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "MONTH", scheduler.getMonth() + ""));
        moment.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "DAY_OF_MONTH", scheduler.getDayOfMonth() + ""));
        moment.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "DAY_OF_WEEK", scheduler.getDayOfWeek() + ""));
        moment.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "HOUR_OF_DAY", scheduler.getHour() + ""));
        moment.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "MINUTE", scheduler.getMinute() + ""));

        return updaterNode;
    }

    /**
     * Reads checkVersion with Boolean.parseBoolean, so only "true" in any letter case enables it
     * and a missing parameter means false. The updater's reply is returned as is, except that a
     * reply matching "ok" under MuseProxyServerUtils.equals is replaced by a success sentence.
     */
    private String updateComponent(Updater updater, Request handledRequest) {
        List<String> checkVersionValues = handledRequest.getParameter("checkVersion", true);
        String checkVersionString = null;
        if (checkVersionValues != null && checkVersionValues.isEmpty() == false) checkVersionString = checkVersionValues.get(0);
        boolean checkVersion = Boolean.parseBoolean(checkVersionString);

        String message = updater.updatePackage(checkVersion);
        if (MuseProxyServerUtils.equals(message, "ok", true)) {
            message = "Package was successfully updated.";
        }
        return message;

    }

    /**
     * Maps schedulePeriod to a type number: never 0, once 1, daily 2, weekly 3, monthly 4, and -1
     * for anything else or a missing value. The time fields go into a map keyed by Calendar field
     * constants. Each field is parsed on its own, and one that is missing or not a number is left
     * out of the map instead of failing the request. The same success message is returned for
     * every type, including -1.
     */
    private String updateSchedule(Updater updater, Request handledRequest) {
        // schedule period
        String typeString = null;
        List<String> typeStringValues = handledRequest.getParameter("schedulePeriod", true);
        if (typeStringValues != null && typeStringValues.isEmpty() == false) typeString = typeStringValues.get(0);
        int type = -1;
        if ("never".equals(typeString)) {
            type = 0;
        } else if ("once".equals(typeString)) {
            type = 1;
        } else if ("daily".equals(typeString)) {
            type = 2;
        } else if ("weekly".equals(typeString)) {
            type = 3;
        } else if ("monthly".equals(typeString)) {
            type = 4;
        }

        // other schedule details (will update the scheduler)
        HashMap<Integer,Integer> scheduleTime = new HashMap<Integer, Integer>();

        // year
        try {
            String yearString = null;
            List<String> yearStringValues = handledRequest.getParameter("year", true);
            if (yearStringValues != null && yearStringValues.isEmpty() == false) yearString = yearStringValues.get(0);
            // Integer.parseInt throws NumberFormatException for a null string too, so an absent
            // parameter lands in the empty catch just like a malformed one.
            int tmp = Integer.parseInt(yearString);
            scheduleTime.put(Calendar.YEAR, tmp);
        } catch (NumberFormatException e ) { }

        // month
        try {
            String monthString = null;
            List<String> monthStringValues = handledRequest.getParameter("month", true);
            if (monthStringValues != null && monthStringValues.isEmpty() == false) monthString = monthStringValues.get(0);
            int tmp = Integer.parseInt(monthString);
            scheduleTime.put(Calendar.MONTH, tmp);
        } catch (NumberFormatException e ) { }

        // day of the month
        try {
            String dayOfMonthString = null;
            List<String> dayOfMonthStringValues = handledRequest.getParameter("dayOfMonth", true);
            if (dayOfMonthStringValues != null && dayOfMonthStringValues.isEmpty() == false) dayOfMonthString = dayOfMonthStringValues.get(0);
            int tmp = Integer.parseInt(dayOfMonthString);
            scheduleTime.put(Calendar.DAY_OF_MONTH, tmp);
        } catch (NumberFormatException e ) { }

        // day of week
        try {
            String dayOfWeekString = null;
            List<String> dayOfWeekStringValues = handledRequest.getParameter("dayOfWeek", true);
            if (dayOfWeekStringValues != null && dayOfWeekStringValues.isEmpty() == false) dayOfWeekString = dayOfWeekStringValues.get(0);
            int tmp = Integer.parseInt(dayOfWeekString);
            scheduleTime.put(Calendar.DAY_OF_WEEK, tmp);
        } catch (NumberFormatException e ) { }

        // hour of day
        try {
            String hourString = null;
            List<String> hourStringValues = handledRequest.getParameter("hour", true);
            if (hourStringValues != null && hourStringValues.isEmpty() == false) hourString = hourStringValues.get(0);
            int tmp = Integer.parseInt(hourString);
            scheduleTime.put(Calendar.HOUR_OF_DAY, tmp);
        } catch (NumberFormatException e ) { }

        // minute
        try {
            String minuteString = null;
            List<String> minuteStringValues = handledRequest.getParameter("minute", true);
            if (minuteStringValues != null && minuteStringValues.isEmpty() == false) minuteString = minuteStringValues.get(0);
            int tmp = Integer.parseInt(minuteString);
            scheduleTime.put(Calendar.MINUTE, tmp);
        } catch (NumberFormatException e ) { }

        updater.getScheduler().schedule(type, scheduleTime);
        return "Update was successfully scheduled.";

    }

    /**
     * Writes host, port and username into the proxy options in that order. The password and its
     * encryption are written only when a new password and an encryption label are both given.
     */
    private String updateAccessDetails(Updater updater, Request handledRequest) {

        try {

            // Global InfoBase host
            String ibHost = null;
            List<String> ibHostValues = handledRequest.getParameter("ibHost", true);
            if (ibHostValues != null && ibHostValues.isEmpty() == false) ibHost = ibHostValues.get(0);
            // The host is written before the port is checked, so a non-numeric port returns the
            // error message after this write has already happened.
            MuseProxy.getOptions().putString("GLOBAL_IB_HOST", ibHost);

            // Global InfoBase port
            String ibPort = null;
            List<String> ibPortValues = handledRequest.getParameter("ibPort", true);
            if (ibPortValues != null && ibPortValues.isEmpty() == false) ibPort = ibPortValues.get(0);
            // Parsing and then reprinting keeps only a decimal integer; a missing or non-numeric
            // port throws NumberFormatException, which is caught at the end of the method.
            MuseProxy.getOptions().putString("GLOBAL_IB_PORT", "" + Integer.parseInt(ibPort));

            // Global InfoBase username
            String ibUsername = null;
            List<String> ibUsernameValues = handledRequest.getParameter("ibUsername", true);
            if (ibUsernameValues != null && ibUsernameValues.isEmpty() == false) ibUsername = ibUsernameValues.get(0);
            MuseProxy.getOptions().putString("GLOBAL_IB_USER", ibUsername);

            // Global InfoBase password
            String ibNewPassword = null;
            List<String> ibNewPasswordValues = handledRequest.getParameter("ibNewPassword", true);
            if (ibNewPasswordValues != null && ibNewPasswordValues.isEmpty() == false) ibNewPassword = ibNewPasswordValues.get(0);
            // A missing or empty new password keeps the stored password and its encryption
            // unchanged.
            if (ibNewPassword != null && ibNewPassword.length() > 0) {

                // Global InfoBase password encryption
                String ibNewPasswordEncryption = null;
                List<String> ibNewPasswordEncryptionValues = handledRequest.getParameter("ibNewPasswordEncryption", true);
                if (ibNewPasswordEncryptionValues != null && ibNewPasswordEncryptionValues.isEmpty() == false) ibNewPasswordEncryption = ibNewPasswordEncryptionValues.get(0);
                // Without an encryption label the new password is not stored, and the success
                // message is still returned.
                if (ibNewPasswordEncryption != null && ibNewPasswordEncryption.length() > 0) {

                    // encrypted password
                    String ibEncryptedPassword = null;
                    try {
                        // The label chosen on the page is passed to encryptString; any failure
                        // returns an ERR message before the password options are touched.
                        ibEncryptedPassword = MuseProxyServerUtils.encryptString(ibNewPassword, ibNewPasswordEncryption);
                    } catch (Exception e) {
                        return "ERR: New Password could not be encrypted using the \"" + ibNewPasswordEncryption + "\" algorithm. Access details for Global InfoBase were not updated.";
                    }

                    MuseProxy.getOptions().putString("GLOBAL_IB_PASSWORD", ibEncryptedPassword);
                    // Stores the enum constant name found from the label, which updateSection
                    // later turns back into a label through valueOf.
                    MuseProxy.getOptions().putString("GLOBAL_IB_PASSWORD_ENCRYPTION", "" + GlobalInfoBaseUtils.GlobalInfoBasePasswordEncryption.valueOfByLabel(ibNewPasswordEncryption).toString());
                    return "Access details for Global InfoBase were successfully updated.";

                } else {

                    return "Access details for Global InfoBase were successfully updated.";
                }

            } else {

                return "Access details for Global InfoBase were successfully updated.";
            }

        } catch (NumberFormatException e) {

            return "ERR: InfoBase port is not a number. Access details for Global InfoBase were not updated.";

        }

    }

}
