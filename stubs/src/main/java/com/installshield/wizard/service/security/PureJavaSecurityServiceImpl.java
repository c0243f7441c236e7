// Part of the installer-host stand-in: the "securityService" of WizardServices. On Windows the user
// is an administrator when "net session" succeeds; elsewhere when "id -u" prints 0.
package com.installshield.wizard.service.security;

import com.installshield.wizard.service.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class PureJavaSecurityServiceImpl implements SecurityService {

    public boolean isCurrentUserAdmin() throws ServiceException {
        boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
        String[] command = windows ? new String[] {"net", "session"} : new String[] {"id", "-u"};
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output;
            try (InputStream in = p.getInputStream()) {
                output = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            int rc = p.waitFor();
            return windows ? rc == 0 : rc == 0 && "0".equals(output);
        } catch (IOException e) {
            throw new ServiceException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ServiceException(e);
        }
    }
}
