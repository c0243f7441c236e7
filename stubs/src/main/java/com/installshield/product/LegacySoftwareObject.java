// Stand-in for the installer host's registry record of an installed unit (com.installshield.product.LegacySoftwareObject),
// returned by the registry services to the installer's VPD beans and Util.
package com.installshield.product;

public class LegacySoftwareObject implements SoftwareObject {

    private final SoftwareObjectKey key;
    private final String installLocation;

    public LegacySoftwareObject(SoftwareObjectKey key, String installLocation) {
        this.key = key;
        this.installLocation = installLocation;
    }

    public SoftwareObjectKey getKey() {
        return key;
    }

    public String getInstallLocation() {
        return installLocation;
    }

    public boolean isActive() {
        return true;
    }

    public boolean isActiveForUninstall() {
        return true;
    }
}
