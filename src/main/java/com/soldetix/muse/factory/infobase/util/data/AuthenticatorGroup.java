package com.soldetix.muse.factory.infobase.util.data;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class designate a group of authenticators
 */

public class AuthenticatorGroup
{

    /**
     * A named group whose members can be authenticator names or the names of other groups.
     */
    private String name;
    // the list of authenticator names which define the group
    private String[] authenticatorsNames;

    /**
     * Gets the list of authenticators names
     * <br>
     * @return the list of authenticators names
     */
    public String[] getAuthenticatorsNames()
    {
        return authenticatorsNames;
    }

    /**
     * Sets the list of authenticators names
     * <br><br>
     * @param authenticators - the list of authenticators names
     */
    public void setAuthenticatorsNames( String[] authenticators )
    {
        this.authenticatorsNames = authenticators;
    }

    /**
     * Gets the name of the group
     * <br>
     * @return the name of the group
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Sets the name of the group
     * <br><br>
     * @param name - name of the group
     */
    public void setName( String name )
    {
        this.name = name;
    }


    /**
     * Explode a group in list of authenticators.
     * <br><br>
     * @param name - name of explode group
     * @param groups - the list of all groups
     * @param authenticators - the list of all authenticators
     * @return the list of resulting authenticators
     */
    public static ArrayList<Authenticator> explodeGroup( String name, Hashtable<String, AuthenticatorGroup> groups, Hashtable<String, Authenticator> authenticators )
    {
        // verify is the name is a group name
        if ( groups.containsKey( name ) )
        {
            // Group names take precedence. If a name is both a group and an authenticator, it is
            // expanded as a group.
            ArrayList<Authenticator> ret = new ArrayList<Authenticator>();
            AuthenticatorGroup gr = groups.get( name );
            // construct the resulting list
            String[] auths = gr.getAuthenticatorsNames();
            // A null member array throws NullPointerException. A group that contains itself,
            // directly or through other groups, recurses until the stack overflows.
            for ( int i = 0; i < auths.length; i++ )
            {
                // A null result means the name is not a group. Only then is it looked up as an
                // authenticator.
                ArrayList<Authenticator> newGrList  = explodeGroup( auths[i], groups, authenticators );
                if ( newGrList != null )
                {
                    ret.addAll(newGrList);
                }
                else if(authenticators.get( auths[i] ) != null)
                {
                    // Names that are neither a group nor a known authenticator are dropped
                    // silently. Duplicates are kept.
                    ret.add( authenticators.get( auths[i] ) );
                }
            }
            return ret;
        }
        // A null return means "not a group". An empty list means a group with no resolvable
        // members.
        return null;
    }
}
