// Stand-in for the installer host's archive entry (com.installshield.archive.ArchiveEntry),
// handed to ArchiveFilter implementations such as the installer's CustomArchiveFilter.
package com.installshield.archive;

public class ArchiveEntry {

    private final String name;
    private final long size;

    public ArchiveEntry(String name, long size) {
        this.name = name;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public boolean isDirectory() {
        return name.endsWith("/");
    }
}
