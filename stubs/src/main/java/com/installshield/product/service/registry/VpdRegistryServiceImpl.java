// Part of the installer-host stand-in: the "registryService" and "legacyregistryService" of WizardServices.
// Installed units are kept as "UID|instance=location" lines in <dir>/vpd.properties, where dir is the
// system property ismp.vpd.dir or ~/InstallShield/Universal/common/Gen1/_vpddb.
package com.installshield.product.service.registry;

import com.installshield.product.LegacySoftwareObject;
import com.installshield.product.SoftwareObjectKey;
import com.installshield.product.service.legacyregistry.LegacyGenericRegistryService;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class VpdRegistryServiceImpl implements RegistryService, LegacyGenericRegistryService {

    private final File base;
    private Properties entries;

    public VpdRegistryServiceImpl() {
        this(new File(System.getProperty("ismp.vpd.dir", System.getProperty("user.home")
                + File.separator + "InstallShield" + File.separator + "Universal" + File.separator + "common"
                + File.separator + "Gen1" + File.separator + "_vpddb"), "vpd"));
    }

    public VpdRegistryServiceImpl(File base) {
        this.base = base;
    }

    public synchronized void initializeRegistry() throws ServiceException {
        entries = new Properties();
        File f = new File(base.getPath() + ".properties");
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                entries.load(in);
            } catch (IOException e) {
                throw new ServiceException(e);
            }
        }
    }

    public synchronized void finalizeRegistry() throws ServiceException {
        if (entries == null) {
            return;
        }
        File f = new File(base.getPath() + ".properties");
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            entries.store(out, "install registry");
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    public String getVpdFileName() {
        return base.getPath();
    }

    /** Records that key is installed at location, and saves the registry. */
    public synchronized void register(SoftwareObjectKey key, String location) throws ServiceException {
        load();
        entries.setProperty(key.getUID() + "|" + key.getInstance(), location);
        finalizeRegistry();
    }

    /** Forgets key, and saves the registry. */
    public synchronized void unregister(SoftwareObjectKey key) throws ServiceException {
        load();
        entries.remove(key.getUID() + "|" + key.getInstance());
        finalizeRegistry();
    }

    public synchronized LegacySoftwareObject getSoftwareObject(SoftwareObjectKey key) throws ServiceException {
        load();
        String location = entries.getProperty(key.getUID() + "|" + key.getInstance());
        return location == null ? null : new LegacySoftwareObject(key, location);
    }

    public synchronized LegacySoftwareObject[] getSoftwareObjects(String uid) throws ServiceException {
        load();
        List<LegacySoftwareObject> list = new ArrayList<>();
        for (String name : entries.stringPropertyNames()) {
            int bar = name.lastIndexOf('|');
            if (bar > 0 && name.substring(0, bar).equals(uid)) {
                list.add(new LegacySoftwareObject(new SoftwareObjectKey(uid, Integer.parseInt(name.substring(bar + 1))),
                        entries.getProperty(name)));
            }
        }
        list.sort((a, b) -> Integer.compare(a.getKey().getInstance(), b.getKey().getInstance()));
        return list.toArray(new LegacySoftwareObject[0]);
    }

    public LegacySoftwareObject getNewestSoftwareObject(String uid) throws ServiceException {
        LegacySoftwareObject[] all = getSoftwareObjects(uid);
        return all.length == 0 ? null : all[all.length - 1];
    }

    public int getInstalledInstance(SoftwareObjectKey key, String location) throws ServiceException {
        for (LegacySoftwareObject o : getSoftwareObjects(key.getUID())) {
            if (new File(o.getInstallLocation()).getAbsoluteFile().equals(new File(location).getAbsoluteFile())) {
                return o.getKey().getInstance();
            }
        }
        return -1;
    }

    private void load() throws ServiceException {
        if (entries == null) {
            initializeRegistry();
        }
    }
}
