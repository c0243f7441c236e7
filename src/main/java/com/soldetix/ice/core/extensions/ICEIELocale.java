/*
 * Runs the Locale command, which either sets the session subject's locale ("-s lang", or a blank
 * first argument followed by a language) or reads it ("-g"). Bad or missing arguments get a usage
 * error. Otherwise a one-record list is sent back, carrying Locale_ID for a get and empty for a
 * set. A set that the subject rejects sends nothing.
 */
package com.soldetix.ice.core.extensions;

import com.soldetix.ice.core.ICEInterpreterExtension;
import com.soldetix.ice.util.data.ICEList;
import com.soldetix.ice.util.data.ICEListFactory;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.ICERecordFactory;
import com.soldetix.ice.util.data.xml.ICEXmlListFactory;
import com.soldetix.ice.util.data.xml.ICEXmlRecordFactory;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.resources.BundleConstants;

/**
 * This class allows to get or set the Locale
 */
public class ICEIELocale extends ICEInterpreterExtension {

  private static final String usage = "Locale [-s/-g] [language]";

  // ICEList routines
  private ICEListFactory listFactory = new ICEXmlListFactory();

  // ICERecord routines
  private ICERecordFactory recordFactory = new ICEXmlRecordFactory();

  public void process(String[] args) {

    boolean succesful=false;
    String locale = "";
    String command = "";

    try{
    // With no arguments, args[0] throws and the catch below reports a usage error. A first
    // argument that is neither "-s", "-g" nor blank leaves command empty, which is rejected
    // further down.
    if (!args[0].equals("-s")) {
      if (args[0].equals("-g")) {
        // gets the current Locale used for interface
	command = args[0];
      } else {
	// A blank first argument such as " " is read as a set of args[1]; if args[1] is missing, the
	// catch below handles it.
	if (args[0].trim().length() == 0) {
          locale = args[1];
	  command = "-s";
	} 
      }
    } else {
      command = args[0];
      if (args.length <= 1) {
        log(ICELog.ERROR, "Wrong parameters. Use: " + "Locale [-s/-g] [language]");
        putErrorI18N(BundleConstants.ERROR_PARAM_WRONG, 
                      MIE_WRONG_PARAMETER, new String[]{"ICEILocale", "Locale [-s/-g] [language]"});
        return;
      }
      locale = args[1];
    }
    } catch (IndexOutOfBoundsException e) {
        log(ICELog.ERROR, "Wrong parameters. Use: " + "Locale [-s/-g] [language]");
        putErrorI18N(BundleConstants.ERROR_PARAM_WRONG, 
                      MIE_WRONG_PARAMETER, new String[]{"ICEILocale", "Locale [-s/-g] [language]"});
        return;
    }

    // Sets the current Locale which will be used for interface

    if (command.equals("-s")) {
      // The return value of setLocale decides whether any reply is sent.
      succesful = getSession().getSubject().setLocale(locale);

      log(ICELog.DEBUG, "Setting the Locale: " + locale);
    } else {
    if (command.equals("-g")) {
        // Gets the current Locale used for interface

        log(ICELog.DEBUG, "Getting the Locale: " + locale);
        locale = getSession().getSubject().getLocale();
        succesful = true;
      } else {
          log(ICELog.ERROR, "Wrong parameters. Use: " + "Locale [-s/-g] [language]");
          putErrorI18N(BundleConstants.ERROR_PARAM_WRONG, 
                        MIE_WRONG_PARAMETER, new String[]{"ICEILocale", "Locale [-s/-g] [language]"});
          return;
      }
    }

 

    ICERecord record = recordFactory.createEmptyRecord();
    // A set returns an empty record; only a get carries the Locale_ID field.
    if (command.equals("-g")) { 
      record.addField("Locale_ID", locale);
    }

    // Nothing is sent when setLocale returned false, so a rejected locale gets neither a list nor
    // an error.
    if (succesful) {
      ICEList list = listFactory.createEmptyList();

      list.addRecord(record);
      log(ICELog.DEBUG, "Sending list: " + newLine() + list.toString());
      putMessage(list.toString(), 0);
    }
  }

}
