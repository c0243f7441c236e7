// Stand-in for the installer host's build-time archive support (com.installshield.archive.ArchiveBuilderSupport),
// used by the installer beans' build() methods (through ismp.Util) to pack classes, packages, archives and resources.
package com.installshield.archive;

import java.net.URL;

public interface ArchiveBuilderSupport {

    /** Packs the class file of the named class. */
    void putClass(String className);

    /** Packs the classes of the named package (not its subpackages). */
    void putPackage(String packageName);

    /** Packs the classes of the named package, and of its subpackages when recurse is true. */
    void putPackage(String packageName, boolean recurse);

    /** Unpacks the entries of the archive at archivePath that the filter accepts into the setup. */
    void putArchive(String archivePath, ArchiveFilter filter);

    /** Packs the file at path under the resource name. */
    void putResource(String path, String resourceName);

    /** Packs the contents of url under the resource name. */
    void putResource(URL url, String resourceName);

    /** Logs a build message; type is "err", "wrn", "inf", "dbg" or "trc". */
    void logEvent(Object source, String type, Object message);
}
