// Stand-in for the installer host's com.installshield.product.service.legacyregistry.LegacyGenericRegistryService,
// which the installer's Util casts the "legacyregistryService" to.
package com.installshield.product.service.legacyregistry;

import com.installshield.product.LegacySoftwareObject;
import com.installshield.wizard.service.ServiceException;

public interface LegacyGenericRegistryService extends LegacyRegistryService {

    LegacySoftwareObject[] getSoftwareObjects(String uid) throws ServiceException;
}
