// Part of the installer-host stand-in: the "systemUtilService" of WizardServices; deletions asked
// for "on exit" are done by a JVM shutdown hook.
package com.installshield.wizard.service.system;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PureJavaSystemUtilServiceImpl implements SystemUtilService {

    private final List<File> toDelete = new ArrayList<>();
    private final List<Boolean> recursive = new ArrayList<>();
    private boolean hooked;

    public Properties getOSProperties() {
        Properties p = new Properties();
        for (String key : new String[] {"os.name", "os.version", "os.arch", "file.separator", "path.separator", "line.separator"}) {
            p.setProperty(key, System.getProperty(key, ""));
        }
        return p;
    }

    public void deleteDirectoryOnExit(String path, boolean recurse) {
        schedule(new File(path), recurse);
    }

    public void deleteFileOnExit(String path) {
        schedule(new File(path), false);
    }

    private synchronized void schedule(File f, boolean recurse) {
        toDelete.add(f);
        recursive.add(recurse);
        if (!hooked) {
            hooked = true;
            Runtime.getRuntime().addShutdownHook(new Thread(this::deleteAll));
        }
    }

    private synchronized void deleteAll() {
        for (int i = 0; i < toDelete.size(); i++) {
            delete(toDelete.get(i), recursive.get(i));
        }
    }

    private static void delete(File f, boolean recurse) {
        File[] children = f.listFiles();
        if (recurse && children != null) {
            for (File c : children) {
                delete(c, true);
            }
        }
        f.delete();
    }
}
