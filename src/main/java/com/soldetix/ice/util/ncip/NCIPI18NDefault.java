/*
 * Default message source: English patterns that the constructor puts into a table, with numbered
 * placeholders that getMessage fills in.
 */
package com.soldetix.ice.util.ncip;

import java.text.MessageFormat;
import java.util.Hashtable;

public class NCIPI18NDefault implements NCIPI18N {

    private Hashtable<String, String> i18nMessages = new Hashtable<String, String>();

    public NCIPI18NDefault() {
        i18nMessages.put("ERROR_NCIP_NOTRANSPORT", "NCIP transport not specified.");
        i18nMessages.put("ERROR_NCIP_INVALIDTRANSPORT", "Invalid NCIP transport: \"{0}\".");
        i18nMessages.put("ERROR_NCIP_TITLE_NOUPDATE", "This title is not available for \"{0}\".");
        i18nMessages.put("ERROR_NCIP_PARAM_MANDATORY", "Wrong parameters. Parameter \"{0}\" is mandatory for \"{1}\".");
        i18nMessages.put("ERROR_NCIP_PARAM_ONLYONE", "Wrong parameters. Only one of \"{0}\" is allowed for \"{1}\".");
        i18nMessages.put("ERROR_MODULE_SERVER_NOTRESPONDING", "Server not responding.");
        i18nMessages.put("ERROR_MODULE_STOPPED", "The module was stopped.");
    }

    /**
     * Spreads the parameters as separate MessageFormat arguments. For example,
     * ERROR_NCIP_INVALIDTRANSPORT with "FTP" gives Invalid NCIP transport: "FTP". A placeholder
     * with no matching argument stays as written.
     */
    public String getMessage (String messageKey, String...parameters) {
        return MessageFormat.format(i18nMessages.get(messageKey), (Object[]) parameters);
    }
}
