/*
 * Lists the file set types and maps each one to the lowercase identifier used in the TYPE element
 * of the configuration XML.
 */
package com.soldetix.muse.proxy.handler.web.context;

import java.util.EnumSet;

public enum WebContextFileSetType
{
    PUBLIC("public"), AUTHENTICATED("authenticated"), PRIVATE("private");

    private String identifier = null;

    WebContextFileSetType(String identifier)
    {
        this.identifier = identifier;
    }

    /**
     * @return Returns the identifier.
     */
    public String getIdentifier()
    {
        return identifier;
    }

    /**
     * Compares the identifier with each constant's identifier using exact, case-sensitive
     * equality. Returns null for no match, including a null argument, and the caller turns that
     * null into an error.
     */
    public static WebContextFileSetType getByIdentifier(String identifier)
    {
        EnumSet<WebContextFileSetType> webContextFileSetTypes = EnumSet.allOf(WebContextFileSetType.class);
        for (WebContextFileSetType element : webContextFileSetTypes)
        {
            if (element.getIdentifier().equals(identifier))
                return element;
        }

        return null;
    }

}
