/*
 * Error raised when a key class cannot be loaded or instantiated.
 */
package com.soldetix.ice.util.data.key;

import com.soldetix.ice.core.ICEException;

public class ICEInvalidKeyException extends ICEException
{
    public ICEInvalidKeyException(String error)
    {
        super(error);
    }
}
