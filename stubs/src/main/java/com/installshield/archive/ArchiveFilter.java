// Stand-in for the installer host's archive filter (com.installshield.archive.ArchiveFilter),
// implemented by the installer's CustomArchiveFilter and used by ArchiveBuilderSupport.putArchive.
package com.installshield.archive;

public interface ArchiveFilter {

    /** Returns true when the entry is to be put into the setup. */
    boolean filter(ArchiveEntry entry, ResourceWriterFactory factory);
}
