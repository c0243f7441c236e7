/*
 * Grants a set of actions (view, edit, insert, delete, raw) as a bit mask: each constructor parses
 * its comma separated action list through getMask, init checks the result, and implies, equals and
 * toString use that mask alongside the BasicPermission name. The single-argument constructor fixes
 * the name to "*", and the two-argument one accepts any name. Grouping is handed to
 * ViewPermissionCollection, which can read the bits through the package private getMask().
 */
package com.soldetix.muse.factory.infobase.security;

import java.security.BasicPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.StringTokenizer;

public final class ViewPermission extends BasicPermission
{
    /**
     * One bit per action, giving ALL = 0x1F; the action tables below list them in this same order.
     */
    private final static int VIEW = 0x01;
    private final static int EDIT = 0x02;
    private final static int INSERT = 0x04;
    private final static int DELETE = 0x08;
    private final static int RAW = 0x10;

    private final static int NONE = 0x00;
    private final static int ALL = VIEW | EDIT | INSERT | DELETE | RAW;

    private transient int mask;

    /**
     * Kept index-aligned with actionValues; index 0 is never matched or printed because both loops
     * start at 1.
     */
    private final static String[] actionNames = {
        "none",
        "view",
        "edit",
        "insert",
        "delete",
        "raw",
        "all"
    };

    private final static int[] actionValues = {
        NONE,
        VIEW,
        EDIT,
        INSERT,
        DELETE,
        RAW,
        ALL
    };

    public ViewPermission(String action){
        super("*", action);

        int mask = getMask(action);

        init(mask);

    }

    public ViewPermission(String names, String action)
    {
        super(names, action);
        int m = getMask(action);
        init(m);
    }

    static String getActions(int mask)
    {
        StringBuffer sb = new StringBuffer();
        boolean comma = false;

        // Example: mask 0x05 yields "view,insert"; only a full 0x1F mask also appends "all".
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

        StringTokenizer st = new StringTokenizer(action,",");

        String s = null;

        while(st.hasMoreTokens())
        {
            // Matching is trimmed and case-insensitive, so "VIEW, raw" gives 0x11; an unknown
            // token, or "none", throws, and null or empty input returns NONE for init to reject.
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

    public boolean equals(Object obj)
    {
        if(obj == this)
        {
            return true;
        }
        if(!(obj instanceof ViewPermission)){
            return false;
        }
        ViewPermission that = (ViewPermission) obj;

        // Same mask and same name are both required; hashCode hashes only the name, which equal
        // instances share.
        return (this.mask == that.mask) && (this.getName().equals(that.getName()));
    }

    public boolean implies(Permission p)
    {
        if (!(p instanceof ViewPermission)){
            return false;
        }
        ViewPermission that = (ViewPermission) p;

        // The holder must cover every requested bit: view,edit (0x03) implies edit but not raw,
        // provided BasicPermission also matches the class and name.
        return (((this.mask & that.mask) == that.mask) && super.implies(that));
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ViewPermission: ");
        if(super.getName() != null){
            sb.append(super.getName());
            sb.append("  ");
        }
        sb.append(this.getActions());

        return sb.toString();
    }

    public int hashCode()
    {
        return this.getName().hashCode();
    }

    public PermissionCollection newPermissionCollection()
    {
        return new ViewPermissionCollection();
    }

    int getMask(){
        return mask;
    }

    private void init(int mask)
    {

        // Enforces that a permission carries at least one action and no bits beyond ALL.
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
