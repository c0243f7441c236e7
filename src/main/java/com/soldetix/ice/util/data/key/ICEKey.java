package com.soldetix.ice.util.data.key;

import com.soldetix.ice.util.MuseNamespaces;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.log.ICELog;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;

/**
 * Base for keys that compute a string value from a record; subclasses supply the value logic and
 * the key string.
 */
public abstract class ICEKey
{
    private String keyName = null;

    public String getKeyName() {
        return keyName;
    }

    protected void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public abstract String getValue(ICERecord record) throws ICEKeyProcessingException;
    public abstract void setKeyString(String value);
    public abstract void setKeyExtraData(ICEKeyExtraData[] extraData);
    
    /**
     Default return value is null. If a ICEKey implementation needs
     to return extra data after the value computation, it will make
     it available here.
     
     Note: be very careful with null values. This function should
     be called only after getValue was called and the value is not null
     
     @return a data or information computed when the value was computed       
    */
    
    public ICEKeyExtraData[] getKeyExtraValues() {
        return null;
    }
    
    /**
     Default return value is true. This function must return false 
     to prevent caching of getValue(ICERecord) result.
    */
    
    public boolean isValueCacheable() {
        return true;
    }
    
    /**
     * The log call runs inside doPrivileged so it can run even when the calling code has fewer
     * permissions. A null log is skipped without a call.
     */
    protected void log(ICELog log, int flag, String description) {
        if (log != null) {
            final ICELog finalLog = log;
            // toString is taken here, outside the privileged block, and passed as the source name
            // of the entry.
            final String thisString = toString();
            AccessController.doPrivileged( new PrivilegedAction<Object>() {
                public Object run() {
                    finalLog.log(flag, thisString, description);
                    return null; // nothing to return
                }
            });
        }
    }
    
    protected void log(ICELog log, int flag, String[] row) {
        if (log != null) {
            final ICELog finalLog = log;
            final String thisString = toString();
            AccessController.doPrivileged( new PrivilegedAction<Object>() {
                public Object run() {
                    finalLog.log(flag, thisString, row);
                    return null; // nothing to return
                }
            });
        }
    }
    
    /**
     * Merges the namespace mappings of every data model the record declares. Returns null for a
     * null record or one with no models, and an empty table when no model has mappings. When two
     * models map the same prefix, the later model in the array wins because putAll overwrites.
     */
    public Hashtable<String, String> getNamespaceMappings(ICERecord record) {
        if (record == null) return null;
        String[] dataModels = record.getDataModels();
        if (dataModels == null || dataModels.length == 0) return null;
        Hashtable<String, String> allNamespaceMappings = new Hashtable<String, String>();
        Hashtable<String, String> modelMappings;
        for (int i = 0; i < dataModels.length; i++) {
            modelMappings = getNamespaceMappings(dataModels[i]);
            if (modelMappings != null) {
                allNamespaceMappings.putAll(modelMappings);
            }
        }
        return allNamespaceMappings;
    }
    
    /**
     * Returns null for a blank name, a missing namespaces registry or an unknown data model, so
     * the caller just skips that model.
     */
    private Hashtable<String, String> getNamespaceMappings(String dataModelName) {
        if (dataModelName == null || dataModelName.trim().length() == 0) return null;
        MuseNamespaces museNamespaces = MuseNamespaces.getInstance();
        if (museNamespaces == null) return null;
        MuseNamespaces.DataModel dataModel = museNamespaces.getDataModel(dataModelName);
        if (dataModel == null) return null;
        return dataModel.getNamespaceMappings();
    }
}
