package com.soldetix.muse.factory.infobase.security;

import java.security.BasicPermission;

/**
*
* Permission to use the repack function.
*
*/

public class RepackPermission extends BasicPermission
{
    /**
     * The name is always "*", so any RepackPermission implies any other.
     */
    public RepackPermission(){
        super("*");
    }
}
