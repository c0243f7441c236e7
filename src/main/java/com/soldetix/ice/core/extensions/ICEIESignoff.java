/*
 * Signs the session's user off by marking the session unsigned. It removes the sign-in parameter
 * table that the sign-in extension stored on the subject and derives the personal ID for
 * statistics from that table. It then changes the workroom and answers with one record holding
 * SIGNOFF "true" and the user ID, and logs stat code 450. Any failure other than in the personal
 * ID step is logged with its stack trace and answered with error 501.
 */
package com.soldetix.ice.core.extensions;

import com.soldetix.ice.core.ICEInterpreterExtension;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.util.MuseNamespaces;
import com.soldetix.ice.util.data.ICEList;
import com.soldetix.ice.util.data.ICEListFactory;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.ICERecordFactory;
import com.soldetix.ice.util.data.ICERecordSection;
import com.soldetix.ice.util.data.xml.ICEXmlListFactory;
import com.soldetix.ice.util.data.xml.ICEXmlRecordFactory;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.resources.BundleConstants;
import com.soldetix.muse.xmldb.ppms.PersonalProfileManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

public class ICEIESignoff extends ICEInterpreterExtension {

    private static final String usage = "Signoff";
    private ICEListFactory listFactory = new ICEXmlListFactory();
    private ICERecordFactory recordFactory = new ICEXmlRecordFactory();

    // get message prefix 
    private static String systemPrefix = MuseNamespaces.getSystemPrefix("http://museglobal.com/DM/system");
    private static String signoffPrefix = MuseNamespaces.getSystemPrefix("http://museglobal.com/DM/system/SignOff");

    @Override
    public void process(String args[]) {
        try {
            ICESubject iceSubject = getSession().getSubject();
            String userID = iceSubject.getUserName();
            getLog().log(ICELog.NOTICE, this, "Signing off user: " + userID);

            // mark the session as not signed in
            boolean alreadySigned = getSession().getSigned();
            getSession().setSigned(false);

            // if user was signed in we have to compute a personalID for the statistics
            String personalID = "";
            try {
                Hashtable signinParams = (Hashtable) iceSubject.removeLocalProperty(iceSubject.getClass().getName() + "Sign");
                if (signinParams != null) {
                    // Adding "userName" rebuilds the same table the sign-in used for
                    // computePersonalID, so the ID matches. A null name makes Hashtable.put throw,
                    // which the catch below absorbs.
                    signinParams.put("userName", iceSubject.getUserName());
                    personalID = PersonalProfileManager.computePersonalID(signinParams);
                    // Emptied after use, since the same instance may still be held elsewhere.
                    signinParams.clear();
                }
            } catch (Exception ex) {
                // do nothing
            }

            // we change the workroom 
            getSession().changeWorkroom(false, false, alreadySigned);

            ICERecord record = recordFactory.createEmptyRecord();
            ICERecordSection section = record.createSection(systemPrefix + ":DATA", "http://museglobal.com/DM/system");
            section.addFieldNS(signoffPrefix + ":SIGNOFF", "true", "http://museglobal.com/DM/system/SignOff");
            section.addFieldNS(signoffPrefix + ":ID", userID, "http://museglobal.com/DM/system/SignOff");
            // A single record with hit count 1, like the sign-in response.
            record.setHit(1);
            record.setSource("ICE InfoBase");

            ICEList list = listFactory.createEmptyList();
            list.addRecord(record);
            putMessage(list.toString());

            getLog().log(ICELog.NOTICE, this, "Sucessfully signed off user: " + userID);
            // 450 is the sign-off code, next to 400 and 401 for sign-in.
            log(ICELog.STAT_USERS, "450", getSessionID(), getInstructionID(), personalID);

            return;

        } catch (ArrayIndexOutOfBoundsException e) {
            log(ICELog.ERROR, "Not enough parameters. Use: " + usage);
            putErrorI18N(BundleConstants.ERROR_PARAM_NOTENOUGH, MIE_NOT_ENOUGHT_PARAMETERS, new String[]{"ICEIESignoff", usage});
            return;

        } catch (Exception e) {
            // Logs the full stack trace, not just the message.
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            log(ICELog.ERROR, "Unexpected exception: " + stringWriter.toString());
            putErrorI18N(BundleConstants.ERROR_GENERAL, 501, new String[]{"ICEIESignoff", e.getLocalizedMessage()});
            return;
        }
    }
}
