// Stand-in for the installer host's security service (com.installshield.wizard.service.security.SecurityService),
// used by the installer's service panels, DeleteDir panels and TestAdministrator.
package com.installshield.wizard.service.security;

import com.installshield.wizard.service.Service;
import com.installshield.wizard.service.ServiceException;

public interface SecurityService extends Service {

    boolean isCurrentUserAdmin() throws ServiceException;
}
