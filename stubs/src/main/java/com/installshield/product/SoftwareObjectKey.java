// Stand-in for the installer host's software object key (com.installshield.product.SoftwareObjectKey):
// UID and instance number of an installed unit, used by the installer's registry look-ups.
package com.installshield.product;

import java.util.Objects;

public class SoftwareObjectKey {

    private String UID;
    private int instance = 1;

    public SoftwareObjectKey() {
    }

    public SoftwareObjectKey(String uid, int instance) {
        this.UID = uid;
        this.instance = instance;
    }

    public String getUID() {
        return UID;
    }

    public void setUID(String uid) {
        this.UID = uid;
    }

    public int getInstance() {
        return instance;
    }

    public void setInstance(int instance) {
        this.instance = instance;
    }

    public boolean equals(Object o) {
        return o instanceof SoftwareObjectKey && Objects.equals(UID, ((SoftwareObjectKey) o).UID)
                && instance == ((SoftwareObjectKey) o).instance;
    }

    public int hashCode() {
        return Objects.hash(UID, instance);
    }

    public String toString() {
        return UID + "#" + instance;
    }
}
