/*
 * Ends the current session's login. It clears running instructions, marks the session as logged
 * out, parses -P<name>=<value> options and computes a personal ID from the subject's properties
 * plus userName. It then calls logout on the login context if one is set, and a successful logout
 * is reported to the statistics monitor. Whether or not logout fails, the finally block resets the
 * session state, clears the subject properties and login context, logs statistics and replies
 * "Logged off.".
 */
package com.soldetix.ice.core.extensions;

import com.soldetix.ice.core.ICEInterpreterExtension;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.monitoring.ICEStatMonitor;
import com.soldetix.muse.xmldb.ppms.PersonalProfileManager;

import java.util.Hashtable;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
   Logs the current session off.
*/
public class ICEIELOGOFF extends ICEInterpreterExtension
{
    private final static String usage = "LOGOFF";

    public void process(String[] param)
    {
        LoginContext loginContext = null;
        getSession().clearInstructions();
   		getSession().setLogged(false);
   		loginContext = getSession().getLoginContext();
   		Hashtable<String, String> params = new Hashtable<String, String>();
   		String property = null, value = null;

   		for (int i = 0; i < param.length; i++)
   		{
   			//the properties will be in the form: -P<property>=<value>
   			if (param[i].startsWith("-P"))
   			{
   				// Options without '=' are skipped. For example, -Preason=2 gives property reason
   				// with value 2, and a later option with the same name overwrites the earlier one.
   				int k = param[i].indexOf("=");
   				if (k == -1)
   				    continue;

   				property = param[i].substring("-P".length(),k);
   				k += "=".length(); //now k is the start of the value
   				value = param[i].substring(k);

   				//add the property
   				params.put(property, value);
   			}
   		}

		ICESubject iceSubject = getSession().getSubject();
		Hashtable properties = iceSubject.getLocalProperties();
		properties.put("userName",iceSubject.getUserName());
		// Computed before the finally block clears the properties, because the statistics log
		// lines there still need it.
		String personalID = PersonalProfileManager.computePersonalID(properties);

		//
		// DETERMINE THE LOGOFF REASON
		//
   		int state = 1;
   		// Session state stays at its default of 1 unless the reason option parses as an integer;
   		// e.g. -Preason=x keeps 1.
   		if (params.containsKey("reason")) {
        try {
          state = Integer.parseInt(params.get("reason"));
        }
        catch (Exception e) {
        }
   		}

   		try
   		{
            if (loginContext != null) {
   		      loginContext.logout();
            }

            Hashtable<String, Object> reportData = new Hashtable<String, Object>();
            reportData.put("successfulLogoffs", new Long(1));
            ICEStatMonitor.report(reportData);
   		}
   		catch (LoginException e)
   		{
   			log(ICELog.ERROR, e.getMessage());
   			return;
   		}
   		finally
   		{
            getSession().removeClassLoader();
   			getSession().setSessionState(state);
			getSession().setStoppingReason("Logoff");
   			properties.clear();  //remove the properties in the map
   			getSession().setLoginContext(null);
   			log(ICELog.STAT_SESSIONS, "350", getSessionID(), getInstructionID(), personalID );
   			log(ICELog.STAT_USERS, "350", getSessionID(), getInstructionID(), personalID );
   			log (ICELog.DEBUG, "Mark the session as logged off.");

   			//return confirmation
   			putMessage("Logged off.");
   		}
    }
}
