// Stand-in for the installer host's source file entry (com.installshield.product.actions.SourceFile),
// used by the installer's FactoryUsersProductAction to fill a Files action.
package com.installshield.product.actions;

public class SourceFile {

    /** Entry type of a single file. */
    public static final int FILE = 1;
    /** Entry type of a directory. */
    public static final int DIRECTORY = 2;

    private int entryType = FILE;
    private String fileName;
    private boolean includeSubdirs;

    public int getEntryType() {
        return entryType;
    }

    public void setEntryType(int entryType) {
        this.entryType = entryType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isIncludeSubdirs() {
        return includeSubdirs;
    }

    public void setIncludeSubdirs(boolean includeSubdirs) {
        this.includeSubdirs = includeSubdirs;
    }
}
