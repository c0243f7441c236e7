// Stand-in for the installer host's setup archive writer (com.installshield.archive.ArchiveWriter),
// used by StartupInitializerBean.build; here the "archive" is a directory of resources that
// WizardServices.getResource reads back at run time.
package com.installshield.archive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ArchiveWriter {

    private final File directory;

    public ArchiveWriter(File directory) {
        this.directory = directory;
    }

    public File getDirectory() {
        return directory;
    }

    /** Writes the stream under the resource name (a '/'-separated path). */
    public void putClassResource(InputStream in, String resourceName) {
        putResource(in, resourceName);
    }

    public void putResource(InputStream in, String resourceName) {
        File target = getFile(resourceName);
        try {
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot write resource " + resourceName, e);
        }
    }

    /** The file a resource name is stored in. */
    public File getFile(String resourceName) {
        String name = resourceName.startsWith("/") ? resourceName.substring(1) : resourceName;
        return new File(directory, name.replace('/', File.separatorChar));
    }
}
