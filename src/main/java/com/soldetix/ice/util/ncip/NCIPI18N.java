/*
 * Looks up a message by key and fills in its positional parameters.
 */
package com.soldetix.ice.util.ncip;

public interface NCIPI18N {

    String getMessage(String messageKey, String...parameters);
}
