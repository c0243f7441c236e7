// Stand-in for the installer host's software object (com.installshield.product.SoftwareObject): an
// installable unit with a registry key, as read by the installer's Util, MuseService and VPD beans.
package com.installshield.product;

public interface SoftwareObject {

    SoftwareObjectKey getKey();

    String getInstallLocation();

    boolean isActive();

    boolean isActiveForUninstall();
}
