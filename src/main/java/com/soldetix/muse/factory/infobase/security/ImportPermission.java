/*
 * Adds nothing to BasicPermission: checks compare only the name, which may end in a wildcard, and
 * any actions string is ignored.
 */
package com.soldetix.muse.factory.infobase.security;

import java.security.BasicPermission;

public class ImportPermission extends BasicPermission
{
    public ImportPermission(String permission) {
        super(permission);
    }

    public ImportPermission(String permission, String actions)
    {
        super(permission, actions);
    }
}
