/*
 * Performs the same serial-number check as the product-bean condition, but attached to a wizard
 * bean. It finds the entered number on the serial number panel or its proxy and loads
 * ICESerialNumber from three archives through a custom class loader. It then answers with
 * isApplicationAvailable or isProductAvailable, depending on whether productID is numeric. When
 * there is no wizard bean, services come from localServices, which a caller supplies through
 * setLocalServices. The loader, class, methods, instance and result map are static, shared by all
 * instances, and separate from those of the product-bean class.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.CustomURLClassLoader;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.WizardServices;

import java.lang.reflect.Method;
import java.util.HashMap;

public class ShouldInstallProductWizardBeanCondition
 extends WizardBeanCondition {

    // the custom class loader
    private static ClassLoader customClassLoader = null;
    // the class for 'com.soldetix.ice.util.serial.ICESerialNumber'
    private static Class customICESerialNumberClass = null;
    // the object 'com.soldetix.ice.util.serial.ICESerialNumber'
    private static Object customICESerialNumber = null;
    /**
     * Fallback services for when no wizard bean is available; this stays null unless
     * setLocalServices is called.
     */
    private WizardServices localServices = null;

    // custom ICESerialNumber.isProductAvailable method
    static Method serialNumberIsProductAvailableMethod = null;
    /**
     * Both methods take one int and stay null until the loader is first set up.
     */
    static Method serialNumberIsApplicationAvailableMethod = null;

    // this is the serial number that was currently used
    private static String serialNumber = "";

    // the product id : numeric string or property name
    private String productID = "";

    public String defaultName() {
        return "shouldInstallProduct";
    }

    /**
     * build() replaces each entry with its resolved path, in place, in this shared static array.
     */
    private static String[] requiredArchiveNames = new String[] {
        "$A(MUSE_INSTALL_HOME)/beans/lib/iceutil.jar",
        "$A(MUSE_INSTALL_HOME)/beans/lib/ice.jar",
        "$A(MUSE_INSTALL_HOME)/beans/lib/commons-cli-1.0.jar"
    };


    public String describe() {
        String s = new String();

        // An evaluate value of 1 gives the positive wording; any other value gives the negated
        // one.
        if (getEvaluate() == 1) {
            s = "Test whether the product with the id \"" + getProductID() + "\" should be installed";
        } else {
            s = "Test whether the product with the id \"" + getProductID() + "\" should not be installed";
        }

        return s;
    }


    // we want to get the serial number
    protected static SerialNumberPanel sn = null;
    protected static ProxySerialNumberPanel snp = null;

    // initialize the custom class loader and the relative objects
    protected boolean initializeCustomClassLoader() {
        Class serialNumberPanelClass = null;
        Class proxySerialNumberPanelClass = null;

        try {
            // A class that can't be found leaves its reference null, so that source of the serial
            // number is skipped.
            serialNumberPanelClass = Class.forName("com.soldetix.muse.install.ismp.beans.SerialNumberPanel");
        } catch (ClassNotFoundException cnfe) {
        }

        try {
            proxySerialNumberPanelClass = Class.forName("com.soldetix.muse.install.ismp.beans.ProxySerialNumberPanel");
        } catch (ClassNotFoundException cnfe) {
        }

        String newSerial = "";
        WizardBean wb = null;
        if (serialNumberPanelClass != null) {
            wb = Util.getWizardBeanInstance(null, serialNumberPanelClass);
            if (wb != null && wb instanceof SerialNumberAbstractPanel) {
                newSerial = ((SerialNumberAbstractPanel) wb).getSerialNumber();
            }
        }

        // The proxy panel is asked only when the main panel gave null or only whitespace.
        if (proxySerialNumberPanelClass != null && (newSerial == null || newSerial.trim().length() == 0)) {
            wb = Util.getWizardBeanInstance(null, proxySerialNumberPanelClass);
            if (wb != null && wb instanceof SerialNumberAbstractPanel) {
                newSerial = ((SerialNumberAbstractPanel) wb).getSerialNumber();
            }
        }

        if (newSerial == null || newSerial.trim().length() == 0) {
            return false;
        }

        // if no custom class loader defined
        if (customClassLoader == null) {
            try {
                WizardServices services = null;

                // If asking the wizard bean for its services throws, for example because there is
                // no bean, localServices is used instead.
                try {
                    services = getWizardBean().getServices();
                } catch (Exception ex) {
                    services = localServices;
                }

                // add the URLs
                for (int i = 0; i < requiredArchiveNames.length; i++) {
                    // Archives must be added before the loader is fetched, because the class below
                    // is loaded through that loader.
                    Util.addURLToCustomClassLoader(services.getResource(Util.getShortPath(requiredArchiveNames[i])));
                }

                // now get the custom class loader
                customClassLoader = Util.getCustomClassLoader();
                // try to recreate the ICESerialNumber class
                customICESerialNumberClass = Class.forName("com.soldetix.ice.util.serial.ICESerialNumber", true,
                                                           customClassLoader);
                // try to get the availability methods
                serialNumberIsProductAvailableMethod = customICESerialNumberClass.getMethod("isProductAvailable",
                        new Class[] {int.class});
                serialNumberIsApplicationAvailableMethod = customICESerialNumberClass.getMethod("isApplicationAvailable",
                        new Class[] {int.class});
            } catch (Exception ex) {
                String message = "A required class cannot be loaded.";
                // services() picks the bean's services or the local ones, so reporting works with
                // or without a wizard bean.
                Util.processException(services(), this, ex, "err");
                Util.logEvent(services(), this, "err", message);
            }

            // Reached even after a failed load; any exception here is caught and reported.
            try {
                // create the ICESerialNumber object now
                customICESerialNumber = customICESerialNumberClass
                                        .getConstructor(new Class[] {String.class, boolean.class})
                                        .newInstance(new Object[] {newSerial, new Boolean(true)});
            } catch (Exception ex) {
                Util.processException(services(), this, ex, "err");
            }
        }


        // When the stored serial number differs from the new one, the cached results are cleared
        // and the instance is rebuilt from the new number.
        if (!serialNumber.equals(newSerial)) {
            // clear flags
            flags.clear();

            try {
                // the existing serial number is not valid : so, create the serial number again with the new serial number
                customICESerialNumber = customICESerialNumberClass
                                        .getConstructor(new Class[] {String.class, boolean.class})
                                        .newInstance(new Object[] {newSerial, new Boolean(true)});
            } catch (Exception ex) {
                Util.processException(services(), this, ex, "err");
            }
        }

        return true;
    }


    /**
     * Caches Boolean results by productID. It is shared by every instance of this class.
     */
    static HashMap flags = new HashMap();

    protected boolean evaluateTrueCondition() {
        boolean flag = false;

        try {
            // No serial number entered yet means the condition evaluates true.
            if (!initializeCustomClassLoader()) {
                return true;
            }

            int productNumber = 0;
            try {
                Boolean oldFlag = (Boolean) flags.get(productID);
                if (oldFlag != null) {
                    flag = oldFlag.booleanValue();
                } else {
                    // Example: productID "5" parses to 5, so isApplicationAvailable receives 4,
                    // and the result is cached under "5".
                    productNumber = Integer.parseInt(productID);
                    flag = isApplicationAvailable(productNumber-1);
                    flags.put(productID, new Boolean(flag));
                }
            } catch (Exception e2) {
                // A productID that is not a number is read as the name of a public static int
                // field on the loaded class. That field's value is passed to isProductAvailable
                // unchanged.
                productNumber = customICESerialNumberClass.getField(productID).getInt(null);
                flag = isProductAvailable(productNumber);
                flags.put(productID, new Boolean(flag));
            }


        } catch (Exception e) {
            Util.processException(services(), this, e, "err");
            // Any failure, such as an unknown field name, is reported, and the condition evaluates
            // true.
            flag = true;
        }

        return flag;
    }


    private boolean isProductAvailable(int productNumber) {
        try {
            boolean ok = ((Boolean) serialNumberIsProductAvailableMethod
                          .invoke(customICESerialNumber, new Object[] {new Integer(productNumber)})).booleanValue();
            return ok;
        } catch (Exception ex) {
            // A failed reflective call is reported and answers false.
            Util.processException(services(), this, ex, "err");
            return false;
        }
    }

    private boolean isApplicationAvailable(int productNumber) {
        try {
            return ( (Boolean) serialNumberIsApplicationAvailableMethod.invoke(customICESerialNumber,
            new Object[] {new Integer(productNumber)})).booleanValue();
        } catch (Exception ex) {
            // A failed reflective call is reported and answers false, the same as
            // isProductAvailable.
            Util.processException(services(), this, ex, "err");
            return false;
        }
    }


    /**
     * Adds the resolved archive files and the two helper classes to the build, so the runtime code
     * can load them.
     */
    public void build(WizardBuilderSupport support) {
        super.build(support);

        // Unlike the runtime code, build reads services straight from the wizard bean, with no
        // local fallback.
        WizardServices services = getWizardBean().getServices();

        for (int i = 0; i < requiredArchiveNames.length; i++) {
            requiredArchiveNames[i] = services.resolveString(requiredArchiveNames[i]);
            Util.addRequiredArchiveAsFile(this, support, requiredArchiveNames[i]);
        }

        // we need these classes on the client side
        Util.addRequiredClass(this, support, Util.class.getName());
        Util.addRequiredClass(this, support, CustomURLClassLoader.class.getName());


        // An empty productID is logged as an error without stopping the build.
        if (productID == null || productID.equals("")) {
            String errorMessage = "Internal Project Fatal Error. The parameter productID for the ShouldInstallProductWizardBeanCondition class cannot be void.";
            support.logEvent(this, "err", errorMessage);
        }
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    /** The wizard bean's services, or the local ones when the condition is used without a bean. */
    private WizardServices services() {
        // Chooses with a null check, whereas initializeCustomClassLoader falls back only when the
        // call throws.
        return getWizardBean() != null ? getWizardBean().getServices() : localServices;
    }

    public WizardServices getLocalServices() {
        return localServices;
    }

    public void setLocalServices(WizardServices localServices) {
        this.localServices = localServices;
    }

}
