package com.soldetix.muse.factory.infobase.util.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Links a connector class to its authenticators and referenced group names, and holds a raw tier
 * value that getTier() reduces to a priority class.
 */
public class Connector
{
    // class name (unique)
    private String className = "";
    // list of Authenticators used by the component connected to the Connector
    private List<Authenticator> authenticatorsList = new ArrayList<Authenticator>();
    // the referred group names
    private List<String> referedGroupNames = new ArrayList<String>();
    // list of project classes used by the object
    private List<String> dependenciesClasses = null;
    // an interger which indicates the job priority for this connector
    private int tier = 1;

    /**
     * dependenciesClasses starts as null, unlike Authenticator, so callers must check for null.
     */
    public Connector ()
    {
    }

    /**
     * Constructor
     * <br><br>
     * @param className - the name of the class
     */
    public Connector (String className)
    {
        this.setClassName(className);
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
     * Gets the Authenticators list
     * <br>
     * @return the Authenticators list
     */
    public List<Authenticator> getAuthenticatorsList()
    {
        return authenticatorsList;
    }

    /**
     * Sets the Authenticators list
     * <br><br>
     * @param authenticatorsList - the Authenticators list
     */
    public void setAuthenticatorsList( List<Authenticator> authenticatorsList )
    {
        this.authenticatorsList = authenticatorsList;
    }

    /**
     * Add an Authenticator in the list
     * <br><br>
     * @param auth - the Authenticator object
     */
    public void addAuthenticator (Authenticator auth)
    {
        this.authenticatorsList.add(auth);
    }

    /**
     * Add an Authenticators list to the list
     * <br><br>
     * @param authenticatorsList - the Authenticators list
     */
    public void addAuthenticatorsList ( List<Authenticator> authenticatorsList )
    {
        // A null argument throws NullPointerException. So does calling this after
        // setAuthenticatorsList(null).
        this.authenticatorsList.addAll( authenticatorsList );
    }

    /**
     * Gets the referred group names
     * <br>
     * @return the referred group names
     */
    public List<String> getReferedGroupsNames()
    {
        return referedGroupNames;
    }

    /**
     * Sets the referred group names
     * <br><br>
     * @param groupNames - the referred group names
     */
    public void setReferedGroupsNames( List<String> groupNames )
    {
        this.referedGroupNames = groupNames;
    }

    /**
     * Add a group name in the list of referred group names
     * <br><br>
     * @param groupName - the group name
     */
    public void addReferedGroupName (String groupName)
    {
        referedGroupNames.add(groupName);
    }

    /**
     * Gets the discretized tier value
     * <br>
     * @return the discretized tier value
     */
    public int getTier()
    {
        // Negative tiers match no range and stay 0, the same class as tier 0.
        int tierClass = 0;

        // compute the discretized tier value
        if ( this.tier == 0 ) tierClass = 0;
        else if ( 1  <= this.tier && this.tier <= 5  ) tierClass = 1;
        else if ( 6  <= this.tier && this.tier <= 23 ) tierClass = 2;
        else if ( 24 <= this.tier && this.tier <= 32 ) tierClass = 3;
        else if ( 33 <= this.tier && this.tier <= 61 ) tierClass = 4;
        else if ( 62 <= this.tier ) tierClass = 5;

        // therefore, discretized tier values are in {0,1,2,2,3,3}
        // we combine tier classes {0},{1},{2,3},{4,5}
        if ( tierClass == 2 || tierClass == 3 ) tierClass = 2;
        else if ( tierClass == 4 || tierClass == 5 ) tierClass = 3;

        // The result is always in 0..3. For example, tier 7 gives class 2, then stays 2; tier 40
        // gives class 4, then becomes 3; tier 100 gives class 5, then becomes 3.
        return tierClass;
    }

    /**
     * Sets the tier value
     * <br><br>
     * @param tier - the tier value
     */
    public void setTier( int tier )
    {
        // Stores the raw value. The default is 1, which maps to class 1.
        this.tier = tier;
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
        this.dependenciesClasses = dependencies;
    }
}
