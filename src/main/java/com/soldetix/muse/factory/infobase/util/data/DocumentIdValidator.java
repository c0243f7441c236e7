package com.soldetix.muse.factory.infobase.util.data;

/**
 * Callback that reports whether an entry identifier exists in a named infobase.
 */
public interface DocumentIdValidator
{
    /**
     * Check if an entry identifier belongs to a given infobase
     * <br>
     * @param <i>dbName</i> infobase name
     * @param <i>sar@dar</i> entry identifier
     */
    public boolean idExists(String dbName, String sar_DAR);

}
