/*
 * Held permissions are stored in a Vector locked by implies and elements; add rejects anything
 * that is not a ViewPermission and refuses once the collection is read-only. implies collects, by
 * bitwise OR, the masks of held permissions whose names cover the wanted name and answers true
 * once every wanted bit is present.
 */
package com.soldetix.muse.factory.infobase.security;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds ViewPermission objects; the actions granted for a name are the union of the actions of
 * every held permission whose name covers it ("*", "prefix.*" or the name itself).
 */
final class ViewPermissionCollection extends PermissionCollection
{
    private final Vector<ViewPermission> permissions = new Vector<ViewPermission>();

    public void add(Permission permission)
    {
        if (!(permission instanceof ViewPermission))
        {
            throw new IllegalArgumentException("Invalid permission: " + permission);
        }
        // Becomes true after setReadOnly of PermissionCollection; from then on add throws
        // SecurityException.
        if (isReadOnly())
        {
            throw new SecurityException("Attempt to add a Permission to a readonly PermissionCollection");
        }
        permissions.add((ViewPermission) permission);
    }

    public boolean implies(Permission permission)
    {
        if (!(permission instanceof ViewPermission))
        {
            return false;
        }
        ViewPermission wanted = (ViewPermission) permission;
        int granted = 0;
        // The Vector's own lock keeps add from changing it during the loop, so no
        // ConcurrentModificationException occurs.
        synchronized (permissions)
        {
            for (ViewPermission held : permissions)
            {
                if (covers(held.getName(), wanted.getName()))
                {
                    granted |= held.getMask();
                    // Example: "x.*" granting mask 4 and "*" granting mask 1 together imply "x.y"
                    // with mask 5.
                    if ((granted & wanted.getMask()) == wanted.getMask())
                    {
                        return true;
                    }
                }
            }
        }
        // No covering name, or covering masks that together miss a wanted bit, ends here.
        return false;
    }

    private static boolean covers(String heldName, String wantedName)
    {
        if (heldName.equals("*") || heldName.equals(wantedName))
        {
            return true;
        }
        // "x.*" becomes the prefix "x.", covering "x.y" and deeper names but not "x" or "xy".
        return heldName.endsWith(".*") && wantedName.startsWith(heldName.substring(0, heldName.length() - 1));
    }

    public Enumeration<Permission> elements()
    {
        synchronized (permissions)
        {
            // Enumerates a snapshot copy, so later adds leave the returned enumeration unchanged.
            return Collections.enumeration(new Vector<Permission>(permissions));
        }
    }
}
