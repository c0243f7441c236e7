// Stand-in for the installer host's file attribute set (com.installshield.util.FileAttributes),
// used by StartupInitializerBean and ismp.Util through the file service.
// Bits: 1/2/4 owner read/write/execute, 8/16/32 group read/write/execute, 64/128/256 others read/write/execute.
package com.installshield.util;

public class FileAttributes {

    private int attributes;

    public FileAttributes() {
    }

    public FileAttributes(int attributes) {
        this.attributes = attributes;
    }

    public void setAttributeState(int attribute, boolean state) {
        if (state) {
            attributes |= attribute;
        } else {
            attributes &= ~attribute;
        }
    }

    public boolean getAttributeState(int attribute) {
        return (attributes & attribute) == attribute;
    }

    public int getAttributes() {
        return attributes;
    }
}
