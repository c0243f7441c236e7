// Stand-in for the installer host's older install registry service (com.installshield.product.service.legacyregistry.LegacyRegistryService),
// the "legacyregistryService" the installer's VPD beans fall back on.
package com.installshield.product.service.legacyregistry;

import com.installshield.product.LegacySoftwareObject;
import com.installshield.product.SoftwareObjectKey;
import com.installshield.wizard.service.Service;
import com.installshield.wizard.service.ServiceException;

public interface LegacyRegistryService extends Service {

    void initializeRegistry() throws ServiceException;

    LegacySoftwareObject getSoftwareObject(SoftwareObjectKey key) throws ServiceException;

    /** The installed instance of uid with the highest instance number, or null. */
    LegacySoftwareObject getNewestSoftwareObject(String uid) throws ServiceException;

    int getInstalledInstance(SoftwareObjectKey key, String location) throws ServiceException;
}
