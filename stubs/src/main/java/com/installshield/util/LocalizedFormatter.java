// Stand-in for the installer host's message formatter (com.installshield.util.LocalizedFormatter),
// used by InstallServicesPanel and ProxyInstallServicePanel for options-file texts.
package com.installshield.util;

import java.text.MessageFormat;

public class LocalizedFormatter {

    /** Fills the {0}, {1}, ... placeholders of pattern with args. */
    public static String format(String pattern, String[] args) {
        if (args == null || args.length == 0) {
            return pattern;
        }
        return MessageFormat.format(pattern.replace("'", "''"), (Object[]) args);
    }
}
