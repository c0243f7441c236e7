/*
 * Describes the InstallServicesPanel wizard bean to java.beans introspection.
 * getPropertyDescriptors ties each configurable panel property to explicitly named getter and
 * setter methods, and getBeanDescriptor supplies a bean descriptor carrying a "details" value.
 * Both results are built on the first call and kept in fields, so later calls return the same
 * objects. Six properties get an enumeration editor, loaded by class name at run time, with fixed
 * choice lists, and one read-only property is hidden. If any named accessor is missing on the
 * panel class, building fails and null is returned, leaving the Introspector to plain reflection.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Extends SimpleBeanInfo, so every BeanInfo query other than the two overridden here gets the
 * superclass's empty answer. The Introspector finds this class by the "BeanInfo" suffix added to
 * the panel's class name in the same package.
 */
public class InstallServicesPanelBeanInfo extends SimpleBeanInfo {

    //define the bean class
    Class beanClass = InstallServicesPanel.class;
    
    /**
     * Stays null until the first getBeanDescriptor call, which builds it once and reuses it
     * afterwards.
     */
    private BeanDescriptor beanDescriptor = null;

    /**
     * Cache for getPropertyDescriptors. It is assigned only after every descriptor has been built,
     * so a failed attempt leaves it null and the next call tries again from scratch.
     */
    PropertyDescriptor[] propertyDescriptors = null;

    /**
     * Builds the full descriptor set for the panel on first use. Editor setup is best effort, and
     * the set is returned as one array in a fixed grouping.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {

        // A cache hit hands every caller the same array instance, so a caller that changes an
        // element changes it for all later callers.
        if ( propertyDescriptors != null ) {

            return propertyDescriptors;

        }

        // Each PropertyDescriptor constructor below throws IntrospectionException when the named
        // method is not found on beanClass with a fitting signature. One bad name anywhere aborts
        // the whole set, not just that property.
        try {

            // The four-argument form uses the given method names as they stand and keeps the
            // property name literally. Names such as "HTTPServerFeatureUID", with leading
            // capitals, or "rc_local_FileName", with underscores, work without relying on name
            // derivation.
            PropertyDescriptor apacheTomcatFeatureUID                           = new PropertyDescriptor ( "apacheTomcatFeatureUID", beanClass, "getApacheTomcatFeatureUID", "setApacheTomcatFeatureUID" );
            PropertyDescriptor apacheTomcatServiceDefaultStatus                 = new PropertyDescriptor ( "apacheTomcatServiceDefaultStatus", beanClass, "getApacheTomcatServiceDefaultStatus", "setApacheTomcatServiceDefaultStatus" );
            PropertyDescriptor apacheTomcatServiceNonWindowsIdentifier          = new PropertyDescriptor ( "apacheTomcatServiceNonWindowsIdentifier", beanClass, "getApacheTomcatServiceNonWindowsIdentifier", "setApacheTomcatServiceNonWindowsIdentifier" );
            PropertyDescriptor apacheTomcatServiceWindows9xCommand              = new PropertyDescriptor ( "apacheTomcatServiceWindows9xCommand", beanClass, "getApacheTomcatServiceWindows9xCommand", "setApacheTomcatServiceWindows9xCommand" );
            PropertyDescriptor apacheTomcatServiceWindowsIdentifier             = new PropertyDescriptor ( "apacheTomcatServiceWindowsIdentifier", beanClass, "getApacheTomcatServiceWindowsIdentifier", "setApacheTomcatServiceWindowsIdentifier" );
            PropertyDescriptor apacheTomcatServiceWindowsNon9xInstallCommand    = new PropertyDescriptor ( "apacheTomcatServiceWindowsNon9xInstallCommand", beanClass, "getApacheTomcatServiceWindowsNon9xInstallCommand", "setApacheTomcatServiceWindowsNon9xInstallCommand" );
            PropertyDescriptor apacheTomcatServiceWindowsNon9xUninstallCommand  = new PropertyDescriptor ( "apacheTomcatServiceWindowsNon9xUninstallCommand", beanClass, "getApacheTomcatServiceWindowsNon9xUninstallCommand", "setApacheTomcatServiceWindowsNon9xUninstallCommand" );
            
            // The HTTP server group has the same seven-property shape as the Tomcat group above:
            // feature UID, default status, non-Windows identifier, 9x command, Windows identifier,
            // and non-9x install and uninstall commands.
            PropertyDescriptor HTTPServerFeatureUID                             = new PropertyDescriptor ( "HTTPServerFeatureUID", beanClass, "getHTTPServerFeatureUID", "setHTTPServerFeatureUID" );
            PropertyDescriptor HTTPServiceDefaultStatus                         = new PropertyDescriptor ( "HTTPServiceDefaultStatus", beanClass, "getHTTPServiceDefaultStatus", "setHTTPServiceDefaultStatus" );
            PropertyDescriptor HTTPServiceNonWindowsIdentifier                  = new PropertyDescriptor ( "HTTPServiceNonWindowsIdentifier", beanClass, "getHTTPServiceNonWindowsIdentifier", "setHTTPServiceNonWindowsIdentifier" );
            PropertyDescriptor HTTPServiceWindows9xCommand                      = new PropertyDescriptor ( "HTTPServiceWindows9xCommand", beanClass, "getHTTPServiceWindows9xCommand", "setHTTPServiceWindows9xCommand" );
            PropertyDescriptor HTTPServiceWindowsIdentifier                     = new PropertyDescriptor ( "HTTPServiceWindowsIdentifier", beanClass, "getHTTPServiceWindowsIdentifier", "setHTTPServiceWindowsIdentifier" );
            PropertyDescriptor HTTPServiceWindowsNon9xInstallCommand            = new PropertyDescriptor ( "HTTPServiceWindowsNon9xInstallCommand", beanClass, "getHTTPServiceWindowsNon9xInstallCommand", "setHTTPServiceWindowsNon9xInstallCommand" );
            PropertyDescriptor HTTPServiceWindowsNon9xUninstallCommand          = new PropertyDescriptor ( "HTTPServiceWindowsNon9xUninstallCommand", beanClass, "getHTTPServiceWindowsNon9xUninstallCommand", "setHTTPServiceWindowsNon9xUninstallCommand" );
            
            // The ICE group repeats the same seven-property pattern. Adding a property to one
            // service group means adding its counterpart to the others only if the panel has
            // matching accessors.
            PropertyDescriptor ICEServerFeatureUID                              = new PropertyDescriptor ( "ICEServerFeatureUID", beanClass, "getICEServerFeatureUID", "setICEServerFeatureUID" );
            PropertyDescriptor ICEServiceDefaultStatus                          = new PropertyDescriptor ( "ICEServiceDefaultStatus", beanClass, "getICEServiceDefaultStatus", "setICEServiceDefaultStatus" );
            PropertyDescriptor ICEServiceNonWindowsIdentifier                   = new PropertyDescriptor ( "ICEServiceNonWindowsIdentifier", beanClass, "getICEServiceNonWindowsIdentifier", "setICEServiceNonWindowsIdentifier" );
            PropertyDescriptor ICEServiceWindows9xCommand                       = new PropertyDescriptor ( "ICEServiceWindows9xCommand", beanClass, "getICEServiceWindows9xCommand", "setICEServiceWindows9xCommand" );
            PropertyDescriptor ICEServiceWindowsIdentifier                      = new PropertyDescriptor ( "ICEServiceWindowsIdentifier", beanClass, "getICEServiceWindowsIdentifier", "setICEServiceWindowsIdentifier" );
            PropertyDescriptor ICEServiceWindowsNon9xInstallCommand             = new PropertyDescriptor ( "ICEServiceWindowsNon9xInstallCommand", beanClass, "getICEServiceWindowsNon9xInstallCommand", "setICEServiceWindowsNon9xInstallCommand" );
            PropertyDescriptor ICEServiceWindowsNon9xUninstallCommand           = new PropertyDescriptor ( "ICEServiceWindowsNon9xUninstallCommand", beanClass, "getICEServiceWindowsNon9xUninstallCommand", "setICEServiceWindowsNon9xUninstallCommand" );
            
            // In this group the default-status descriptor is built before the feature UID, the
            // reverse of the groups above. The array below keeps that order too.
            PropertyDescriptor mandarinBridgeDefaultStatus                      = new PropertyDescriptor ( "mandarinBridgeDefaultStatus", beanClass, "getMandarinBridgeDefaultStatus", "setMandarinBridgeDefaultStatus" );
            PropertyDescriptor mandarinBridgeFeatureUID                         = new PropertyDescriptor ( "mandarinBridgeFeatureUID", beanClass, "getMandarinBridgeFeatureUID", "setMandarinBridgeFeatureUID" );
            PropertyDescriptor mandarinBridgeNonWindowsIdentifier               = new PropertyDescriptor ( "mandarinBridgeNonWindowsIdentifier", beanClass, "getMandarinBridgeNonWindowsIdentifier", "setMandarinBridgeNonWindowsIdentifier" );
            PropertyDescriptor mandarinBridgeWindows9xCommand                   = new PropertyDescriptor ( "mandarinBridgeWindows9xCommand", beanClass, "getMandarinBridgeWindows9xCommand", "setMandarinBridgeWindows9xCommand" );
            PropertyDescriptor mandarinBridgeWindowsIdentifier                  = new PropertyDescriptor ( "mandarinBridgeWindowsIdentifier", beanClass, "getMandarinBridgeWindowsIdentifier", "setMandarinBridgeWindowsIdentifier" );
            PropertyDescriptor mandarinBridgeWindowsNon9xInstallCommand         = new PropertyDescriptor ( "mandarinBridgeWindowsNon9xInstallCommand", beanClass, "getMandarinBridgeWindowsNon9xInstallCommand", "setMandarinBridgeWindowsNon9xInstallCommand" );
            PropertyDescriptor mandarinBridgeWindowsNon9xUninstallCommand       = new PropertyDescriptor ( "mandarinBridgeWindowsNon9xUninstallCommand", beanClass, "getMandarinBridgeWindowsNon9xUninstallCommand", "setMandarinBridgeWindowsNon9xUninstallCommand" );

            // The three services-file-name properties are grouped together here and stay adjacent
            // in the returned array.
            PropertyDescriptor nonWindowsServicesFileName                       = new PropertyDescriptor ( "nonWindowsServicesFileName", beanClass, "getNonWindowsServicesFileName", "setNonWindowsServicesFileName" );
            PropertyDescriptor nonWindowsServicesFileNameNew                    = new PropertyDescriptor ( "nonWindowsServicesFileNameNew", beanClass, "getNonWindowsServicesFileNameNew", "setNonWindowsServicesFileNameNew" );
            PropertyDescriptor nonWindowsServicesFileNameNewLink                = new PropertyDescriptor ( "nonWindowsServicesFileNameNewLink", beanClass, "getNonWindowsServicesFileNameNewLink", "setNonWindowsServicesFileNameNewLink" );
            
            // The launcher, stopper and local file names come in two kinds: plain ones and
            // "AtBuild" ones. Each has its own getter and setter pair on the panel.
            PropertyDescriptor nonWindowsServicesLauncherFileName               = new PropertyDescriptor ( "nonWindowsServicesLauncherFileName", beanClass, "getNonWindowsServicesLauncherFileName", "setNonWindowsServicesLauncherFileName" );
            PropertyDescriptor nonWindowsServicesStopperFileName                = new PropertyDescriptor ( "nonWindowsServicesStopperFileName", beanClass, "getNonWindowsServicesStopperFileName", "setNonWindowsServicesStopperFileName" );
            PropertyDescriptor nonWindowsServicesLocalFileName                  = new PropertyDescriptor ( "nonWindowsServicesLocalFileName", beanClass, "getNonWindowsServicesLocalFileName", "setNonWindowsServicesLocalFileName" );
            PropertyDescriptor nonWindowsServicesLauncherAtBuildFileName        = new PropertyDescriptor ( "nonWindowsServicesLauncherAtBuildFileName", beanClass, "getNonWindowsServicesLauncherAtBuildFileName", "setNonWindowsServicesLauncherAtBuildFileName" );
            PropertyDescriptor nonWindowsServicesStopperAtBuildFileName         = new PropertyDescriptor ( "nonWindowsServicesStopperAtBuildFileName", beanClass, "getNonWindowsServicesStopperAtBuildFileName", "setNonWindowsServicesStopperAtBuildFileName" );
            
            // The z3950 bridge group follows the mandarin bridge layout, with default status
            // first.
            PropertyDescriptor z3950BridgeDefaultStatus                         = new PropertyDescriptor ( "z3950BridgeDefaultStatus", beanClass, "getZ3950BridgeDefaultStatus", "setZ3950BridgeDefaultStatus" );
            PropertyDescriptor z3950BridgeFeatureUID                            = new PropertyDescriptor ( "z3950BridgeFeatureUID", beanClass, "getZ3950BridgeFeatureUID", "setZ3950BridgeFeatureUID" );
            PropertyDescriptor z3950BridgeNonWindowsIdentifier                  = new PropertyDescriptor ( "z3950BridgeNonWindowsIdentifier", beanClass, "getZ3950BridgeNonWindowsIdentifier", "setZ3950BridgeNonWindowsIdentifier" );
            PropertyDescriptor z3950BridgeWindows9xCommand                      = new PropertyDescriptor ( "z3950BridgeWindows9xCommand", beanClass, "getZ3950BridgeWindows9xCommand", "setZ3950BridgeWindows9xCommand" );
            PropertyDescriptor z3950BridgeWindowsIdentifier                     = new PropertyDescriptor ( "z3950BridgeWindowsIdentifier", beanClass, "getZ3950BridgeWindowsIdentifier", "setZ3950BridgeWindowsIdentifier" );
            PropertyDescriptor z3950BridgeWindowsNon9xInstallCommand            = new PropertyDescriptor ( "z3950BridgeWindowsNon9xInstallCommand", beanClass, "getZ3950BridgeWindowsNon9xInstallCommand", "setZ3950BridgeWindowsNon9xInstallCommand" );
            PropertyDescriptor z3950BridgeWindowsNon9xUninstallCommand          = new PropertyDescriptor ( "z3950BridgeWindowsNon9xUninstallCommand", beanClass, "getZ3950BridgeWindowsNon9xUninstallCommand", "setZ3950BridgeWindowsNon9xUninstallCommand" );

            // A single standalone property with its own accessor pair, placed after the service
            // groups in the array.
            PropertyDescriptor inittabFileLocation                              = new PropertyDescriptor ( "inittabFileLocation", beanClass, "getInittabFileLocation", "setInittabFileLocation" );

            // The not-admin properties form a block: a message, instructions for Windows and
            // Linux, and a boolean flag.
            PropertyDescriptor notAdminMessage                                  = new PropertyDescriptor ( "notAdminMessage", beanClass, "getNotAdminMessage", "setNotAdminMessage" );
            PropertyDescriptor notAdminServicesInstructionsWindows              = new PropertyDescriptor ( "notAdminServicesInstructionsWindows", beanClass, "getNotAdminServicesInstructionsWindows", "setNotAdminServicesInstructionsWindows" );
            PropertyDescriptor notAdminServicesInstructionsLinux                = new PropertyDescriptor ( "notAdminServicesInstructionsLinux", beanClass, "getNotAdminServicesInstructionsLinux", "setNotAdminServicesInstructionsLinux" );
            // The flag is boolean, so its read method is named with "is" rather than "get". The
            // explicit name must match the panel's method exactly.
            PropertyDescriptor notAdminShouldEndSetup                           = new PropertyDescriptor ( "notAdminShouldEndSetup", beanClass, "isNotAdminShouldEndSetup", "setNotAdminShouldEndSetup" );

            PropertyDescriptor incorrectServicesInstallationMessage             = new PropertyDescriptor ( "incorrectServicesInstallationMessage", beanClass, "getIncorrectServicesInstallationMessage", "setIncorrectServicesInstallationMessage" );

            // Passing null as the write method makes this a read-only property; the panel only
            // needs the "is" getter. It is also marked hidden further down.
            PropertyDescriptor foundInstalledMuseService                        = new PropertyDescriptor ( "foundInstalledMuseService", beanClass, "isFoundInstalledMuseService", null );

            // The underscores in these names are kept as written because the accessor names are
            // given explicitly.
            PropertyDescriptor rc_local_FileName                                = new PropertyDescriptor ( "rc_local_FileName", beanClass, "getRc_local_FileName", "setRc_local_FileName" );
            PropertyDescriptor rc_local_update_lines                            = new PropertyDescriptor ( "rc_local_update_lines", beanClass, "getRc_local_update_lines", "setRc_local_update_lines" );
            PropertyDescriptor requiredClassNames                               = new PropertyDescriptor ( "requiredClassNames", beanClass, "getRequiredClassNames", "setRequiredClassNames" );
            PropertyDescriptor installServicesLabel                             = new PropertyDescriptor ( "installServicesLabel", beanClass, "getInstallServicesLabel", "setInstallServicesLabel" );
            PropertyDescriptor busyMessage                                      = new PropertyDescriptor ( "busyMessage", beanClass, "getBusyMessage", "setBusyMessage" );
            PropertyDescriptor busyMessageAtServiceUninstall                    = new PropertyDescriptor ( "busyMessageAtServiceUninstall", beanClass, "getBusyMessageAtServiceUninstall", "setBusyMessageAtServiceUninstall" );
            // This two-argument form derives the accessor names from "setupType" by the standard
            // bean convention. The panel therefore needs a conventionally named getter and
            // setSetupType, not custom names.
            PropertyDescriptor setupType                                        = new PropertyDescriptor ( "setupType", beanClass );

            // The three setup choices appear as display string, Integer value, empty string, in
            // that order. For example, "Preview Services" is paired with 3. The array is handed to
            // the editor below as the "enumerationValues" attribute.
            Object setupTypeObject[] = { "Install Services", new Integer(1), "", "Modify Services", new Integer(2), "", "Preview Services", new Integer(3), ""};
            // One shared array lists the default-status choices: "Default" with 0, "Set" with 1
            // and "Not Set" with 2. The same instance is attached to all five default-status
            // descriptors.
            Object defaultStatusObject[] = { "Default", new Integer(0), "", "Set", new Integer(1), "", "Not Set", new Integer(2), ""};
            
            // This inner try covers only editor setup. Any exception in it is swallowed, so the
            // descriptors are still returned, just without the custom editor and value list.
            try{

                // The editor is loaded by name, so this class compiles and loads without that
                // editor library on the class path. A ClassNotFoundException skips every editor
                // assignment below.
                Class enumerationPropertyEditorClass = Class.forName( "com.installshield.beans.editors.EnumerationPropertyEditor" );

                // setValue stores the choice array as a named attribute on the descriptor, where
                // an editor or tool can read it back. Both calls are needed for each enumerated
                // property.
                setupType.setPropertyEditorClass ( enumerationPropertyEditorClass );
                setupType.setValue( "enumerationValues", setupTypeObject );
                // The four service default-status properties here, plus mandarin below, reuse
                // defaultStatusObject. Any new default-status property needs both calls to offer
                // the same three choices.
                ICEServiceDefaultStatus.setPropertyEditorClass ( enumerationPropertyEditorClass );
                ICEServiceDefaultStatus.setValue( "enumerationValues", defaultStatusObject );
                apacheTomcatServiceDefaultStatus.setPropertyEditorClass ( enumerationPropertyEditorClass );
                apacheTomcatServiceDefaultStatus.setValue( "enumerationValues", defaultStatusObject );
                HTTPServiceDefaultStatus.setPropertyEditorClass ( enumerationPropertyEditorClass );
                HTTPServiceDefaultStatus.setValue( "enumerationValues", defaultStatusObject );

                // Same enumeration setup for the z3950 bridge default status.
                z3950BridgeDefaultStatus.setPropertyEditorClass ( enumerationPropertyEditorClass );
                z3950BridgeDefaultStatus.setValue( "enumerationValues", defaultStatusObject );
                
                // Same enumeration setup for the mandarin bridge default status. This is the last
                // of the six enumerated properties, counting setupType.
                mandarinBridgeDefaultStatus.setPropertyEditorClass ( enumerationPropertyEditorClass );
                mandarinBridgeDefaultStatus.setValue( "enumerationValues", defaultStatusObject );


            }catch(Exception e){}

            // This sits outside the inner try, so the read-only status flag is hidden even when
            // editor loading fails.
            foundInstalledMuseService.setHidden ( true );

            // Every descriptor built above appears here exactly once, 57 in all. The array order,
            // not the order of construction, is the order callers receive them in. A descriptor
            // built but left out of this list would be invisible to introspection.
            propertyDescriptors = new PropertyDescriptor[] {    foundInstalledMuseService,
                                                                rc_local_FileName,
                                                                rc_local_update_lines,
                                                                requiredClassNames,
                                                                installServicesLabel,
                                                                busyMessage,
                                                                busyMessageAtServiceUninstall,
                                                                setupType,

                                                                apacheTomcatFeatureUID,
                                                                apacheTomcatServiceDefaultStatus,
                                                                apacheTomcatServiceNonWindowsIdentifier,
                                                                apacheTomcatServiceWindows9xCommand,
                                                                apacheTomcatServiceWindowsIdentifier,
                                                                apacheTomcatServiceWindowsNon9xInstallCommand,
                                                                apacheTomcatServiceWindowsNon9xUninstallCommand,
                                                                
                                                                HTTPServerFeatureUID,
                                                                HTTPServiceDefaultStatus,
                                                                HTTPServiceNonWindowsIdentifier,
                                                                HTTPServiceWindows9xCommand,
                                                                HTTPServiceWindowsIdentifier,
                                                                HTTPServiceWindowsNon9xInstallCommand,
                                                                HTTPServiceWindowsNon9xUninstallCommand,
                                                                
                                                                ICEServerFeatureUID,
                                                                ICEServiceDefaultStatus,
                                                                ICEServiceNonWindowsIdentifier,
                                                                ICEServiceWindows9xCommand,
                                                                ICEServiceWindowsIdentifier,
                                                                ICEServiceWindowsNon9xInstallCommand,
                                                                ICEServiceWindowsNon9xUninstallCommand,
                                                                
                                                                mandarinBridgeDefaultStatus,
                                                                mandarinBridgeFeatureUID,
                                                                mandarinBridgeNonWindowsIdentifier,
                                                                mandarinBridgeWindows9xCommand,
                                                                mandarinBridgeWindowsIdentifier,
                                                                mandarinBridgeWindowsNon9xInstallCommand,
                                                                mandarinBridgeWindowsNon9xUninstallCommand,

                                                                nonWindowsServicesFileName,
                                                                nonWindowsServicesFileNameNew,
                                                                nonWindowsServicesFileNameNewLink,

                                                                nonWindowsServicesLauncherFileName,
                                                                nonWindowsServicesStopperFileName,
                                                                nonWindowsServicesLocalFileName,
                                                                nonWindowsServicesLauncherAtBuildFileName,
                                                                nonWindowsServicesStopperAtBuildFileName,

                                                                z3950BridgeDefaultStatus,
                                                                z3950BridgeFeatureUID,
                                                                z3950BridgeNonWindowsIdentifier,
                                                                z3950BridgeWindows9xCommand,
                                                                z3950BridgeWindowsIdentifier,
                                                                z3950BridgeWindowsNon9xInstallCommand,
                                                                z3950BridgeWindowsNon9xUninstallCommand,
                                                                
                                                                inittabFileLocation,
                                                                
                                                                notAdminMessage,
                                                                notAdminServicesInstructionsWindows,
                                                                notAdminServicesInstructionsLinux,
                                                                notAdminShouldEndSetup,
                                                                
                                                                incorrectServicesInstallationMessage };

            // Returns the array just cached, so this call and later cache hits give the same
            // instance.
            return propertyDescriptors;

        } catch (IntrospectionException ex) {

            // Prints the trace and returns null. Under the BeanInfo contract, null tells the
            // Introspector to fall back to reflection for properties. Because the field was never
            // assigned, the next call retries the full build.
            ex.printStackTrace();
            return null;

        }

    }

    /**
     * Lazily creates the bean descriptor, falling back to a new one for beanClass, and tags it
     * with a "details" attribute.
     */
    public BeanDescriptor getBeanDescriptor(){

        // The descriptor is built and tagged only once. Later calls return the same instance with
        // the attribute already set.
        if ( beanDescriptor == null ) {

            // SimpleBeanInfo's version returns null, so in practice the fallback below always runs
            // unless a superclass in between supplies one.
            beanDescriptor = super.getBeanDescriptor();

            if ( beanDescriptor == null ) {

                // Builds a plain descriptor for the panel class with no customizer, so the
                // attribute can be set on a non-null object.
                beanDescriptor = new BeanDescriptor ( beanClass );
            
            }

            // Stores a named "details" attribute on the descriptor that tools can read back with
            // getValue("details").
            beanDescriptor.setValue("details", "This is a custom wizard bean.");

        }
        // Returns the cached descriptor, never null after the first call.
        return beanDescriptor;

    }

}
