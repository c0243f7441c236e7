// Stand-in for the installer host's file helpers (com.installshield.util.FileUtils), used by the
// installer beans to copy setup resources into temporary files and to create directories.
package com.installshield.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    /** Creates the directory and its missing parents. */
    public static void createDirs(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create directory " + dir);
        }
    }

    /** Creates an empty temporary file, deleted on exit, and returns its path. */
    public static String createTempFile() throws IOException {
        File f = File.createTempFile("ismp", ".tmp");
        f.deleteOnExit();
        return f.getAbsolutePath();
    }

    /** Copies the contents of url into a new temporary file and returns its path. */
    public static String createTempFile(URL url) throws IOException {
        String path = createTempFile();
        copy(url, new File(path));
        return path;
    }

    /** Copies the contents of url into a temporary file with the given name and returns its path. */
    public static String createTempFile(URL url, String name) throws IOException {
        File dir = Files.createTempDirectory("ismp").toFile();
        dir.deleteOnExit();
        File f = new File(dir, name);
        f.deleteOnExit();
        copy(url, f);
        return f.getAbsolutePath();
    }

    private static void copy(URL url, File target) throws IOException {
        if (url == null) {
            throw new IOException("no resource to copy to " + target);
        }
        try (InputStream in = url.openStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
