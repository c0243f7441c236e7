/*
 * Lists the two request handler kinds, each tied to the identifier string used in the IDENTIFIER
 * element of the handlers configuration. toString returns that identifier, so getValuesAsString
 * lists identifiers, not constant names.
 */
package com.soldetix.muse.proxy.handler;

import java.util.EnumSet;

/**
 * Each request handler that is run by MUSE Proxy has to be part of one of these types.
 */
public enum RequestHandlerType {

    PROXY("RequestHandlerProxy"),
    WEB("RequestHandlerWeb");

    private String identifier = null;

    RequestHandlerType(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Linear scan; returns null for an unknown or null identifier, because equals(null) is false.
     */
    public static RequestHandlerType getByIdentifier(String identifier) {
        EnumSet<RequestHandlerType> availableValuesSet = EnumSet.allOf(RequestHandlerType.class);
        for (RequestHandlerType element : availableValuesSet) {
            if (element.getIdentifier().equals(identifier)) {
                return element;
            }
        }
        return null;
    }
    
    /**
     * EnumSet iterates in declaration order, giving "RequestHandlerProxy, RequestHandlerWeb".
     */
    public static String getValuesAsString() {
        boolean firstValue = true;
        StringBuilder valuesAsString = new StringBuilder();
        EnumSet<RequestHandlerType> availableValuesSet = EnumSet.allOf(RequestHandlerType.class);
        for (RequestHandlerType element : availableValuesSet) {
            if (firstValue) {
                firstValue = false;
            } else {
                valuesAsString.append(", ");
            }
            valuesAsString.append(element.toString());
        }
        return valuesAsString.toString();
    }

    public String toString() {
        return identifier;
    }
}
