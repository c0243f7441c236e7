package com.soldetix.muse.factory.infobase.security;

import java.security.BasicPermission;

/**
*
* Permission for managing Partner's Self Publishing Database:
* export.
*/

public class PartnerSPDBExportPermission extends BasicPermission
{
    /**
     * Always named "*", so BasicPermission matching treats any instance as the wildcard.
     */
    public PartnerSPDBExportPermission(){
        super("*");
    }
}
