// Stand-in for the installer host's resource writer factory (com.installshield.archive.ResourceWriterFactory),
// handed to ArchiveFilter.filter by the installer's build support.
package com.installshield.archive;

public class ResourceWriterFactory {

    private final ArchiveWriter writer;

    public ResourceWriterFactory(ArchiveWriter writer) {
        this.writer = writer;
    }

    /** The writer the accepted entries go to. */
    public ArchiveWriter getWriter() {
        return writer;
    }
}
