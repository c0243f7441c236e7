package com.soldetix.muse.factory.infobase.util.data;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the description of one authenticator class: its class name, display name, configuration
 * file, accepted types and dependency classes. toString() gives "types:encodedDescription", for
 * example "1,2:Proxy+login".
 */
public class Authenticator
{
    /**
     * Authentication types
     */
    public static int NONE = 0;
    /**
     * The type codes are public mutable statics, so a reassignment anywhere changes what
     * parseAuthenticatorType produces and what typesToString prints.
     */
    public static int IP = 1;
    public static int USER_PASSWORD = 2;
    public static int WAM = 3;
    public static int REFERING_URL = 4;

    // the name of the class - unique
    private String className = "";
    // the name of the authenticator
    private String name = "";
    // the description of the authenticator
    private String description = "";
    // special configuration settings
    private String configurationFile = "";
    // the type of the authenticator (use for authentication production)
    private int[] types;
    // list of classes used by the object
    private List<String> dependenciesClasses = new ArrayList<String>();




    public Authenticator ()
    {

    }

    /**
     * Constructor
     * <br><br>
     * @param className - the name of the class
     */
    public Authenticator (String className)
    {
        this.setClassName(className);
    }

    /**
     * Gets the name of the authenticator
     * <br>
     * @return the name of the authenticator
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the name of the authenticator
     * <br><br>
     * @param name -the name of the authenticator
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * Gets the name of the class
     * <br>
     * @return the name of the class
     */
    public String getClassName()
    {
        return className;
    }

    /**
     * Sets the name of the class
     * <br><br>
     * @param className - name of the class
     */
    public void setClassName( String className )
    {
        this.className = className;
    }

    /**
     * Gets the types of the authenticator
     * <br>
     * @return the types of the authenticator (array)
     */
    public int[] getTypes()
    {
        return types;
    }

    /**
     * Sets the types of the authenticator
     * <br><br>
     * @param types - the types of the authenticator (array)
     */
    public void setTypes( int[] types )
    {
        this.types = types;
    }

    /**
     * Generates a string representation of the authenticator types
     * <br>
     * @return a string representation of the authenticator types
     */
    public String typesToString()
    {
        String ret = "";
        // A null types array gives an empty string, not an error.
        for (int i = 0; (types != null ) && (i < types.length); i++)
        {
            // Adds a comma only before the second and later codes, so {1,3} becomes "1,3".
            ret += ( (ret.length() > 0) ? "," : "" ) + types[i];
        }
        return ret;
    }

    /**
     * Get a URLEncode form of the description string
     * <br>
     * @return URLEncode form of the description string
     */
    public String getURLEncodedDescription()
    {
        String ret = "";
        if ( description != null )
        {
            try
            {
                // UTF-8 is always supported, so the empty catch never runs in practice. Spaces
                // become '+', so "IP only" encodes as "IP+only".
                ret = URLEncoder.encode( description, "UTF-8");
            }
            catch ( UnsupportedEncodingException ex ) { }
        }
        return ret;
    }

    /**
     * Generates a string representation of the authenticator
     * <br>
     * @return the string representation of the authenticator
     */
    public String toString()
    {
        // Both parts turn null into "", so a bare authenticator prints ":".
        return typesToString() + ":" + getURLEncodedDescription();
    }

    /**
     * Gets the description string
     * <br>
     * @return the description string
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Sets the description string
     * <br><br>
     * @param description - the description string
     */
    public void setDescription( String description )
    {
        this.description = description;
    }

    /**
     * Gets the configuration file string
     * <br>
     * @return the configuration file string
     */
    public String getConfigurationFile()
    {
        return configurationFile;
    }

    /**
     * Sets the configuration file string
     * <br><br>
     * @param configurationFile - the configuration file string
     */
    public void setConfigurationFile( String configurationFile )
    {
        this.configurationFile = configurationFile;
    }
    /**
     * Gets the list of classes which are dependencies for the object
     * <br>
     * @return the list of classes which are dependencies for the object
     */
    public List<String> getDependenciesClasses()
    {
        return dependenciesClasses;
    }

    /**
     * Sets the list of classes which are dependencies for the object
     * <br><br>
     * @param dependencies - the list of classes which are dependencies for the object
     */
    public void setDependenciesClasses( List<String> dependencies )
    {
        // Stores the caller's list as given. A null here is returned as null by the getter.
        this.dependenciesClasses = dependencies;
    }

    /**
     * Get a URLEncode form of the configuration file string
     * <br>
     * @return URLEncode form of the configuration file string
     */
    public String getURLEncodedConfigurationFile()
    {
        String ret = "";
        if ( configurationFile != null )
        {
            try
            {
                ret = URLEncoder.encode( configurationFile, "UTF-8");
            }
            catch ( UnsupportedEncodingException ex ) { }
        }
        return ret;
    }


    /**
     * Parse a authenticator type string in array of integer accepted by all implied classes
     * <br>
     * @param typeString the authenticator type string (type names separated by ',')
     * @return the array of accepted authenticator types
     */
    public static int[] parseAuthenticatorType(String typeString)
    {
        // Null and blank input both give null, not an empty array. Callers must check for null.
        if( typeString == null )
        {
            return null;
        }
        typeString = typeString.trim();
        if(typeString.length() == 0)
        {
            return null;
        }

        // Each comma gives one slot. "IP,,WAM" yields three entries, and the empty middle one
        // stays 0.
        String[] types = typeString.split(",");

        int[] intTypes = new int[ types.length ];

        for (int i = 0; i < types.length; i++)
        {
            // Matching is exact and case-sensitive after trimming. Unknown names leave the slot at
            // 0, the value of NONE.
            types[i] = types[i].trim();

            if ( types[i].compareTo( "IP" ) == 0 )
            {
                intTypes[i] = IP;
            }
            else if ( types[i].compareTo( "REFERRING_URL" ) == 0 )
            {
                intTypes[i] = REFERING_URL;
            }
            else if ( types[i].compareTo( "WAM" ) == 0 )
            {
                intTypes[i] = WAM;
            }
            else if ( types[i].compareTo( "USER_PASSWORD" ) == 0 )
            {
                intTypes[i] = USER_PASSWORD;
            }
        }

        return intTypes;
    }

    /**
     * Generates a valid authenticator class name from name
     * <br>
     * @param name the name of authenticator
     * @return the authenticator class name
     */
    public static String getClassnameFromName( String name )
    {
        if(name == null)
        {
            return null;
        }

        // Null gives null. Any other name, even an empty one, gets the package prefix.
        return "com.soldetix.ice.modules.connectors.authentication." + name;
    }

    /**
     * Generates a valid name from className
     * <br>
     * @param className the class name of authenticator
     * @return the authenticator name
     */
    public static String getNameFromClassname( String className )
    {
        if(className == null || className.length() == 0)
        {
            return null;
        }
        // With no dot, lastIndexOf returns -1, so the whole string is returned. A trailing dot
        // gives "".
        return className.substring( className.lastIndexOf("." ) + 1 );

    }
}
