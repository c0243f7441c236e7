// Stand-in for the installer host's Windows registry service (com.installshield.wizard.platform.win32.Win32RegistryService),
// used by the installer's MuseServiceWindows9x / MuseServiceWindowsNon9x.
// Roots: 1 HKEY_CLASSES_ROOT, 2 HKEY_CURRENT_USER, 3 HKEY_USERS, 4 HKEY_LOCAL_MACHINE, 5 HKEY_CURRENT_CONFIG.
package com.installshield.wizard.platform.win32;

import com.installshield.wizard.service.Service;
import com.installshield.wizard.service.ServiceException;

public interface Win32RegistryService extends Service {

    boolean keyExists(int root, String key) throws ServiceException;

    boolean valueExists(int root, String key, String valueName) throws ServiceException;

    void createKey(int root, String parentKey, String keyName) throws ServiceException;

    void setStringValue(int root, String key, String valueName, boolean expandable, String value) throws ServiceException;

    void deleteValue(int root, String key, String valueName, boolean ignoreMissing) throws ServiceException;
}
