// Stand-in for the installer host's system utility service (com.installshield.wizard.service.system.SystemUtilService),
// used by the installer's MusePlatform and DeleteDir panels.
package com.installshield.wizard.service.system;

import com.installshield.wizard.service.Service;
import com.installshield.wizard.service.ServiceException;

import java.util.Properties;

public interface SystemUtilService extends Service {

    Properties getOSProperties() throws ServiceException;

    void deleteDirectoryOnExit(String path, boolean recursive) throws ServiceException;

    void deleteFileOnExit(String path) throws ServiceException;
}
