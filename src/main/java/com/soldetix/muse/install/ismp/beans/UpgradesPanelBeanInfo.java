/*
 * Describes UpgradesPanel to the installer's bean tooling: which properties it exposes through
 * which getter and setter, which of them are hidden, and a details text for the bean. Both
 * descriptors are built on the first request and cached in fields, so later calls return the same
 * objects.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class UpgradesPanelBeanInfo extends SimpleBeanInfo {
    Class beanClass = UpgradesPanel.class;

    private BeanDescriptor bd = null;

    PropertyDescriptor[] pds = null;

    /**
     * Each PropertyDescriptor checks that the named methods exist on UpgradesPanel and throws
     * IntrospectionException otherwise. In that case the stack trace is printed and null is
     * returned, and pds stays null, so the next call tries again.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        if (pds != null) {
            return pds;
        }
        try {
                PropertyDescriptor _upgradesInfo
                    = new PropertyDescriptor ("upgradesInfo",
                                              beanClass,
                                              "getUpgradesInfo",
                                              "setUpgradesInfo");

                PropertyDescriptor _upgradesFile
                      = new PropertyDescriptor ("upgradesFile",
                                                beanClass,
                                                "getUpgradesFile",
                                                "setUpgradesFile");
                PropertyDescriptor _iceJarFile
                      = new PropertyDescriptor ("iceJarFile",
                                                beanClass,
                                                "getIceJarFile",
                                                "setIceJarFile");
                PropertyDescriptor _iceUtilJarFile
                      = new PropertyDescriptor ("iceUtilJarFile",
                                                beanClass,
                                                "getIceUtilJarFile",
                                                "setIceUtilJarFile");

                PropertyDescriptor _upgradeVersionIdentifier
                      = new PropertyDescriptor ("upgradeVersionIdentifier",
                                                beanClass,
                                                "getUpgradeVersionIdentifier",
                                                "setUpgradeVersionIdentifier");
                PropertyDescriptor _installedICEVersion
                      = new PropertyDescriptor ("installedICEVersion",
                                                beanClass,
                                                "getInstalledICEVersion",
                                                "setInstalledICEVersion");
                PropertyDescriptor _cleanInstall
                      = new PropertyDescriptor ("cleanInstall",
                                                beanClass,
                                                "isCleanInstall",
                                                "setCleanInstall");                                        

                PropertyDescriptor _currentICEVersion
                      = new PropertyDescriptor ("currentICEVersion",
                                                beanClass,
                                                "getCurrentICEVersion",
                                                "setCurrentICEVersion");

                PropertyDescriptor _majorInstalledICEVersion
                      = new PropertyDescriptor ("majorInstalledICEVersion",
                                                beanClass,
                                                "getMajorInstalledICEVersion",
                                                "setMajorInstalledICEVersion");
                PropertyDescriptor _majorCurrentICEVersion
                      = new PropertyDescriptor ("majorCurrentICEVersion",
                                                beanClass,
                                                "getMajorCurrentICEVersion",
                                                "setMajorCurrentICEVersion");

                // The four version properties are hidden: their setters have empty bodies and
                // their values are looked up at run time, so setting them from a property sheet
                // would change nothing.
                _currentICEVersion.setHidden(true);
                _installedICEVersion.setHidden(true);

                _majorInstalledICEVersion.setHidden(true);
                _majorCurrentICEVersion.setHidden(true);

                // upgradeText and contentForUpgradeTxtFile have getters and setters on the bean
                // but no descriptor in this array, so tools working from it do not offer them.
                pds = new PropertyDescriptor[] {
                    _upgradesInfo,
                    _upgradesFile,
                    _iceJarFile,
                    _iceUtilJarFile,
                    _upgradeVersionIdentifier,
                    _cleanInstall,
                    _installedICEVersion,
                    _currentICEVersion,
                    _majorInstalledICEVersion,
                    _majorCurrentICEVersion
                };
                return pds;
        }
        catch(IntrospectionException ex) {
                ex.printStackTrace();
                return null;
        }
    }

    public BeanDescriptor getBeanDescriptor() {
        if (bd != null) {
            return bd;
        }
        // SimpleBeanInfo returns null here, so a new descriptor for UpgradesPanel is made; the
        // null check keeps any descriptor a subclass supplies.
        bd = super.getBeanDescriptor();
            if (bd == null) {
            bd = new BeanDescriptor(beanClass);
        }
        // details is a named attribute stored on the descriptor for tools that read it.
        bd.setValue ("details", "This custom wizard bean displays the upgrade procedure.");
        return bd;
    }
}
