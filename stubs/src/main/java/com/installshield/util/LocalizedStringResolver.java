// Stand-in for the installer host's resource-bundle string lookup (com.installshield.util.LocalizedStringResolver),
// used by CustomFeaturePanel with the bundle com.installshield.product.i18n.ProductResources.
package com.installshield.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocalizedStringResolver {

    /** Looks key up in the named bundle and fills in args; a missing bundle or key gives the key itself. */
    public static String resolve(String bundleName, String key, String[] args) {
        String pattern;
        try {
            pattern = ResourceBundle.getBundle(bundleName).getString(key);
        } catch (MissingResourceException e) {
            pattern = key;
        }
        return LocalizedFormatter.format(pattern, args);
    }
}
