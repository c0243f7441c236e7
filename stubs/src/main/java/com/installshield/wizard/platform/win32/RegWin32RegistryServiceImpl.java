// Part of the installer-host stand-in: the "win32RegistryService" of WizardServices, done with the
// Windows "reg" command.
package com.installshield.wizard.platform.win32;

import com.installshield.wizard.service.ServiceException;

import java.io.IOException;
import java.io.InputStream;

public class RegWin32RegistryServiceImpl implements Win32RegistryService {

    private static final String[] ROOTS = {null, "HKCR", "HKCU", "HKU", "HKLM", "HKCC"};

    public boolean keyExists(int root, String key) throws ServiceException {
        return reg("query", path(root, key)) == 0;
    }

    public boolean valueExists(int root, String key, String valueName) throws ServiceException {
        return reg("query", path(root, key), "/v", valueName) == 0;
    }

    public void createKey(int root, String parentKey, String keyName) throws ServiceException {
        check(reg("add", path(root, parentKey + "\\" + keyName), "/f"), "create key " + keyName);
    }

    public void setStringValue(int root, String key, String valueName, boolean expandable, String value) throws ServiceException {
        check(reg("add", path(root, key), "/v", valueName, "/t", expandable ? "REG_EXPAND_SZ" : "REG_SZ", "/d", value, "/f"),
                "set value " + valueName);
    }

    public void deleteValue(int root, String key, String valueName, boolean ignoreMissing) throws ServiceException {
        int rc = reg("delete", path(root, key), "/v", valueName, "/f");
        if (!ignoreMissing) {
            check(rc, "delete value " + valueName);
        }
    }

    private static String path(int root, String key) throws ServiceException {
        if (root < 1 || root >= ROOTS.length) {
            throw new ServiceException("unknown registry root " + root);
        }
        return ROOTS[root] + "\\" + key;
    }

    private static void check(int rc, String what) throws ServiceException {
        if (rc != 0) {
            throw new ServiceException("cannot " + what + " (reg exit code " + rc + ")");
        }
    }

    private static int reg(String... args) throws ServiceException {
        String[] command = new String[args.length + 1];
        command[0] = "reg";
        System.arraycopy(args, 0, command, 1, args.length);
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (InputStream in = p.getInputStream()) {
                in.readAllBytes();
            }
            return p.waitFor();
        } catch (IOException e) {
            throw new ServiceException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ServiceException(e);
        }
    }
}
