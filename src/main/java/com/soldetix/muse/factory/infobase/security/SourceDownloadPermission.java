/*
 * A plain BasicPermission subclass: implies() matches names, honouring a trailing "*" wildcard,
 * and the actions argument has no effect.
 */
package com.soldetix.muse.factory.infobase.security;

import java.security.BasicPermission;

public class SourceDownloadPermission extends BasicPermission
{
    public SourceDownloadPermission(String permission) {
        super(permission);
    }

    public SourceDownloadPermission(String permission, String actions)
    {
        super(permission, actions);
    }
}
