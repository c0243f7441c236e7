/*
 * Grants registration operations as bit flags: a constructor parses a comma separated action list
 * into a mask with getMask, init validates it, and implies, equals and toString then work on that
 * mask together with the BasicPermission name. Two parallel tables map each action word to its
 * bit, and the static getActions walks them back to turn a mask into text. The public constructor
 * always uses the wildcard name "*", while the protected one takes any name. Grouping of these
 * permissions is handed to RegistrationPermissionCollection, which reads the bits through the
 * package private getMask().
 */
package com.soldetix.muse.factory.infobase.security;

import java.security.BasicPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.StringTokenizer;

/**
 * Permission for registration operations, given as a comma separated list of actions.
 *
 */

public final class RegistrationPermission extends BasicPermission
{
    /**
     * Each action owns one distinct bit, so a set of actions is the OR of their bits, and ALL
     * below is 0x7F.
     */
    private final static int ADD = 0x01;
    private final static int DELETE = 0x02;
    private final static int EXTEND = 0x04;
    private final static int ENABLE = 0x08;
    private final static int VERIFY = 0x10;
    private final static int GET_SERIAL_PROPERTIES = 0x20;
    private final static int LIST = 0x40;

    private final static int NONE = 0x00;
    private final static int ALL = ADD | DELETE | EXTEND | ENABLE | VERIFY | GET_SERIAL_PROPERTIES | LIST;


    // the actions mask
    private transient int mask;


    /**
     * Parallel to actionValues, so index i here names the bit at index i there; both lookup loops
     * start at 1, so "none" is never accepted or printed.
     */
    private final static String[] actionNames = {
        "none",
        "add",
        "delete",
        "extend",
        "enable",
        "verify",
        "getSerialProperties",
        "list",
        "all"
    };

    private final static int[] actionValues = {
        NONE,
        ADD,
        DELETE,
        EXTEND,
        ENABLE,
        VERIFY,
        GET_SERIAL_PROPERTIES,
        LIST,
        ALL
    };

    public RegistrationPermission(String action){
        super("*", action);

        // Parsing can only follow super(); a null or empty action list yields NONE, which init
        // then rejects.
        int mask = getMask(action);

        init(mask);

    }

    /**
     * Creates a permission with the given name and actions.
     */

    protected RegistrationPermission(String names, String action)
    {
        super(names, action);
        int m = getMask(action);
        init(m);
    }


    static String getActions(int mask)
    {
        StringBuffer sb = new StringBuffer();
        boolean comma = false;

        // Example: mask 0x03 gives "add,delete"; the word "all" is appended only when every bit is
        // set, after the individual names.
        for(int i = 1; i < actionValues.length; i++)
        {
            if((mask & actionValues[i]) == actionValues[i])
            {
                if(comma == true)
                {
                    sb.append(',');
                }else
                {
                    comma = true;
                }
                sb.append(actionNames[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Parse the action string converting it a action mask.
     */
    private static int getMask(String action)
    {
        int mask = NONE;

        if (action == null) {
            return mask;
        }

        //Use a StringTokenizer to parse the list action
        StringTokenizer st = new StringTokenizer(action,",");

        String s = null;

        while(st.hasMoreTokens())
        {
            // Tokens are trimmed and matched case-insensitively, so " Add ,LIST" gives 0x41; any
            // unknown word, including "none", throws with the whole original string.
            s = st.nextToken().trim();
            boolean found = false;
            for(int i = 1; i < actionNames.length; i++)
            {
                if(actionNames[i].equalsIgnoreCase(s) == true)
                {
                    mask |= actionValues[i];
                    found = true;
                    break;
                }
            }

            if(found == false)
            {
                throw new IllegalArgumentException("Invalid permission: " + action);
            }
        }

        return mask;
    }

    public String getActions()
    {
        return getActions(this.mask);
    }

    /**
    *
    * @return true if object to compare is same with this, false othwise.
    */

    public boolean equals(Object obj)
    {
        if(obj == this)
        {
            return true;
        }
        if(!(obj instanceof RegistrationPermission)){
            return false;
        }
        RegistrationPermission that = (RegistrationPermission) obj;

        // Equality needs both the same mask and the same name; hashCode uses the name alone, which
        // stays consistent because equal objects share a name.
        return (this.mask == that.mask) && (this.getName().equals(that.getName()));
    }
    /**
     * Check if the permission implied by the specified permission.
     */
    public boolean implies(Permission p)
    {
        if (!(p instanceof RegistrationPermission)){
            return false;
        }
        RegistrationPermission that = (RegistrationPermission) p;

        // This permission must hold every bit of the other: add,delete (0x03) implies add (0x01)
        // but not extend (0x04), and BasicPermission also requires the same class and a matching
        // name, where "*" matches any name.
        return (((this.mask & that.mask) == that.mask) && super.implies(that));
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("RegistrationPermission: ");
        if(super.getName() != null){
            sb.append(super.getName());
            sb.append("  ");
        }
        // Produces text such as "RegistrationPermission: *  add,list".
        sb.append(this.getActions());

        return sb.toString();
    }

    /**
    *
    * @return the hash code of the name
    */
    public int hashCode()
    {
        return this.getName().hashCode();
    }


    public PermissionCollection newPermissionCollection()
    {
        return new RegistrationPermissionCollection();
    }



    /*
    * package private method used by RegistrationPermissionCollection to get the mask
    *
    */
    int getMask(){
        return mask;
    }

    /*
     * Init the permission.
     */
    private void init(int mask)
    {

        // Rejects bits outside ALL and an empty mask, so every constructed instance grants at
        // least one known action.
        if ((mask & ALL) != mask){
            throw new IllegalArgumentException("Invalid actions mask.");
        }

        if (mask == NONE){
            throw new IllegalArgumentException("Invalid actions mask.");
        }

        if (getName() == null){
            throw new NullPointerException("Name can't be null.");
        }

        this.mask = mask;
    }
}
