// Stand-in for the installer host's generic software object (com.installshield.product.GenericSoftwareObject),
// the base of Product, ProductFeature and ProductComponent, checked for by the installer's MuseService.
package com.installshield.product;

import java.io.File;

public class GenericSoftwareObject extends ProductBean implements SoftwareObject {

    private SoftwareObjectKey key = new SoftwareObjectKey();
    private String installLocation = "";
    private boolean activeForUninstall = true;

    public SoftwareObjectKey getKey() {
        return key;
    }

    public void setKey(SoftwareObjectKey key) {
        this.key = key;
    }

    public String getInstallLocation() {
        return installLocation;
    }

    public void setInstallLocation(String installLocation) {
        this.installLocation = installLocation == null ? "" : installLocation;
    }

    public boolean isActiveForUninstall() {
        return activeForUninstall;
    }

    public void setActiveForUninstall(boolean activeForUninstall) {
        this.activeForUninstall = activeForUninstall;
    }

    /** The resolved install location, taken relative to the nearest software object above when not absolute. */
    public String getAbsoluteInstallLocation() {
        String location = resolveString(installLocation);
        if (new File(location).isAbsolute()) {
            return location;
        }
        ProductTree tree = getProductTree();
        for (ProductBean b = tree == null ? null : tree.getParent(this); b != null; b = tree.getParent(b)) {
            if (b instanceof GenericSoftwareObject) {
                String base = ((GenericSoftwareObject) b).getAbsoluteInstallLocation();
                return location.length() == 0 ? base : new File(base, location).getPath();
            }
        }
        return location.length() == 0 ? location : new File(location).getAbsolutePath();
    }
}
