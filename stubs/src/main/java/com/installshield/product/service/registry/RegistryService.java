// Stand-in for the installer host's install registry service (com.installshield.product.service.registry.RegistryService),
// the "registryService" the installer's VPD beans, MuseService and Util query for installed products.
package com.installshield.product.service.registry;

import com.installshield.product.SoftwareObject;
import com.installshield.product.SoftwareObjectKey;
import com.installshield.wizard.service.Service;
import com.installshield.wizard.service.ServiceException;

public interface RegistryService extends Service {

    void initializeRegistry() throws ServiceException;

    void finalizeRegistry() throws ServiceException;

    /** The registry file's path without its ".properties" extension. */
    String getVpdFileName() throws ServiceException;

    SoftwareObject getSoftwareObject(SoftwareObjectKey key) throws ServiceException;

    SoftwareObject[] getSoftwareObjects(String uid) throws ServiceException;

    /** The instance of key's UID installed at location, or -1. */
    int getInstalledInstance(SoftwareObjectKey key, String location) throws ServiceException;
}
